package org.belbera.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Ascii85Test
{
    @Test
    public void knownGroup()
    {
        assertEquals("9jqo^", Ascii85.encode("Man ".getBytes()));
    }

    @Test
    public void roundTripWithZeroGroupAndPartialGroup()
    {
        byte[] data = { 0, 0, 0, 0, (byte)0xFF, (byte)0xFE, 0x01, 0x02, 0x7F, (byte)0x80 };
        String text = Ascii85.encode(data);
        // 'z' for the zero group, 5 characters for the full group, 3 for the final 2 bytes
        assertEquals('z', text.charAt(0));
        assertEquals(1 + 5 + 3, text.length());
        assertArrayEquals(data, Ascii85.decode(text));
    }
}
