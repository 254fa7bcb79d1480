package org.belbera.yaac.ax25;

import java.text.MessageFormat;

import org.belbera.yaac.YAAC;

/**
 * A length of time offered in an age choice (how long to show or keep stations). Two ages are
 * equal when they are the same number of milliseconds.
 */
public class Age
{
    private final long msec;

    /**
     * @param msec length of time in milliseconds; negative means "never"
     */
    public Age(long msec)
    {
        this.msec = msec;
    }

    /**
     * @return the length of time in milliseconds; negative means "never"
     */
    public long getAge()
    {
        return msec;
    }

    /**
     * @return the length of time as text, such as "1 d 2 h 30 min", or "Never"
     */
    @Override
    public String toString()
    {
        if (msec < 0)
        {
            return YAAC.getMsg("Age.never");
        }
        long minutes = msec / 60000L;
        long days = minutes / (24 * 60);
        long hours = (minutes / 60) % 24;
        minutes %= 60;
        StringBuilder b = new StringBuilder();
        if (days > 0)
        {
            b.append(MessageFormat.format(YAAC.getMsg("Age.days"), days));
        }
        if (hours > 0)
        {
            if (b.length() > 0)
            {
                b.append(' ');
            }
            b.append(MessageFormat.format(YAAC.getMsg("Age.hours"), hours));
        }
        if (minutes > 0 || b.length() == 0)
        {
            if (b.length() > 0)
            {
                b.append(' ');
            }
            b.append(MessageFormat.format(YAAC.getMsg("Age.minutes"), minutes));
        }
        return b.toString();
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof Age && ((Age)obj).msec == msec;
    }

    @Override
    public int hashCode()
    {
        return Long.hashCode(msec);
    }
}
