/*
 * Stand-in for the OpenMap library (com.bbn.openmap), written for this project
 * with only the members its code calls.
 */
package com.bbn.openmap.omGraphics;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * A label for a graphic, put in its "Label" attribute. It is drawn centred on the
 * graphic.
 */
public class OMTextLabeler
{
    private String data;

    /**
     * @param data the label text
     */
    public OMTextLabeler(String data)
    {
        this.data = data;
    }

    /**
     * @return the label text
     */
    public String getData()
    {
        return data;
    }

    /**
     * @param data the label text
     */
    public void setData(String data)
    {
        this.data = data;
    }

    /**
     * Draw the label centred on its graphic, in the current paint and font.
     *
     * @param g2 the graphics to draw on
     * @param owner the screen bounds of the graphic
     */
    void render(Graphics2D g2, Rectangle2D owner)
    {
        FontMetrics fm = g2.getFontMetrics();
        float x = (float) (owner.getCenterX() - fm.stringWidth(data) / 2.0);
        float y = (float) (owner.getCenterY() + (fm.getAscent() - fm.getDescent()) / 2.0);
        g2.drawString(data, x, y);
    }
}
