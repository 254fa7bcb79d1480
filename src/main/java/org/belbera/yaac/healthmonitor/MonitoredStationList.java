/*
 * Keeps the single shared list of monitored stations, loaded from and saved to Java Preferences,
 * and tells MonitoredStationListener objects when stations are added, removed or changed. Stations
 * sit in an ordered list whose positions are the indexes passed to listeners, plus a map from
 * callsign text to station for lookup; a station without a callsign is only in the list. As a
 * TrackerListener it links each monitored station to the StationTracker state with the same
 * identifier. It also records which originating callsigns were first digipeated through a
 * monitored station.
 */
package org.belbera.yaac.healthmonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.belbera.ax25.AX25Frame;
import org.belbera.ax25.AX25Message;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.ax25.StationState;
import org.belbera.yaac.ax25.StationTracker;
import org.belbera.yaac.ax25.TrackerListener;

public class MonitoredStationList implements TrackerListener {
	/**
	 * Name of the preferences node whose keys are callsigns and whose values are comma-separated
	 * MonitorType names.
	 */
	final static String MONITORED_STATIONS = "MonitoredStations";
	private final ArrayList<MonitoredStation> stationList = new ArrayList<MonitoredStation>();
	private final HashMap<String,MonitoredStation> stationMap = new HashMap<String,MonitoredStation>();
	private final ArrayList<MonitoredStationListener> listeners = new ArrayList<MonitoredStationListener>();

