package org.belbera.yaac.gui;

import java.awt.Font;

/**
 * Told by the {@link FontCache} when the user changes the font of a category.
 */
public interface FontChangeListener
{
    /**
     * @param category the font category, e.g. "Dialog"
     * @param newFont the category's new font
     */
    void fontChanged(String category, Font newFont);
}
