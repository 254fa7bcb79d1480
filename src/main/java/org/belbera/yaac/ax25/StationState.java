package org.belbera.yaac.ax25;

import java.util.ArrayList;
import java.util.HashMap;

import org.belbera.aprs.PositionMessage;
import org.belbera.ax25.AX25Message;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.core.SnifferDataModel;

/**
 * What is known of one station, object or item: its identifier, the messages heard from it
 * (newest first), its last position and symbol, the alias and alternate symbol given to it, and
 * values other parts of the program attach to it.
 */
public class StationState
{
    /** seconds after which a station's traffic is purged; 0 or less means never */
    private static long purgeThresholdSecs = YAAC.getPreferences().getLong("PurgeThresholdSecs", 86400L);

    /** callsign of the station, or name of the object or item */
    public final String identifier;

    /** alias given to the station locally or by a TACTICAL message, or null */
    public String localAlias = null;

    private final ArrayList<AX25Message> history = new ArrayList<AX25Message>();
    private final HashMap<String, Object> attachments = new HashMap<String, Object>();
    private double latitude;
    private double longitude;
    private char symTableId;
    private char symbolCode;
    private char altSymTableId;
    private char altSymbolCode;
    private long lastHeardTime;
    private long lastDigiTime;

    /**
     * @param identifier callsign of the station, or name of the object or item
     */
    StationState(String identifier)
    {
        this.identifier = identifier;
        this.lastHeardTime = System.currentTimeMillis();
    }

    /**
     * @return seconds after which traffic is purged; 0 or less means never
     */
    public static long getPurgeThresholdSecs()
    {
        return purgeThresholdSecs;
    }

    /**
     * @param secs seconds after which traffic is purged; 0 or less means never
     */
    public static void setPurgeThresholdSecs(long secs)
    {
        purgeThresholdSecs = secs;
    }

    /**
     * Adds a message heard from this station to the front of its history, takes its position and
     * symbol if it has them, and tells the tracker's listeners.
     *
     * @param msg the message
     */
    public void addMessage(AX25Message msg)
    {
        synchronized (this)
        {
            history.add(0, msg);
            if (history.size() == 1 || msg.rcptTime > lastHeardTime)
            {
                lastHeardTime = msg.rcptTime;
            }
            if (msg instanceof PositionMessage && !msg.isInvalid())
            {
                PositionMessage pm = (PositionMessage)msg;
                latitude = pm.decodeLatitude();
                longitude = pm.decodeLongitude();
                symTableId = pm.getSymTableId();
                symbolCode = pm.getSymbolCode();
            }
        }
        StationTracker.getInstance().fireMessageAdded(this, 0, msg);
    }

    /**
     * Drops the messages received before the cutoff, telling the tracker's listeners. Messages
     * played back from a log file are kept, as the packet list keeps them.
     *
     * @param cutoff time in milliseconds since the epoch
     * @return true if the station itself was last heard (or last digipeated) before the cutoff
     */
    boolean purgeOlderThan(long cutoff)
    {
        for (int i = size() - 1; i >= 0; i--)
        {
            AX25Message msg;
            synchronized (this)
            {
                if (i >= history.size())
                {
                    continue;
                }
                msg = history.get(i);
                if (msg.rcptTime >= cutoff || (msg.getAx25Frame() != null
                    && msg.getAx25Frame().sourcePort == SnifferDataModel.LOGFILE_PLAYBACK_CONNECTOR))
                {
                    continue;
                }
                history.remove(i);
            }
            StationTracker.getInstance().fireMessageDeleted(this, i, msg);
        }
        synchronized (this)
        {
            return history.isEmpty() && lastHeardTime < cutoff && lastDigiTime < cutoff;
        }
    }

    /**
     * @return number of messages in the history
     */
    public synchronized int size()
    {
        return history.size();
    }

    /**
     * @param i position in the history, 0 being the newest
     * @return the message
     */
    public synchronized AX25Message get(int i)
    {
        return history.get(i);
    }

    /**
     * @return latitude of the last position heard, in degrees
     */
    public synchronized double getLatitude()
    {
        return latitude;
    }

    /**
     * @return longitude of the last position heard, in degrees
     */
    public synchronized double getLongitude()
    {
        return longitude;
    }

    /**
     * @return symbol table id of the last position heard, or 0
     */
    public synchronized char getSymTableId()
    {
        return symTableId;
    }

    /**
     * @return symbol code of the last position heard, or 0
     */
    public synchronized char getSymbolCode()
    {
        return symbolCode;
    }

    /**
     * @return table id of the symbol shown instead of the station's own, or 0 for none
     */
    public synchronized char getAltSymTableId()
    {
        return altSymTableId;
    }

    /**
     * @param altSymTableId table id of the symbol shown instead of the station's own, or 0
     */
    public synchronized void setAltSymTableId(char altSymTableId)
    {
        this.altSymTableId = altSymTableId;
    }

    /**
     * @return code of the symbol shown instead of the station's own, or 0 for none
     */
    public synchronized char getAltSymbolCode()
    {
        return altSymbolCode;
    }

    /**
     * @param altSymbolCode code of the symbol shown instead of the station's own, or 0
     */
    public synchronized void setAltSymbolCode(char altSymbolCode)
    {
        this.altSymbolCode = altSymbolCode;
    }

    /**
     * @param nowMs the present time in milliseconds since the epoch
     * @return milliseconds since the station was last heard
     */
    public synchronized long getAge(long nowMs)
    {
        return nowMs - lastHeardTime;
    }

    /**
     * @return time this station last digipeated a frame we heard, in milliseconds since the
     *         epoch, or 0 if never
     */
    public synchronized long getLastDigiTime()
    {
        return lastDigiTime;
    }

    /**
     * @param time time this station digipeated a frame we heard
     */
    synchronized void setLastDigiTime(long time)
    {
        if (time > lastDigiTime)
        {
            lastDigiTime = time;
        }
    }

    /**
     * @param key name of the value
     * @return the value attached under the key, or null
     */
    public synchronized Object getAttachment(String key)
    {
        return attachments.get(key);
    }

    /**
     * @param key name of the value
     * @param value the value to attach, or null to remove it
     */
    public synchronized void putAttachment(String key, Object value)
    {
        if (value == null)
        {
            attachments.remove(key);
        }
        else
        {
            attachments.put(key, value);
        }
    }

    /**
     * @return the length of the TACTICAL assignment {@link #appendAliasKV} writes, or 0 if the
     *         station has neither alias nor alternate symbol
     */
    public synchronized int getAliasKVLength()
    {
        boolean hasAlias = localAlias != null && localAlias.length() > 0;
        if (!hasAlias && altSymbolCode == 0)
        {
            return 0;
        }
        return identifier.length() + 1 + (hasAlias ? localAlias.length() : 0) + (altSymbolCode != 0 ? 4 : 0);
    }

    /**
     * Appends the station's TACTICAL assignment, "IDENTIFIER=alias" followed by "(TS)" when an
     * alternate symbol (table T, code S) is set.
     *
     * @param b where to append it
     */
    public synchronized void appendAliasKV(StringBuilder b)
    {
        b.append(identifier).append('=');
        if (localAlias != null)
        {
            b.append(localAlias);
        }
        if (altSymbolCode != 0)
        {
            b.append('(').append(altSymTableId).append(altSymbolCode).append(')');
        }
    }
}
