/*
 * The tests build raw AX.25 UI frame bytes by hand, decode them with AX25Frame.decodeFrame, check
 * each address field, and write the frame back to compare bytes. They also check that truncated
 * frames are rejected and how AX25Stack builds a reply path.
 */
package org.belbera.ax25;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class AX25FrameTest
{
    /** one address: 6 blank-padded chars shifted left, then the given SSID byte */
    private static void addr(ByteArrayOutputStream b, String call, int ssidByte)
    {
        // Each character is shifted left one bit, as AX.25 addresses are sent, and blanks pad the
        // call to six characters.
        for (int i = 0; i < 6; i++)
            b.write((i < call.length() ? call.charAt(i) : ' ') << 1);
        b.write(ssidByte);
    }

    /** N0CALL-7>APRS,WB4APR-3*,WIDE2-1 UI frame, PID 0xF0, body "!test" */
    private static byte[] frameBytes()
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // 0x60 holds the two reserved bits and 0x80 is the C or H bit.
        addr(b, "APRS", 0xE0);            // C bit set, SSID 0
        // The SSID sits in bits 1 to 4: 7 << 1 = 0x0E.
        addr(b, "N0CALL", 0x60 | 7 << 1);
        addr(b, "WB4APR", 0xE0 | 3 << 1); // has been repeated
        // The low bit set marks the last address of the address field.
        addr(b, "WIDE2", 0x60 | 1 << 1 | 1); // not repeated, last address
        // 0x03 is the UI control byte and 0xF0 the PID for no layer 3.
        b.write(0x03);
        b.write(0xF0);
        b.write('!'); b.write('t'); b.write('e'); b.write('s'); b.write('t');
        return b.toByteArray();
    }

    @Test
    public void decodeAndEncodeAreInverses() throws Exception
    {
        byte[] raw = frameBytes();
        // Two spare bytes before and one after make decodeFrame honour its offset and length.
        byte[] buf = new byte[raw.length + 3];
        System.arraycopy(raw, 0, buf, 2, raw.length);
        AX25Frame f = AX25Frame.decodeFrame(buf, 2, raw.length);

        assertEquals("APRS", f.dest.toString());
        assertTrue(f.dest.h_c);
        assertEquals("N0CALL", f.sender.getBaseCallsign());
        assertEquals(7, f.sender.getSSID());
        assertFalse(f.sender.h_c);
        assertEquals(2, f.digipeaters.length);
        assertEquals("WB4APR-3", f.digipeaters[0].toString());
        assertTrue(f.digipeaters[0].hasBeenRepeated());
        assertEquals("WIDE2-1", f.digipeaters[1].toString());
        assertFalse(f.digipeaters[1].hasBeenRepeated());
        assertEquals(3, f.getFrameType());
        assertEquals(0, f.getUType());
        assertEquals(-16, f.pid);
        assertEquals("!test", new String(f.body, StandardCharsets.UTF_8));
        assertEquals("N0CALL-7>APRS,WB4APR-3*,WIDE2-1:!test", f.toString());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        f.write(out);
        assertArrayEquals(raw, out.toByteArray());
    }

    @Test
    public void truncatedFramesAreRejected()
    {
        // A length of 20 ends inside the first digipeater address, and 29 covers four addresses
        // and the control byte but leaves out the PID.
        byte[] raw = frameBytes();
        // address field cut inside the digipeaters, then a UI frame without its PID
        for (int len : new int[] { 20, 2 * 7 + 2 * 7 + 1 })
        {
            try
            {
                AX25Frame.decodeFrame(raw, 0, len);
                fail("decoded a " + len + "-byte truncated frame");
            }
            catch (IllegalArgumentException expected)
            {
                // rejected
            }
        }
    }

    @Test
    public void replyPathIsUsedDigipeatersReversed()
    {
        // Only digipeaters marked as repeated are kept, in reverse order and with the flag
        // cleared; null means no digipeater was used.
        AX25Callsign[] path = { new AX25Callsign("K1ABC-1*"), new AX25Callsign("W2XYZ*"), new AX25Callsign("WIDE2-1") };
        AX25Callsign[] reply = AX25Stack.reverseDigipeaters(path);
        assertEquals("[W2XYZ, K1ABC-1]", Arrays.toString(reply));
        assertFalse(reply[0].hasBeenRepeated());
        assertNull(AX25Stack.reverseDigipeaters(new AX25Callsign[] { new AX25Callsign("WIDE1-1") }));
    }
}
