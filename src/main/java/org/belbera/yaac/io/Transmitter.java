package org.belbera.yaac.io;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.belbera.ax25.AX25Callsign;
import org.belbera.ax25.AX25Frame;
import org.belbera.ax25.AX25FrameSource;
import org.belbera.ax25.Connector;
import org.belbera.ax25.TransmittingConnector;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.core.AX25Logger;
import org.belbera.yaac.core.PacketExportMode;

/**
 * The transmit queue: sends each queued frame, in order, on every open port allowed to transmit,
 * or only on the port a frame source names; and logs what was sent.
 */
public final class Transmitter implements Runnable
{
    /** APRS protocol id (0xF0, no layer 3) */
    private static final byte APRS_PID = (byte)0xF0;

    /** the standard digipeat paths; the first is the direct path (no digipeaters) */
    private static final String[] STANDARD_DIGIPEAT_PATHS = {
        "", "WIDE1-1", "WIDE2-1", "WIDE1-1,WIDE2-1", "WIDE2-2", "WIDE1-1,WIDE2-2"
    };

    /** shared timer for delayed and repeated transmissions */
    static final Timer xmitTimer = new Timer("Transmitter timer", true);

    private static final Transmitter instance = new Transmitter();

    /** queued AX25Frame and AX25FrameSource objects */
    private final LinkedBlockingQueue<Object> xmitQueue = new LinkedBlockingQueue<Object>();

    /** log of the frames sent */
    private final AX25Logger logger = new AX25Logger("AX25xmit");

    private Transmitter()
    {
        Thread t = new Thread(this, "Transmitter");
        t.setDaemon(true);
        t.start();
    }

    /**
     * @return the one transmitter
     */
    public static Transmitter getInstance()
    {
        return instance;
    }

    /**
     * Queue the frames of a source; they go out on the port the source names, or on every port
     * allowed to transmit, with that port's callsign as sender.
     *
     * @param source source of the frames
     */
    public void queue(AX25FrameSource source)
    {
        xmitQueue.add(source);
    }

    /**
     * Queue a frame to go out on every port allowed to transmit. A frame without a sender gets
     * the callsign of each port it goes out on.
     *
     * @param frame the frame
     */
    public void queue(AX25Frame frame)
    {
        xmitQueue.add(frame);
    }

