package org.belbera.opentrac;

/**
 * OpenTRAC course and speed element (type 0x13): course in degrees as an unsigned 16-bit
 * integer, then speed in units of 1/50 km/h as an unsigned 16-bit integer.
 */
public class OpenTracCourseSpeed extends OpenTracElement
{
    /** element type of course and speed */
    static final int TYPE = 0x13;

    OpenTracCourseSpeed(byte[] buf, int off, int len)
    {
        super(TYPE, buf, off, len);
        requireLength(4);
    }

    /**
     * Get the course.
     *
     * @return course in degrees true
     */
    public int getCourse()
    {
        return (int) readUnsigned(0, 2);
    }

    /**
     * Get the speed.
     *
     * @return speed in km/h
     */
    public float getSpeedKPH()
    {
        return readUnsigned(2, 2) / 50f;
    }
}
