/*
 * Stand-in for the OpenMap library (com.bbn.openmap), written for this project
 * with only the members its code calls.
 */
package com.bbn.openmap.omGraphics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Map;

import com.bbn.openmap.proj.Projection;

/**
 * A shape placed in latitude/longitude. generate(Projection) works out its screen
 * shape; render(Graphics) then draws it with its stroke and line paint. An
 * attribute "Label" holding an OMTextLabeler is drawn as its label.
 */
public abstract class OMGraphic
{
    /** edges follow great circles */
    public static final int LINETYPE_GREATCIRCLE = 3;

    /** attribute key of the label */
    private static final String LABEL = "Label";

    private Stroke stroke = new BasicStroke(1);

    private Paint linePaint = Color.black;

    private final Map<Object, Object> attributes = new HashMap<Object, Object>();

    /** the screen shape made by the last generate, null if none */
    private Shape shape = null;

    private boolean needToRegenerate = true;

    /**
     * @param stroke the stroke the outline is drawn with
     */
    public void setStroke(Stroke stroke)
    {
        this.stroke = stroke;
    }

    /**
     * @return the stroke the outline is drawn with
     */
    public Stroke getStroke()
    {
        return stroke;
    }

    /**
     * @param paint the paint the outline is drawn with
     */
    public void setLinePaint(Paint paint)
    {
        linePaint = paint;
    }

    /**
     * @return the line paint, the same object as was set, if it is a Color;
     *         otherwise black
     */
    public Color getLineColor()
    {
        return linePaint instanceof Color ? (Color) linePaint : Color.black;
    }

    /**
     * @param value true when the screen shape is out of date, so that render draws
     *            nothing until the next generate
     */
    public void setNeedToRegenerate(boolean value)
    {
        needToRegenerate = value;
    }

    /**
     * @param key the attribute key
     * @return the attribute's value, or null
     */
    public Object getAttribute(Object key)
    {
        return attributes.get(key);
    }

    /**
     * @param key the attribute key
     * @param value the attribute's value
     */
    public void putAttribute(Object key, Object value)
    {
        attributes.put(key, value);
    }

    /**
     * Work out the screen shape for a projection.
     *
     * @param proj the projection, may be null
     * @return false if the graphic cannot be drawn (no projection)
     */
    public boolean generate(Projection proj)
    {
        if (null == proj)
        {
            shape = null;
            return false;
        }
        shape = createShape(proj);
        needToRegenerate = false;
        return true;
    }

    /**
     * Make the screen shape for a projection.
     *
     * @param proj the projection
     * @return the shape in pixels
     */
    protected abstract Shape createShape(Projection proj);

