/*
 * Tests the watched-station tracker. Options ticked through the tracked-station table model are
 * saved and read back by a newly built tracker. The Make sounds option makes the program's
 * SoundMaker act on frames from that station only. Each test adds its own station and removes it
 * by row in finally. The sound test swaps SoundMaker's private player, by reflection, for an
 * executor that only counts execute calls, and restores it afterwards.
 */
package org.belbera.yaac.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.table.TableModel;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.ax25.StationTracker;
import org.belbera.yaac.gui.KenwoodRadioViewPaneTest;
import org.belbera.yaac.gui.TrackedStationTableModel;
import org.belbera.yaac.sound.SoundMaker;
import org.junit.Test;

public class WatchedStationsTrackerTest
{
    /**
     * Options ticked in the Tracked Stations table are saved, and read back by a tracker made
     * afresh (as at the next start).
     */
    @Test
    public void watchedStationOptionsPersist() throws Exception
    {
        WatchedStationsTracker wst = WatchedStationsTracker.getInstance();
        wst.addWatchedStation("W1TST-9");
        TableModel tm = TrackedStationTableModel.getTrackedStationTableModel();
        int row = indexOf(wst, "W1TST-9");
        try
        {
            tm.setValueAt(Boolean.TRUE, row, 2);
            // The assertions below expect these two columns to turn on keepOnMap and hideLabel and
            // leave the other three flags off.
            tm.setValueAt(Boolean.TRUE, row, 4);

            Constructor<WatchedStationsTracker> c = WatchedStationsTracker.class.getDeclaredConstructor();
            c.setAccessible(true);
            // The private constructor builds a second tracker that reads the saved options without
            // replacing the shared instance.
            WatchedStationsTracker reloaded = c.newInstance();
            WatchedStationsTracker.WatchedStation ws = reloaded.getWatchedStation(indexOf(reloaded, "W1TST-9"));
            assertTrue(ws.keepOnMap);
            assertTrue(ws.hideLabel);
            assertFalse(ws.drawTrackStripe || ws.isDoubleSizeIcon || ws.makeSounds);
        }
        finally
        {
            // The row found before the try is reused for removal, and the check after confirms the
            // station is gone.
            wst.removeWatchedStation(row);
        }
        assertEquals(-1, indexOf(wst, "W1TST-9"));
    }

    /**
     * A new frame from a tracked station with Make sounds on is sounded by the program's
     * SoundMaker (its player is swapped for one that only counts); with Make sounds off it is not.
     */
    @Test
    public void makeSoundsSoundsNewFrames() throws Exception
    {
        final AtomicInteger sounds = new AtomicInteger();
        // Its execute only counts, and the command is never run, so no sound plays. The single
        // idle thread is shut down in finally.
        ThreadPoolExecutor counter = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>())
        {
            @Override
            public void execute(Runnable command)
            {
                sounds.incrementAndGet();
            }
        };
        SoundMaker soundMaker = YAAC.getSoundMaker();
        Field player = SoundMaker.class.getDeclaredField("player");
        player.setAccessible(true);
        // The original player is kept and set back in finally.
        Object oldPlayer = player.get(soundMaker);
        player.set(soundMaker, counter);
        WatchedStationsTracker wst = WatchedStationsTracker.getInstance();
        wst.addWatchedStation("W1SND-9");
        int row = indexOf(wst, "W1SND-9");
        TableModel tm = TrackedStationTableModel.getTrackedStationTableModel();
        try
        {
            StationTracker.getInstance();
            // Column 5 is the Make sounds option.
            tm.setValueAt(Boolean.TRUE, row, 5);
            KenwoodRadioViewPaneTest.hear("W1SND-9", "!4237.14N/07120.83W>one", System.currentTimeMillis(), 2 | 128);
            KenwoodRadioViewPaneTest.hear("W1OTH-9", "!4237.14N/07120.83W>other", System.currentTimeMillis(), 2 | 128);
            // The count is read right after hear returns, so the sound request is expected during
            // that call. The other station's frame adds nothing.
            assertEquals(1, sounds.get());
            tm.setValueAt(Boolean.FALSE, row, 5);
            KenwoodRadioViewPaneTest.hear("W1SND-9", "!4237.14N/07120.83W>two", System.currentTimeMillis(), 2 | 128);
            // With the option off, a new frame from the same station leaves the count at 1.
            assertEquals(1, sounds.get());
        }
        finally
        {
            player.set(soundMaker, oldPlayer);
            counter.shutdown();
            wst.removeWatchedStation(row);
        }
    }

    /**
     * This is a linear search over the tracked stations. It returns -1 when the callsign is
     * absent.
     */
    private static int indexOf(WatchedStationsTracker wst, String callsign)
    {
        for (int i = 0; i < wst.getSpecificallyTrackedCount(); i++)
        {
            if (wst.getWatchedStation(i).callsign.equals(callsign))
            {
                return i;
            }
        }
        return -1;
    }
}
