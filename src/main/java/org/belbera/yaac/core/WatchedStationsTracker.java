package org.belbera.yaac.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.belbera.ax25.AX25Message;
import org.belbera.yaac.YAAC;

/**
 * The stations the user has chosen to track, with how each is shown. The list is kept in the
 * preferences node "WatchedStations": one key per callsign, whose value names the options that
 * are on (such as "drawTrackStripe,keepOnMap").
 */
public final class WatchedStationsTracker
{
    static final String WATCHED_STATIONS = "WatchedStations";

    /**
     * One tracked station and its display options.
     */
    public static class WatchedStation
    {
        /** callsign (or object name) of the station */
        public final String callsign;
        /** draw the station's track as a stripe */
        public boolean drawTrackStripe;
        /** keep the station on the map however old its position */
        public boolean keepOnMap;
        /** draw the station's icon at double size */
        public boolean isDoubleSizeIcon;
        /** draw the station without its label */
        public boolean hideLabel;
        /** make a sound when the station is heard */
        public boolean makeSounds;

        WatchedStation(String callsign)
        {
            this.callsign = callsign;
        }
    }

    private static final WatchedStationsTracker instance = new WatchedStationsTracker();

    private final ArrayList<WatchedStation> stations = new ArrayList<WatchedStation>();
    private final CopyOnWriteArrayList<FireTableModel> models = new CopyOnWriteArrayList<FireTableModel>();

    private WatchedStationsTracker()
    {
        Preferences prefs = YAAC.getPreferences().node(WATCHED_STATIONS);
        try
        {
            String[] keys = prefs.keys();
            Arrays.sort(keys);
            for (String key : keys)
            {
                WatchedStation ws = new WatchedStation(key);
                List<String> options = Arrays.asList(AX25Message.split(prefs.get(key, ""), ','));
                ws.drawTrackStripe = options.contains("drawTrackStripe");
                ws.keepOnMap = options.contains("keepOnMap");
                ws.isDoubleSizeIcon = options.contains("isDoubleSizeIcon");
                ws.hideLabel = options.contains("hideLabel");
                ws.makeSounds = options.contains("makeSounds");
                stations.add(ws);
            }
        }
        catch (BackingStoreException e)
        {
            e.printStackTrace(System.out);
        }
    }

    /**
     * @return the one tracker of watched stations
     */
    public static WatchedStationsTracker getInstance()
    {
        return instance;
    }

    /**
     * @return number of stations the user tracks
     */
    public synchronized int getSpecificallyTrackedCount()
    {
        return stations.size();
    }

    /**
     * @param index position in the list
     * @return the tracked station
     */
    public synchronized WatchedStation getWatchedStation(int index)
    {
        return stations.get(index);
    }

    /**
     * @param callsign callsign or object name of a station
     * @return the tracked station of that name, or null if it is not tracked
     */
    public synchronized WatchedStation getWatchedStation(String callsign)
    {
        for (WatchedStation ws : stations)
        {
            if (ws.callsign.equals(callsign))
            {
                return ws;
            }
        }
        return null;
    }

    /**
     * Starts tracking a station, with every option off. Nothing changes if it is already tracked.
     *
     * @param callsign callsign or object name of the station
     */
    public void addWatchedStation(String callsign)
    {
        WatchedStation ws;
        synchronized (this)
        {
            for (WatchedStation other : stations)
            {
                if (other.callsign.equals(callsign))
                {
                    return;
                }
            }
            ws = new WatchedStation(callsign);
            stations.add(ws);
        }
        checkpointWatchedStationChanges(ws);
        fireModels();
    }

    /**
     * Stops tracking a station and forgets its options.
     *
     * @param index position in the list
     */
    public void removeWatchedStation(int index)
    {
        WatchedStation ws;
        synchronized (this)
        {
            ws = stations.remove(index);
        }
        YAAC.getPreferences().node(WATCHED_STATIONS).remove(ws.callsign);
        fireModels();
    }

    /**
     * Saves the options of a tracked station.
     *
     * @param ws the station whose options changed
     */
    public static void checkpointWatchedStationChanges(WatchedStation ws)
    {
        StringBuilder b = new StringBuilder();
        appendOption(b, ws.drawTrackStripe, "drawTrackStripe");
        appendOption(b, ws.keepOnMap, "keepOnMap");
        appendOption(b, ws.isDoubleSizeIcon, "isDoubleSizeIcon");
        appendOption(b, ws.hideLabel, "hideLabel");
        appendOption(b, ws.makeSounds, "makeSounds");
        YAAC.getPreferences().node(WATCHED_STATIONS).put(ws.callsign, b.toString());
    }

    private static void appendOption(StringBuilder b, boolean isOn, String name)
    {
        if (isOn)
        {
            if (b.length() > 0)
            {
                b.append(',');
            }
            b.append(name);
        }
    }

    /**
     * @param model table model to refresh whenever the list changes
     */
    public void addFireTableModel(FireTableModel model)
    {
        models.addIfAbsent(model);
    }

    /**
     * @param model table model no longer to refresh
     */
    public void removeFireTableModel(FireTableModel model)
    {
        models.remove(model);
    }

    private void fireModels()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                for (FireTableModel model : models)
                {
                    model.fireTableDataChanged();
                }
            }
        });
    }
}
