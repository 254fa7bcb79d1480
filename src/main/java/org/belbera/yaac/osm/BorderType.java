package org.belbera.yaac.osm;

/**
 * Values of the OpenStreetMap <code>border_type</code> tag, each with the administrative level it
 * stands for.
 */
public enum BorderType
{
    /** border between nations */
    nation(2),
    /** border of a region */
    region(3),
    /** border of a state */
    state(4),
    /** border of a province */
    province(4),
    /** border of a county */
    county(6),
    /** border of a municipality */
    municipality(8),
    /** border of a city */
    city(8),
    /** border of a town */
    town(8),
    /** border of a village */
    village(8),
    /** limit of territorial waters, which has no administrative level */
    territorial(0),
    /** maritime baseline, which has no administrative level */
    baseline(0);

    private final int adminLevel;

    BorderType(int adminLevel)
    {
        this.adminLevel = adminLevel;
    }

    /**
     * Get the OpenStreetMap administrative level of this border.
     *
     * @return level 1 to 11, or 0 if the border has none
     */
    public int getAdminLevel()
    {
        return adminLevel;
    }
}
