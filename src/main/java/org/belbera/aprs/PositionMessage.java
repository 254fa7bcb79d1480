package org.belbera.aprs;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.belbera.util.DistanceUnit;
import org.belbera.yaac.util.LatLonFormatter;

/**
 * An APRS position report ('!' and '=' without time stamp, '/' and '@' with one), in the
 * uncompressed or the compressed form, with its symbol, optional course and speed, altitude,
 * weather readings and comment. It is also the base of the other packets that carry a position.
 */
public class PositionMessage extends Message
{
    private static final LatLonFormatter LAT_FORMAT = new LatLonFormatter(true, true, LatLonFormatter.Format.DDMM_MM);
    private static final LatLonFormatter LON_FORMAT = new LatLonFormatter(false, true, LatLonFormatter.Format.DDMM_MM);

    /** altitude, or Integer.MIN_VALUE if the report has none */
    public int altitude = Integer.MIN_VALUE;

    /** unit of the altitude */
    public DistanceUnit altitudeUnit = DistanceUnit.METER;

    /** latitude in degrees, north positive */
    protected double latitude;

    /** longitude in degrees, east positive */
    protected double longitude;

    /** symbol table identifier or overlay character */
    protected char symTableId;

    /** symbol code */
    protected char symbolCode;

    /** true if the position was in the compressed form */
    private boolean compressed;

    /**
     * Create a position report with no position set yet.
     *
     * @param msgType the APRS data type identifier
     * @param rcptTime when the packet was received or created, in milliseconds since the epoch
     */
    protected PositionMessage(char msgType, long rcptTime)
    {
        super(msgType, rcptTime);
    }

    /**
     * Parse a position report.
     *
     * @param infoField the information field, starting with '!', '=', '/' or '@'
     * @param rcptTime when the packet was received, in milliseconds since the epoch
     * @throws IllegalArgumentException if the report is malformed
     */
    public PositionMessage(String infoField, long rcptTime)
    {
        this(infoField, 0, rcptTime);
    }

    /**
     * Parse a position report that starts within the information field, as a '!' report may
     * follow other text.
     *
     * @param infoField the information field
     * @param start index of the data type identifier
     * @param rcptTime when the packet was received, in milliseconds since the epoch
     * @throws IllegalArgumentException if the report is malformed
     */
    PositionMessage(String infoField, int start, long rcptTime)
    {
        super(infoField.charAt(start), rcptTime);
        int pos = start + 1;
        if ('/' == msgType || '@' == msgType)
        {
            timestamp = parseTimestamp(infoField, pos, rcptTime);
            pos += 7;
        }
        pos = parsePosition(infoField, pos);
        parseDataAndComment(infoField, pos);
    }

