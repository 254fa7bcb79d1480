/*
 * Stand-in for the OpenMap library (com.bbn.openmap), written for this project
 * with only the members its code calls.
 */
package com.bbn.openmap.omGraphics;

import java.awt.Shape;

import com.bbn.openmap.proj.Length;
import com.bbn.openmap.proj.Projection;
import com.bbn.openmap.proj.coords.LatLonPoint;

/**
 * A circle on the earth: all points at a given great-circle distance from a
 * centre, drawn as a polygon.
 */
public class OMCircle extends OMGraphic
{
    /** polygon corners the circle is drawn with */
    private static final int SEGMENTS = 72;

    private double centerLat;

    private double centerLon;

    /** radius as an angle at the earth's centre, in degrees */
    private double radius;

    /**
     * Create a circle of radius 0 at 0 N, 0 E.
     */
    public OMCircle()
    {
    }

    /**
     * Create a circle.
     *
     * @param lat centre latitude in degrees
     * @param lon centre longitude in degrees
     * @param radius the radius in the given unit
     * @param units the unit of the radius
     */
    public OMCircle(double lat, double lon, double radius, Length units)
    {
        setLatLon(lat, lon);
        setRadius(radius, units);
    }

    /**
     * @param radius the radius in decimal degrees of arc
     */
    public void setRadius(double radius)
    {
        this.radius = radius;
        setNeedToRegenerate(true);
    }

    /**
     * @param radius the radius in the given unit
     * @param units the unit of the radius
     */
    public void setRadius(double radius, Length units)
    {
        setRadius(Math.toDegrees(units.toRadians(radius)));
    }

    /**
     * @return the radius in decimal degrees of arc
     */
    public double getRadius()
    {
        return radius;
    }

    /**
     * @return the centre
     */
    public LatLonPoint getLatLon()
    {
        return new LatLonPoint.Double(centerLat, centerLon);
    }

    /**
     * @param lat centre latitude in degrees
     * @param lon centre longitude in degrees
     */
    public void setLatLon(double lat, double lon)
    {
        centerLat = lat;
        centerLon = lon;
        setNeedToRegenerate(true);
    }

    @Override
    protected Shape createShape(Projection proj)
    {
        double phi1 = Math.toRadians(centerLat);
        double delta = Math.toRadians(radius);
        double[] lats = new double[SEGMENTS];
        double[] lons = new double[SEGMENTS];
        for (int i = 0; i < SEGMENTS; i++)
        {
            // the point at distance delta from the centre in direction theta
            double theta = 2 * Math.PI * i / SEGMENTS;
            double sinPhi2 = Math.sin(phi1) * Math.cos(delta) + Math.cos(phi1) * Math.sin(delta) * Math.cos(theta);
            double phi2 = Math.asin(Math.max(-1.0, Math.min(1.0, sinPhi2)));
            double dLam = Math.atan2(Math.sin(theta) * Math.sin(delta) * Math.cos(phi1),
                    Math.cos(delta) - Math.sin(phi1) * sinPhi2);
            lats[i] = Math.toDegrees(phi2);
            lons[i] = centerLon + Math.toDegrees(dLam);
        }
        return projectPath(proj, lats, lons, true);
    }
}
