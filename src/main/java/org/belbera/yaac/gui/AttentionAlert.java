package org.belbera.yaac.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.Timer;

import com.bbn.openmap.MapBean;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.core.GeoMapIfc;

/**
 * A short alert on the main map: rings that close in on a point for a few seconds, then go
 * away. It puts itself on top of the map's layers and takes itself off when done. Create it on
 * the GUI thread; without a main map it shows nothing.
 */
public class AttentionAlert extends JComponent implements ActionListener
{
    private static final long serialVersionUID = 1L;

    /** colour of the alert that shows where a station is */
    public static final Color LOCATE_COLOR = new Color(0, 120, 255);

    /** number of animation steps */
    private static final int NUM_STEPS = 30;

    /** milliseconds between animation steps */
    private static final int STEP_MSEC = 100;

    /** radius of the largest ring, in pixels */
    private static final int MAX_RADIUS = 60;

    private final double lat, lon;

    private final Color color;

    private final transient MapBean mapBean;

    private final Timer timer;

    private int step = 0;

    /**
     * Show an alert on the main map.
     *
     * @param lat latitude of the point, degrees
     * @param lon longitude of the point, degrees
     * @param color colour of the rings
     */
    public AttentionAlert(double lat, double lon, Color color)
    {
        this.lat = lat;
        this.lon = lon;
        this.color = color;
        GeoMapIfc map = (null != YAAC.getGui()) ? YAAC.getGui().getMainMap() : null;
        mapBean = (map instanceof GeographicalMap) ? ((GeographicalMap) map).getMapBean() : null;
        timer = new Timer(STEP_MSEC, this);
        if (null != mapBean)
        {
            setOpaque(false);
            mapBean.add(this, 0);
            timer.start();
        }
    }

    /**
     * Advance the animation; at its end take the alert off the map.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (++step >= NUM_STEPS)
        {
            timer.stop();
            mapBean.remove(this);
            mapBean.repaint();
        }
        else
        {
            repaint();
        }
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        Point2D p = mapBean.getProjection().forward(lat, lon);
        Graphics2D g2 = (Graphics2D) g.create();
        try
        {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setStroke(new BasicStroke(3f));
            g2.setColor(color);
            // three rings, each shrinking from the largest radius towards the point
            for (int ring = 0; ring < 3; ring++)
            {
                int r = MAX_RADIUS - ((step * 4 + ring * MAX_RADIUS / 3) % MAX_RADIUS);
                g2.drawOval((int) Math.round(p.getX()) - r, (int) Math.round(p.getY()) - r, 2 * r, 2 * r);
            }
        }
        finally
        {
            g2.dispose();
        }
    }
}
