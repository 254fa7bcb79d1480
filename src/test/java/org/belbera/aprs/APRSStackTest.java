/*
 * Each test wraps an APRS body in a frame through decode, runs it through APRSStack.decodeAPRS and
 * checks the Message subclass and the values read back. Every frame carries the reception time
 * RCPT, and timestamps that give only a day, or only a month and day, are placed relative to it,
 * so the expected epoch values hold only for that RCPT.
 */
package org.belbera.aprs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.crypto.spec.SecretKeySpec;

import org.belbera.ax25.AX25Callsign;
import org.belbera.ax25.AX25Frame;
import org.belbera.ax25.AX25Message;
import org.junit.Test;

/**
 * Decoding of APRS frames through APRSStack.decodeAPRS, to the values the callers read.
 */
public class APRSStackTest
{
    /** 2024-03-15 12:00:00 UTC */
    private static final long RCPT = 1710504000000L;

    /**
     * Only the sender, destination, reception time and body are set; the destination matters for
     * Mic-E, which carries latitude digits and flags in it. The check on the returned frame
     * dereferences the result, so this helper suits only bodies that yield a Message.
     */
    private static Message decode(String dest, String body)
    {
        AX25Frame f = new AX25Frame();
        f.sender = new AX25Callsign("N0CALL-9");
        f.dest = new AX25Callsign(dest);
        f.rcptTime = RCPT;
        f.body = body.getBytes(Message.UTF8);
        Message msg = APRSStack.decodeAPRS(f);
        assertEquals(f, msg.getAx25Frame());
        return msg;
    }

    @Test
    public void positionsUncompressedCompressedAndThirdParty()
    {
        // After the timestamp (day 09, 23:45 UTC) and the position come course 088, speed 036 and
        // A=001234 in feet; the expected 376 matches 1234 × 0.3048 ≈ 376.1 metres.
        PositionMessage pm = (PositionMessage) decode("APRS", "@092345z4903.50N/07201.75W>088/036/A=001234 Hi");
        assertEquals("N0CALL-9", pm.originatingCallsign);
        // 49 + 3.50/60 = 49.058333, and 72 + 1.75/60 = 72.029167, negated for W.
        assertEquals(49.058333, pm.decodeLatitude(), 1e-6);
        assertEquals(-72.029167, pm.decodeLongitude(), 1e-6);
        assertEquals('>', pm.getSymbolCode());
        assertEquals(88, pm.getExtension(WeatherEnum.COURSE));
        assertEquals(36, pm.getExtension(WeatherEnum.SPEED));
        assertEquals(376, pm.getAltitude());
        assertEquals(1710027900000L, pm.timestamp); // 2024-03-09 23:45 UTC
        assertTrue(pm.hasPosition() && !pm.isInvalid() && !pm.hasWeather());

        // a day after the reception's day lies in the previous month
        assertEquals(1708430400000L, decode("APRS", "/201200z4903.50N/07201.75W>").timestamp);

        // Base-91 digits are characters minus 33: 5L!! gives (20·91³ + 43·91²)/380926 = 40.5, so
        // latitude is 90 − 40.5 = 49.5. <*e7 gives 20427156/190463 = 107.25, so longitude is −180
        // + 107.25. Course 7 gives (55 − 33)·4 = 88; speed P gives 1.08^47 − 1 ≈ 36.2.
        pm = (PositionMessage) decode("APRS", "=/5L!!<*e7>7P[");
        assertEquals(49.5, pm.decodeLatitude(), 1e-6);
        assertEquals(-72.75, pm.decodeLongitude(), 1e-4);
        assertEquals(88, pm.getExtension(WeatherEnum.COURSE));
        assertEquals(36, pm.getExtension(WeatherEnum.SPEED));

        // The header up to the colon is kept in thirdParty and supplies the originating callsign.
        // The inner position decodes as usual: 42 + 37.14/60 = 42.619, negated for S.
        pm = (PositionMessage) decode("APRS", "}W1AW>APRS,TCPIP,N0CALL*:!4237.14S\\07120.83E-Test");
        assertEquals("W1AW", pm.originatingCallsign);
        assertEquals("W1AW>APRS,TCPIP,N0CALL*", pm.thirdParty);
        assertEquals(-42.619, pm.decodeLatitude(), 1e-6);
        assertEquals(71.347167, pm.decodeLongitude(), 1e-6);
        assertEquals("Test", pm.getComment());

        assertEquals("4237.14N", PositionMessage.encodeLatitudePlainText(42.619));
        assertEquals("07120.83W", PositionMessage.encodeLongitudePlainText(-71.347167));
    }

