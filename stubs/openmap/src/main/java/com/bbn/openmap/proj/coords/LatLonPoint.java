/*
 * Stand-in for the OpenMap library (com.bbn.openmap), written for this project
 * with only the members its code calls.
 */
package com.bbn.openmap.proj.coords;

import java.awt.geom.Point2D;

/**
 * A geographic point as a Point2D: x is the longitude and y the latitude, both in
 * degrees.
 */
public abstract class LatLonPoint extends Point2D
{
    /**
     * @return the latitude in radians
     */
    public double getRadLat()
    {
        return Math.toRadians(getY());
    }

    /**
     * @return the longitude in radians
     */
    public double getRadLon()
    {
        return Math.toRadians(getX());
    }

    /**
     * A LatLonPoint holding double values.
     */
    public static class Double extends LatLonPoint
    {
        private double lat;

        private double lon;

        /**
         * Create the point 0 N, 0 E.
         */
        public Double()
        {
        }

        /**
         * Create a point.
         *
         * @param lat latitude in degrees
         * @param lon longitude in degrees
         */
        public Double(double lat, double lon)
        {
            this.lat = lat;
            this.lon = lon;
        }

        /**
         * @return the longitude in degrees
         */
        @Override
        public double getX()
        {
            return lon;
        }

        /**
         * @return the latitude in degrees
         */
        @Override
        public double getY()
        {
            return lat;
        }

        /**
         * Set the point.
         *
         * @param x longitude in degrees
         * @param y latitude in degrees
         */
        @Override
        public void setLocation(double x, double y)
        {
            lon = x;
            lat = y;
        }

        @Override
        public String toString()
        {
            return "LatLonPoint[lat=" + lat + ",lon=" + lon + "]";
        }
    }
}
