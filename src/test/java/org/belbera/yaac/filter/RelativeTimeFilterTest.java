/*
 * Checks that the shared time filter passes recent frames and stops old ones, both on its own and
 * through the program's combined filter, with the filter window set to one hour. Test frames get
 * their age by setting their receive time back from now. The finally block puts back the old
 * window so that later tests see the original setting.
 */
package org.belbera.yaac.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.belbera.ax25.AX25Frame;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.core.SnifferDataModel;
import org.junit.Test;

public class RelativeTimeFilterTest
{
    private static AX25Frame frame(long ageMsec)
    {
        AX25Frame f = new AX25Frame();
        // Age counts back from the current clock, so frame(60000L) was received one minute ago,
        // inside the one-hour window.
        f.rcptTime = System.currentTimeMillis() - ageMsec;
        return f;
    }

    /**
     * The time filter, alone and as part of the program's packet filter, passes recent frames
     * and stops old ones, but not old frames loaded from a log.
     */
    @Test
    public void passesRecentAndStopsOldFrames()
    {
        RelativeTimeFilter timeFilter = YAAC.getTimeFilter();
        long oldOffset = timeFilter.getRelativeOffsetMsec();
        timeFilter.setRelativeOffsetMsec(3600000L);
        try
        {
            for (Filter f : new Filter[] { timeFilter, YAAC.getFilter() })
            {
                assertTrue(f.acceptAX25Frame(frame(60000L)) >= 3);
                // The test only requires a pass to score at least 3 and a stop to score below 2.
                assertTrue(f.acceptAX25Frame(frame(2 * 3600000L)) < 2);
                AX25Frame loaded = frame(2 * 3600000L);
                loaded.sourcePort = SnifferDataModel.LOGFILE_PLAYBACK_CONNECTOR;
                // The same two-hour age passes once the frame is marked as coming from log
                // playback.
                assertTrue(f.acceptAX25Frame(loaded) >= 3);
            }
            YAAC.getFilter().setToPassall();
            // Passall sets the time window to seven days (604800000 msec), not to unlimited.
            assertEquals(7 * 24 * 3600000L, timeFilter.getRelativeOffsetMsec());
        }
        finally
        {
            timeFilter.setRelativeOffsetMsec(oldOffset);
        }
    }
}
