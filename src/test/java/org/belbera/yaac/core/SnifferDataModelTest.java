package org.belbera.yaac.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.belbera.ax25.AX25Callsign;
import org.belbera.ax25.AX25Frame;
import org.belbera.ax25.AX25Stack;
import org.belbera.ax25.Connector;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.ax25.StationState;
import org.belbera.yaac.util.ClearableTableModel.ClearType;
import org.junit.Before;
import org.junit.Test;

public class SnifferDataModelTest
{
    /** a port frames are heard on */
    private static final Connector PORT = new Connector()
    {
        @Override
        public boolean isOpen()
        {
            return true;
        }

        @Override
        public int getCapabilities()
        {
            return 2;
        }
    };

    /** a packet log of one frame, in CSV */
    private static final byte[] LOG_LINE = "01/Jan/2020 12:00:00,\"K1ABC>APRS:>from the log\"\n"
        .getBytes(StandardCharsets.UTF_8);

    private final SnifferDataModel sdm = YAAC.getSnifferDataModel();

    @Before
    public void clear()
    {
        sdm.deleteAllRows(ClearType.ALL);
    }

    /** a UI frame heard on PORT, received ageMsec ago (to the second, as CSV keeps it) */
    private static AX25Frame hear(String path, String body, long ageMsec)
    {
        AX25Frame f = new AX25Frame();
        String[] calls = path.split("[>,]");
        f.sender = new AX25Callsign(calls[0]);
        f.dest = new AX25Callsign(calls[1]);
        if (calls.length > 2)
        {
            f.digipeaters = new AX25Callsign[calls.length - 2];
            for (int i = 2; i < calls.length; i++)
            {
                f.digipeaters[i - 2] = new AX25Callsign(calls[i]);
            }
        }
        f.body = body.getBytes(StandardCharsets.UTF_8);
        f.rcptTime = (System.currentTimeMillis() - ageMsec) / 1000L * 1000L;
        f.sourcePort = PORT;
        AX25Stack.getInstance().consumeFrame(f);
        return f;
    }

    private void load(byte[] b, PacketExportMode mode) throws Exception
    {
        sdm.importMessages(new ByteArrayInputStream(b), mode, 0, null, b.length, null);
    }

    /**
     * Frames heard appear in the sniffer; saved in each format and loaded back they have the
     * same addresses, body and time, marked as played back.
     */
    @Test
    public void framesHeardAreSavedAndLoadedBackInEveryFormat() throws Exception
    {
        AX25Frame[] heard = { hear("W1AW>APRS,WIDE1-1*,WIDE2-1", "!4237.14N/07120.83W-Test", 0),
            hear("N0CALL-7>APDW16", ">status text", 0) };
        assertEquals(2, sdm.getRowCount());
        for (PacketExportMode mode : PacketExportMode.values())
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            sdm.exportMessages(out, mode, true);
            sdm.deleteAllRows(ClearType.ALL);
            load(out.toByteArray(), mode);
            assertEquals(mode.name(), 2, sdm.getRowCount());
            for (int i = 0; i < heard.length; i++)
            {
                AX25Frame f = sdm.getMessage(i);
                assertEquals(mode.name(), heard[i], f);
                assertEquals(mode.name(), heard[i].rcptTime, f.rcptTime);
                assertSame(SnifferDataModel.LOGFILE_PLAYBACK_CONNECTOR, f.sourcePort);
            }
        }
    }

    /**
     * The daily packet log, in CSV, keeps the mark of a used last digipeater, so the frame loads
     * back as heard through it.
     */
    @Test
    public void loggedUsedDigipeaterLoadsBack() throws Exception
    {
        File dir = Files.createTempDirectory("ax25log").toFile();
        FileLogger.setDefaultLogDir(dir.getPath());
        try
        {
            AX25Frame heard = hear("W1AW>APRS,WIDE1-1*", ">via digi", 0);
            AX25Logger logger = new AX25Logger("e2etest");
            logger.setLogFileFormat(PacketExportMode.CSV);
            logger.log(heard, new Date(heard.rcptTime));
            logger.close();
            sdm.deleteAllRows(ClearType.ALL);
            for (File f : dir.listFiles())
            {
                if (f.getName().startsWith("e2etest"))
                {
                    load(Files.readAllBytes(f.toPath()), PacketExportMode.CSV);
                }
            }
            assertEquals(heard, sdm.getMessage(0));
            assertTrue(sdm.getMessage(0).digipeaters[0].hasBeenRepeated());
        }
        finally
        {
            FileLogger.setDefaultLogDir(null);
            for (File f : dir.listFiles())
            {
                f.delete();
            }
            dir.delete();
        }
    }

    /**
     * Clearing the real-time frames leaves the frames loaded from a log, and the other way round.
     */
    @Test
    public void clearRealtimeLeavesPlaybackRows() throws Exception
    {
        hear("W1AW>APRS", ">one", 0);
        load(LOG_LINE, PacketExportMode.CSV);
        hear("W1AW>APRS", ">two", 0);
        assertEquals(2, sdm.deleteAllRows(ClearType.REALTIME));
        assertEquals(1, sdm.getRowCount());
        assertEquals("K1ABC", sdm.getMessage(0).sender.toString());
        hear("W1AW>APRS", ">three", 0);
        assertEquals(1, sdm.deleteAllRows(ClearType.PLAYBACK));
        assertEquals(">three", new String(sdm.getMessage(0).body, StandardCharsets.UTF_8));
    }

    /**
     * Heard frames older than the purge age go, also when they follow frames loaded from a log;
     * the loaded frames stay.
     */
    @Test
    public void purgeDropsOldHeardFramesAfterPlayback() throws Exception
    {
        long oldThreshold = StationState.getPurgeThresholdSecs();
        StationState.setPurgeThresholdSecs(3600);
        try
        {
            load(LOG_LINE, PacketExportMode.CSV);
            hear("W1AW>APRS", ">old", 2 * 3600000L);
            hear("W1AW>APRS", ">new", 0);
            assertEquals(2, sdm.getRowCount());
            assertEquals("K1ABC", sdm.getMessage(0).sender.toString());
            assertEquals(">new", new String(sdm.getMessage(1).body, StandardCharsets.UTF_8));
        }
        finally
        {
            StationState.setPurgeThresholdSecs(oldThreshold);
        }
    }
}
