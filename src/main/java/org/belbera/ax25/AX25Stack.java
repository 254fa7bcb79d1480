package org.belbera.ax25;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belbera.aprs.APRSStack;
import org.belbera.aprs.AprsMessageListener;
import org.belbera.aprs.Message;
import org.belbera.opentrac.OpenTracMessage;
import org.belbera.yaac.io.PortConnector;
import org.belbera.yaac.io.PortManager;

/**
 * The AX.25 stack: takes every received frame, parses its information field, and hands the result to the
 * registered listeners (APRS messages, other parsed messages, or the raw frame when nothing could be parsed).
 * It also follows the connected-mode links it hears.
 */
public class AX25Stack
{
    private static final AX25Stack instance = new AX25Stack();

    /** listeners for frames that were not parsed into a message */
    private final CopyOnWriteArrayList<AX25FrameListener> frameListeners = new CopyOnWriteArrayList<AX25FrameListener>();

    /** listeners for parsed messages other than APRS */
    private final CopyOnWriteArrayList<ParsedAX25MessageListener> parsedListeners = new CopyOnWriteArrayList<ParsedAX25MessageListener>();

    /** listeners for APRS messages (the one registry, also reached through APRSStack) */
    private final CopyOnWriteArrayList<AprsMessageListener> aprsListeners = new CopyOnWriteArrayList<AprsMessageListener>();

    /** connected-mode links: the station that opened the link, mapped to the station it connected to, mapped to the link state */
    private final ConcurrentHashMap<AX25Callsign, Map<AX25Callsign, ConnState>> connectionMap = new ConcurrentHashMap<AX25Callsign, Map<AX25Callsign, ConnState>>();

    private AX25Stack()
    {
    }

    /**
     * @return the single instance of the stack
     */
    public static AX25Stack getInstance()
    {
        return instance;
    }

    /**
     * Register a listener for frames that were not parsed into a message.
     *
     * @param l the listener
     */
    public void addAX25FrameListener(AX25FrameListener l)
    {
        frameListeners.addIfAbsent(l);
    }

    /**
     * Register a listener for parsed messages other than APRS.
     *
     * @param l the listener
     */
    public void addParsedAX25MessageListener(ParsedAX25MessageListener l)
    {
        parsedListeners.addIfAbsent(l);
    }

    /**
     * Unregister a listener for parsed messages other than APRS.
     *
     * @param l the listener
     */
    public void removeParsedAX25MessageListener(ParsedAX25MessageListener l)
    {
        parsedListeners.remove(l);
    }

    /**
     * Register a listener for APRS messages.
     *
     * @param l the listener
     */
    public void addAprsMessageListener(AprsMessageListener l)
    {
        aprsListeners.addIfAbsent(l);
    }

    /**
     * Unregister a listener for APRS messages.
     *
     * @param l the listener
     */
    public void removeAprsMessageListener(AprsMessageListener l)
    {
        aprsListeners.remove(l);
    }

    /**
     * @return the live map of connected-mode links: the station that opened the link, mapped to the station it
     *         connected to, mapped to the state of the link; safe to iterate from any thread
     */
    public Map<AX25Callsign, Map<AX25Callsign, ConnState>> getConnectionMap()
    {
        return connectionMap;
    }

    /**
     * Take a received frame (with its sourcePort and rcptTime set): follow connected-mode links, parse UI frames,
     * and pass the parsed message to the APRS or parsed-message listeners, or else the frame to the frame listeners.
     *
     * @param frame the received frame
     */
    public void consumeFrame(AX25Frame frame)
    {
        trackConnection(frame);
        boolean isParsedMsg = false;
        if (frame.getFrameType() == 3 && frame.getUType() == 0x00)
            isParsedMsg = processIBody(frame, false, null, frame.rcptTime);
        if (isParsedMsg)
        {
            if (frame.parsedAX25Msg instanceof Message)
                processAPRSPacket(frame, frame.parsedAX25Msg);
            else
                processParsedAX25Message(frame, frame.parsedAX25Msg);
        }
        else
        {
            for (AX25FrameListener l : frameListeners)
            {
                try
                {
                    l.consumeAX25Frame(frame, frame.sourcePort);
                }
                catch (RuntimeException e)
                {
                    System.out.println(new Date() + ": AX25FrameListener " + l + " failed on frame " + frame);
                    e.printStackTrace(System.out);
                }
            }
        }
    }

    /**
     * Parse the information field of a frame by its PID (0xF0 APRS, 0x77 OpenTRAC) and set f.parsedAX25Msg.
     *
     * @param f the frame
     * @param isPlayback true when the frame is replayed from a log file (parse failures are then not logged)
     * @param connector the port the frame came in on, or null to keep f.sourcePort
     * @param rcptTime when the frame was received, in milliseconds since the epoch
     * @return true if a message was parsed
     */
    public boolean processIBody(AX25Frame f, boolean isPlayback, Connector connector, long rcptTime)
    {
        if (null != connector)
            f.sourcePort = connector;
        f.rcptTime = rcptTime;
        AX25Message msg = null;
        try
        {
            switch (f.pid)
            {
            case -16: // 0xF0, no layer 3: APRS
                msg = APRSStack.decodeAPRS(f);
                break;
            case 0x77: // OpenTRAC
                msg = OpenTracMessage.decode(f);
                break;
            default:
                break;
            }
        }
        catch (RuntimeException e)
        {
            if (!isPlayback)
            {
                System.out.println(new Date() + ": unable to parse frame " + f);
                e.printStackTrace(System.out);
            }
            msg = null;
        }
        if (null == msg)
            return false;
        if (null == msg.ax25Frame)
            msg.setAx25Frame(f);
        msg.rcptTime = rcptTime;
        if (null == msg.originatingCallsign && null != f.sender)
            msg.originatingCallsign = f.sender.toString();
        f.parsedAX25Msg = msg;
        return true;
    }

