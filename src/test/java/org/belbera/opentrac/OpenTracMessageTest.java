/*
 * The test builds an OpenTRAC body from element records, each a payload-length byte, a type byte
 * and the payload, and decodes it. Elements before the first 0x00 entity record belong to the
 * sending station, named from the frame's sender. A later 0x00 record starts a second entity, and
 * a body whose last element runs short must decode to null.
 */
package org.belbera.opentrac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.belbera.ax25.AX25Callsign;
import org.belbera.ax25.AX25Frame;
import org.junit.Test;

/**
 * Decoding of OpenTRAC frames into entities and the elements the callers read.
 */
public class OpenTracMessageTest
{
    @Test
    public void decodesEntitiesAndElements()
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // elements of the sending station itself: position, course/speed
        b.write(8);
        b.write(0x10);
        // Each coordinate is a big-endian signed 32-bit value, with 2^31/90 steps per degree of
        // latitude and 2^31/180 per degree of longitude.
        b.writeBytes(ByteBuffer.allocate(8).putInt((int) Math.round(42.5 * 2147483648.0 / 90))
            .putInt((int) Math.round(-71.25 * 2147483648.0 / 180)).array());
        b.write(4);
        b.write(0x13);
        b.writeBytes(new byte[] { 0, 90, 0x09, (byte) 0xC4 }); // 90 degrees, 2500/50 km/h
        // a second entity with a display name
        b.write(9);
        // An entity record holds a six-character blank-padded callsign, the SSID 5, then a
        // two-byte entity number.
        b.write(0x00);
        b.writeBytes("W1AW  ".getBytes(StandardCharsets.US_ASCII));
        b.writeBytes(new byte[] { 5, 0, 1 });
        b.write(7);
        b.write(0x16);
        b.writeBytes("Tracker".getBytes(StandardCharsets.UTF_8));

        AX25Frame f = new AX25Frame();
        f.sender = new AX25Callsign("N0CALL-9");
        f.dest = new AX25Callsign("OPNTRC");
        f.pid = 0x77;
        f.body = b.toByteArray();
        OpenTracMessage m = OpenTracMessage.decode(f);
        assertTrue(m.hasPosition());
        assertEquals(2, m.entities.size());
        OpenTracEntity station = m.entities.get(0);
        assertEquals("N0CALL-9", station.getEntityName());
        OpenTracPosition p = (OpenTracPosition) station.getMatchingElement(0x10);
        assertEquals(42.5, p.getFLatitude(), 1e-6);
        assertEquals(-71.25, p.getFLongitude(), 1e-6);
        // 19 is 0x13; searching the message finds the course and speed element within the first
        // entity.
        OpenTracCourseSpeed cs = (OpenTracCourseSpeed) m.getMatchingElement(19);
        assertEquals(90, cs.getCourse());
        assertEquals(50f, cs.getSpeedKPH(), 1e-6f);
        assertEquals("W1AW-5", m.entities.get(1).getEntityName());
        assertEquals("Tracker", ((OpenTracString) m.entities.get(1).getMatchingElement(0x16)).valueString());

        // an element running past the end of the packet: not decodable
        f.body = Arrays.copyOf(f.body, f.body.length - 1);
        assertNull(OpenTracMessage.decode(f));
    }
}
