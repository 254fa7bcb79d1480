package org.belbera.opentrac;

/**
 * OpenTRAC weather observation element (type 0x40). Its readings are kept as the element's
 * data bytes.
 */
public class OpenTracWeatherObs extends OpenTracElement
{
    /** element type of a weather observation */
    static final int TYPE = 0x40;

    OpenTracWeatherObs(byte[] buf, int off, int len)
    {
        super(TYPE, buf, off, len);
    }
}
