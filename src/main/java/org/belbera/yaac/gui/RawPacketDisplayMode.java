package org.belbera.yaac.gui;

/**
 * Raw packet display mode selectable via combobox
 * 
 */
public enum RawPacketDisplayMode {
    /**
     * Display as text
     */
    RAW_TEXT,
    
    /**
     * Display as hex string
     */
    RAW_HEX,
    
    /**
     * Display as a level 3 data frame (i.e. AX25 level 3 protocol)
     */
    LVL3_PROTOCOL;
}
