package org.belbera.yaac.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;

import org.belbera.ax25.AX25Callsign;
import org.belbera.ax25.AX25Frame;
import org.belbera.ax25.AX25Stack;
import org.belbera.gps.GpsFix;
import org.belbera.gps.GpsFixQuality;
import org.belbera.gps.SatelliteCatalog;
import org.belbera.opentrac.OpenTracMessage;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.ax25.StationState;
import org.belbera.yaac.ax25.StationTracker;
import org.belbera.yaac.gps.GPSDistributor;
import org.belbera.yaac.gps.GpsDataListener;
import org.junit.Test;

public class AbstractGpsConnectorTest
{
    /** a GPS port whose sentences come from the test instead of a device */
    private static class FedGpsConnector extends AbstractGpsConnector
    {
        @Override
        public void configure(PortConfig config)
        {
            setPortConfig(config);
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
        public void write(String s)
        {
        }

        /** queue the sentences as a device's reader would, and wait until all are dispatched */
        void feed(String... lines) throws InterruptedException
        {
            startQueueReader();
            Thread t = dispatchThread;
            for (String line : lines)
            {
                rtQueue.put(line);
            }
            rtQueue.put("");
            t.join(5000L);
        }
    }

    private static FedGpsConnector connector(int flags, String callsign, String symbol)
    {
        PortConfig config = new PortConfig("Serial_GPS");
        config.current().deviceName = "test";
        config.current().flags = flags;
        config.current().callsign = callsign;
        config.current().filter = symbol;
        FedGpsConnector c = new FedGpsConnector();
        c.configure(config);
        return c;
    }

    /**
     * From a local GPS, GGA and RMC sentences make up the current fix (quality from GGA, date,
     * speed and course from RMC), GSA and GSV the satellites in view, and a sentence with a bad
     * checksum is dropped.
     */
    @Test
    public void nmeaSentencesMakeLocalFixAndSatellites() throws InterruptedException
    {
        final SatelliteCatalog[] catalog = new SatelliteCatalog[1];
        GpsDataListener l = new GpsDataListener()
        {
            @Override
            public void gpsDataUpdated(GPSDistributor d, GpsFix fix, boolean isLocal, String source)
            {
            }

            @Override
            public void satDataUpdated(GPSDistributor d, SatelliteCatalog cat, boolean isLocal, String source)
            {
                if (isLocal && "--local GPS--".equals(source))
                {
                    catalog[0] = cat;
                }
            }
        };
        GPSDistributor.getInstance().addGpsDataListener(l);
        try
        {
            connector(0, "", "").feed(
                "$GPGSA,A,3,04,09,,,,,,,,,,,1.8,1.0,1.5*33",
                "$GPGSV,2,1,05,04,45,120,40,09,30,200,35,12,10,300,,17,05,010,20*72",
                "$GPGSV,2,2,05,22,60,090,38*48",
                "$GPGGA,235959.00,4237.1400,N,07120.8300,W,2,08,1.0,45.5,M,-33.0,M,,*64",
                "$GPRMC,000001.00,A,4237.2000,N,07120.9000,W,10.5,87.0,020324,,,A*4C",
                "$GPRMC,000002.00,A,4300.0000,N,07120.9000,W,10.5,87.0,020324,,,A*4C");
        }
        finally
        {
            GPSDistributor.getInstance().removeGpsDataListener(l);
        }
        GpsFix fix = GPSDistributor.getInstance().getCurrentFix();
        assertEquals(GpsFixQuality.DGPS, fix.quality);
        assertEquals(42.62, fix.latitude, 1e-9);
        assertEquals(-(71 + 20.9 / 60), fix.longitude, 1e-9);
        assertEquals(45.5f, fix.amslM, 1e-6f);
        assertEquals(10.5f, fix.speed, 1e-6f);
        assertEquals(87f, fix.bearing, 1e-6f);
        assertEquals(Instant.parse("2024-03-02T00:00:01Z").toEpochMilli(), fix.timestamp);

        List<SatelliteCatalog.Satellite> sats = catalog[0].getSatellites();
        assertEquals(5, sats.size());
        assertEquals(4, sats.get(0).prn);
        assertTrue(sats.get(0).used);
        assertEquals(12, sats.get(2).prn);
        assertEquals(false, sats.get(2).used);
        assertEquals(-1, sats.get(2).snr);
        assertEquals(22, sats.get(4).prn);
        assertEquals(90, sats.get(4).azimuth);
    }

