package org.belbera.opentrac;

import java.nio.charset.StandardCharsets;

/**
 * OpenTRAC map symbol element (type 0x18): a hierarchical symbol written as ASCII characters,
 * the first naming the general kind of entity and each following one refining it.
 */
public class OpenTracMapSymbol extends OpenTracElement
{
    /** element type of a map symbol */
    static final int TYPE = 0x18;

    OpenTracMapSymbol(byte[] buf, int off, int len)
    {
        super(TYPE, buf, off, len);
        requireLength(1);
    }

    /**
     * Get the symbol.
     *
     * @return the symbol's characters, most general first
     */
    String getSymbol()
    {
        return new String(data, StandardCharsets.US_ASCII);
    }
}
