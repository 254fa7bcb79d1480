/*
 * Drives GpsdConnector against a loopback ServerSocket that plays gpsd: the test reads the
 * commands the connector writes and answers with JSON report lines. A GpsDataListener registered
 * on the GPSDistributor singleton puts each local fix and satellite catalog into a queue. The test
 * can then check the decoded values in the order the reports were sent. The listener is removed in
 * a finally block because the distributor outlives the test. The second test checks that opening
 * fails with an IOException when nothing listens.
 */
package org.belbera.yaac.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.belbera.gps.GpsFix;
import org.belbera.gps.GpsFixQuality;
import org.belbera.gps.SatelliteCatalog;
import org.belbera.yaac.gps.GPSDistributor;
import org.belbera.yaac.gps.GpsDataListener;
import org.junit.Test;

public class GpsdConnectorTest
{
    /**
     * The host goes in deviceName and the TCP port in baudRate, which is how these tests point a
     * network port at its server.
     */
    private static PortConfig gpsdConfig(int tcpPort)
    {
        PortConfig config = new PortConfig(GpsdConnector.TYPE_NAME);
        config.current().deviceName = "127.0.0.1";
        config.current().baudRate = tcpPort;
        return config;
    }

    /**
     * Against a gpsd (a socket the test answers as gpsd 3.22 does), the connector asks for JSON
     * reports after the VERSION banner, gets past an empty device list, turns TPV into the local
     * fix and SKY into the satellites in view, and stops watching when closed.
     */
    @Test(timeout = 20000)
    public void gpsdReportsBecomeFixAndSatellites() throws Exception
    {
        final LinkedBlockingQueue<Object> updates = new LinkedBlockingQueue<Object>();
        GpsDataListener l = new GpsDataListener()
        {
            @Override
            public void gpsDataUpdated(GPSDistributor d, GpsFix fix, boolean isLocal, String source)
            {
                // Only updates from the local gpsd source are queued, so a fix from another source
                // in the shared distributor cannot be mistaken for this one.
                if (isLocal && "--local GPSD--".equals(source))
                {
                    updates.add(fix);
                }
            }

            @Override
            public void satDataUpdated(GPSDistributor d, SatelliteCatalog cat, boolean isLocal, String source)
            {
                if (isLocal && "--local GPSD--".equals(source))
                {
                    updates.add(cat);
                }
            }
        };
        GPSDistributor.getInstance().addGpsDataListener(l);
        GpsdConnector c = new GpsdConnector();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            // configure() runs on the test thread before accept(), so it must return without
            // waiting for the banner. Until it is accepted, the pending connection waits in the
            // backlog of one.
            c.configure(gpsdConfig(server.getLocalPort()));
            try (Socket s = server.accept())
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                OutputStream out = s.getOutputStream();
                out.write(("{\"class\":\"VERSION\",\"release\":\"3.22\",\"rev\":\"3.22\",\"proto_major\":3,\"proto_minor\":14}\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
                out.flush();
                // The connector must send its watch request only after the banner, as a single
                // line, in exactly this form.
                assertEquals("?WATCH={\"enable\":true,\"json\":true}", in.readLine());
                // The DEVICES report with an empty list and the WATCH echo come before the TPV, so
                // the fix only arrives if the connector reads past both.
                out.write(("{\"class\":\"DEVICES\",\"devices\":[]}\r\n"
                    + "{\"class\":\"WATCH\",\"enable\":true,\"json\":true,\"nmea\":false,\"raw\":0}\r\n"
                    + "{\"class\":\"TPV\",\"device\":\"/dev/pts/1\",\"mode\":3,\"time\":\"2024-03-01T12:00:04.000Z\",\"ept\":0.005,"
                    + "\"lat\":42.621000000,\"lon\":-71.345566667,\"altHAE\":16.0000,\"altMSL\":49.0000,\"alt\":49.0000,"
                    + "\"track\":31.0000,\"speed\":6.173,\"geoidSep\":-33.000,\"eph\":20.900}\r\n"
                    + "{\"class\":\"SKY\",\"device\":\"/dev/pts/1\",\"hdop\":1.10,\"nSat\":2,\"uSat\":1,\"satellites\":["
                    + "{\"PRN\":4,\"el\":45.0,\"az\":120.0,\"ss\":40.0,\"used\":true,\"gnssid\":0,\"svid\":4},"
                    + "{\"PRN\":12,\"el\":10.0,\"az\":300.0,\"ss\":0.0,\"used\":false,\"gnssid\":0,\"svid\":12}]}\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
                out.flush();

                // On a timeout poll returns null, which fails at the next line.
                GpsFix fix = (GpsFix)updates.poll(5, TimeUnit.SECONDS);
                // TPV mode 3 is expected to map to GPS_SPS quality.
                assertEquals(GpsFixQuality.GPS_SPS, fix.quality);
                assertEquals(42.621, fix.latitude, 1e-9);
                assertEquals(-71.345566667, fix.longitude, 1e-9);
                // Altitude must be taken from altMSL (49), not altHAE (16).
                assertEquals(49f, fix.amslM, 1e-6f);
                // Worked: 6.173 m/s × 1.9438 knots per m/s ≈ 12.00 knots, within the 0.01
                // tolerance.
                assertEquals(12.0f, fix.speed, 0.01f); // 6.173 m/s in knots
                assertEquals(31f, fix.bearing, 1e-6f);
                assertEquals(Instant.parse("2024-03-01T12:00:04Z").toEpochMilli(), fix.timestamp);
                // The distributor must keep the very object it passed to the listeners as its
                // current fix.
                assertSame(fix, GPSDistributor.getInstance().getCurrentFix());
                // SKY was written after TPV, so its catalog is the next entry in the queue.
                SatelliteCatalog cat = (SatelliteCatalog)updates.poll(5, TimeUnit.SECONDS);
                assertEquals(2, cat.getSatellites().size());
                assertEquals(120, cat.getSatellites().get(0).azimuth);
                assertTrue(cat.getSatellites().get(0).used);
                // The second satellite has used false, so the flag must be read per satellite.
                assertFalse(cat.getSatellites().get(1).used);

                c.close();
                // Closing must tell gpsd to stop watching before the socket goes away.
                assertEquals("?WATCH={\"enable\":false}", in.readLine());
                assertFalse(c.isOpen());
            }
        }
        finally
        {
            GPSDistributor.getInstance().removeGpsDataListener(l);
            c.close();
        }
    }

    /**
     * A port pointed at a TCP port where no gpsd listens fails to open.
     */
    @Test(timeout = 20000)
    public void closedPortFailsToOpen() throws IOException
    {
        // Binding to port 0 and closing at once gives a loopback port that very likely has no
        // listener.
        int tcpPort;
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            tcpPort = server.getLocalPort();
        }
        GpsdConnector c = new GpsdConnector();
        try
        {
            c.configure(gpsdConfig(tcpPort));
            fail("opened a closed port");
        }
        catch (IOException e)
        {
            // The failed configure must leave the connector closed.
            assertFalse(c.isOpen());
        }
    }
}
