package org.belbera.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * One conversion for each unit enum, in the direction a caller uses it.
 */
public class UnitConversionTest
{
    @Test
    public void conversions()
    {
        // AbstractGpsConnector: km/h to knots
        assertEquals(0.539957f, DistanceUnit.NM.from(DistanceUnit.KM), 1e-6f);
        // KenwoodRadioViewPane: tenths of a millibar to inches of mercury
        assertEquals(29.921f, PressureUnit.IN_HG.from(PressureUnit.HPa) * .1f * 10132.5f, 1e-3f);
        // KenwoodRadioViewPane: 68 F is 20 C
        assertEquals(20.0f, TemperatureUnit.CELSIUS.fromFahrenheit(68f), 1e-5f);
        // Weight: a weight in pounds rescaled to tons
        assertEquals(1.0f, 2204.6226f * WeightUnit.TON.from(WeightUnit.getUnitForName("lbs")), 1e-5f);
    }
}
