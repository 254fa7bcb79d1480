package org.belbera.yaac.osm;

/**
 * Values of the OpenStreetMap <code>landuse</code> tag.
 */
public enum LandUse
{
    /** managed forest */
    forest(WayType.BDY_LANDUSE_FOREST),
    /** grass */
    grass(WayType.BDY_LANDUSE_GREEN),
    /** meadow */
    meadow(WayType.BDY_LANDUSE_GREEN),
    /** village green */
    village_green(WayType.BDY_LANDUSE_GREEN),
    /** recreation ground */
    recreation_ground(WayType.BDY_LANDUSE_GREEN),
    /** industrial */
    industrial(WayType.BDY_LANDUSE_INDUSTRIAL),
    /** commercial */
    commercial(WayType.BDY_LANDUSE_INDUSTRIAL),
    /** residential, not drawn */
    residential(null),
    /** farmland, not drawn */
    farmland(null);

    private final WayType wayType;

    LandUse(WayType wayType)
    {
        this.wayType = wayType;
    }

    /**
     * Get the kind of Way this land use is drawn as.
     *
     * @return the WayType, or null if this land use is not drawn
     */
    public WayType wayType()
    {
        return wayType;
    }
}
