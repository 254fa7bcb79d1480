package org.belbera.yaac.gui.drawlayer;

/**
 * What a mouse action on the DrawLayer does. The ordinal is the record type byte of a saved
 * .ovr drawing, so the order of the constants must not change.
 */
public enum DrawMode {
	/** drawing is off; the map's own mouse gestures apply */
	NONE,
	/** press, drag and release draw a rectangle */
	DRAW_RECT,
	/** press sets the centre, release the radius of a circle */
	DRAW_OVAL,
	/** each click adds a vertex to a polyline; escape finishes it */
	DRAW_POLYLINE,
	/** a click picks a shape to recolour or delete */
	SELECT,
	/** a click starts a text label that the keyboard fills */
	TEXT
}
