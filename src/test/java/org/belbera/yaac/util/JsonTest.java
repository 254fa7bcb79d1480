/*
 * Feeds gpsd-style lines to Json.decodeJSON from one shared reader, one object per call. Objects
 * come back as Map, arrays as Object[], numbers as Number, true as Boolean, and a JSON null as a
 * key present with a null value. Each decoded map is then written with encodeJSON and decoded
 * again, and both results must print the same. A second test checks the two failures: wrong
 * nesting throws IllegalArgumentException, and input ending mid-value throws EOFException.
 */
package org.belbera.yaac.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class JsonTest
{
    /** what gpsd 3.22 sends, and JSON forms gpsd's protocol allows (empty list, escapes, exponent, null) */
    private static final String GPSD_LINES =
        "{\"class\":\"VERSION\",\"release\":\"3.22\",\"rev\":\"3.22\",\"proto_major\":3,\"proto_minor\":14}\r\n"
        + "{\"class\":\"DEVICES\",\"devices\":[]}\r\n"
        + "{\"class\":\"DEVICES\",\"devices\":[{\"class\":\"DEVICE\",\"path\":\"/dev/pts/1\",\"native\":0,\"bps\":4800,\"cycle\":1.00}]}\r\n"
        + "{\"class\":\"TPV\",\"device\":\"/dev/pts/1\",\"mode\":3,\"time\":\"2024-03-01T12:00:04.000Z\",\"lat\":42.621000000,"
        + "\"lon\":-71.345566667,\"altMSL\":49.0000,\"speed\":6.173,\"eps\":1.5e-05}\r\n"
        + "{\"class\":\"SKY\",\"satellites\":[{\"PRN\":4,\"el\":45.0,\"az\":120.0,\"ss\":40.0,\"used\":true},"
        + "{\"PRN\":12,\"el\":10.0,\"az\":300.0,\"ss\":0.0,\"used\":false}],\"x\":{},\"subtype\":\"a\\\"b\\\\c\\u0041\",\"y\":null}\r\n";

    /**
     * gpsd's reports decode into maps with lists, nested objects, numbers, booleans, escaped
     * strings and nulls, and survive encodeJSON and a second decode unchanged.
     */
    @Test
    public void gpsdReportsDecodeAndRoundTrip() throws IOException
    {
        // All five calls read from one reader, so each call must stop at the end of its own object
        // and leave the following lines for the next call.
        StringReader in = new StringReader(GPSD_LINES);
        Map<String, Object> version = Json.decodeJSON(in, null);
        Map<String, Object> noDevices = Json.decodeJSON(in, null);
        Map<String, Object> devices = Json.decodeJSON(in, null);
        Map<String, Object> tpv = Json.decodeJSON(in, null);
        Map<String, Object> sky = Json.decodeJSON(in, null);

        assertEquals(3, ((Number)version.get("proto_major")).intValue());
        assertEquals(0, ((Object[])noDevices.get("devices")).length);
        assertEquals("/dev/pts/1", ((Map<?, ?>)((Object[])devices.get("devices"))[0]).get("path"));
        // Numbers are compared as doubles within a tolerance; the exponent form 1.5e-05 must parse
        // as well.
        assertEquals(42.621, ((Number)tpv.get("lat")).doubleValue(), 1e-9);
        assertEquals(-71.345566667, ((Number)tpv.get("lon")).doubleValue(), 1e-9);
        assertEquals(1.5e-05, ((Number)tpv.get("eps")).doubleValue(), 1e-12);
        assertEquals("2024-03-01T12:00:04.000Z", tpv.get("time"));
        Object[] sats = (Object[])sky.get("satellites");
        assertEquals(Boolean.TRUE, ((Map<?, ?>)sats[0]).get("used"));
        // The value 300.0 arrives as a Number and gives 300 from intValue.
        assertEquals(300, ((Number)((Map<?, ?>)sats[1]).get("az")).intValue());
        assertTrue(((Map<?, ?>)sky.get("x")).isEmpty());
        assertEquals("a\"b\\cA", sky.get("subtype"));
        // containsKey separates a key given as null from a key that is absent, since get returns
        // null for both.
        assertTrue(sky.containsKey("y"));
        assertNull(sky.get("y"));

        for (Map<String, Object> m : Arrays.asList(version, noDevices, devices, tpv, sky))
        {
            StringWriter w = new StringWriter();
            Json.encodeJSON(m, new PrintWriter(w));
            assertEquals(m.toString(), Json.decodeJSON(new StringReader(w.toString()), null).toString());
        }
    }

    /**
     * A malformed report (an object closed inside a list) is rejected, and a line cut off by
     * the end of input gives end of file.
     */
    @Test
    public void malformedLinesRejected() throws IOException
    {
        try
        {
            // The inner object is closed with } where a ] should end the list.
            Json.decodeJSON(new StringReader("{\"class\":\"SKY\",\"satellites\":[{\"PRN\":4}}\r\n"), null);
            fail("malformed list accepted");
        }
        catch (IllegalArgumentException e)
        {
            // expected
        }
        try
        {
            // Input ends right after "42.", with no closing brace.
            Json.decodeJSON(new StringReader("{\"class\":\"TPV\",\"lat\":42."), null);
            fail("cut-off line accepted");
        }
        catch (java.io.EOFException e)
        {
            // expected
        }
    }
}
