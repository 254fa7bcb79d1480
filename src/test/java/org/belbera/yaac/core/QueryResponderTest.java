package org.belbera.yaac.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import org.belbera.aprs.MessageMessage;
import org.belbera.aprs.ObjectReport;
import org.belbera.aprs.WeatherEnum;
import org.belbera.ax25.AX25Callsign;
import org.belbera.ax25.AX25Frame;
import org.belbera.ax25.AX25Stack;
import org.belbera.ax25.TransmittingConnector;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.ax25.StationState;
import org.belbera.yaac.ax25.StationTracker;
import org.belbera.yaac.io.BeaconData;
import org.belbera.yaac.io.ObjectReportSender;
import org.belbera.yaac.io.PortConfig;
import org.belbera.yaac.io.PortConnector;
import org.belbera.yaac.io.PortManager;
import org.belbera.yaac.io.SendableMessageWrapper;
import org.belbera.yaac.weather.WeatherDistributor;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class QueryResponderTest
{
    private static final String MYCALL = "N0TST-1";

    /** an open port that may transmit; it keeps the frames sent on it */
    static class TestPort extends PortConnector implements TransmittingConnector
    {
        final LinkedBlockingQueue<AX25Frame> sent = new LinkedBlockingQueue<AX25Frame>();

        TestPort()
        {
            currentCfg = new PortConfig.Cfg();
            currentCfg.transmitAllowed = true;
            currentCfg.beaconNames = new String[] { "QRTest" };
        }

        @Override
        public void configure(PortConfig config)
        {
        }

        @Override
        public void close()
        {
        }

        @Override
        public boolean isOpen()
        {
            return true;
        }

        @Override
        public int getCapabilities()
        {
            return 3;
        }

        @Override
        public void sendFrame(AX25Frame frame)
        {
            sent.add(frame);
        }

        /** the body of the next frame sent whose body starts with the prefix, or null after 5 s */
        String awaitSent(String prefix) throws InterruptedException
        {
            AX25Frame f;
            while ((f = sent.poll(5, TimeUnit.SECONDS)) != null)
            {
                String body = new String(f.body, StandardCharsets.UTF_8);
                if (body.startsWith(prefix))
                {
                    return body;
                }
            }
            return null;
        }
    }

    private static final TestPort port = new TestPort();
    private static String oldCallsign;

    @BeforeClass
    public static void openPort()
    {
        oldCallsign = PortManager.getCallsign();
        PortManager.setCallsign(MYCALL);
        QueryResponder.getInstance();
        StationTracker.getInstance();
        PortManager.firePortOpened(port);
    }

    @AfterClass
    public static void closePort()
    {
        PortManager.firePortClosed(port);
        PortManager.setCallsign(oldCallsign);
        Preferences beacon = YAAC.getPreferences().node("Beacon").node("QRTest");
        for (String key : new String[] { "Enabled", "Latitude", "Longitude", "FreeText" })
        {
            beacon.remove(key);
        }
        YAAC.getPreferences().remove("AutoReply");
        YAAC.getPreferences().remove("autoAckMsg");
    }

    private static void hear(String sender, String body)
    {
        AX25Frame f = new AX25Frame();
        f.sender = new AX25Callsign(sender);
        f.dest = new AX25Callsign("APRS");
        f.digipeaters = new AX25Callsign[] { new AX25Callsign("WIDE1-1") };
        f.body = body.getBytes(StandardCharsets.UTF_8);
        f.rcptTime = System.currentTimeMillis();
        f.sourcePort = port;
        AX25Stack.getInstance().consumeFrame(f);
    }

    /** enable the beacon the test port has chosen, before its first use */
    private static void enablePortBeacon()
    {
        Preferences beacon = YAAC.getPreferences().node("Beacon").node("QRTest");
        beacon.putBoolean("Enabled", true);
        beacon.putDouble("Latitude", 42.619);
        beacon.putDouble("Longitude", -71.347167);
        beacon.put("FreeText", "query test");
        port.sent.clear();
    }

    /** A general "?APRS?" query heard on a port is answered with that port's beacon on that port. */
    @Test
    public void aprsQueryIsAnsweredWithBeaconOnItsPort() throws Exception
    {
        enablePortBeacon();
        hear("W1AW", "?APRS?");
        assertEquals("=4237.14N/07120.83W-query test", port.awaitSent("="));
    }

    /** A "?APRSP" query directed to this station is answered with the port's position beacon. */
    @Test
    public void directedAprspQueryIsAnsweredWithPositionBeacon() throws Exception
    {
        enablePortBeacon();
        hear("W1AW", ":" + MYCALL + "  :?APRSP{5");
        assertEquals("=4237.14N/07120.83W-query test", port.awaitSent("="));
    }

    /**
     * The saved objects read back at start are offered to QRU queries: INFO lists their group,
     * a query for the group sends both objects and tells how many were sent.
     */
    @Test
    public void savedObjectsAnswerQruQueries() throws Exception
    {
        enablePortBeacon();
        Preferences objects = YAAC.getPreferences().node("Objects");
        for (String name : new String[] { "NET1", "NET2" })
        {
            ObjectReport report = new ObjectReport(false, name, true, new Date(), '/', 'r');
            report.setLocation(42.6, -71.3);
            ObjectReportSender ors = new ObjectReportSender(report);
            ors.qruGroup = "NET";
            ors.writeToPreferences(objects);
        }
        ObjectReportSender.readFromPreferences(objects);
        QueryResponder.getInstance().setEnableQruServer(true);
        try
        {
            hear("W1AW", "!4237.14N/07120.83W-");
            hear("W1AW", ":QRU      :INFO{7");
            assertTrue(port.awaitSent(":W1AW     :de ").contains(":NET(2) Max 2@"));
            hear("W1AW", ":QRU      :NET{8");
            assertTrue(port.awaitSent(";NET") != null && port.awaitSent(";NET") != null);
            assertTrue(port.awaitSent(":W1AW     :Sent").startsWith(":W1AW     :Sent 2 NET Objects"));
        }
        finally
        {
            QueryResponder.getInstance().setEnableQruServer(false);
            LocalObjectTracker.getInstance().get("NET1").getOrs().cancelTransmission(true);
            LocalObjectTracker.getInstance().get("NET2").getOrs().cancelTransmission(true);
            objects.removeNode();
        }
    }

    /**
     * A "?WX?" query is answered with the station's weather beacon on the port it came from, and
     * not at all while there are no weather readings.
     */
    @Test
    public void wxQueryIsAnsweredWithWeatherOnItsPort() throws Exception
    {
        BeaconData station = YAAC.getBeaconData();
        station.enabled = true;
        station.useWeather = true;
        station.latitude = 42.619;
        station.longitude = -71.347167;
        port.sent.clear();
        hear("W1AW", "?WX?");
        assertNull(port.sent.poll(1, TimeUnit.SECONDS));
        WeatherDistributor.getInstance().loadCurrentWeather(Collections.<Enum, Object>singletonMap(WeatherEnum.TEMP, 68));
        hear("W2AW", "?WX?");
        assertEquals("=4237.14N/07120.83W_.../...t068", port.awaitSent("="));
    }

    /**
     * A numbered message to this station is acknowledged and, with auto-reply on, answered with
     * the auto-reply text; an unnumbered one (such as another station's auto-reply) is not.
     */
    @Test
    public void numberedMessageIsAckedAndAutoAnswered() throws Exception
    {
        YAAC.getPreferences().putBoolean("AutoReply", true);
        YAAC.getPreferences().put("autoAckMsg", "away from keyboard");
        port.sent.clear();
        hear("W1AW", ":" + MYCALL + "  :hello{42");
        assertEquals(":W1AW     :ack42", port.awaitSent(":"));
        assertEquals(":W1AW     :away from keyboard", port.awaitSent(":"));
        hear("W1AW", ":" + MYCALL + "  :away too");
        assertNull(port.sent.poll(1, TimeUnit.SECONDS));
    }

    /** An ack from the addressee marks the sent message acked, so it is not sent again. */
    @Test
    public void incomingAckStopsRetransmission() throws Exception
    {
        SendableMessageWrapper acked = new SendableMessageWrapper(new MessageMessage("W1AW", "first", "7"),
            new String[] { "" }, 5);
        SendableMessageWrapper unacked = new SendableMessageWrapper(new MessageMessage("W1AW", "second", "8"),
            new String[] { "" }, 5);
        acked.queueForTransmission();
        unacked.queueForTransmission();
        assertTrue(port.awaitSent(":W1AW     :") != null && port.awaitSent(":W1AW     :") != null);
        // let both first transmissions schedule their retries before they are rescheduled below
        Thread.sleep(300);
        try
        {
            hear("W1AW", ":" + MYCALL + "  :ack7");
            acked.queueForTransmission();
            unacked.queueForTransmission();
            assertEquals(":W1AW     :second{8", port.awaitSent(":W1AW"));
            assertNull(port.sent.poll(1, TimeUnit.SECONDS));
        }
        finally
        {
            acked.cancelTransmission(true);
            unacked.cancelTransmission(true);
        }
    }

    /** The aliases and symbol of a TACTICAL message from an approved sender are set on the stations. */
    @Test
    public void tacticalBodySetsAliases()
    {
        StationTracker st = StationTracker.getInstance();
        st.addNewStationIfNeeded("W1AW").putAttachment(QueryResponder.TACTICAL_AUTHORIZATION, Boolean.TRUE);
        hear("W1AW", ":TACTICAL :N0ABC=Base(/>);K1XYZ=Relay");
        StationState base = st.getTrackedObject("N0ABC");
        assertEquals("Base", base.localAlias);
        assertEquals('/', base.getAltSymTableId());
        assertEquals('>', base.getAltSymbolCode());
        assertEquals("W1AW", base.getAttachment(QueryResponder.TACTICAL_SOURCE));
        assertEquals("Relay", st.getTrackedObject("K1XYZ").localAlias);
        StringBuilder b = new StringBuilder();
        base.appendAliasKV(b);
        assertEquals("N0ABC=Base(/>)", b.toString());
        assertEquals(b.length(), base.getAliasKVLength());
    }
}
