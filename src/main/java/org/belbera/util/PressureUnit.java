package org.belbera.util;

/**
 * Units of air pressure, with conversion factors between them.
 * <code>a.from(b)</code> is the factor that turns a value in unit b into unit a.
 */
public enum PressureUnit
{
    /** hectopascals (same as millibars) */
    HPa(1.0, "hPa", 1),
    /** kilopascals */
    KPA(10.0, "kPa", 2),
    /** inches of mercury */
    IN_HG(33.8638866667, "inHg", 2),
    /** millimetres of mercury */
    MM_HG(1.33322387415, "mmHg", 0);

    private final double hPa;
    private final String unitString;
    private final int digitsAfterDecimalPoint;

    private PressureUnit(double hPa, String unitString, int digitsAfterDecimalPoint)
    {
        this.hPa = hPa;
        this.unitString = unitString;
        this.digitsAfterDecimalPoint = digitsAfterDecimalPoint;
    }

    /**
     * Get the factor that converts a value in another unit into this unit.
     *
     * @param other unit the value is in
     * @return multiplier taking a value in other to a value in this unit
     */
    public float from(PressureUnit other)
    {
        return (float)(other.hPa / hPa);
    }

    /**
     * Get the number of decimal places (0 to 2) a reading in this unit is shown with.
     *
     * @return digits after the decimal point
     */
    public int getDigitsAfterDecimalPoint()
    {
        return digitsAfterDecimalPoint;
    }

    /**
     * Get the unit's symbol.
     *
     * @return symbol, such as "hPa"
     */
    public String unitString()
    {
        return unitString;
    }
}
