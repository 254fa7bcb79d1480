package org.belbera.gps;

/**
 * Quality of a GPS fix, in the order of the NMEA-0183 GGA fix-quality field
 * (so <code>values()[n]</code> is the quality for GGA value n).
 */
public enum GpsFixQuality
{
    /** 0: no fix */
    NO_FIX(false),
    /** 1: standard positioning service (plain GPS) */
    GPS_SPS(true),
    /** 2: differential GPS */
    DGPS(true),
    /** 3: precise positioning service */
    PPS(true),
    /** 4: real-time kinematic */
    RTK(true),
    /** 5: float real-time kinematic */
    FLOAT_RTK(true),
    /** 6: estimated (dead reckoning) */
    ESTIMATED(false),
    /** 7: position entered by hand */
    MANUAL(false),
    /** 8: simulation */
    SIMULATION(false);

    private final boolean valid;

    private GpsFixQuality(boolean valid)
    {
        this.valid = valid;
    }

    /**
     * Test whether this quality is a real fix from satellites.
     *
     * @return true for a real fix
     */
    public boolean isValid()
    {
        return valid;
    }
}
