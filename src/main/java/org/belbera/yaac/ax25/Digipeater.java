package org.belbera.yaac.ax25;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belbera.aprs.AprsMessageListener;
import org.belbera.aprs.Message;
import org.belbera.ax25.AX25Callsign;
import org.belbera.ax25.AX25Frame;
import org.belbera.ax25.AX25FrameListener;
import org.belbera.ax25.AX25Message;
import org.belbera.ax25.AX25Stack;
import org.belbera.ax25.Connector;
import org.belbera.ax25.ParsedAX25MessageListener;
import org.belbera.yaac.YAAC;

/**
 * Sees every frame the AX.25 stack hears, tells whether it repeats a frame heard within the
 * last 30 seconds (the same sender, destination and body, whatever the path or port), and passes
 * it on to its {@link DuplicateCheckedAX25Listener}s. It also holds the user's blacklist of
 * callsigns the station must not answer (preference "DigipeaterBlacklist", comma-separated; an
 * entry without SSID covers every SSID of that callsign).
 */
public final class Digipeater implements AprsMessageListener, ParsedAX25MessageListener, AX25FrameListener
{
    private static final long DUPLICATE_WINDOW_MS = 30000L;

    private static final Digipeater instance = new Digipeater();

    private final CopyOnWriteArrayList<DuplicateCheckedAX25Listener> listeners =
        new CopyOnWriteArrayList<DuplicateCheckedAX25Listener>();

    /** frames heard within the duplicate window, keyed by sender, destination and body, oldest first */
    private final LinkedHashMap<String, Long> recentFrames = new LinkedHashMap<String, Long>();

    private Digipeater()
    {
        AX25Stack stack = AX25Stack.getInstance();
        stack.addAprsMessageListener(this);
        stack.addParsedAX25MessageListener(this);
        stack.addAX25FrameListener(this);
    }

    /**
     * @return the one digipeater
     */
    public static Digipeater getInstance()
    {
        return instance;
    }

    /**
     * @param callsign a station's callsign
     * @return true if the user has blacklisted the callsign
     */
    public boolean isBlacklisted(String callsign)
    {
        if (callsign == null)
        {
            return false;
        }
        String baseCallsign = callsign;
        int dash = callsign.indexOf('-');
        if (dash > 0)
        {
            baseCallsign = callsign.substring(0, dash);
        }
        for (String entry : AX25Message.split(YAAC.getPreferences().get("DigipeaterBlacklist", ""), ','))
        {
            entry = entry.trim();
            if (entry.length() > 0 && (entry.equalsIgnoreCase(callsign) || entry.equalsIgnoreCase(baseCallsign)))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @param l listener to be given every frame heard
     */
    public void addDuplicateCheckedAX25Listener(DuplicateCheckedAX25Listener l)
    {
        listeners.addIfAbsent(l);
    }

    /**
     * @param l listener no longer to be given frames
     */
    public void removeDuplicateCheckedAX25Listener(DuplicateCheckedAX25Listener l)
    {
        listeners.remove(l);
    }

    @Override
    public void aprsMessageReceived(Message msg)
    {
        dispatch(msg, msg.getAx25Frame());
    }

    @Override
    public void parsedAX25MessageReceived(byte pid, AX25Message msg)
    {
        dispatch(msg, msg.getAx25Frame());
    }

    @Override
    public void consumeAX25Frame(AX25Frame frame, Connector connector)
    {
        dispatch(null, frame);
    }

    private void dispatch(AX25Message msg, AX25Frame frame)
    {
        if (frame == null)
        {
            return;
        }
        boolean isDuplicate = checkDuplicate(frame);
        for (DuplicateCheckedAX25Listener l : listeners)
        {
            try
            {
                l.consumeAX25Frame(msg, frame, frame.sourcePort, isDuplicate);
            }
            catch (RuntimeException e)
            {
                System.out.println(new Date() + ": DuplicateCheckedAX25Listener " + l + " failed on frame " + frame);
                e.printStackTrace(System.out);
            }
        }
    }

    /**
     * @param frame a frame heard
     * @return true if the same frame was heard within the duplicate window
     */
    private synchronized boolean checkDuplicate(AX25Frame frame)
    {
        long now = System.currentTimeMillis();
        for (Iterator<Map.Entry<String, Long>> it = recentFrames.entrySet().iterator(); it.hasNext();)
        {
            if (it.next().getValue() >= now - DUPLICATE_WINDOW_MS)
            {
                break;
            }
            it.remove();
        }
        String key = toKey(frame.sender) + '>' + toKey(frame.dest) + ':'
            + new String(frame.body, StandardCharsets.ISO_8859_1);
        if (recentFrames.containsKey(key))
        {
            return true;
        }
        recentFrames.put(key, now);
        return false;
    }

    private static String toKey(AX25Callsign callsign)
    {
        return callsign != null ? callsign.toString() : "";
    }
}
