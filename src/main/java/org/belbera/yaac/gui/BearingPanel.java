package org.belbera.yaac.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.text.DecimalFormat;

import javax.swing.JPanel;

import org.belbera.util.DistanceUnit;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.util.LatLongDistance;

/**
 * A compass rose with an arrow: either the direction (and distance) from one point to another,
 * or a heading.
 */
public class BearingPanel extends JPanel
{
    private static final long serialVersionUID = 1L;

    private static final DecimalFormat DISTANCE_FORMAT = new DecimalFormat("#0.0");

    /** direction of the arrow in degrees true, or NaN for no arrow */
    private double bearing = Double.NaN;

    /** text under the rose, e.g. the distance, or null */
    private String distanceText = null;

    /**
     * Create an empty rose.
     */
    public BearingPanel()
    {
        setPreferredSize(new Dimension(90, 100));
    }

    /**
     * Point the arrow from one point to another, and show the distance between them in the
     * user's distance unit.
     *
     * @param fromLat latitude of the starting point, degrees
     * @param fromLon longitude of the starting point, degrees
     * @param toLat latitude of the point pointed at, degrees
     * @param toLon longitude of the point pointed at, degrees
     */
    public void setVector(double fromLat, double fromLon, double toLat, double toLon)
    {
        bearing = LatLongDistance.computeBearing(fromLat, fromLon, toLat, toLon);
        DistanceUnit unit = YAAC.getDistanceUnit();
        double meters = LatLongDistance.computeDistance(fromLat, fromLon, toLat, toLon);
        distanceText = DISTANCE_FORMAT.format(meters * unit.from(DistanceUnit.METER)) + ' ' + unit;
        repaint();
    }

    /**
     * Point the arrow along a heading, without a distance.
     *
     * @param degrees heading in degrees true
     */
    public void setBearing(double degrees)
    {
        bearing = degrees;
        distanceText = null;
        repaint();
    }

    /**
     * Remove the arrow and the distance.
     */
    public void clear()
    {
        bearing = Double.NaN;
        distanceText = null;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g.create();
        try
        {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int textHeight = g2.getFontMetrics().getHeight();
            int size = Math.min(getWidth(), getHeight() - textHeight) - 4;
            if (size < 10)
            {
                return;
            }
            int cx = getWidth() / 2;
            int cy = 2 + size / 2;
            int r = size / 2;
            g2.setColor(Color.BLACK);
            g2.drawOval(cx - r, cy - r, 2 * r, 2 * r);
            for (int i = 0; i < 4; i++)
            {
                double a = Math.toRadians(90 * i);
                g2.drawLine(cx + (int) Math.round(Math.sin(a) * (r - 4)), cy - (int) Math.round(Math.cos(a) * (r - 4)),
                    cx + (int) Math.round(Math.sin(a) * r), cy - (int) Math.round(Math.cos(a) * r));
            }
            g2.drawString("N", cx - g2.getFontMetrics().stringWidth("N") / 2, cy - r + textHeight);
            if (!Double.isNaN(bearing))
            {
                double a = Math.toRadians(bearing);
                int tipX = cx + (int) Math.round(Math.sin(a) * (r - 2));
                int tipY = cy - (int) Math.round(Math.cos(a) * (r - 2));
                g2.setStroke(new BasicStroke(3f));
                g2.setColor(Color.RED);
                g2.drawLine(cx, cy, tipX, tipY);
                double left = a + Math.toRadians(150), right = a - Math.toRadians(150);
                g2.drawLine(tipX, tipY, tipX + (int) Math.round(Math.sin(left) * 8), tipY - (int) Math.round(Math.cos(left) * 8));
                g2.drawLine(tipX, tipY, tipX + (int) Math.round(Math.sin(right) * 8), tipY - (int) Math.round(Math.cos(right) * 8));
            }
            if (null != distanceText)
            {
                g2.setColor(Color.BLACK);
                g2.drawString(distanceText, cx - g2.getFontMetrics().stringWidth(distanceText) / 2, cy + r + textHeight);
            }
        }
        finally
        {
            g2.dispose();
        }
    }
}
