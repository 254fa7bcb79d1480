/*
 * Holds one watched station: its callsign, the set of monitor kinds chosen for it, and tracker
 * state and digipeat records, which are kept out of serialization. The callsign can be set once
 * after construction; setStationCallsign checks the shared MonitoredStationList for duplicates
 * and, if this object is already listed, adds it to the list's lookup map and notifies listeners.
 */
package org.belbera.yaac.healthmonitor;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Set;
import java.util.prefs.Preferences;

import org.belbera.ax25.AX25Callsign;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.ax25.StationState;

public class MonitoredStation {
	public final Set<MonitorType> types = EnumSet.noneOf(MonitorType.class);

	AX25Callsign stationCallsign;
	public transient StationState state;

	/** we use this to keep track of other stations which have digipeated some message via this station.
	 */
	public transient ArrayList<String> digipeatedStations = null;

	public MonitoredStation() {
	}
	
	public MonitoredStation(String callsign) {
		stationCallsign = new AX25Callsign(callsign);
	}
	
	public AX25Callsign getStationCallsign() {
		return stationCallsign;
	}

	/**
	 * @throws IllegalStateException if callsign already set
	 * @param stationCallsign
	 */
	public void setStationCallsign(AX25Callsign stationCallsign) {
		// The callsign can be set only once; the no-argument constructor leaves it null so a
		// station can be listed before its callsign is known.
		if (null != this.stationCallsign) {
			throw new IllegalStateException("callsign already set for this MonitoredStation");
		}
		MonitoredStationList monitoredStationList = MonitoredStationList.getInstance();
		if (null != monitoredStationList.findStation(stationCallsign.toString())) {
			throw new IllegalArgumentException("duplicate callsign already in list");
		}
		this.stationCallsign = stationCallsign;
		// Only a station already in the list is registered here; an unlisted one gets its map
		// entry from addStation when it is added.
		int index = monitoredStationList.indexOf(this);
		if (index >= 0) {
			monitoredStationList.addToMap(this);
			monitoredStationList.fireMonitoredStationUpdated(index);
		}
	}
	
	public void writeToPreferences() {
		Preferences prefs = YAAC.getPreferences().node(MonitoredStationList.MONITORED_STATIONS);
		StringBuilder b = new StringBuilder();
		for (MonitorType t : types) {
			if (b.length() > 0) {
				b.append(',');
			}
			b.append(t.name());
		}
		// The callsign is the preference key, and the kinds are joined in declaration order, e.g.
		// APRS and IGATE are stored as "APRS,IGATE".
		prefs.put(stationCallsign.toString(), b.toString());
	}
}
