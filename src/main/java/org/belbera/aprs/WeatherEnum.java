package org.belbera.aprs;

import org.belbera.util.EnumWithImageName;

/**
 * Keys of the extension values a parsed APRS packet may carry: weather readings and the
 * course and speed of a moving station. The values are Numbers in the units given per constant.
 * The weather readings shown on a weather card are all declared before RAIN_HISTORY; the
 * constants from RAIN_HISTORY on are not weather readings to display.
 */
public enum WeatherEnum implements EnumWithImageName
{
    /** wind direction, degrees (APRS field c) */
    WIND_DIRECTION('c', 3, "\\g"),
    /** sustained one-minute wind speed, miles per hour (APRS field s) */
    WIND_SPEED('s', 3, "\\g"),
    /** peak wind speed in the last 5 minutes, miles per hour (APRS field g) */
    WIND_GUST('g', 3, "\\g"),
    /** temperature, degrees Fahrenheit (APRS field t) */
    TEMP('t', 3, "\\U"),
    /** rainfall in the last hour, hundredths of an inch (APRS field r) */
    RAIN_1H('r', 3, "\\`"),
    /** rainfall in the last 24 hours, hundredths of an inch (APRS field p) */
    RAIN_24H('p', 3, "\\`"),
    /** rainfall since midnight, hundredths of an inch (APRS field P) */
    RAIN_MIDNIGHT('P', 3, "\\`"),
    /** relative humidity, percent (APRS field h, where 00 means 100%) */
    HUMIDITY('h', 2, "\\{"),
    /** barometric pressure, tenths of a millibar (APRS field b) */
    PRESSURE_0_1MBAR('b', 5, "/_"),
    /** luminosity, watts per square metre (APRS fields L, and l for 1000 and above) */
    LUMINOSITY('L', 3, "\\U"),
    /** snowfall in the last 24 hours, inches (APRS field s after the wind fields) */
    SNOW_24H('s', 3, "\\*"),
    /** supply voltage of the weather station, tenths of a volt (field V) */
    VOLTAGE('V', 3, null),
    /** raw rain counter of the weather station (APRS field #) */
    RAIN_HISTORY('#', 3, null),
    /** course of a moving station, degrees */
    COURSE((char) 0, 0, null),
    /** speed of a moving station, knots */
    SPEED((char) 0, 0, null);

    /** the letter of this reading in an APRS weather report, or 0 */
    final char fieldId;

    /** the number of characters of the value in an APRS weather report */
    final int fieldLength;

    private final String imagePath;

    private WeatherEnum(char fieldId, int fieldLength, String imagePath)
    {
        this.fieldId = fieldId;
        this.fieldLength = fieldLength;
        this.imagePath = imagePath;
    }

    /**
     * Get the APRS symbol shown beside this reading.
     *
     * @return 2-character APRS symbol (table and code), or null for none
     */
    @Override
    public String getImagePath()
    {
        return imagePath;
    }
}
