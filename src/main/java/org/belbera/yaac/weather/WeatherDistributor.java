package org.belbera.yaac.weather;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.belbera.util.DebugCtl;

/**
 * Holds the current readings of this station's own weather sensors, as the ports that carry
 * them (e.g. a radio's weather sentences over KISS) report them. Safe to call from any thread.
 */
public class WeatherDistributor
{
    private static final WeatherDistributor instance = new WeatherDistributor();

    /** latest value of each reading (WeatherEnum keys) */
    private final LinkedHashMap<Enum, Object> currentWeather = new LinkedHashMap<Enum, Object>();

    /** time of the latest report, in milliseconds since the epoch */
    private long lastUpdate = 0L;

    private WeatherDistributor()
    {
    }

    /**
     * @return the one weather distributor
     */
    public static WeatherDistributor getInstance()
    {
        return instance;
    }

    /**
     * Take in a report of current readings. Each reading replaces the earlier value of the same
     * kind; kinds the report lacks keep their earlier values.
     *
     * @param values readings by WeatherEnum, in the units WeatherEnum gives
     */
    public synchronized void loadCurrentWeather(Map<Enum, Object> values)
    {
        currentWeather.putAll(values);
        lastUpdate = System.currentTimeMillis();
        if (DebugCtl.isDebug("weather"))
        {
            System.out.println(new Date(lastUpdate) + ": current weather " + currentWeather);
        }
    }

    /**
     * @return a copy of the current readings by WeatherEnum; empty if there are none
     */
    public synchronized Map<Enum, Object> getCurrentWeather()
    {
        return new LinkedHashMap<Enum, Object>(currentWeather);
    }
}