    /**
     * Parse a time stamp in one of the forms DDHHMMz (UTC), DDHHMM/ (local time) and HHMMSSh
     * (UTC). The day, month or year it falls in is the latest that is not after the reception.
     *
     * @param s the text holding the time stamp
     * @param off index of the time stamp
     * @param rcptTime when the packet was received, in milliseconds since the epoch
     * @return the time in milliseconds since the epoch
     * @throws IllegalArgumentException if the time stamp is malformed
     */
    static long parseTimestamp(String s, int off, long rcptTime)
    {
        if (s.length() < off + 7)
        {
            throw new IllegalArgumentException("time stamp too short");
        }
        int a = parseDigits(s, off, 2), b = parseDigits(s, off + 2, 2), c = parseDigits(s, off + 4, 2);
        char kind = s.charAt(off + 6);
        Calendar cal = Calendar.getInstance(('/' == kind) ? TimeZone.getDefault() : UTC, Locale.ENGLISH);
        cal.setTimeInMillis(rcptTime);
        cal.set(Calendar.MILLISECOND, 0);
        if ('h' == kind)
        {
            if (a > 23 || b > 59 || c > 59)
            {
                throw new IllegalArgumentException("bad time in time stamp");
            }
            cal.set(Calendar.HOUR_OF_DAY, a);
            cal.set(Calendar.MINUTE, b);
            cal.set(Calendar.SECOND, c);
            if (cal.getTimeInMillis() > rcptTime + 3600000L)
            {
                cal.add(Calendar.DAY_OF_MONTH, -1);
            }
            return cal.getTimeInMillis();
        }
        if (('z' != kind && '/' != kind) || a < 1 || a > 31 || b > 23 || c > 59)
        {
            throw new IllegalArgumentException("bad time stamp " + s.substring(off, off + 7));
        }
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.HOUR_OF_DAY, b);
        cal.set(Calendar.MINUTE, c);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        for (int i = 0; i < 3; i++)
        {
            if (a <= cal.getActualMaximum(Calendar.DAY_OF_MONTH))
            {
                cal.set(Calendar.DAY_OF_MONTH, a);
                if (cal.getTimeInMillis() <= rcptTime + 3600000L)
                {
                    break;
                }
                cal.set(Calendar.DAY_OF_MONTH, 1);
            }
            cal.add(Calendar.MONTH, -1);
        }
        return cal.getTimeInMillis();
    }

    /**
     * Parse a number of decimal digits.
     *
     * @param s text
     * @param off index of the first digit
     * @param len number of digits
     * @return the value
     * @throws IllegalArgumentException if a character is not a digit
     */
    static int parseDigits(String s, int off, int len)
    {
        if (s.length() < off + len)
        {
            throw new IllegalArgumentException("number too short");
        }
        int value = 0;
        for (int i = off; i < off + len; i++)
        {
            char ch = s.charAt(i);
            if (ch < '0' || ch > '9')
            {
                throw new IllegalArgumentException("not a digit: '" + ch + "'");
            }
            value = value * 10 + (ch - '0');
        }
        return value;
    }

    /**
     * Parse a position with its symbol, uncompressed (DDMM.hhN/DDDMM.hhW$, blanks allowed for
     * position ambiguity) or compressed (/YYYYXXXX$csT).
     *
     * @param s the information field
     * @param pos index of the position
     * @return index of the first character after the position
     * @throws IllegalArgumentException if the position is malformed
     */
    int parsePosition(String s, int pos)
    {
        if (s.length() <= pos)
        {
            throw new IllegalArgumentException("no position");
        }
        char first = s.charAt(pos);
        if ((first >= '0' && first <= '9') || ' ' == first)
        {
            if (s.length() < pos + 19)
            {
                throw new IllegalArgumentException("position too short");
            }
            latitude = parsePlainCoordinate(s, pos, 2, 'N', 'S', 90);
            symTableId = s.charAt(pos + 8);
            longitude = parsePlainCoordinate(s, pos + 9, 3, 'E', 'W', 180);
            symbolCode = s.charAt(pos + 18);
            return pos + 19;
        }
        if (s.length() < pos + 13)
        {
            throw new IllegalArgumentException("compressed position too short");
        }
        compressed = true;
        symTableId = (first >= 'a' && first <= 'j') ? (char) (first - 'a' + '0') : first;
        latitude = 90.0 - parseBase91(s, pos + 1, 4) / 380926.0;
        longitude = -180.0 + parseBase91(s, pos + 5, 4) / 190463.0;
        symbolCode = s.charAt(pos + 9);
        char c = s.charAt(pos + 10);
        char sp = s.charAt(pos + 11);
        int type = s.charAt(pos + 12) - 33;
        if (' ' != c && c >= '!' && sp >= '!' && sp <= '{')
        {
            if (0x10 == (type & 0x18))
            {
                // GGA source: cs is the altitude in feet
                altitude = (int) Math.round(Math.pow(1.002, (c - 33) * 91 + (sp - 33)) / DistanceUnit.CONV_METERS_TO_FT);
                altitudeUnit = DistanceUnit.METER;
            }
            else if (c <= 'z')
            {
                int course = (c - 33) * 4;
                double knots = Math.pow(1.08, sp - 33) - 1.0;
                if ('_' == symbolCode)
                {
                    storeExtension(WeatherEnum.WIND_DIRECTION, Integer.valueOf(course));
                    storeExtension(WeatherEnum.WIND_SPEED,
                        Integer.valueOf((int) Math.round(knots * DistanceUnit.MI.from(DistanceUnit.NM))));
                }
                else
                {
                    if (course > 0)
                    {
                        storeExtension(WeatherEnum.COURSE, Integer.valueOf(course));
                    }
                    storeExtension(WeatherEnum.SPEED, Integer.valueOf((int) Math.round(knots)));
                }
            }
        }
        return pos + 13;
    }

    /**
     * Parse an uncompressed latitude (DDMM.hhN) or longitude (DDDMM.hhW). Blanks of position
     * ambiguity count as zeros.
     */
    private static double parsePlainCoordinate(String s, int off, int degDigits, char positive,
        char negative, int maxDeg)
    {
        String text = s.substring(off, off + degDigits + 6).replace(' ', '0');
        if ('.' != text.charAt(degDigits + 2))
        {
            throw new IllegalArgumentException("bad coordinate " + text);
        }
        int deg = parseDigits(text, 0, degDigits);
        int min = parseDigits(text, degDigits, 2);
        int hundredths = parseDigits(text, degDigits + 3, 2);
        char hemisphere = text.charAt(degDigits + 5);
        if (deg > maxDeg || min > 59 || (hemisphere != positive && hemisphere != negative))
        {
            throw new IllegalArgumentException("bad coordinate " + text);
        }
        double value = deg + (min + hundredths / 100.0) / 60.0;
        if (value > maxDeg)
        {
            throw new IllegalArgumentException("bad coordinate " + text);
        }
        return (hemisphere == negative) ? -value : value;
    }

    /**
     * Parse a base-91 number (characters '!' to '{').
     */
    static int parseBase91(String s, int off, int len)
    {
        int value = 0;
        for (int i = off; i < off + len; i++)
        {
            char ch = s.charAt(i);
            if (ch < '!' || ch > '{')
            {
                throw new IllegalArgumentException("bad base-91 character '" + ch + "'");
            }
            value = value * 91 + (ch - 33);
        }
        return value;
    }

    /**
     * Parse what follows the position: a data extension (course/speed, or for a weather station
     * wind direction/speed, and the weather readings) and the comment with an optional altitude
     * "/A=aaaaaa" in feet, which is taken out of the comment.
     *
     * @param s the information field
     * @param pos index of the first character after the position
     */
    void parseDataAndComment(String s, int pos)
    {
        if (!compressed && s.length() >= pos + 7 && '/' == s.charAt(pos + 3))
        {
            String first = s.substring(pos, pos + 3), second = s.substring(pos + 4, pos + 7);
            if ('_' == symbolCode)
            {
                storeWeatherValue(WeatherEnum.WIND_DIRECTION, first);
                storeWeatherValue(WeatherEnum.WIND_SPEED, second);
                pos += 7;
            }
            else if (isDigits(first) && isDigits(second))
            {
                int course = Integer.parseInt(first), speed = Integer.parseInt(second);
                if (course > 0 && course <= 360)
                {
                    storeExtension(WeatherEnum.COURSE, Integer.valueOf(course));
                }
                if (course != 0 || speed != 0)
                {
                    storeExtension(WeatherEnum.SPEED, Integer.valueOf(speed));
                }
                pos += 7;
            }
        }
        else if (!compressed && s.length() >= pos + 7 && isDigits(s.substring(pos + 3, pos + 7))
            && (s.startsWith("PHG", pos) || s.startsWith("RNG", pos) || s.startsWith("DFS", pos)))
        {
            pos += 7;
        }
        if ('_' == symbolCode)
        {
            pos = PositionlessWeatherReport.parseWeather(s, pos, this, false);
        }
        comment = s.substring(pos);
        int alt = comment.indexOf("/A=");
        if (alt >= 0 && comment.length() >= alt + 9)
        {
            String feet = comment.substring(alt + 3, alt + 9);
            if (isDigits(feet) || ('-' == feet.charAt(0) && isDigits(feet.substring(1))))
            {
                altitude = (int) Math.round(Integer.parseInt(feet) / DistanceUnit.CONV_METERS_TO_FT);
                altitudeUnit = DistanceUnit.METER;
                comment = comment.substring(0, alt) + comment.substring(alt + 9);
            }
        }
    }

    /**
     * Store a weather reading given as digits; blanks or dots (no reading) store nothing.
     */
    private void storeWeatherValue(WeatherEnum key, String text)
    {
        if (isDigits(text))
        {
            storeExtension(key, Integer.valueOf(text));
        }
    }

    /**
     * Test whether a text is non-empty and all decimal digits.
     */
    static boolean isDigits(String s)
    {
        for (int i = 0; i < s.length(); i++)
        {
            if (s.charAt(i) < '0' || s.charAt(i) > '9')
            {
                return false;
            }
        }
        return s.length() > 0;
    }

    /**
     * Encode a latitude in the APRS plain-text form DDMM.hhN.
     *
     * @param deg latitude in degrees, north positive
     * @return the 8-character latitude
     */
    public static String encodeLatitudePlainText(double deg)
    {
        return LAT_FORMAT.format(deg);
    }

    /**
     * Encode a longitude in the APRS plain-text form DDDMM.hhE.
     *
     * @param deg longitude in degrees, east positive
     * @return the 9-character longitude
     */
    public static String encodeLongitudePlainText(double deg)
    {
        return LON_FORMAT.format(deg);
    }

    /**
     * Get the latitude.
     *
     * @return latitude in degrees, north positive
     */
    public double decodeLatitude()
    {
        return latitude;
    }

    /**
     * Get the longitude.
     *
     * @return longitude in degrees, east positive
     */
    public double decodeLongitude()
    {
        return longitude;
    }

    /**
     * Set the position.
     *
     * @param lat latitude in degrees, north positive
     * @param lon longitude in degrees, east positive
     */
    public void setLocation(double lat, double lon)
    {
        latitude = lat;
        longitude = lon;
    }

    /**
     * @return the symbol table identifier or overlay character
     */
    public char getSymTableId()
    {
        return symTableId;
    }

    /**
     * @param symTableId the symbol table identifier or overlay character
     */
    public void setSymTableId(char symTableId)
    {
        this.symTableId = symTableId;
    }

    /**
     * @return the symbol code
     */
    public char getSymbolCode()
    {
        return symbolCode;
    }

    /**
     * @param symbolCode the symbol code
     */
    public void setSymbolCode(char symbolCode)
    {
        this.symbolCode = symbolCode;
    }

    /**
     * @return the altitude in getAltitudeUnit(), or Integer.MIN_VALUE if there is none
     */
    public int getAltitude()
    {
        return altitude;
    }

    /**
     * @return the unit of the altitude
     */
    public DistanceUnit getAltitudeUnit()
    {
        return altitudeUnit;
    }

    /**
     * @return true: this packet carries a position
     */
    @Override
    public boolean hasPosition()
    {
        return true;
    }
}
