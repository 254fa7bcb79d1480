package org.belbera.util;

/**
 * Units of weight as written in OpenStreetMap tags, with conversion factors between them.
 * <code>a.from(b)</code> is the factor that turns a value in unit b into unit a.
 */
public enum WeightUnit
{
    /** metric tons; also the unit of a value written without one */
    TON(1000.0, "t", ""),
    /** kilograms */
    KG(1.0, "kg"),
    /** pounds */
    LB(0.45359237, "lbs", "lb"),
    /** short (US) tons */
    SHORT_TON(907.18474, "st"),
    /** long (imperial) tons */
    LONG_TON(1016.0469088, "lt");

    private final double kg;
    private final String[] names;

    private WeightUnit(double kg, String... names)
    {
        this.kg = kg;
        this.names = names;
    }

    /**
     * Look up a unit by the name written after a weight value.
     *
     * @param name unit name, already trimmed (an empty name means tons)
     * @return the unit, or null if the name is not recognized
     */
    public static WeightUnit getUnitForName(String name)
    {
        for (WeightUnit unit : values())
        {
            for (String n : unit.names)
            {
                if (n.equalsIgnoreCase(name))
                {
                    return unit;
                }
            }
        }
        return null;
    }

    /**
     * Get the factor that converts a value in another unit into this unit.
     *
     * @param other unit the value is in
     * @return multiplier taking a value in other to a value in this unit
     */
    public float from(WeightUnit other)
    {
        return (float)(other.kg / kg);
    }

    /**
     * Get the unit's abbreviation as written in OpenStreetMap.
     *
     * @return abbreviation, such as "t" or "kg"
     */
    public String getAbbreviation()
    {
        return names[0];
    }
}