    /**
     * Hand a parsed APRS message to the APRS message listeners.
     *
     * @param f the frame it was parsed from
     * @param msg the message, an org.belbera.aprs.Message
     */
    public void processAPRSPacket(AX25Frame f, AX25Message msg)
    {
        if (null == msg.ax25Frame)
            msg.setAx25Frame(f);
        Message aprsMsg = (Message) msg;
        for (AprsMessageListener l : aprsListeners)
        {
            try
            {
                l.aprsMessageReceived(aprsMsg);
            }
            catch (RuntimeException e)
            {
                System.out.println(new Date() + ": AprsMessageListener " + l + " failed on message " + msg);
                e.printStackTrace(System.out);
            }
        }
    }

    /**
     * Hand a parsed message other than APRS to the parsed-message listeners.
     *
     * @param f the frame it was parsed from
     * @param msg the message
     */
    public void processParsedAX25Message(AX25Frame f, AX25Message msg)
    {
        if (null == msg.ax25Frame)
            msg.setAx25Frame(f);
        for (ParsedAX25MessageListener l : parsedListeners)
        {
            try
            {
                l.parsedAX25MessageReceived(f.pid, msg);
            }
            catch (RuntimeException e)
            {
                System.out.println(new Date() + ": ParsedAX25MessageListener " + l + " failed on message " + msg);
                e.printStackTrace(System.out);
            }
        }
    }

    /**
     * Test whether an address is one of this station's own: the station callsign or a port's callsign
     * (never the placeholder NOCALL).
     *
     * @param call callsign or message addressee (surrounding blanks ignored)
     * @return true if it is one of ours
     */
    public static boolean isLocalDest(String call)
    {
        if (null == call)
            return false;
        String c = call.trim();
        if (0 == c.length())
            return false;
        if (PortManager.NOCALL.equalsIgnoreCase(c))
            return false;
        if (c.equalsIgnoreCase(PortManager.getCallsign()))
            return true;
        for (PortConnector port : PortManager.getPortList())
        {
            String portCall = port.getCallsign();
            if (null != portCall && c.equalsIgnoreCase(portCall))
                return true;
        }
        return false;
    }

    /**
     * Make the path for a reply: the digipeaters that repeated the frame, in reverse order, with their
     * has-been-repeated bits cleared.
     *
     * @param digis digipeater path of the received frame, may be null
     * @return the reply path, or null if no digipeater repeated the frame
     */
    public static AX25Callsign[] reverseDigipeaters(AX25Callsign[] digis)
    {
        if (null == digis)
            return null;
        ArrayList<AX25Callsign> path = new ArrayList<AX25Callsign>(digis.length);
        for (int i = digis.length - 1; i >= 0; i--)
            if (digis[i].hasBeenRepeated())
                path.add(new AX25Callsign(digis[i]));
        return path.isEmpty() ? null : path.toArray(new AX25Callsign[path.size()]);
    }

    /**
     * Follow connected-mode links in the connection map: SABM/SABME opens, UA confirms the open or the release,
     * DISC starts the release, DM ends the link; an I frame of an unknown link adds it as connected.
     *
     * @param f a received frame
     */
    private synchronized void trackConnection(AX25Frame f)
    {
        if (null == f.sender || null == f.dest)
            return;
        // links are kept under the station that opened them
        AX25Callsign src = f.sender, dst = f.dest;
        if (null == getState(src, dst) && null != getState(dst, src))
        {
            src = f.dest;
            dst = f.sender;
        }
        ConnState state = getState(src, dst);
        int frameType = f.getFrameType();
        if (0 == frameType)
        {
            if (null == state)
                setState(src, dst, ConnState.CONNECTED);
        }
        else if (3 == frameType)
        {
            switch (f.getUType())
            {
            case 0x2C: // SABM
            case 0x6C: // SABME
                setState(src, dst, null);
                setState(f.sender, f.dest, ConnState.AWAITING_CONNECTION);
                break;
            case 0x60: // UA
                if (ConnState.AWAITING_CONNECTION == state)
                    setState(src, dst, ConnState.CONNECTED);
                else if (ConnState.AWAITING_RELEASE == state)
                    setState(src, dst, null);
                break;
            case 0x40: // DISC
                if (null != state)
                    setState(src, dst, ConnState.AWAITING_RELEASE);
                break;
            case 0x0C: // DM
                setState(src, dst, null);
                break;
            default:
                break;
            }
        }
    }

    private ConnState getState(AX25Callsign src, AX25Callsign dst)
    {
        Map<AX25Callsign, ConnState> dstMap = connectionMap.get(src);
        return (null != dstMap) ? dstMap.get(dst) : null;
    }

    /**
     * @param state new state of the link, or null to remove it
     */
    private void setState(AX25Callsign src, AX25Callsign dst, ConnState state)
    {
        Map<AX25Callsign, ConnState> dstMap = connectionMap.get(src);
        if (null == state)
        {
            if (null != dstMap)
            {
                dstMap.remove(dst);
                if (dstMap.isEmpty())
                    connectionMap.remove(src);
            }
        }
        else
        {
            if (null == dstMap)
            {
                dstMap = new ConcurrentHashMap<AX25Callsign, ConnState>();
                connectionMap.put(src, dstMap);
            }
            dstMap.put(dst, state);
        }
    }
}
