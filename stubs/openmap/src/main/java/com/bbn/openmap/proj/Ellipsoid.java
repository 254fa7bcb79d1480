/*
 * Stand-in for the OpenMap library (com.bbn.openmap), written for this project
 * with only the members its code calls.
 */
package com.bbn.openmap.proj;

/**
 * An earth model: equatorial radius and eccentricity squared.
 */
public class Ellipsoid
{
    /** the WGS 84 ellipsoid (a = 6378137 m, f = 1/298.257223563) */
    public static final Ellipsoid WGS_84 = new Ellipsoid(6378137.0, 0.00669437999014);

    /** equatorial radius in metres */
    public final double radius;

    /** eccentricity squared */
    public final double eccsq;

    private Ellipsoid(double radius, double eccsq)
    {
        this.radius = radius;
        this.eccsq = eccsq;
    }
}
