package org.belbera.yaac.gps;

import org.belbera.gps.GpsFix;
import org.belbera.gps.SatelliteCatalog;

/**
 * Party told about new GPS data by the GPSDistributor. The calls come from the threads of the
 * GPS ports, not from the GUI thread.
 */
public interface GpsDataListener
{
    /**
     * A source has reported a new or changed position fix.
     *
     * @param distributor the distributor sending the data
     * @param currentFix the source's latest fix (not changed afterwards)
     * @param isLocal true if the source is this station's own GPS
     * @param source name of the source (a remote GPS's callsign)
     */
    void gpsDataUpdated(GPSDistributor distributor, GpsFix currentFix, boolean isLocal, String source);

    /**
     * A source has reported the satellites it sees.
     *
     * @param distributor the distributor sending the data
     * @param satCatalog the satellites in view
     * @param isLocal true if the source is this station's own GPS
     * @param source name of the source (a remote GPS's callsign)
     */
    void satDataUpdated(GPSDistributor distributor, SatelliteCatalog satCatalog, boolean isLocal, String source);
}
