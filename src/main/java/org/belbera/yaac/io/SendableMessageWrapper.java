package org.belbera.yaac.io;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.belbera.aprs.Message;
import org.belbera.aprs.MessageMessage;
import org.belbera.ax25.AX25Callsign;
import org.belbera.ax25.AX25Frame;
import org.belbera.ax25.AX25FrameSource;
import org.belbera.ax25.Connector;
import org.belbera.ax25.SendableMessage;
import org.belbera.util.ReschedulableTimerTask;
import org.belbera.yaac.YAAC;

/**
 * An outgoing message (or object) with its transmission schedule: it is sent at once, then again
 * at intervals that double from 30 seconds (up to 30 minutes), until it has been sent the given
 * number of times, is acknowledged or rejected, or its transmission is cancelled.
 */
public class SendableMessageWrapper implements AX25FrameSource
{
    /** first interval between transmissions, in msec */
    private static final long FIRST_INTERVAL = 30000L;

    /** longest interval between transmissions, in msec */
    private static final long MAX_INTERVAL = 30L * 60000L;

    /** every message queued and not removed by cancelTransmission(true) */
    private static final Vector<SendableMessageWrapper> outstandingMessages = new Vector<SendableMessageWrapper>();

    /** the message */
    private final SendableMessage msg;

    /** digipeat paths, one frame is sent per path */
    private final String[] digipeatPaths;

    /** how many times to send the message */
    private final int retransmitCount;

    /** QRU group the object belongs to (for QRU queries), or null */
    public String qruGroup = null;

    /** times the message has been queued */
    private int xmitCount = 0;

    /** when the message was last sent (epoch msec), 0 if never */
    private volatile long lastTransmitTime = 0L;

    /** true once the addressee acknowledged the message */
    private volatile boolean acked = false;

    /** true once the addressee rejected the message */
    private volatile boolean rejected = false;

    /** sends the message and schedules the next transmission */
    private final ReschedulableTimerTask xmitTask = new ReschedulableTimerTask()
    {
        @Override
        public void run()
        {
            int n;
            synchronized (SendableMessageWrapper.this)
            {
                if (acked || rejected || xmitCount >= retransmitCount)
                {
                    return;
                }
                n = xmitCount++;
            }
            Transmitter.getInstance().queue(SendableMessageWrapper.this);
            if (n + 1 < retransmitCount)
            {
                int doublings = Math.max(0, n + 1 - getNumTransmitsBeforeDecay());
                resched(Transmitter.xmitTimer, doublings >= 10 ? MAX_INTERVAL : Math.min(FIRST_INTERVAL << doublings, MAX_INTERVAL));
            }
        }
    };

    /**
     * @param msg the message
     * @param digipeatPaths comma-separated digipeat paths; one frame is sent per path, and a path
     *        that is empty or starts with a blank means no digipeaters
     * @param retransmitCount how many times to send the message
     */
    public SendableMessageWrapper(SendableMessage msg, String[] digipeatPaths, int retransmitCount)
    {
        this.msg = msg;
        this.digipeatPaths = digipeatPaths;
        this.retransmitCount = retransmitCount;
    }

    /**
     * @return a copy of the list of messages queued for transmission and not yet removed
     */
    public static Vector<SendableMessageWrapper> getOutstandingMessages()
    {
        return new Vector<SendableMessageWrapper>(outstandingMessages);
    }

    /**
     * @return the message
     */
    public SendableMessage getMsg()
    {
        return msg;
    }

    /**
     * @return the digipeat paths the message is sent with
     */
    String[] getDigipeatPaths()
    {
        return digipeatPaths;
    }

    /**
     * @return when the message was last sent (epoch msec), 0 if never
     */
    public long getLastTransmitTime()
    {
        return lastTransmitTime;
    }

    /**
     * Send the message now and then on its schedule.
     */
    public void queueForTransmission()
    {
        synchronized (outstandingMessages)
        {
            if (!outstandingMessages.contains(this))
            {
                outstandingMessages.add(this);
            }
        }
        xmitTask.resched(Transmitter.xmitTimer, 0L);
    }

    /**
     * Stop sending the message.
     *
     * @param removeFromOutstanding true to also drop it from the outstanding messages
     */
    public void cancelTransmission(boolean removeFromOutstanding)
    {
        xmitTask.cancel();
        if (removeFromOutstanding)
        {
            outstandingMessages.remove(this);
        }
    }

    /**
     * @param acked true if the addressee acknowledged the message
     */
    public void setAcked(boolean acked)
    {
        this.acked = acked;
        if (getMsg() instanceof MessageMessage)
        {
            ((MessageMessage)getMsg()).acked = acked;
        }
    }

    /**
     * @param rejected true if the addressee rejected the message
     */
    public void setRejected(boolean rejected)
    {
        this.rejected = rejected;
    }

    /**
     * @return for each QRU group of the outstanding objects, an array whose element 0 is the
     *         number of objects in the group
     */
    public static HashMap<String, int[]> getQruGroupCounts()
    {
        HashMap<String, int[]> counts = new HashMap<String, int[]>();
        synchronized (outstandingMessages)
        {
            for (SendableMessageWrapper smw : outstandingMessages)
            {
                if (smw.qruGroup != null)
                {
                    int[] count = counts.get(smw.qruGroup);
                    if (count == null)
                    {
                        count = new int[1];
                        counts.put(smw.qruGroup, count);
                    }
                    count[0]++;
                }
            }
        }
        return counts;
    }

    /**
     * @param upperCaseGroup QRU group name, in upper case
     * @return the outstanding objects of that QRU group
     */
    public static ArrayList<SendableMessageWrapper> getObjectsInGroup(String upperCaseGroup)
    {
        ArrayList<SendableMessageWrapper> objects = new ArrayList<SendableMessageWrapper>();
        synchronized (outstandingMessages)
        {
            for (SendableMessageWrapper smw : outstandingMessages)
            {
                if (smw.qruGroup != null && smw.qruGroup.toUpperCase(java.util.Locale.ENGLISH).equals(upperCaseGroup))
                {
                    objects.add(smw);
                }
            }
        }
        return objects;
    }

    /**
     * Build one frame per digipeat path.
     */
    @Override
    public AX25Frame[] getFrames(boolean incrementXmtCount, byte protocolId, String senderCallsign)
    {
        AX25Frame[] frames = new AX25Frame[digipeatPaths.length];
        for (int i = 0; i < frames.length; i++)
        {
            AX25Frame frame = new AX25Frame();
            frame.dest = new AX25Callsign(YAAC.getPreferences().get("BeaconDestination", "APJYC1"));
            frame.sender = senderCallsign != null ? new AX25Callsign(senderCallsign) : null;
            frame.digipeaters = Transmitter.parseDigipeatPath(digipeatPaths[i]);
            frame.ctl = 3;
            frame.pid = protocolId;
            frame.body = ((Message)msg).getBody(true, protocolId, frame);
            frames[i] = frame;
        }
        if (incrementXmtCount)
        {
            lastTransmitTime = System.currentTimeMillis();
        }
        return frames;
    }

    /**
     * @return null: the message goes out on every port
     */
    @Override
    public Connector getConnector()
    {
        return null;
    }

    @Override
    public int getNumTransmitsBeforeDecay()
    {
        return 1;
    }
}
