package org.belbera.gps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The satellites a GPS receiver reports in view, with their status.
 */
public class SatelliteCatalog
{
    /**
     * One satellite in view.
     */
    public static class Satellite
    {
        /** satellite (PRN) number */
        public final int prn;
        /** elevation above the horizon in degrees */
        public final int elevation;
        /** azimuth in degrees true */
        public final int azimuth;
        /** signal-to-noise ratio in dB-Hz, negative when not tracked */
        public final int snr;
        /** true if the satellite is used in the fix */
        public final boolean used;

        /**
         * Describe a satellite.
         *
         * @param prn satellite (PRN) number
         * @param elevation elevation in degrees
         * @param azimuth azimuth in degrees
         * @param snr signal-to-noise ratio in dB-Hz, negative when not tracked
         * @param used true if used in the fix
         */
        public Satellite(int prn, int elevation, int azimuth, int snr, boolean used)
        {
            this.prn = prn;
            this.elevation = elevation;
            this.azimuth = azimuth;
            this.snr = snr;
            this.used = used;
        }
    }

    private final List<Satellite> satellites;

    /**
     * Create a catalog.
     *
     * @param satellites the satellites in view
     */
    public SatelliteCatalog(List<Satellite> satellites)
    {
        this.satellites = Collections.unmodifiableList(new ArrayList<Satellite>(satellites));
    }

    /**
     * Get the satellites in view.
     *
     * @return unmodifiable list of the satellites
     */
    public List<Satellite> getSatellites()
    {
        return satellites;
    }
}
