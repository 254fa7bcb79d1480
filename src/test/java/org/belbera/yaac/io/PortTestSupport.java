package org.belbera.yaac.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.belbera.aprs.AprsMessageListener;
import org.belbera.aprs.Message;
import org.belbera.ax25.AX25Callsign;
import org.belbera.ax25.AX25Frame;
import org.belbera.ax25.AX25FrameListener;
import org.belbera.ax25.AX25Stack;
import org.belbera.ax25.Connector;

/**
 * Frames and listeners shared by the port tests: collects the frames the AX.25 stack passes on
 * from the watched port (or, by port class, the APRS packets and failures of those ports).
 */
class PortTestSupport implements AX25FrameListener, AprsMessageListener, PortManager.PortListener
{
    /** frames received from the watched port */
    private final List<AX25Frame> received = new ArrayList<AX25Frame>();

    /** the port whose unparsed frames are collected */
    private volatile Connector port;

    /** class of the ports whose APRS packets and failures are collected, or null */
    private final Class<?> portClass;

    /** counted down when a port of the watched class reports a failure */
    final CountDownLatch failed = new CountDownLatch(1);

    /** detail of the last failure reported */
    volatile String failureDetail;

    /**
     * Register with the AX.25 stack as a frame listener; see watch().
     */
    PortTestSupport()
    {
        portClass = null;
        AX25Stack.getInstance().addAX25FrameListener(this);
    }

    /**
     * Register for the APRS packets and failures of the ports of a class; call remove() when done.
     */
    PortTestSupport(Class<?> portClass)
    {
        this.portClass = portClass;
        AX25Stack.getInstance().addAprsMessageListener(this);
        PortManager.addPortListener(this);
    }

    void remove()
    {
        AX25Stack.getInstance().removeAprsMessageListener(this);
        PortManager.removePortListener(this);
    }

    void watch(Connector c)
    {
        port = c;
    }

    private boolean watched(Connector c)
    {
        return c != null && (c == port || c.getClass() == portClass);
    }

    private void add(AX25Frame frame)
    {
        synchronized (received)
        {
            received.add(frame);
            received.notifyAll();
        }
    }

    @Override
    public void consumeAX25Frame(AX25Frame frame, Connector connector)
    {
        if (watched(connector))
        {
            add(frame);
        }
    }

    @Override
    public void aprsMessageReceived(Message msg)
    {
        if (watched(msg.ax25Frame.sourcePort))
        {
            add(msg.ax25Frame);
        }
    }

    /**
     * Wait (at most 5 s) until n frames have been received.
     */
    List<AX25Frame> awaitFrames(int n) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 5000L;
        synchronized (received)
        {
            while (received.size() < n && System.currentTimeMillis() < end)
            {
                received.wait(100L);
            }
            return new ArrayList<AX25Frame>(received);
        }
    }

    @Override
    public void portOpened(PortConnector connector)
    {
    }

    @Override
    public void portClosed(PortConnector connector)
    {
    }

    @Override
    public void portStatusChanged(PortConnector connector)
    {
    }

    @Override
    public void portActivity(PortConnector connector, boolean receiving, boolean transmitting)
    {
    }

    @Override
    public void portFailed(PortConnector connector, String detail)
    {
        if (connector != null && connector.getClass() == portClass)
        {
            failureDetail = detail;
            failed.countDown();
        }
    }

    /**
     * A UI frame (PID 0xCF, so the stack does not parse it as APRS) with the given sender and body.
     */
    static AX25Frame frame(String sender, String dest, byte[] body)
    {
        AX25Frame f = new AX25Frame();
        f.sender = sender == null ? null : new AX25Callsign(sender);
        f.dest = new AX25Callsign(dest);
        f.digipeaters = new AX25Callsign[] { new AX25Callsign("WIDE1-1") };
        f.ctl = 3;
        f.pid = (byte)0xCF;
        f.body = body;
        return f;
    }

    /** a body holding both KISS special bytes */
    static byte[] specialBody()
    {
        return new byte[] { 'a', (byte)0xC0, 'b', (byte)0xDB, 'c' };
    }

    static byte[] raw(AX25Frame f) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        f.write(b);
        return b.toByteArray();
    }

    /** the frame as a KISS data frame on channel 0: FEND 00 escaped-frame FEND */
    static byte[] kiss(AX25Frame f) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0xC0);
        KissEscapeOutputStream kos = new KissEscapeOutputStream(b, false);
        kos.write(0);
        f.write(kos);
        b.write(0xC0);
        return b.toByteArray();
    }

    static void assertFrame(AX25Frame expected, AX25Frame actual)
    {
        org.junit.Assert.assertEquals(expected.sender.toString(), actual.sender.toString());
        org.junit.Assert.assertEquals(expected.dest.toString(), actual.dest.toString());
        org.junit.Assert.assertArrayEquals(expected.body, actual.body);
    }
}
