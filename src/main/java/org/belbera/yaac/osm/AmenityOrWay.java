package org.belbera.yaac.osm;

/**
 * Decoded value of a tag whose values name either a point of interest, a kind of Way, or both.
 */
public interface AmenityOrWay
{
    /**
     * Get the point-of-interest type this value names.
     *
     * @return the AmenityType, or null if the value names none
     */
    AmenityType getAmenityType();

    /**
     * Get the kind of Way this value names.
     *
     * @return the WayType, or null if the value names none
     */
    WayType wayType();
}
