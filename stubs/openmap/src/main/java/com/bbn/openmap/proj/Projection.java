/*
 * Stand-in for the OpenMap library (com.bbn.openmap), written for this project
 * with only the members its code calls.
 */
package com.bbn.openmap.proj;

import java.awt.geom.Point2D;

import com.bbn.openmap.proj.coords.LatLonPoint;

/**
 * A map projection: converts between latitude/longitude and screen pixels of a
 * map of a given size, centre and scale.
 */
public interface Projection
{
    /**
     * Project a geographic point to the screen.
     *
     * @param lat latitude in degrees
     * @param lon longitude in degrees
     * @return the pixel position (x to the right, y downwards)
     */
    Point2D forward(double lat, double lon);

    /**
     * Convert a screen pixel back to a geographic point.
     *
     * @param x pixel column
     * @param y pixel row
     * @return the point, x = longitude and y = latitude in degrees
     */
    LatLonPoint inverse(double x, double y);

    /**
     * @return the map scale N of 1:N
     */
    float getScale();

    /**
     * @return the geographic point at the centre of the map
     */
    LatLonPoint getCenter();

    /**
     * @return the map width in pixels
     */
    int getWidth();

    /**
     * @return the map height in pixels
     */
    int getHeight();
}
