/*
 * Stand-in for the OpenMap library (com.bbn.openmap), written for this project
 * with only the members its code calls.
 */
package com.bbn.openmap.proj;

import java.awt.geom.Point2D;

import com.bbn.openmap.proj.coords.LatLonPoint;

/**
 * Spherical Mercator projection. The scale 1:N holds along the equator, for a
 * screen of 96 pixels per inch.
 */
public class Mercator implements Projection
{
    /** Earth radius of the sphere in metres (WGS 84 equatorial radius) */
    private static final double EARTH_RADIUS_M = 6378137.0;

    /** screen pixels per metre, at 96 dots per inch */
    private static final double PIXELS_PER_METER = 96.0 / 0.0254;

    /** latitudes beyond this are drawn at this latitude (the square Mercator world) */
    private static final double MAX_LAT = 85.0511287798;

    private final double centerLat;

    private final double centerLon;

    private final float scale;

    private final int width;

    private final int height;

    /** pixels per radian of longitude */
    private final double pixelsPerRadian;

    /** Mercator ordinate of the centre, in radians */
    private final double centerMercY;

    /**
     * Create a projection.
     *
     * @param center the geographic point shown at the centre of the map
     * @param scale the map scale N of 1:N
     * @param width map width in pixels
     * @param height map height in pixels
     */
    public Mercator(LatLonPoint center, float scale, int width, int height)
    {
        this.centerLat = clampLat(center.getY());
        this.centerLon = center.getX();
        this.scale = scale;
        this.width = width;
        this.height = height;
        pixelsPerRadian = EARTH_RADIUS_M * PIXELS_PER_METER / scale;
        centerMercY = mercatorY(centerLat);
    }

    private static double clampLat(double lat)
    {
        return Math.max(-MAX_LAT, Math.min(MAX_LAT, lat));
    }

    private static double mercatorY(double latDeg)
    {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latDeg) / 2));
    }

    /**
     * Project a geographic point to the screen. The longitude is taken on the side
     * of the world nearest to the centre.
     *
     * @param lat latitude in degrees
     * @param lon longitude in degrees
     * @return the pixel position
     */
    @Override
    public Point2D forward(double lat, double lon)
    {
        double dLon = lon - centerLon;
        dLon -= 360.0 * Math.floor((dLon + 180.0) / 360.0);
        double x = width / 2.0 + Math.toRadians(dLon) * pixelsPerRadian;
        double y = height / 2.0 - (mercatorY(clampLat(lat)) - centerMercY) * pixelsPerRadian;
        return new Point2D.Double(x, y);
    }

    /**
     * Convert a screen pixel back to a geographic point. The longitude is given in
     * the range -180..180.
     *
     * @param x pixel column
     * @param y pixel row
     * @return the point, x = longitude and y = latitude in degrees
     */
    @Override
    public LatLonPoint inverse(double x, double y)
    {
        double lon = centerLon + Math.toDegrees((x - width / 2.0) / pixelsPerRadian);
        lon -= 360.0 * Math.floor((lon + 180.0) / 360.0);
        double mercY = centerMercY + (height / 2.0 - y) / pixelsPerRadian;
        double lat = Math.toDegrees(2 * Math.atan(Math.exp(mercY)) - Math.PI / 2);
        return new LatLonPoint.Double(lat, lon);
    }

    /**
     * @return the map scale N of 1:N
     */
    @Override
    public float getScale()
    {
        return scale;
    }

    /**
     * @return the geographic point at the centre of the map
     */
    @Override
    public LatLonPoint getCenter()
    {
        return new LatLonPoint.Double(centerLat, centerLon);
    }

    /**
     * @return the map width in pixels
     */
    @Override
    public int getWidth()
    {
        return width;
    }

    /**
     * @return the map height in pixels
     */
    @Override
    public int getHeight()
    {
        return height;
    }
}
