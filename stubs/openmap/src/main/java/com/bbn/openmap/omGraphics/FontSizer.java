/*
 * Stand-in for the OpenMap library (com.bbn.openmap), written for this project
 * with only the members its code calls.
 */
package com.bbn.openmap.omGraphics;

import java.awt.Font;

/**
 * Sizes a font to the map scale: at the base scale the font keeps its size times
 * the multiplier; zooming in (a smaller scale number) enlarges it in proportion,
 * zooming out shrinks it, within the minimum and maximum point sizes.
 */
public class FontSizer
{
    /** the map scale at which the font has its own size times the multiplier */
    protected final float baseScale;

    /** factor on the font size */
    protected final int multiplier;

    /** smallest point size */
    protected final int minPointSize;

    /** largest point size */
    protected final int maxPointSize;

    /**
     * @param baseScale the map scale at which the font has its own size times the
     *            multiplier
     * @param multiplier factor on the font size
     * @param minPointSize smallest point size
     * @param maxPointSize largest point size
     */
    public FontSizer(float baseScale, int multiplier, int minPointSize, int maxPointSize)
    {
        this.baseScale = baseScale;
        this.multiplier = multiplier;
        this.minPointSize = minPointSize;
        this.maxPointSize = maxPointSize;
    }

    /**
     * @param font the font at its own size
     * @param scale the current map scale
     * @return the font sized for that scale
     */
    public Font getFont(Font font, float scale)
    {
        float size = font.getSize2D() * multiplier * baseScale / scale;
        size = Math.max(minPointSize, Math.min(maxPointSize, size));
        return font.deriveFont(size);
    }
}
