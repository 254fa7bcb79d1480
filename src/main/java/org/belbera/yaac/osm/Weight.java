package org.belbera.yaac.osm;

import org.belbera.util.WeightUnit;

/**
 * Weight object for limiting weight.
 *
 * <ul><li>defaults to tons</li></ul>
 */
public class Weight implements QuantityUnitMeasure<WeightUnit> {

	private float weight;
	private WeightUnit unit;

	/**
	 * Create a weight from the string tag value.
	 * <ul>
	 * <li>the value is a number optionally followed by a unit name recognized by <code>WeightUnit</code></li>
	 * <li>if the unit is omitted, tons will be assumed</li>
	 * <li>anything from the first ; onward is ignored</li>
	 * <li>anything from the first ( after the number onward is ignored</li>
	 * </ul>
	 *
	 * @param value string with weight magnitude and unit
	 * @exception IllegalArgumentException when the magnitude is not a number or
	 * weight magnitude is not followed by a unit recognized by <code>WeightUnit</code>
	 */
	public Weight(String value) throws IllegalArgumentException {
		value = value.trim();
		int pos = value.indexOf(';');
		if (pos > 0) {
			value = value.substring(0, pos).trim();
		}
		// find the starting position for the unit (see if there's actually a weight)
		for (pos = 0; pos < value.length() && (Character.isDigit(value.charAt(pos)) || '.' == value.charAt(pos));
			pos++);
		if (pos > 0 && pos < value.length()) {
			weight = Float.parseFloat(normalizeDigitsToLatin1(value.substring(0, pos)));
			int pos2 = value.indexOf('(', pos);
			if (pos2 == -1) {
				pos2 = value.length();
			}
			String name = value.substring(pos, pos2).trim();
			unit = WeightUnit.getUnitForName(name);
			if (null == unit) {
				throw new IllegalArgumentException("unrecognized unit '" + name + "' for weight");
			}
		} else {
			weight = Float.parseFloat(normalizeDigitsToLatin1(value));
			unit = WeightUnit.TON;
		}
	}

	private static String normalizeDigitsToLatin1(String digitString) {
		// check if there's any digit from a non-Latin1 script
		boolean notLatin1 = false;
		for (int i = 0; i < digitString.length(); i++) {
			char c = digitString.charAt(i);
			switch (c) {
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
				case '-':
				case '.':
					break;
				default:
					if (Character.isDigit(c)) {
						notLatin1 = true;
					} else {
						throw new IllegalArgumentException("not a number string \"" + digitString + "\"");
					}
					break;
			}
		}
		if (notLatin1) {
			StringBuilder b = new StringBuilder(digitString.length());
			for (int i = 0; i < digitString.length(); i++) {
				char c = digitString.charAt(i);
				switch (c) {
					case '0':
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
					case '8':
					case '9':
					case '-':
					case '.':
						b.append(c);
						break;
					default:
						b.append(Character.forDigit(Character.digit(c, 10), 10));
						break;
				}
			}
			digitString = b.toString();
		}
		return digitString;
	}

	/**
	 * Create a weight object from specified magnitude and units.
	 *
	 * @param weight       weight in measurement in defined units
	 * @param unit         unit of weight for magnitude
	 * @exception NullPointerException if unit is null
	 */
	public Weight(float weight, WeightUnit unit) {
		if (null == unit) {
			throw new NullPointerException("must specify non-null WeightUnit");
		}
		this.weight = weight;
		this.unit = unit;
	}

	/**
	 * Create a weight object from specified magnitude in tons.
	 *
	 * @param weight       weight in tons
	 */
	public Weight(float weight) {
		this.weight = weight;
		unit = WeightUnit.TON;
	}

	/**
	 * Get the magnitude of the unit in the units in which it was specified.
	 *
	 * @return magnitude
	 */
	@Override
	public float getMagnitude() {
		return weight;
	}

	/**
	 * Get the magnitude of the unit rescaled to a specified alternate unit.
	 *
	 * @param otherUnit new unit to rescale to (may be same as current unit)
	 * @return magnitude of weight rescaled
	 * @exception NullPointerException if otherUnit is null
	 */
	@Override
	public float getMagnitude(WeightUnit otherUnit) {
		if (null == otherUnit) {
			throw new NullPointerException("must specify non-null WeightUnit for rescaling");
		}
		if (otherUnit == unit) {
			return weight;
		}
		return weight * otherUnit.from(unit);
	}

	/**
	 * Get the magnitude of the unit rescaled to the default unit ton.
	 *
	 * @return magnitude
	 */
	@Override
	public float getMagnitudeInDefaultUnit() {
		if (WeightUnit.TON == unit) {
			return weight;
		}
		return weight * WeightUnit.TON.from(unit);
	}

	/**
	 * Get the unit in which the measure is specified.
	 *
	 * @return unit of weight
	 */
	@Override
	public WeightUnit getUnit() {
		return unit;
	}

	@Override
	public String toString() {
		return "" + weight + ' ' + unit.getAbbreviation();
	}

}