    /**
     * Draw the generated shape, then its label. Draws nothing if the shape is out
     * of date.
     *
     * @param g the graphics to draw on
     */
    public void render(Graphics g)
    {
        if (needToRegenerate || null == shape)
        {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try
        {
            g2.setStroke(stroke);
            g2.setPaint(linePaint);
            draw(g2, shape);
            Object label = attributes.get(LABEL);
            if (label instanceof OMTextLabeler)
            {
                ((OMTextLabeler) label).render(g2, shape.getBounds2D());
            }
        }
        finally
        {
            g2.dispose();
        }
    }

    /**
     * Draw the generated shape; stroke and paint are already set.
     *
     * @param g2 the graphics to draw on
     * @param screenShape the generated shape
     */
    protected void draw(Graphics2D g2, Shape screenShape)
    {
        g2.draw(screenShape);
    }

    /**
     * @param x pixel column
     * @param y pixel row
     * @return the distance in pixels from the point to the generated outline, or
     *         Float.POSITIVE_INFINITY if the graphic was not generated
     */
    public float distance(double x, double y)
    {
        if (null == shape)
        {
            return Float.POSITIVE_INFINITY;
        }
        double best = Double.POSITIVE_INFINITY;
        double[] c = new double[6];
        double startX = 0, startY = 0, lastX = 0, lastY = 0;
        for (PathIterator it = shape.getPathIterator(null, 0.5); !it.isDone(); it.next())
        {
            switch (it.currentSegment(c))
            {
            case PathIterator.SEG_MOVETO:
                startX = lastX = c[0];
                startY = lastY = c[1];
                best = Math.min(best, Point2D.distance(x, y, lastX, lastY));
                break;
            case PathIterator.SEG_LINETO:
                best = Math.min(best, Line2D.ptSegDist(lastX, lastY, c[0], c[1], x, y));
                lastX = c[0];
                lastY = c[1];
                break;
            case PathIterator.SEG_CLOSE:
                best = Math.min(best, Line2D.ptSegDist(lastX, lastY, startX, startY, x, y));
                lastX = startX;
                lastY = startY;
                break;
            default:
                break;
            }
        }
        return (float) best;
    }

    /**
     * Project a chain of geographic points into a screen path. Where the chain
     * crosses the edge of the projected world, the points are moved by one world
     * width so that the path stays unbroken.
     *
     * @param proj the projection
     * @param lats latitudes in degrees
     * @param lons longitudes in degrees
     * @param closed true to close the path
     * @return the path in pixels
     */
    static Path2D projectPath(Projection proj, double[] lats, double[] lons, boolean closed)
    {
        double lon0 = proj.getCenter().getX();
        double worldWidth = 4 * (proj.forward(0, lon0 + 90).getX() - proj.forward(0, lon0).getX());
        Path2D.Double path = new Path2D.Double();
        double lastX = 0;
        for (int i = 0; i < lats.length; i++)
        {
            Point2D p = proj.forward(lats[i], lons[i]);
            double x = p.getX();
            if (i == 0)
            {
                path.moveTo(x, p.getY());
            }
            else
            {
                x -= worldWidth * Math.rint((x - lastX) / worldWidth);
                path.lineTo(x, p.getY());
            }
            lastX = x;
        }
        if (closed)
        {
            path.closePath();
        }
        return path;
    }

    /**
     * Points along the great circle from one point to another, both ends included.
     *
     * @param lat1 start latitude in degrees
     * @param lon1 start longitude in degrees
     * @param lat2 end latitude in degrees
     * @param lon2 end longitude in degrees
     * @param segments the number of segments
     * @param lats receives segments + 1 latitudes in degrees from offset on
     * @param lons receives segments + 1 longitudes in degrees from offset on
     * @param offset the first index to fill
     */
    static void greatCirclePoints(double lat1, double lon1, double lat2, double lon2, int segments, double[] lats,
            double[] lons, int offset)
    {
        double phi1 = Math.toRadians(lat1), lam1 = Math.toRadians(lon1);
        double phi2 = Math.toRadians(lat2), lam2 = Math.toRadians(lon2);
        double x1 = Math.cos(phi1) * Math.cos(lam1), y1 = Math.cos(phi1) * Math.sin(lam1), z1 = Math.sin(phi1);
        double x2 = Math.cos(phi2) * Math.cos(lam2), y2 = Math.cos(phi2) * Math.sin(lam2), z2 = Math.sin(phi2);
        double d = Math.acos(Math.max(-1.0, Math.min(1.0, x1 * x2 + y1 * y2 + z1 * z2)));
        for (int i = 0; i <= segments; i++)
        {
            double t = (double) i / segments;
            if (d < 1e-12)
            {
                lats[offset + i] = lat1 + t * (lat2 - lat1);
                lons[offset + i] = lon1 + t * (lon2 - lon1);
                continue;
            }
            double a = Math.sin((1 - t) * d) / Math.sin(d);
            double b = Math.sin(t * d) / Math.sin(d);
            double x = a * x1 + b * x2, y = a * y1 + b * y2, z = a * z1 + b * z2;
            lats[offset + i] = Math.toDegrees(Math.atan2(z, Math.hypot(x, y)));
            lons[offset + i] = Math.toDegrees(Math.atan2(y, x));
        }
    }
}
