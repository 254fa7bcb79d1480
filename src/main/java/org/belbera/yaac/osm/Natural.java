package org.belbera.yaac.osm;

/**
 * Values of the OpenStreetMap <code>natural</code> tag.
 */
public enum Natural implements MaybeArea
{
    /** coastline, with the land on its left */
    coastline(WayType.BDY_COASTLINE, false),
    /** lake, pond or other body of water */
    water(WayType.WWY_LAKE, true),
    /** woodland */
    wood(WayType.BDY_LANDUSE_FOREST, true),
    /** wetland */
    wetland(WayType.NAT_WETLAND, true),
    /** grassland */
    grassland(WayType.BDY_LANDUSE_GREEN, true),
    /** scrub */
    scrub(WayType.BDY_LANDUSE_GREEN, true),
    /** heath */
    heath(WayType.BDY_LANDUSE_GREEN, true),
    /** mountain peak */
    peak(null, false),
    /** volcano */
    volcano(null, false),
    /** spring */
    spring(null, false);

    private final WayType wayType;
    private final boolean isArea;

    Natural(WayType wayType, boolean isArea)
    {
        this.wayType = wayType;
        this.isArea = isArea;
    }

    /**
     * Get the kind of Way this natural feature is drawn as.
     *
     * @return the WayType, or null if the feature is only a point
     */
    public WayType wayType()
    {
        return wayType;
    }

    /**
     * Tell whether this natural feature is an area.
     *
     * @return true for areas such as water or wood
     */
    @Override
    public boolean isArea()
    {
        return isArea;
    }
}
