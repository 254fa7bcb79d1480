package org.belbera.yaac.gui.drawlayer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

import com.bbn.openmap.proj.Projection;

/**
 * A shape of the DrawLayer that draws itself from its latitude/longitude geometry, with its own
 * stroke, stroke type name, colour and optional name.
 */
public abstract class AbstractDrawable {
	private BasicStroke stroke = DrawLayer.SOLID_1PX_LINE;
	private String strokeType = DrawLayer.STROKE_NAMES[0];
	private Color lineColor = Color.BLACK;
	private String name = null;

	/**
	 * @param stroke     the stroke to draw with
	 * @param strokeType its name: "solid", "dash", "dot" or "dashdot"
	 */
	public void setStroke(BasicStroke stroke, String strokeType) {
		this.stroke = stroke;
		this.strokeType = strokeType;
	}

	/**
	 * @return the stroke to draw with
	 */
	public BasicStroke getStroke() {
		return stroke;
	}

	/**
	 * @return the stroke's name: "solid", "dash", "dot" or "dashdot"
	 */
	public String getStrokeType() {
		return strokeType;
	}

	/**
	 * @param lineColor the colour (with alpha) to draw with
	 */
	public void setLineColor(Color lineColor) {
		this.lineColor = lineColor;
	}

	/**
	 * @return the colour set last
	 */
	public Color getLineColor() {
		return lineColor;
	}

	/**
	 * @return the shape's name, or null
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the shape's name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param x pixel column
	 * @param y pixel row
	 * @param p the map projection
	 * @return distance in pixels from the point to the shape as drawn
	 */
	public abstract float distance(int x, int y, Projection p);

	/**
	 * Draw the shape with its stroke and colour.
	 *
	 * @param g the graphics to draw on
	 * @param p the map projection
	 */
	public abstract void paintDrawable(Graphics2D g, Projection p);
}
