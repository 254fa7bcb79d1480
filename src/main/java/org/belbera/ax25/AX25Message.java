package org.belbera.ax25;

import java.util.ArrayList;

/**
 * Base of the messages parsed from the information field of an AX.25 frame (APRS, OpenTRAC, ...).
 */
public class AX25Message
{
    /**
     * Precedence of a message. The normal levels come first, then SPECIAL, PRIORITY and EMERGENCY;
     * every level from SPECIAL on is an alert.
     */
    public enum Precedence
    {
        /** ordinary traffic */
        NORMAL,
        /** special alert */
        SPECIAL,
        /** priority alert */
        PRIORITY,
        /** emergency */
        EMERGENCY
    }

    /** the frame this message was parsed from or is sent in; may be null */
    public AX25Frame ax25Frame;

    /** callsign of the station that originated the message (the inner source of a third-party packet) */
    public String originatingCallsign;

    /** time the message was received or created, in milliseconds since the epoch */
    public long rcptTime = System.currentTimeMillis();

    /**
     * time the report refers to, in milliseconds since the epoch: the packet's own time stamp if it carries one,
     * else its reception time
     */
    public long timestamp = rcptTime;

    /** the third-party header SRC&gt;DEST,PATH of a third-party packet, else null */
    public String thirdParty;

    /** true if the packet failed to parse or validate */
    private boolean invalid;

    /**
     * @return the frame this message came in or goes out in, or null
     */
    public AX25Frame getAx25Frame()
    {
        return ax25Frame;
    }

    /**
     * @param ax25Frame the frame this message came in or goes out in
     */
    public void setAx25Frame(AX25Frame ax25Frame)
    {
        this.ax25Frame = ax25Frame;
    }

    /**
     * @return time the message was received or created, in milliseconds since the epoch
     */
    public long getRcptTime()
    {
        return rcptTime;
    }

    /**
     * @return true if the packet failed to parse or validate
     */
    public boolean isInvalid()
    {
        return invalid;
    }

    /**
     * @param invalid true if the packet failed to parse or validate
     */
    public void setInvalid(boolean invalid)
    {
        this.invalid = invalid;
    }

    /**
     * @return the precedence of this message, never null; NORMAL unless a subclass knows better
     */
    public Precedence getPrecedence()
    {
        return Precedence.NORMAL;
    }

    /**
     * @return true if this message carries weather data; false unless a subclass knows better
     */
    public boolean hasWeather()
    {
        return false;
    }

    /**
     * Find the first station that digipeated the frame.
     *
     * @param digis digipeater path of the frame, may be null
     * @return CALL-SSID text of the first digipeater whose has-been-repeated bit is set, or "" if none
     */
    public String getFirstDigipeat(AX25Callsign[] digis)
    {
        if (null != digis)
            for (AX25Callsign digi : digis)
                if (digi.hasBeenRepeated())
                    return digi.toString();
        return "";
    }

    /**
     * Split a string at each occurrence of a delimiter character.
     *
     * @param s string to split
     * @param delim delimiter character
     * @return the parts, including empty ones, in order
     */
    public static String[] split(String s, char delim)
    {
        ArrayList<String> parts = new ArrayList<String>();
        int start = 0, pos;
        while ((pos = s.indexOf(delim, start)) >= 0)
        {
            parts.add(s.substring(start, pos));
            start = pos + 1;
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[parts.size()]);
    }

    /**
     * @return the frame in monitor form if there is one, else the originating callsign
     */
    @Override
    public String toString()
    {
        return (null != ax25Frame) ? ax25Frame.toString() : String.valueOf(originatingCallsign);
    }
}
