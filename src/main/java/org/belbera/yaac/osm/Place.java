package org.belbera.yaac.osm;

/**
 * Values of the OpenStreetMap <code>place</code> tag, each with the boundary WayType its outline is
 * drawn with.
 */
public enum Place
{
    /** country */
    country(WayType.BDY_ADMIN_2),
    /** state */
    state(WayType.BDY_ADMIN_4),
    /** county */
    county(WayType.BDY_ADMIN_6),
    /** city */
    city(WayType.BDY_ADMIN_8),
    /** town */
    town(WayType.BDY_ADMIN_8),
    /** village */
    village(WayType.BDY_ADMIN_8),
    /** hamlet */
    hamlet(null),
    /** suburb */
    suburb(WayType.BDY_ADMIN_10),
    /** neighbourhood */
    neighbourhood(WayType.BDY_ADMIN_11),
    /** named locality without inhabitants */
    locality(null),
    /** island */
    island(null),
    /** small island */
    islet(null),
    /** group of islands */
    archipelago(null);

    private final WayType adminLevel;

    Place(WayType adminLevel)
    {
        this.adminLevel = adminLevel;
    }

    /**
     * Get the administrative boundary type for the outline of this kind of place.
     *
     * @return a BDY_ADMIN_n WayType, or null if this kind of place has no administrative level
     */
    public WayType getAdminLevel()
    {
        return adminLevel;
    }
}
