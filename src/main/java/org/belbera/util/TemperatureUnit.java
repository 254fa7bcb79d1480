package org.belbera.util;

/**
 * Units of temperature.
 */
public enum TemperatureUnit
{
    /** degrees Fahrenheit */
    FAHRENHEIT("\u00b0F"),
    /** degrees Celsius */
    CELSIUS("\u00b0C");

    private final String unitString;

    private TemperatureUnit(String unitString)
    {
        this.unitString = unitString;
    }

    /**
     * Convert a temperature in degrees Fahrenheit into this unit.
     *
     * @param fahrenheit temperature in degrees Fahrenheit
     * @return the same temperature in this unit
     */
    public float fromFahrenheit(float fahrenheit)
    {
        if (this == CELSIUS)
        {
            return (fahrenheit - 32f) * 5f / 9f;
        }
        return fahrenheit;
    }

    /**
     * Get the unit's symbol.
     *
     * @return symbol, such as "\u00b0C"
     */
    public String unitString()
    {
        return unitString;
    }
}
