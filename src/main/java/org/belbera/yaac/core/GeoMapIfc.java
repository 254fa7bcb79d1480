package org.belbera.yaac.core;

/**
 * One map view, as the core code sees it.
 */
public interface GeoMapIfc
{
    /**
     * Redraw the map, reloading its OpenStreetMap tiles. May be called from any thread.
     */
    void refresh();

    /**
     * Rebuild the elevation shading after new SRTM tiles arrived. May be called from any thread.
     */
    void regenerateTopo();

    /**
     * @return true if the user wants ways without a known type drawn
     */
    boolean isShowUnlabeledWays();

    /**
     * Centre the map on a point.
     *
     * @param lat latitude in degrees
     * @param lon longitude in degrees
     */
    void setCenter(double lat, double lon);
}
