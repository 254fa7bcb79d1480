package org.belbera.yaac.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.belbera.ax25.AX25Callsign;
import org.belbera.ax25.AX25Frame;
import org.belbera.ax25.AX25FrameListener;
import org.belbera.ax25.AX25Stack;
import org.belbera.ax25.Connector;

/**
 * Frames and a frame listener shared by the port tests.
 */
class PortTestSupport implements AX25FrameListener
{
    /** frames the AX.25 stack passed on from the watched port */
    final List<AX25Frame> received = new ArrayList<AX25Frame>();

    /** the port whose frames are collected */
    private volatile Connector port;

    /**
     * Register with the AX.25 stack as a frame listener.
     */
    PortTestSupport()
    {
        AX25Stack.getInstance().addAX25FrameListener(this);
    }

    void watch(Connector c)
    {
        port = c;
    }

    @Override
    public void consumeAX25Frame(AX25Frame frame, Connector connector)
    {
        if (connector != null && connector == port)
        {
            synchronized (received)
            {
                received.add(frame);
                received.notifyAll();
            }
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
