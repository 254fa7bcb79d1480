package org.belbera.util;

/**
 * Implemented by enums whose constants have an image to show beside them.
 */
public interface EnumWithImageName
{
    /**
     * Get the image of this constant.
     *
     * @return a path relative to the program's base directory, a 2-character APRS symbol
     * (table character and symbol code), or null or "" for no image
     */
    String getImagePath();
}
