package org.belbera.opentrac;

/**
 * OpenTRAC position element (type 0x10): latitude and longitude as signed 32-bit integers in
 * units of 90/2^31 and 180/2^31 degrees, optionally followed by a 24-bit altitude.
 */
public class OpenTracPosition extends OpenTracElement
{
    /** element type of a position */
    static final int TYPE = 0x10;

    OpenTracPosition(byte[] buf, int off, int len)
    {
        super(TYPE, buf, off, len);
        requireLength(8);
    }

    /**
     * Get the latitude.
     *
     * @return latitude in degrees, north positive
     */
    public double getFLatitude()
    {
        return (int) readUnsigned(0, 4) * (90.0 / 2147483648.0);
    }

    /**
     * Get the longitude.
     *
     * @return longitude in degrees, east positive
     */
    public double getFLongitude()
    {
        return (int) readUnsigned(4, 4) * (180.0 / 2147483648.0);
    }
}
