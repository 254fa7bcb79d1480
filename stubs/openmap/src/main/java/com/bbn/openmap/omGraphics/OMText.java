/*
 * Stand-in for the OpenMap library (com.bbn.openmap), written for this project
 * with only the members its code calls.
 */
package com.bbn.openmap.omGraphics;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import com.bbn.openmap.proj.Projection;

/**
 * Text whose baseline starts at a latitude/longitude, drawn in the line paint.
 * With a FontSizer its font follows the map scale.
 */
public class OMText extends OMGraphic
{
    /** the text starts at its point (the only justification offered) */
    public static final int JUSTIFY_LEFT = 0;

    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

    private double lat;

    private double lon;

    private String data;

    /** the font at its own size */
    private static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 12);

    private FontSizer fontSizer = null;

    /** font and baseline position worked out by the last generate */
    private Font renderFont;

    private float renderX;

    private float renderY;

    private Rectangle2D box;

    /**
     * Create an empty text at 0 N, 0 E.
     */
    public OMText()
    {
        this(0, 0, "", JUSTIFY_LEFT);
    }

    /**
     * Create a text.
     *
     * @param lat latitude in degrees
     * @param lon longitude in degrees
     * @param text the text
     * @param justify JUSTIFY_LEFT
     */
    public OMText(double lat, double lon, String text, int justify)
    {
        this.lat = lat;
        this.lon = lon;
        this.data = text;
    }

    /**
     * @return the text
     */
    public String getData()
    {
        return data;
    }

    /**
     * @param data the text
     */
    public void setData(String data)
    {
        this.data = data;
        setNeedToRegenerate(true);
    }

    /**
     * @param fontSizer sizes the font to the map scale, or null for a fixed size
     */
    public void setFontSizer(FontSizer fontSizer)
    {
        this.fontSizer = fontSizer;
        setNeedToRegenerate(true);
    }

    /**
     * @return the font sizer, or null
     */
    public FontSizer getFontSizer()
    {
        return fontSizer;
    }

    /**
     * @return the latitude in degrees
     */
    public double getLat()
    {
        return lat;
    }

    /**
     * @return the longitude in degrees
     */
    public double getLon()
    {
        return lon;
    }

    /**
     * @param lat the latitude in degrees
     */
    public void setLat(double lat)
    {
        this.lat = lat;
        setNeedToRegenerate(true);
    }

    /**
     * @param lon the longitude in degrees
     */
    public void setLon(double lon)
    {
        this.lon = lon;
        setNeedToRegenerate(true);
    }

    /**
     * The shape is the text's bounding box.
     */
    @Override
    protected Shape createShape(Projection proj)
    {
        Point2D p = proj.forward(lat, lon);
        renderFont = null == fontSizer ? FONT : fontSizer.getFont(FONT, proj.getScale());
        renderX = (float) p.getX();
        renderY = (float) p.getY();
        box = renderFont.getStringBounds(data, FRC);
        box.setRect(box.getX() + renderX, box.getY() + renderY, box.getWidth(), box.getHeight());
        return box;
    }

    @Override
    protected void draw(Graphics2D g2, Shape screenShape)
    {
        g2.setFont(renderFont);
        g2.drawString(data, renderX, renderY);
    }

    /**
     * @return 0 inside the text's box, else the distance in pixels to it
     */
    @Override
    public float distance(double x, double y)
    {
        float d = super.distance(x, y);
        return d < Float.POSITIVE_INFINITY && box.contains(x, y) ? 0f : d;
    }
}
