package org.belbera.yaac.osm;

/**
 * A measured quantity: a magnitude in some unit, convertible to other units of the same kind.
 *
 * @param <U> the unit type
 */
public interface QuantityUnitMeasure<U>
{
    /**
     * Get the magnitude in the unit it was given in.
     *
     * @return magnitude
     */
    float getMagnitude();

    /**
     * Get the magnitude converted to another unit.
     *
     * @param otherUnit the unit to convert to
     * @return magnitude in otherUnit
     */
    float getMagnitude(U otherUnit);

    /**
     * Get the magnitude converted to the default unit of this kind of quantity.
     *
     * @return magnitude in the default unit
     */
    float getMagnitudeInDefaultUnit();

    /**
     * Get the unit the magnitude was given in.
     *
     * @return the unit
     */
    U getUnit();
}