    /**
     * Queue a frame at a later time.
     *
     * @param frame the frame
     * @param atTime when to queue it (epoch msec)
     */
    public void delayedQueue(final AX25Frame frame, long atTime)
    {
        xmitTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                queue(frame);
            }
        }, new Date(atTime));
    }

    /**
     * The transmit thread: send the queued frames one after the other.
     */
    @Override
    public void run()
    {
        while (true)
        {
            try
            {
                Object o = xmitQueue.take();
                if (o instanceof AX25Frame)
                {
                    sendFrame((AX25Frame)o);
                }
                else
                {
                    sendFrames((AX25FrameSource)o);
                }
            }
            catch (InterruptedException e)
            {
                return;
            }
            catch (RuntimeException e)
            {
                System.out.println(new Date() + ": unable to transmit:");
                e.printStackTrace(System.out);
            }
        }
    }

    /**
     * @param only the one port to send on, or null for all
     * @return the open ports to send on
     */
    private static List<TransmittingConnector> getTransmitPorts(Connector only)
    {
        ArrayList<TransmittingConnector> ports = new ArrayList<TransmittingConnector>();
        if (only != null)
        {
            if (only instanceof TransmittingConnector && only.isOpen() && only.hasCapability(1))
            {
                ports.add((TransmittingConnector)only);
            }
        }
        else
        {
            for (PortConnector c : PortManager.getPortList())
            {
                if (c instanceof TransmittingConnector && c.isOpen() && c.hasCapability(1))
                {
                    ports.add((TransmittingConnector)c);
                }
            }
        }
        return ports;
    }

    /**
     * Send one frame on every port allowed to transmit.
     *
     * @param frame the frame
     */
    private void sendFrame(AX25Frame frame)
    {
        List<TransmittingConnector> ports = getTransmitPorts(null);
        for (int i = 0; i < ports.size(); i++)
        {
            // a frame without a sender takes the callsign of the port it goes out on, so each
            // port gets its own copy
            AX25Frame f = (frame.sender == null && i < ports.size() - 1) ? copyFrame(frame) : frame;
            send(ports.get(i), f);
        }
    }

    /**
     * @param frame a frame
     * @return a new frame with the same addresses, control, PID and body
     */
    private static AX25Frame copyFrame(AX25Frame frame)
    {
        AX25Frame f = new AX25Frame();
        f.dest = frame.dest;
        f.sender = frame.sender;
        f.digipeaters = frame.digipeaters;
        f.ctl = frame.ctl;
        f.mod128 = frame.mod128;
        f.pid = frame.pid;
        f.body = frame.body;
        f.sourcePort = frame.sourcePort;
        f.rcptTime = frame.rcptTime;
        return f;
    }

    /**
     * Send the frames of a source on its port, or on every port allowed to transmit.
     *
     * @param source the source
     */
    private void sendFrames(AX25FrameSource source)
    {
        boolean first = true;
        for (TransmittingConnector port : getTransmitPorts(source.getConnector()))
        {
            if (source instanceof BeaconData && !((BeaconData)source).isSentOn(((PortConnector)port).currentCfg))
            {
                continue;
            }
            AX25Frame[] frames = source.getFrames(first, APRS_PID, ((Connector)port).getCallsign());
            first = false;
            if (frames != null)
            {
                for (AX25Frame f : frames)
                {
                    send(port, f);
                }
            }
        }
    }

    private static void send(TransmittingConnector port, AX25Frame frame)
    {
        try
        {
            port.sendFrame(frame);
        }
        catch (IOException e)
        {
            System.out.println(new Date() + ": unable to send on " + port + ": " + e);
        }
    }

    /**
     * Record a frame that a port has just sent.
     *
     * @param frame the frame
     */
    public void logTransmittedPacket(AX25Frame frame)
    {
        logTransmittedPacket(frame, System.currentTimeMillis());
    }

    /**
     * Record a frame that a port has sent.
     *
     * @param frame the frame
     * @param sendTime when it was sent (epoch msec)
     */
    public void logTransmittedPacket(AX25Frame frame, long sendTime)
    {
        if (YAAC.isLogAPRS())
        {
            logger.log(frame, new Date(sendTime));
        }
    }

    /**
     * @return format of the log of sent frames
     */
    public PacketExportMode getLoggerFormat()
    {
        return logger.getLogFileFormat();
    }

    /**
     * @param pem new format of the log of sent frames
     */
    public void setLoggerFormat(PacketExportMode pem)
    {
        logger.setLogFileFormat(pem);
    }

    /**
     * @return the digipeat path messages are sent with, comma-separated (setting "DigipeatPath")
     */
    public String getDefaultDigipeatPath()
    {
        return YAAC.getPreferences().get("DigipeatPath", "WIDE1-1,WIDE2-1");
    }

    /**
     * @return how many times a message is sent before giving up on an ack (setting
     *         "RetransmitCount")
     */
    public int getRetransmitCount()
    {
        return YAAC.getPreferences().getInt("RetransmitCount", 5);
    }

    /**
     * Turn a comma-separated digipeat path into digipeater addresses.
     *
     * @param path the path; empty, or starting with a blank (a labelled direct path), means none
     * @return the digipeaters, or null for none
     */
    static AX25Callsign[] parseDigipeatPath(String path)
    {
        if (path == null || path.length() == 0 || path.charAt(0) == ' ')
        {
            return null;
        }
        String[] digis = path.split(",");
        AX25Callsign[] answer = new AX25Callsign[digis.length];
        for (int i = 0; i < digis.length; i++)
        {
            answer[i] = new AX25Callsign(digis[i].trim());
        }
        return answer;
    }

    /**
     * @return a new array of the standard digipeat paths; element 0 is the direct path
     */
    public static String[] getStandardDigipeatPathChoices()
    {
        return STANDARD_DIGIPEAT_PATHS.clone();
    }

    /**
     * @return the standard digipeat path with the most hops
     */
    public static String getFarthestReachingDigipeatPathChoice()
    {
        String farthest = STANDARD_DIGIPEAT_PATHS[0];
        int mostHops = 0;
        for (String path : STANDARD_DIGIPEAT_PATHS)
        {
            int hops = 0;
            for (String digi : path.split(","))
            {
                int dash = digi.lastIndexOf('-');
                if (dash > 0)
                {
                    hops += Integer.parseInt(digi.substring(dash + 1));
                }
            }
            if (hops > mostHops)
            {
                mostHops = hops;
                farthest = path;
            }
        }
        return farthest;
    }
}
