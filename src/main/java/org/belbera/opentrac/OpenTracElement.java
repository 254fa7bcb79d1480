package org.belbera.opentrac;

/**
 * One element of an OpenTRAC packet: a type number and its data bytes. Element types this
 * program interprets have their own subclasses; any other type is kept as raw data.
 */
public class OpenTracElement
{
    /** the element type number */
    public final int elementType;

    /** the element's data bytes, without the element header */
    protected final byte[] data;

    /**
     * Create an element from the data bytes of a received packet.
     *
     * @param elementType the element type number
     * @param buf buffer holding the packet
     * @param off offset of the element data in buf
     * @param len number of data bytes
     */
    protected OpenTracElement(int elementType, byte[] buf, int off, int len)
    {
        this.elementType = elementType;
        this.data = new byte[len];
        System.arraycopy(buf, off, data, 0, len);
    }

    /**
     * Create the element object for one element of a received packet.
     *
     * @param elementType the element type number
     * @param buf buffer holding the packet
     * @param off offset of the element data in buf
     * @param len number of data bytes
     * @return the element
     * @throws IllegalArgumentException if the data does not fit the element type
     */
    static OpenTracElement decode(int elementType, byte[] buf, int off, int len)
    {
        switch (elementType)
        {
        case OpenTracPosition.TYPE:
            return new OpenTracPosition(buf, off, len);
        case OpenTracTimestamp.TYPE:
            return new OpenTracTimestamp(buf, off, len);
        case OpenTracCourseSpeed.TYPE:
            return new OpenTracCourseSpeed(buf, off, len);
        case OpenTracString.TYPE_DISPLAY_NAME:
            return new OpenTracString(elementType, buf, off, len);
        case OpenTracMapSymbol.TYPE:
            return new OpenTracMapSymbol(buf, off, len);
        case OpenTracWeatherObs.TYPE:
            return new OpenTracWeatherObs(buf, off, len);
        default:
            return new OpenTracElement(elementType, buf, off, len);
        }
    }

    /**
     * Read a big-endian unsigned integer from the element data.
     *
     * @param off offset in the data
     * @param len number of bytes (1 to 4)
     * @return the value
     */
    protected long readUnsigned(int off, int len)
    {
        long value = 0;
        for (int i = 0; i < len; i++)
        {
            value = (value << 8) | (data[off + i] & 0xFF);
        }
        return value;
    }

    /**
     * Check the data length of a received element.
     *
     * @param minLen the smallest valid data length
     */
    protected void requireLength(int minLen)
    {
        if (data.length < minLen)
        {
            throw new IllegalArgumentException("OpenTRAC element 0x" + Integer.toHexString(elementType)
                + " too short: " + data.length + " bytes");
        }
    }
}
