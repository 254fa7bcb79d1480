/*
 * Registers a monitored station on the singleton MonitoredStationList and records, through a
 * listener, each state the list reports for it. Frames from that callsign are fed to the AX.25
 * stack with a chosen receipt time. A frame two hours old is heard first, then the purge threshold
 * is cut to one hour and stale traffic is purged, which must clear the station's state and report
 * null. A fresh frame must restore a state and report it. The finally block restores the threshold
 * and unregisters the listener and station, because the list, tracker and threshold are shared
 * singletons.
 */
package org.belbera.yaac.healthmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.belbera.ax25.AX25Callsign;
import org.belbera.ax25.AX25Frame;
import org.belbera.ax25.AX25Stack;
import org.belbera.yaac.ax25.StationState;
import org.belbera.yaac.ax25.StationTracker;
import org.junit.Test;

public class MonitoredStationListTest
{
    /**
     * A monitored station whose traffic grows older than the purge threshold is reported with no
     * state (silent), and reported again with its state when it is heard anew.
     */
    @Test
    public void silentMonitoredStationIsReportedAndItsReturnToo()
    {
        MonitoredStationList list = MonitoredStationList.getInstance();
        final MonitoredStation station = new MonitoredStation("W2MON-3");
        station.types.add(MonitorType.APRS);
        final List<StationState> reported = new ArrayList<StationState>();
        MonitoredStationListener l = new MonitoredStationListener()
        {
            @Override
            public void stationAdded(int index, MonitoredStation s)
            {
            }

            @Override
            public void stationUpdated(int index, MonitoredStation s)
            {
                // Updates for any other monitored station in the shared list are ignored.
                if (s == station)
                {
                    reported.add(s.state);
                }
            }

            @Override
            public void stationRemoved(int index, MonitoredStation s)
            {
            }
        };
        long threshold = StationState.getPurgeThresholdSecs();
        int index = list.addStation(station);
        list.addListener(l);
        try
        {
            // 7200000 ms is two hours, older than the one-hour threshold set below, so this
            // traffic counts as stale after the purge.
            hear("!4237.14N/07120.83W-first", System.currentTimeMillis() - 7200000L);
            assertNotNull(station.state);

            StationState.setPurgeThresholdSecs(3600);
            StationTracker.getInstance().purgeStaleTraffic();
            assertNull(station.state);
            // The most recent report must be the null state of the now silent station.
            assertNull(reported.get(reported.size() - 1));

            hear("!4237.14N/07120.83W-back", System.currentTimeMillis());
            assertNotNull(station.state);
            assertEquals(station.state, reported.get(reported.size() - 1));
        }
        finally
        {
            StationState.setPurgeThresholdSecs(threshold);
            list.removeListener(l);
            list.removeStation(index);
        }
    }

    /**
     * Sends a frame from the monitored callsign into the AX.25 stack with the given receipt time,
     * so the test controls how old the traffic is.
     */
    private static void hear(String body, long rcptTime)
    {
        AX25Frame f = new AX25Frame();
        f.sender = new AX25Callsign("W2MON-3");
        f.dest = new AX25Callsign("APRS");
        f.body = body.getBytes(StandardCharsets.UTF_8);
        f.rcptTime = rcptTime;
        AX25Stack.getInstance().consumeFrame(f);
    }
}
