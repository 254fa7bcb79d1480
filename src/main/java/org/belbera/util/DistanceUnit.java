package org.belbera.util;

/**
 * Units of distance, with conversion factors between them.
 * <code>a.from(b)</code> is the factor that turns a value in unit b into unit a.
 */
public enum DistanceUnit
{
    /** metres */
    METER(1.0, "m", "m/h"),
    /** kilometres */
    KM(1000.0, "km", "km/h"),
    /** statute miles */
    MI(1609.344, "mi", "mph"),
    /** nautical miles */
    NM(1852.0, "nm", "kt"),
    /** degrees of latitude along a meridian (on a sphere of the mean Earth radius) */
    DEG_LAT(6371008.8 * Math.PI / 180.0, "deg", "deg/h");

    /** multiply metres by this to get statute miles */
    public static final float CONV_METERS_TO_MI = (float)(1.0 / 1609.344);
    /** multiply metres by this to get international feet */
    public static final float CONV_METERS_TO_FT = (float)(1.0 / 0.3048);

    private final double meters;
    private final String abbreviation;
    private final String speedString;

    private DistanceUnit(double meters, String abbreviation, String speedString)
    {
        this.meters = meters;
        this.abbreviation = abbreviation;
        this.speedString = speedString;
    }

    /**
     * Get the factor that converts a value in another unit into this unit.
     *
     * @param other unit the value is in
     * @return multiplier taking a value in other to a value in this unit
     */
    public float from(DistanceUnit other)
    {
        return (float)(other.meters / meters);
    }

    /**
     * Get the label for a speed in this unit per hour.
     *
     * @return speed unit label, such as "km/h" or "mph"
     */
    public String getSpeedString()
    {
        return speedString;
    }

    /**
     * Get the unit's abbreviation.
     *
     * @return abbreviation, such as "km" or "mi"
     */
    @Override
    public String toString()
    {
        return abbreviation;
    }
}
