package org.belbera.ax25;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class AX25CallsignTest
{
    @Test
    public void parseAndPrint()
    {
        assertEquals("N0CALL", new AX25Callsign("N0CALL-0").toString());
        AX25Callsign c = new AX25Callsign(" WIDE1-1* ");
        assertEquals("WIDE1-1", c.toString());
        assertTrue(c.hasBeenRepeated());
        assertEquals(new AX25Callsign("WIDE1-1"), c);
    }

    @Test
    public void badCallsignsAreRejected()
    {
        for (String bad : new String[] { "N0CALL-16", "ABCDEFG", "N0CALL-", "-1" })
        {
            try
            {
                new AX25Callsign(bad);
                fail("accepted " + bad);
            }
            catch (IllegalArgumentException expected)
            {
                // rejected
            }
        }
    }
}
