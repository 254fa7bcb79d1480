package org.belbera.yaac.io;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.belbera.aprs.AprsMessageListener;
import org.belbera.aprs.Message;
import org.belbera.ax25.AX25Frame;
import org.belbera.ax25.AX25Stack;

/**
 * Collects the APRS packets the AX.25 stack decodes from one port class, and the failures
 * reported for one connector, for the APRS-IS, serial TNC, Kenwood and Outernet port tests.
 */
class ConnectorTestSupport implements AprsMessageListener, PortManager.PortListener
{
    /** frames of the packets received from a port of the watched class */
    private final List<AX25Frame> frames = new ArrayList<AX25Frame>();

    private final Class<?> portClass;

    /** counted down when a port of the watched class reports a failure */
    final CountDownLatch failed = new CountDownLatch(1);

    /** detail of the last failure reported */
    volatile String failureDetail;

    ConnectorTestSupport(Class<?> portClass)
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

    @Override
    public void aprsMessageReceived(Message msg)
    {
        if (msg.ax25Frame.sourcePort != null && msg.ax25Frame.sourcePort.getClass() == portClass)
        {
            synchronized (frames)
            {
                frames.add(msg.ax25Frame);
                frames.notifyAll();
            }
        }
    }

    /**
     * Wait (at most 5 s) until n packets have been received.
     */
    List<AX25Frame> awaitFrames(int n) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 5000L;
        synchronized (frames)
        {
            while (frames.size() < n && System.currentTimeMillis() < end)
            {
                frames.wait(100L);
            }
            return new ArrayList<AX25Frame>(frames);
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
}
