package org.belbera.aprs;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.belbera.ax25.AX25Frame;
import org.belbera.ax25.Scope;
import org.belbera.ax25.SendableMessage;
import org.belbera.util.DistanceUnit;

/**
 * An APRS object report (';', with a 9-character name and a time stamp) or item report (')',
 * with a name of 3 to 9 characters and no time stamp), received or owned by this station.
 */
public class ObjectReport extends PositionMessage implements SendableMessage
{
    /** the object's or item's name, without trailing blanks */
    public String objectName;

    /** false if the report kills (removes) the object */
    public boolean live = true;

    /** distribution scope of an object this station owns, else null */
    public Scope scope;

    /**
     * Parse an object or item report.
     *
     * @param infoField the information field, starting with ';' or ')'
     * @param rcptTime when the packet was received, in milliseconds since the epoch
     * @throws IllegalArgumentException if the report is malformed
     */
    public ObjectReport(String infoField, long rcptTime)
    {
        super(infoField.charAt(0), rcptTime);
        int pos;
        if (';' == msgType)
        {
            if (infoField.length() < 18)
            {
                throw new IllegalArgumentException("object report too short");
            }
            objectName = infoField.substring(1, 10).stripTrailing();
            live = isLiveFlag(infoField.charAt(10), '*');
            timestamp = parseTimestamp(infoField, 11, rcptTime);
            pos = 18;
        }
        else if (')' == msgType)
        {
            int end = 4;
            while (end < infoField.length() && end <= 10 && '!' != infoField.charAt(end) && '_' != infoField.charAt(end))
            {
                end++;
            }
            if (end >= infoField.length() || end > 10)
            {
                throw new IllegalArgumentException("item name not terminated");
            }
            objectName = infoField.substring(1, end);
            live = isLiveFlag(infoField.charAt(end), '!');
            pos = end + 1;
        }
        else
        {
            throw new IllegalArgumentException("not an object or item report");
        }
        if (objectName.isEmpty())
        {
            throw new IllegalArgumentException("object without a name");
        }
        pos = parsePosition(infoField, pos);
        parseDataAndComment(infoField, pos);
    }

    /**
     * Create a report for an object or item this station owns.
     *
     * @param isItem true for an item, false for an object
     * @param objectName name of the object or item
     * @param live true for a live object, false to kill it
     * @param timestamp the time the report refers to
     * @param symTableId symbol table identifier or overlay character
     * @param symbolCode symbol code
     */
    public ObjectReport(boolean isItem, String objectName, boolean live, Date timestamp, char symTableId,
        char symbolCode)
    {
        super(isItem ? ')' : ';', System.currentTimeMillis());
        this.objectName = objectName;
        this.live = live;
        this.timestamp = timestamp.getTime();
        this.symTableId = symTableId;
        this.symbolCode = symbolCode;
    }

    private static boolean isLiveFlag(char flag, char liveFlag)
    {
        if ('_' != flag && liveFlag != flag)
        {
            throw new IllegalArgumentException("bad live/killed flag '" + flag + "'");
        }
        return liveFlag == flag;
    }

    /**
     * @return the object's or item's name
     */
    public String getObjectName()
    {
        return objectName;
    }

    /**
     * Build the information field of this report: name, live or killed flag, for an object the
     * time stamp DDHHMMz, then the position with symbol, course/speed if known, the altitude
     * "/A=aaaaaa" in feet if known and the comment.
     *
     * @param sign unused: object reports are not signed
     * @param pid protocol identifier of the frame, 0xF0 for APRS
     * @param frame the frame the information field is for
     * @return the information field
     */
    @Override
    public byte[] getBody(boolean sign, byte pid, AX25Frame frame)
    {
        StringBuilder b = new StringBuilder(80).append(msgType);
        if (';' == msgType)
        {
            b.append(objectName);
            while (b.length() < 10)
            {
                b.append(' ');
            }
            b.append(live ? '*' : '_');
            Calendar cal = Calendar.getInstance(UTC, Locale.ENGLISH);
            cal.setTimeInMillis(timestamp);
            b.append(String.format(Locale.ENGLISH, "%02d%02d%02dz", Integer.valueOf(cal.get(Calendar.DAY_OF_MONTH)),
                Integer.valueOf(cal.get(Calendar.HOUR_OF_DAY)), Integer.valueOf(cal.get(Calendar.MINUTE))));
        }
        else
        {
            b.append(objectName).append(live ? '!' : '_');
        }
        b.append(encodeLatitudePlainText(latitude)).append(symTableId)
            .append(encodeLongitudePlainText(longitude)).append(symbolCode);
        Object course = getExtension(WeatherEnum.COURSE), speed = getExtension(WeatherEnum.SPEED);
        if (null != speed)
        {
            // course 000 means unknown, so north is sent as 360
            int c = 0;
            if (null != course)
            {
                c = (int) Math.round(((Number) course).doubleValue()) % 360;
                c = (c <= 0) ? c + 360 : c;
            }
            b.append(String.format(Locale.ENGLISH, "%03d/%03d", Integer.valueOf(c),
                Long.valueOf(Math.round(((Number) speed).doubleValue()))));
        }
        if (Integer.MIN_VALUE != altitude)
        {
            long feet = Math.round(altitude * DistanceUnit.METER.from(altitudeUnit) * DistanceUnit.CONV_METERS_TO_FT);
            b.append(String.format(Locale.ENGLISH, "/A=%06d", Long.valueOf(feet)));
        }
        b.append(comment);
        return b.toString().getBytes(UTF8);
    }
}
