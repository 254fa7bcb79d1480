package org.belbera.yaac.pluginapi;

/**
 * The type of GUI content that a plugin menu item was invoked from.
 */
public enum GuiContentType {
	TEXT_MESSAGE,
	BULLETIN
}
