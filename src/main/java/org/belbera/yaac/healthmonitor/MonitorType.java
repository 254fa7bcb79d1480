package org.belbera.yaac.healthmonitor;

/**
 * @todo move to more central location, maybe another package belbera.ax25?
 */
public enum MonitorType {
	/**
	 * Stored in preferences by name(), so renaming a constant drops it from saved stations.
	 */
	APRS,
	OPENTRAC,
	WINLINK,
	DIGIPEATER,
	IGATE,
	WEATHER
}
