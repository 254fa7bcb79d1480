/*
 * Stand-in for the OpenMap library (com.bbn.openmap), written for this project
 * with only the members its code calls.
 */
package com.bbn.openmap.proj;

/**
 * A unit of length along the earth's surface, convertible to an angle at the
 * earth's centre.
 */
public class Length
{
    /** mean radius of the earth in metres */
    private static final double EARTH_RADIUS_M = 6371008.8;

    /** metres on the earth's surface */
    public static final Length METER = new Length(EARTH_RADIUS_M);

    /** radians of arc */
    public static final Length RADIAN = new Length(1.0);

    /** how many of this unit make one radian of arc */
    private final double unitsPerRadian;

    private Length(double unitsPerRadian)
    {
        this.unitsPerRadian = unitsPerRadian;
    }

    /**
     * Convert a length in this unit to radians of arc.
     *
     * @param value length in this unit
     * @return the angle in radians
     */
    public double toRadians(double value)
    {
        return value / unitsPerRadian;
    }
}
