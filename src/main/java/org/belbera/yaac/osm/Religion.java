package org.belbera.yaac.osm;

/**
 * Values of the OpenStreetMap <code>religion</code> tag, which refine a place of worship.
 */
public enum Religion
{
    /** christian */
    christian(AmenityType.church),
    /** muslim */
    muslim(AmenityType.mosque),
    /** jewish */
    jewish(AmenityType.synagogue),
    /** buddhist */
    buddhist(AmenityType.temple),
    /** hindu */
    hindu(AmenityType.temple),
    /** sikh */
    sikh(AmenityType.temple),
    /** several religions */
    multifaith(null);

    private final AmenityType subType;

    Religion(AmenityType subType)
    {
        this.subType = subType;
    }

    /**
     * Get the specific place-of-worship type for this religion.
     *
     * @return the AmenityType for a place of worship of this religion, or null if there is none
     */
    public AmenityType getSubType()
    {
        return subType;
    }
}
