/*
 * Stand-in for the OpenMap library (com.bbn.openmap), written for this project
 * with only the members its code calls.
 */
package com.bbn.openmap.omGraphics;

import java.awt.Shape;
import java.util.Arrays;

import com.bbn.openmap.proj.Projection;

/**
 * A rectangle given by its north and south latitudes and its west and east
 * longitudes. Its edges are drawn as great-circle arcs between the corners.
 */
public class OMRect extends OMGraphic
{
    /** segments each edge is drawn with */
    private static final int EDGE_SEGMENTS = 16;

    private double north;

    private double west;

    private double south;

    private double east;

    /**
     * Create a rectangle with all corners at 0 N, 0 E.
     */
    public OMRect()
    {
    }

    /**
     * Create a rectangle.
     *
     * @param lat1 north latitude in degrees
     * @param lon1 west longitude in degrees
     * @param lat2 south latitude in degrees
     * @param lon2 east longitude in degrees
     * @param lineType LINETYPE_GREATCIRCLE
     */
    public OMRect(double lat1, double lon1, double lat2, double lon2, int lineType)
    {
        setLocation(lat1, lon1, lat2, lon2, lineType);
    }

    /**
     * Move the rectangle.
     *
     * @param north north latitude in degrees
     * @param west west longitude in degrees
     * @param south south latitude in degrees
     * @param east east longitude in degrees
     * @param lineType LINETYPE_GREATCIRCLE, the only line type offered
     */
    public void setLocation(double north, double west, double south, double east, int lineType)
    {
        this.north = north;
        this.west = west;
        this.south = south;
        this.east = east;
        setNeedToRegenerate(true);
    }

    /**
     * @return the north latitude in degrees
     */
    public double getNorthLat()
    {
        return north;
    }

    /**
     * @return the west longitude in degrees
     */
    public double getWestLon()
    {
        return west;
    }

    /**
     * @return the south latitude in degrees
     */
    public double getSouthLat()
    {
        return south;
    }

    /**
     * @return the east longitude in degrees
     */
    public double getEastLon()
    {
        return east;
    }

    @Override
    protected Shape createShape(Projection proj)
    {
        // each edge starts where the one before ends; the last point repeats the first
        int n = EDGE_SEGMENTS;
        double[] lats = new double[4 * n + 1];
        double[] lons = new double[4 * n + 1];
        greatCirclePoints(north, west, north, east, n, lats, lons, 0);
        greatCirclePoints(north, east, south, east, n, lats, lons, n);
        greatCirclePoints(south, east, south, west, n, lats, lons, 2 * n);
        greatCirclePoints(south, west, north, west, n, lats, lons, 3 * n);
        return projectPath(proj, Arrays.copyOf(lats, 4 * n), Arrays.copyOf(lons, 4 * n), true);
    }
}
