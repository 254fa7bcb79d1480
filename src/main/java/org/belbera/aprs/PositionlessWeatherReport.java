package org.belbera.aprs;

import java.util.Calendar;
import java.util.Locale;

/**
 * An APRS weather report without position ('_'): a time stamp MMDDHHMM followed by the weather
 * readings "c...s...g...t...r...p...P...h..b....." and the like. The same parser reads the
 * readings of the weather sentence some radios give their host ($PKWDWXI).
 */
public class PositionlessWeatherReport extends Message
{
    /**
     * Parse the weather readings of a text. An optional ',' and an optional time stamp
     * (MMDDHHMM, UTC) may come before them. Readings that cannot be read are left out, so the
     * extension map is empty if nothing could be parsed.
     *
     * @param line the text, such as an information field or a $PKWDWXI sentence
     * @param startOffset index where the time stamp or the readings start
     */
    public PositionlessWeatherReport(String line, int startOffset)
    {
        this(line, startOffset, System.currentTimeMillis());
    }

    /**
     * Parse a positionless weather report.
     *
     * @param line the text holding the report
     * @param startOffset index after the data type identifier
     * @param rcptTime when the packet was received, in milliseconds since the epoch
     */
    PositionlessWeatherReport(String line, int startOffset, long rcptTime)
    {
        super('_', rcptTime);
        int pos = startOffset;
        if (line.length() > pos && ',' == line.charAt(pos))
        {
            pos++;
        }
        if (line.length() >= pos + 8 && PositionMessage.isDigits(line.substring(pos, pos + 8)))
        {
            timestamp = parseMonthDayTime(line, pos, rcptTime);
            pos += 8;
        }
        comment = line.substring(parseWeather(line, pos, this, true));
    }

    /**
     * Parse a time stamp MMDDHHMM (UTC) in the latest year that puts it not after the reception.
     */
    private static long parseMonthDayTime(String s, int off, long rcptTime)
    {
        int month = PositionMessage.parseDigits(s, off, 2);
        int day = PositionMessage.parseDigits(s, off + 2, 2);
        int hour = PositionMessage.parseDigits(s, off + 4, 2);
        int minute = PositionMessage.parseDigits(s, off + 6, 2);
        if (month < 1 || month > 12 || day < 1 || day > 31 || hour > 23 || minute > 59)
        {
            return rcptTime;
        }
        Calendar cal = Calendar.getInstance(UTC, Locale.ENGLISH);
        cal.setTimeInMillis(rcptTime);
        cal.set(cal.get(Calendar.YEAR), month - 1, day, hour, minute, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if (cal.getTimeInMillis() > rcptTime + 86400000L)
        {
            cal.add(Calendar.YEAR, -1);
        }
        return cal.getTimeInMillis();
    }

    /**
     * Parse weather readings, each a field letter followed by its digits, into extensions of a
     * message. A reading of blanks or dots (no reading) is skipped. Parsing stops at the first
     * character that does not start a reading.
     *
     * @param s the text
     * @param pos index of the first reading
     * @param m the message to store the readings in
     * @param windFirst true if the readings may start with the wind fields "c...s..."
     *        (positionless report); false if the wind came in the position's data extension,
     *        so 's' is snowfall
     * @return index of the first character after the readings
     */
    static int parseWeather(String s, int pos, Message m, boolean windFirst)
    {
        boolean afterDirection = false;
        while (pos < s.length())
        {
            char id = s.charAt(pos);
            WeatherEnum key = null;
            int offset = 0;
            if ('s' == id)
            {
                key = afterDirection ? WeatherEnum.WIND_SPEED : WeatherEnum.SNOW_24H;
            }
            else if ('l' == id)
            {
                key = WeatherEnum.LUMINOSITY;
                offset = 1000;
            }
            else
            {
                for (WeatherEnum we : WeatherEnum.values())
                {
                    if (we.fieldId == id && WeatherEnum.SNOW_24H != we)
                    {
                        key = we;
                        break;
                    }
                }
            }
            if (null == key || ('c' == id && !windFirst) || s.length() < pos + 1 + key.fieldLength)
            {
                break;
            }
            String value = s.substring(pos + 1, pos + 1 + key.fieldLength);
            if (PositionMessage.isDigits(value))
            {
                int v = Integer.parseInt(value) + offset;
                if (WeatherEnum.HUMIDITY == key && 0 == v)
                {
                    v = 100;
                }
                m.storeExtension(key, Integer.valueOf(v));
            }
            else if ('-' == value.charAt(0) && PositionMessage.isDigits(value.substring(1)))
            {
                m.storeExtension(key, Integer.valueOf(value));
            }
            else if (!value.replace('.', ' ').trim().isEmpty())
            {
                break;
            }
            afterDirection = ('c' == id);
            pos += 1 + key.fieldLength;
        }
        return pos;
    }
}
