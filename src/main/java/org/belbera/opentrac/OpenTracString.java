package org.belbera.opentrac;

import java.nio.charset.StandardCharsets;

/**
 * OpenTRAC element whose data is a UTF-8 text, such as the display name (type 0x16).
 */
public class OpenTracString extends OpenTracElement
{
    /** element type of the display name */
    static final int TYPE_DISPLAY_NAME = 0x16;

    OpenTracString(int elementType, byte[] buf, int off, int len)
    {
        super(elementType, buf, off, len);
    }

    /**
     * Get the text.
     *
     * @return the element's text
     */
    public String valueString()
    {
        return new String(data, StandardCharsets.UTF_8);
    }
}
