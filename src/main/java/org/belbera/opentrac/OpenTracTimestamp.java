package org.belbera.opentrac;

/**
 * OpenTRAC timestamp element (type 0x11): seconds since 1970-01-01 UTC as an unsigned 32-bit
 * integer.
 */
public class OpenTracTimestamp extends OpenTracElement
{
    /** element type of a timestamp */
    static final int TYPE = 0x11;

    /** the time, in milliseconds since the epoch */
    public final long timestamp;

    OpenTracTimestamp(byte[] buf, int off, int len)
    {
        super(TYPE, buf, off, len);
        requireLength(4);
        timestamp = readUnsigned(0, 4) * 1000L;
    }
}
