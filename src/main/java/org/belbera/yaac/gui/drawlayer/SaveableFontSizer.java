package org.belbera.yaac.gui.drawlayer;

import com.bbn.openmap.omGraphics.FontSizer;

/**
 * A FontSizer for the labels of the DrawLayer that tells its base scale, so that a saved drawing
 * can restore it.
 */
public class SaveableFontSizer extends FontSizer {
	/**
	 * @param baseScale     the map scale at which the font has its own size times the multiplier
	 * @param multiplier    factor on the font size
	 * @param minPointSize  smallest point size
	 * @param maxPointSize  largest point size
	 */
	public SaveableFontSizer(float baseScale, int multiplier, int minPointSize, int maxPointSize) {
		super(baseScale, multiplier, minPointSize, maxPointSize);
	}

	/**
	 * @return the map scale at which the font has its own size
	 */
	public float getBaseScale() {
		return baseScale;
	}
}