	private MonitoredStationList() {
		// load list from Java Preferences
		Preferences prefs = YAAC.getPreferences().node(MONITORED_STATIONS);
		try {
			// Each key becomes a station; an unknown type name is printed and skipped so the rest
			// of that entry still loads.
			for (String key : prefs.keys()) {
				MonitoredStation station = new MonitoredStation(key);
				String typeList = prefs.get(key, "");
				StringTokenizer tk = new StringTokenizer(typeList, ",");
				while (tk.hasMoreTokens()) {
					String token = tk.nextToken();
					try {
						station.types.add(MonitorType.valueOf(token));
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
				// addStation also looks up current tracker state and writes the entry back to
				// preferences.
				addStation(station);
			}
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
		// Tracker events reach this list only after loading is done, so they can be matched
		// against every saved station.
		StationTracker.getInstance().addTrackerListener(this);
	}
	
	/**
	 * Created eagerly at class initialization, so loading preferences and registering with the
	 * tracker happen on first use of the class.
	 */
	private static MonitoredStationList instance = new MonitoredStationList();
	
	public static MonitoredStationList getInstance() {
		return instance;
	}
	
	public int getStationCount() {
		return stationList.size();
	}
	
	public MonitoredStation getStation(int index) {
		return stationList.get(index);
	}
	
	public MonitoredStation findStation(String callsign) {
		return stationMap.get(callsign);
	}
	
	/** get each station in list individually, compare with given station and return index if found, otherwise -1.
	 * 
	 * @param station
	 * @return
	 */
	public int indexOf(MonitoredStation station) {
		for (int i=0; i<stationList.size(); i++) {
			// Compares by identity, not equals, so two distinct objects with the same callsign
			// count as different entries.
			if (stationList.get(i) == station) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Returns the new station's index, always the end of the list. Throws if this very object is
	 * already listed or another listed station has the same callsign; a station without a callsign
	 * skips the map, tracker lookup and preference write.
	 */
	public int addStation(MonitoredStation station) throws IllegalArgumentException {
		if (indexOf(station) >= 0) {
			throw new IllegalArgumentException("this station already in list");
		}
		if (null != station.stationCallsign) {
			if (stationMap.containsKey(station.stationCallsign.toString())) {
				throw new IllegalArgumentException("some other station in list already has callsign '"
						+station.stationCallsign.toString()+"'");
			}
			stationMap.put(station.stationCallsign.toString(), station);
			station.state = StationTracker.getInstance().getTrackedObject(station.stationCallsign.toString());
			station.writeToPreferences();
		}
		stationList.add(station);
		int index = stationList.size() - 1;
		for (MonitoredStationListener l : listeners) {
			l.stationAdded(index, station);
		}
		return index;
	}
	
	/**
	 * Called from MonitoredStation.setStationCallsign once a listed station gets its callsign;
	 * unlike addStation it makes no duplicate check, since that caller has already made one.
	 */
	void addToMap(MonitoredStation station) {
		if (null != station.stationCallsign) {
			stationMap.put(station.stationCallsign.toString(), station);
			station.state = StationTracker.getInstance().getTrackedObject(station.stationCallsign.toString());
			station.writeToPreferences();
		}
	}
	
	public void removeStation(int index) {
		// Listeners get the index the station held before removal; every later station shifts down
		// by one.
		MonitoredStation station = stationList.remove(index);	// @todo check range
		if (null != station.stationCallsign) {
			stationMap.remove(station.stationCallsign.toString());
			// Dropping the saved preference entry keeps the constructor from loading this station
			// again.
			YAAC.getPreferences().node(MONITORED_STATIONS).remove(station.stationCallsign.toString());
		}
		for (MonitoredStationListener l : listeners) {
			l.stationRemoved(index, station);
		}
	}
	
	public void fireMonitoredStationUpdated(int index) {
		MonitoredStation station = stationList.get(index);	// @todo check range
		for (MonitoredStationListener l : listeners) {
			l.stationUpdated(index, station);
		}
	}
	
	public void addListener(MonitoredStationListener l) {
		// Repeat registrations are ignored, so each listener gets one call per event.
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}
	
	public void removeListener(MonitoredStationListener l) {
		listeners.remove(l);
	}

	@Override
	public void messageAdded(StationState ss, int index, AX25Message msg) {
		// ss.identifier is matched against callsign text, the same key used in stationMap.
		MonitoredStation station = stationMap.get(ss.identifier);
		if (null != station) {
			int monIndex = indexOf(station);
			for (MonitoredStationListener l : listeners) {
				l.stationUpdated(monIndex, station);
			}
		}
		// check whether this was digipeated by a monitored station
		AX25Frame frame = msg.getAx25Frame();
		// E.g. a message from X first digipeated by monitored station D adds X once to D's
		// digipeatedStations and fires stationUpdated for D; later messages from X via D fire
		// nothing.
		String firstDigi = msg.getFirstDigipeat(null != frame ? frame.digipeaters : null);
		if (firstDigi.length() > 0) {
			station = stationMap.get(firstDigi);
			if (null != station) {
				if (null == station.digipeatedStations) {
					station.digipeatedStations = new ArrayList<String>();
				}
				if (!station.digipeatedStations.contains(msg.originatingCallsign)) {
					station.digipeatedStations.add(msg.originatingCallsign);
					int monIndex = indexOf(station);
					for (MonitoredStationListener l : listeners) {
						l.stationUpdated(monIndex, station);
					}
				}
			}
		}
	}
	
	@Override	// TrackerListener
	public void messageDeleted(StationState ss, int index, AX25Message msg) {
		// ignore message changes
	}

	@Override	// TrackerListener
	public void stationAdded(StationState ss, int index) {
		MonitoredStation station = stationMap.get(ss.identifier);
		if (null != station) {
			// A station monitored before the tracker knew it gets its state here, once the tracker
			// adds it.
			station.state = ss;
			int monIndex = indexOf(station);
			for (MonitoredStationListener l : listeners) {
				l.stationUpdated(monIndex, station);
			}
		}
	}

	@Override	// TrackerListener
	public void stationUpdated(StationState ss) {
		// listeners are not notified of tracker station state changes
		
	}

	@Override	// TrackerListener
	public void stationDeleted(StationState ss, int index) {
		MonitoredStation station = stationMap.get(ss.identifier);
		if (null != station) {
			// The station stays listed but loses its tracker state.
			station.state = null;
			int monIndex = indexOf(station);
			for (MonitoredStationListener l : listeners) {
				l.stationUpdated(monIndex, station);
			}
		}
	}
	
}
