/*
 * Each string has one defect (an SSID above 15, a base callsign over six characters, a dash with
 * no SSID, or no base callsign), and each must make the AX25Callsign constructor throw
 * IllegalArgumentException.
 */
package org.belbera.ax25;

import static org.junit.Assert.fail;

import org.junit.Test;

public class AX25CallsignTest
{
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
