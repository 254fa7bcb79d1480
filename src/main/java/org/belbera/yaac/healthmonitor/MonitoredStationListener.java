/*
 * Callbacks from MonitoredStationList; index is the station's position in that list.
 */
package org.belbera.yaac.healthmonitor;

public interface MonitoredStationListener {
	public void stationAdded(int index, MonitoredStation station);
	public void stationUpdated(int index, MonitoredStation station);
	public void stationRemoved(int index, MonitoredStation station);

}
