package org.belbera.yaac.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;

import javax.swing.table.TableModel;

import org.belbera.yaac.gui.TrackedStationTableModel;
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
            tm.setValueAt(Boolean.TRUE, row, 4);

            Constructor<WatchedStationsTracker> c = WatchedStationsTracker.class.getDeclaredConstructor();
            c.setAccessible(true);
            WatchedStationsTracker reloaded = c.newInstance();
            WatchedStationsTracker.WatchedStation ws = reloaded.getWatchedStation(indexOf(reloaded, "W1TST-9"));
            assertTrue(ws.keepOnMap);
            assertTrue(ws.hideLabel);
            assertFalse(ws.drawTrackStripe || ws.isDoubleSizeIcon || ws.makeSounds);
        }
        finally
        {
            wst.removeWatchedStation(row);
        }
        assertEquals(-1, indexOf(wst, "W1TST-9"));
    }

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