    @Test
    public void micE()
    {
        // Destination digits 3 3 2 5 6 4 give 33 + 25.64/60 = 33.427333, and its last three
        // letters mark north, a +100 longitude offset and west. In the body, ( gives 40 − 28 + 100
        // = 112 degrees. Speed is 82·10 + 52/10 − 800 = 25 and course is (52 mod 10)·100 + 51 =
        // 251. The characters "4{ give 1·8281 + 19·91 + 90 − 10000 = 100.
        MicE m = (MicE) decode("SSRUVT-2", "`(#fnPO>/>\"4{}Hello=");
        assertEquals(33.427333, m.decodeLatitude(), 1e-6);
        assertEquals(-112.129, m.decodeLongitude(), 1e-6);
        assertEquals(25, m.getExtension(WeatherEnum.SPEED));
        assertEquals(251, m.getExtension(WeatherEnum.COURSE));
        assertEquals(100, m.getAltitude());
        assertEquals('/', m.getSymTableId());
        assertEquals("Kenwood TH-D72", m.getRadioModel());
        assertEquals("Hello", m.getComment());
        assertEquals(AX25Message.Precedence.NORMAL, m.getPrecedence());
        // all message bits 0: emergency
        assertEquals(AX25Message.Precedence.EMERGENCY, decode("332U6T", "`(#fnPO>/").getPrecedence());
    }

    @Test
    public void objectsAndItems()
    {
        // The nine-character name field is blank-padded, which objectName drops, and * marks the
        // object live; getBody must reproduce the received text exactly.
        ObjectReport o = (ObjectReport) decode("APRS", ";LEADER   *092345z4903.50N/07201.75W>088/036/A=000098 lead");
        // built again, the report carries its altitude once
        assertEquals(";LEADER   *092345z4903.50N/07201.75W>088/036/A=000098 lead",
            new String(o.getBody(false, (byte) 0xF0, null), Message.UTF8));
        assertEquals("LEADER", o.objectName);
        assertEquals(';', o.getMsgType());
        assertTrue(o.live);
        assertEquals(49.058333, o.decodeLatitude(), 1e-6);
        assertEquals(1710027900000L, o.timestamp);

        // An item's name runs up to _ or !, may hold blanks, and _ marks the item killed.
        o = new ObjectReport(")AID #2_4903.50N/07201.75WA", RCPT);
        assertEquals("AID #2", o.objectName);
        assertFalse(o.live);
        assertEquals(')', o.getMsgType());
        try
        {
            new ObjectReport(")AID #2!4903.50N/07201", RCPT);
            fail("corrupted item position accepted");
        }
        catch (IllegalArgumentException e)
        {
            // expected: QueryResponder marks the message invalid
        }
    }

