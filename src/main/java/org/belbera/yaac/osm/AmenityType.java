package org.belbera.yaac.osm;

import java.util.HashMap;

/**
 * Types of point of interest, named like the OpenStreetMap <code>amenity</code> tag values they come
 * from. The place-of-worship subtypes (church, mosque, synagogue, temple) come from the
 * <code>religion</code> tag of a <code>place_of_worship</code>.
 */
public enum AmenityType implements AmenityOrWay
{
    /** parking lot or garage */
    parking,
    /** fuel station */
    fuel,
    /** hospital */
    hospital,
    /** clinic */
    clinic,
    /** doctor's office */
    doctors,
    /** pharmacy */
    pharmacy,
    /** police station */
    police,
    /** fire station */
    fire_station,
    /** shelter */
    shelter,
    /** bus station */
    bus_station,
    /** bus stop */
    bus_stop,
    /** ferry terminal */
    ferry_terminal,
    /** taxi stand */
    taxi,
    /** restaurant */
    restaurant,
    /** fast food */
    fast_food,
    /** cafe */
    cafe,
    /** pub */
    pub,
    /** bar */
    bar,
    /** bank */
    bank,
    /** cash machine */
    atm,
    /** post office */
    post_office,
    /** school */
    school,
    /** college */
    college,
    /** university */
    university,
    /** kindergarten */
    kindergarten,
    /** library */
    library,
    /** town hall */
    townhall,
    /** courthouse */
    courthouse,
    /** community centre */
    community_centre,
    /** place of worship of unknown religion */
    place_of_worship,
    /** christian place of worship */
    church,
    /** muslim place of worship */
    mosque,
    /** jewish place of worship */
    synagogue,
    /** buddhist or hindu place of worship */
    temple,
    /** public toilets */
    toilets,
    /** drinking water */
    drinking_water,
    /** public telephone */
    telephone,
    /** theatre */
    theatre,
    /** cinema */
    cinema,
    /** marketplace */
    marketplace,
    /** graveyard */
    grave_yard,
    /** point of interest type defined by the user */
    user_defined;

    private static final HashMap<String, AmenityType> nameMap = new HashMap<String, AmenityType>();
    static
    {
        for (AmenityType t : values())
        {
            nameMap.put(t.name(), t);
        }
    }

    /**
     * Look up an amenity type by its OpenStreetMap value.
     *
     * @param normalizedName the value in lower case, with spaces turned into underscores
     * @return the AmenityType, or null if there is none by that name
     */
    public static AmenityType value(String normalizedName)
    {
        return nameMap.get(normalizedName);
    }

    /**
     * An AmenityType names itself as the point of interest.
     *
     * @return this
     */
    @Override
    public AmenityType getAmenityType()
    {
        return this;
    }

    /**
     * An AmenityType names no kind of Way.
     *
     * @return null
     */
    @Override
    public WayType wayType()
    {
        return null;
    }
}
