package org.belbera.yaac.ax25;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belbera.aprs.ObjectReport;
import org.belbera.ax25.AX25Callsign;
import org.belbera.ax25.AX25Frame;
import org.belbera.ax25.AX25Message;
import org.belbera.ax25.Connector;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.core.WatchedStationsTracker;
import org.belbera.yaac.core.WatchedStationsTracker.WatchedStation;
import org.belbera.yaac.sound.SoundMaker;

/**
 * Every station, object and item heard, by identifier, with its history of messages. It takes
 * the frames from the {@link Digipeater}, tells its {@link TrackerListener}s of every change, and
 * once a minute purges the traffic older than {@link StationState#getPurgeThresholdSecs()}.
 * Iterating over it gives a snapshot of the stations.
 */
public final class StationTracker implements Iterable<StationState>, DuplicateCheckedAX25Listener
{
    private static final long PURGE_INTERVAL_MS = 60000L;

    private static final StationTracker instance = new StationTracker();

    private final ArrayList<StationState> stationList = new ArrayList<StationState>();
    private final HashMap<String, StationState> stationMap = new HashMap<String, StationState>();
    private final CopyOnWriteArrayList<TrackerListener> listeners = new CopyOnWriteArrayList<TrackerListener>();

    private StationTracker()
    {
        Digipeater.getInstance().addDuplicateCheckedAX25Listener(this);
        Timer purgeTimer = new Timer("StationTracker purge", true);
        purgeTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                purgeStaleTraffic();
            }
        }, PURGE_INTERVAL_MS, PURGE_INTERVAL_MS);
    }

    /**
     * @return the one station tracker, taking every frame the digipeater sees
     */
    public static StationTracker getInstance()
    {
        return instance;
    }

    /**
     * @param l listener to be told of every change
     */
    public void addTrackerListener(TrackerListener l)
    {
        listeners.addIfAbsent(l);
    }

    /**
     * @param identifier callsign, object or item name
     * @return the station, or null if it is not tracked
     */
    public synchronized StationState getTrackedObject(String identifier)
    {
        return stationMap.get(identifier);
    }

    /**
     * @param identifier callsign, object or item name
     * @return the station, created (and announced to the listeners) if it was not tracked yet
     */
    public StationState addNewStationIfNeeded(String identifier)
    {
        StationState ss;
        int index;
        synchronized (this)
        {
            ss = stationMap.get(identifier);
            if (ss != null)
            {
                return ss;
            }
            ss = new StationState(identifier);
            stationMap.put(identifier, ss);
            stationList.add(ss);
            index = stationList.size() - 1;
        }
        for (TrackerListener l : listeners)
        {
            l.stationAdded(ss, index);
        }
        return ss;
    }

    /**
     * Adds a heard message to the history of a station, and notes when the station that first
     * digipeated it did so. A new message of a tracked station with Make sounds on is sounded.
     *
     * @param identifier the station (or object or item) the message belongs to
     * @param msg the message
     * @param digipeaters path of the frame it came in, may be null
     * @param isDuplicate true if the same frame was heard moments ago: only the digipeat is noted
     */
    public void addMessage(String identifier, AX25Message msg, AX25Callsign[] digipeaters, boolean isDuplicate)
    {
        String firstDigi = msg.getFirstDigipeat(digipeaters);
        if (firstDigi.length() > 0)
        {
            StationState digi = getTrackedObject(firstDigi);
            if (digi != null)
            {
                digi.setLastDigiTime(msg.rcptTime);
            }
        }
        if (!isDuplicate && identifier != null && identifier.length() > 0)
        {
            addNewStationIfNeeded(identifier).addMessage(msg);
            WatchedStation ws = WatchedStationsTracker.getInstance().getWatchedStation(identifier);
            SoundMaker soundMaker = YAAC.getSoundMaker();
            if (ws != null && ws.makeSounds && soundMaker != null)
            {
                // no event type of its own: the plain single beep
                soundMaker.makeSound(MsgEventType.SPECIAL, msg);
            }
        }
    }

    @Override
    public void consumeAX25Frame(AX25Message msg, AX25Frame frame, Connector connector, boolean isDuplicate)
    {
        if (msg != null)
        {
            String identifier = msg.originatingCallsign;
            if (msg instanceof ObjectReport)
            {
                identifier = ((ObjectReport)msg).objectName;
            }
            addMessage(identifier, msg, frame.digipeaters, isDuplicate);
        }
    }

    /**
     * Drops every message older than the purge threshold, and every station that has not been
     * heard (or digipeated) since, telling the listeners.
     */
    public void purgeStaleTraffic()
    {
        long thresholdSecs = StationState.getPurgeThresholdSecs();
        if (thresholdSecs <= 0)
        {
            return;
        }
        long cutoff = System.currentTimeMillis() - thresholdSecs * 1000L;
        for (StationState ss : this)
        {
            if (ss.purgeOlderThan(cutoff))
            {
                int index;
                synchronized (this)
                {
                    index = stationList.indexOf(ss);
                    if (index < 0)
                    {
                        continue;
                    }
                    stationList.remove(index);
                    stationMap.remove(ss.identifier);
                }
                System.out.println(new Date() + ": purged station " + ss.identifier);
                for (TrackerListener l : listeners)
                {
                    l.stationDeleted(ss, index);
                }
            }
        }
    }

    /**
     * Tells the listeners that something about the station other than its history changed.
     *
     * @param ss the station
     */
    public void fireStationUpdated(StationState ss)
    {
        for (TrackerListener l : listeners)
        {
            l.stationUpdated(ss);
        }
    }

    void fireMessageAdded(StationState ss, int index, AX25Message msg)
    {
        for (TrackerListener l : listeners)
        {
            l.messageAdded(ss, index, msg);
        }
    }

    void fireMessageDeleted(StationState ss, int index, AX25Message msg)
    {
        for (TrackerListener l : listeners)
        {
            l.messageDeleted(ss, index, msg);
        }
    }

    /**
     * @return an iterator over a snapshot of the stations, unaffected by later changes
     */
    @Override
    public synchronized Iterator<StationState> iterator()
    {
        return new ArrayList<StationState>(stationList).iterator();
    }
}
