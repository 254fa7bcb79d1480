package org.belbera.aprs;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import org.belbera.ax25.AX25Frame;
import org.belbera.ax25.AX25Message;

/**
 * An APRS packet decoded from the information field of an AX.25 frame. This class itself holds
 * the packets that carry no position, such as status reports; subclasses hold the other kinds.
 * Optional values (weather readings, course, speed ...) are kept as extensions keyed by enum
 * constants.
 */
public class Message extends AX25Message
{
    /** the character set of APRS information fields */
    public static final Charset UTF8 = StandardCharsets.UTF_8;

    /** the UTC time zone, in which APRS time stamps are given */
    public static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /** the APRS data type identifier: the first character of the information field */
    protected char msgType;

    /** the free text of the packet (status text, comment or message text); never null */
    protected String comment = "";

    private final LinkedHashMap<Enum, Object> extensions = new LinkedHashMap<Enum, Object>();

    /**
     * Create a packet of a data type.
     *
     * @param msgType the APRS data type identifier
     * @param rcptTime when the packet was received or created, in milliseconds since the epoch
     */
    protected Message(char msgType, long rcptTime)
    {
        this.msgType = msgType;
        this.rcptTime = rcptTime;
        this.timestamp = rcptTime;
    }

    /**
     * Create a packet of a data type that carries only text.
     *
     * @param msgType the APRS data type identifier
     * @param text the text after the data type identifier
     * @param rcptTime when the packet was received, in milliseconds since the epoch
     */
    Message(char msgType, String text, long rcptTime)
    {
        this(msgType, rcptTime);
        this.comment = text;
    }

    /**
     * Get the APRS data type identifier, such as '!' for a position or ':' for a message.
     *
     * @return the data type identifier character
     */
    public char getMsgType()
    {
        return msgType;
    }

    /**
     * Get the free text of the packet: the status text, the comment of a position, or the text
     * of a message.
     *
     * @return the text, never null
     */
    public String getComment()
    {
        return comment;
    }

    /**
     * Get an extension value.
     *
     * @param key the extension's key
     * @return the value, or null if the packet has none for that key
     */
    public Object getExtension(Enum key)
    {
        return extensions.get(key);
    }

    /**
     * Set or clear an extension value.
     *
     * @param key the extension's key
     * @param value the value, or null to remove the extension
     */
    public void storeExtension(Enum key, Object value)
    {
        if (null == value)
        {
            extensions.remove(key);
        }
        else
        {
            extensions.put(key, value);
        }
    }

    /**
     * Get all extension values.
     *
     * @return unmodifiable map of the extension values by key
     */
    public Map<Enum, Object> getReadOnlyExtensionMap()
    {
        return Collections.unmodifiableMap(extensions);
    }

    /**
     * Build the information field of this packet: the data type identifier and the text.
     * Subclasses that carry more build their own.
     *
     * @param sign true to sign a message that needs a signature
     * @param pid protocol identifier of the frame, 0xF0 for APRS
     * @param frame the frame the information field is for
     * @return the information field
     */
    public byte[] getBody(boolean sign, byte pid, AX25Frame frame)
    {
        return (msgType + comment).getBytes(UTF8);
    }

    /**
     * Set the time the report refers to.
     *
     * @param timestamp time in milliseconds since the epoch
     */
    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    /**
     * Test whether this packet reports a position; if so it is a PositionMessage.
     *
     * @return true if the packet carries a position
     */
    public boolean hasPosition()
    {
        return false;
    }

    /**
     * Test whether this packet carries weather readings (the WeatherEnum extensions declared
     * before COURSE).
     *
     * @return true if at least one weather reading is present
     */
    @Override
    public boolean hasWeather()
    {
        for (Enum key : extensions.keySet())
        {
            if (key instanceof WeatherEnum && ((WeatherEnum) key).compareTo(WeatherEnum.COURSE) < 0)
            {
                return true;
            }
        }
        return false;
    }
}