    @Test
    public void numberedMessageAckAndSignature() throws Exception
    {
        // The addressee field is nine blank-padded characters, and the text after { is taken off
        // the comment as the message number.
        MessageMessage mm = (MessageMessage) decode("APRS", ":WU2Z     :Testing{003");
        assertEquals("WU2Z", mm.getAddressee());
        assertEquals("Testing", mm.getComment());
        assertEquals("003", mm.serialNumber);
        assertNull(mm.getQuery());
        assertNull(mm.getSignature());

        MessageMessage ack = (MessageMessage) decode("APRS", ":N0CALL-9 :ack003");
        assertEquals("ack003", ack.getComment());
        assertEquals("", ack.serialNumber);

        assertEquals("?APRSP", ((MessageMessage) decode("APRS", ":N0CALL-9 :?APRSP{12")).getQuery());

        MessageMessage out = new MessageMessage("WU2Z", "Testing", "003");
        assertEquals(":WU2Z     :Testing{003", new String(out.getBody(true, (byte) -16, new AX25Frame()), Message.UTF8));

        // a signed message: the signature after '|' is what the receiver recomputes with the key
        SecretKeySpec key = new SecretKeySpec(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, "HmacSHA256");
        // The signature sits Base64-encoded between | and {. Recomputing it on the decoded message
        // gives the same bytes, so the fields it covers survive decoding.
        byte[] sig = out.computeSignature(key);
        MessageMessage signed = (MessageMessage) decode("APRS",
            ":WU2Z     :Testing|" + java.util.Base64.getEncoder().encodeToString(sig) + "{003");
        assertEquals("Testing", signed.getComment());
        assertArrayEquals(sig, signed.getSignature());
        assertArrayEquals(sig, signed.computeSignature(key));
    }

    @Test
    public void queries()
    {
        Query q = (Query) decode("APRS", "?APRS?");
        assertEquals("APRS", q.queryType);
        assertEquals(0f, q.rangeDistance, 0f);
        // The text after ?WX? gives latitude, longitude and range, where 0200 reads as 200.
        q = (Query) decode("APRS", "?WX? 34.02,-117.15,0200");
        assertEquals("WX", q.queryType);
        assertEquals(200f, q.rangeDistance, 0f);
        assertEquals(-117.15, q.rangeLongitude, 1e-9);
    }

    @Test
    public void weatherWithAndWithoutPosition()
    {
        Message wx = decode("APRS", "_10090556c220s004g005t077r001p002P003h50b09900wRSW");
        assertTrue(wx instanceof PositionlessWeatherReport);
        assertTrue(wx.hasWeather());
        assertEquals(220, wx.getExtension(WeatherEnum.WIND_DIRECTION));
        assertEquals(4, wx.getExtension(WeatherEnum.WIND_SPEED));
        assertEquals(5, wx.getExtension(WeatherEnum.WIND_GUST));
        assertEquals(77, wx.getExtension(WeatherEnum.TEMP));
        assertEquals(3, wx.getExtension(WeatherEnum.RAIN_MIDNIGHT));
        assertEquals(50, wx.getExtension(WeatherEnum.HUMIDITY));
        assertEquals(9900, wx.getExtension(WeatherEnum.PRESSURE_0_1MBAR));
        assertEquals(1696830960000L, wx.timestamp); // 2023-10-09 05:56 UTC, the last October 9 before reception

        // After the weather symbol _, 220/004 is wind direction and speed rather than course, so
        // COURSE stays null. g... is a missing gust, and h00 stands for 100 percent.
        PositionMessage pw = (PositionMessage) decode("APRS", "!4903.50N/07201.75W_220/004g...t-07h00b10132");
        assertTrue(pw.hasWeather());
        assertEquals(220, pw.getExtension(WeatherEnum.WIND_DIRECTION));
        assertNull(pw.getExtension(WeatherEnum.WIND_GUST));
        assertEquals(-7, pw.getExtension(WeatherEnum.TEMP));
        assertEquals(100, pw.getExtension(WeatherEnum.HUMIDITY));
        assertNull(pw.getExtension(WeatherEnum.COURSE));
    }

    @Test
    public void malformedAndNonAprs()
    {
        // The bodies are a cut longitude, a bad hemisphere letter, a short addressee field, an
        // unclosed query and a short Mic-E body. Each still yields a Message, marked invalid and
        // without a position.
        for (String body : new String[] { "!4903.50N/07201.75", "=4903.50X/07201.75W>", ":SHORT:x", "?APRS", "`(#f" })
        {
            Message m = decode("APRS", body);
            assertTrue(body, m.isInvalid());
            assertFalse(body, m.hasPosition());
        }
        AX25Frame f = new AX25Frame();
        // PID 0x77 is not the 0xF0 that APRS uses, so no Message is built.
        f.pid = 0x77;
        f.body = "!4903.50N/07201.75W>".getBytes(Message.UTF8);
        assertNull(APRSStack.decodeAPRS(f));
    }
}