    /**
     * A sentence whose handling fails (here a listener of its fix throws) is dropped, and the
     * sentences after it are still dispatched.
     */
    @Test
    public void sentenceWhoseHandlingFailsDoesNotStopTheLaterOnes() throws InterruptedException
    {
        GpsDataListener l = new GpsDataListener()
        {
            @Override
            public void gpsDataUpdated(GPSDistributor d, GpsFix fix, boolean isLocal, String source)
            {
                if (isLocal && fix.latitude < 42.7)
                {
                    throw new IllegalStateException("listener failed");
                }
            }

            @Override
            public void satDataUpdated(GPSDistributor d, SatelliteCatalog cat, boolean isLocal, String source)
            {
            }
        };
        GPSDistributor.getInstance().addGpsDataListener(l);
        try
        {
            connector(0, "", "").feed("$GPRMC,120000.00,A,4237.1400,N,07120.8300,W,5.0,45.0,010324,,,A*77",
                "$GPRMC,120001.00,A,4300.0000,N,07120.8300,W,5.0,45.0,010324,,,A*76");
        }
        finally
        {
            GPSDistributor.getInstance().removeGpsDataListener(l);
        }
        assertEquals(43.0, GPSDistributor.getInstance().getCurrentFix().latitude, 1e-9);
    }

    /**
     * A remote tracker's fix does not become the local fix: it is kept under the tracker's
     * name and puts the tracker on the map as a station with its symbol.
     */
    @Test
    public void remoteTrackerBecomesStation() throws InterruptedException
    {
        GpsFix localFix = GPSDistributor.getInstance().getCurrentFix();
        connector(4, "TRK1-9", "/>").feed("$GPRMC,120000.00,A,4237.1400,N,07120.8300,W,5.0,45.0,010324,,,A*77");

        assertSame(localFix, GPSDistributor.getInstance().getCurrentFix());
        assertTrue(Arrays.asList(GPSDistributor.getInstance().getNamedSources()).contains("TRK1-9"));
        StationState station = StationTracker.getInstance().getTrackedObject("TRK1-9");
        assertEquals(42.619, station.getLatitude(), 1e-6);
        assertEquals(-(71 + 20.83 / 60), station.getLongitude(), 1e-6);
        assertEquals('>', station.getSymbolCode());
    }

    /**
     * While GPS data logging is on, each sentence from a GPS port goes to the GPS data log in the
     * log directory, written out when logging is turned off; after that nothing more is logged.
     */
    @Test
    public void sentencesAreLoggedWhileLogGpsIsOn() throws Exception
    {
        File dir = Files.createTempDirectory("gpslog").toFile();
        String oldDir = YAAC.getProps().getProperty("logdir");
        YAAC.getProps().setProperty("logdir", dir.getPath());
        try
        {
            YAAC.setLogGPS(true);
            connector(0, "", "").feed("$GPRMC,120000.00,A,4237.1400,N,07120.8300,W,5.0,45.0,010324,,,A*77",
                "$GPRMC,120001.00,A,4237.2000,N,07120.8300,W,5.0,45.0,010324,,,A*71");
            YAAC.setLogGPS(false);
            connector(0, "", "").feed("$GPRMC,120002.00,A,4237.3000,N,07120.8300,W,5.0,45.0,010324,,,A*73");
            String log = new String(Files.readAllBytes(new File(dir, "gpsdata.log").toPath()));
            assertTrue(log, log.contains(": $GPRMC,120000.00,A,4237.1400,N") && log.contains(": $GPRMC,120001.00,"));
            assertFalse(log, log.contains("120002.00"));
        }
        finally
        {
            YAAC.setLogGPS(false);
            YAAC.getProps().setProperty("logdir", oldDir);
        }
    }

    /**
     * A serial GPS port sends a heard OpenTRAC position to its GPS as a waypoint until it is
     * closed, and no longer after that.
     */
    @Test
    public void closedSerialGpsPortSendsNoMoreWaypoints() throws Exception
    {
        final int[] waypoints = new int[1];
        SerialGpsConnector c = new SerialGpsConnector()
        {
            @Override
            public void write(String s)
            {
                ++waypoints[0];
            }
        };
        PortConfig config = new PortConfig(SerialGpsConnector.TYPE_NAME);
        config.current().deviceName = "/dev/pipe";
        config.current().acceptableProtocolsMask = 1;
        c.setPortConfig(config);
        PipedOutputStream device = new PipedOutputStream();
        c.openStreams(new PipedInputStream(device), new ByteArrayOutputStream());
        AX25Frame f = new AX25Frame();
        f.sender = new AX25Callsign("N0CALL-9");
        f.dest = new AX25Callsign("OPNTRC");
        f.pid = 0x77;
        f.body = new byte[] { 8, 0x10, 0, 0, 0, 0, 0, 0, 0, 0 };
        AX25Stack.getInstance().processParsedAX25Message(f, OpenTracMessage.decode(f));
        c.close();
        device.close();
        AX25Stack.getInstance().processParsedAX25Message(f, OpenTracMessage.decode(f));
        assertEquals(1, waypoints[0]);
    }
}
