package org.belbera.yaac.io;

import java.io.IOException;
import java.util.Date;
import java.util.Timer;

import org.belbera.ax25.AX25Frame;
import org.belbera.ax25.AX25Stack;
import org.belbera.ax25.Connector;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.core.GuiIfc;

/**
 * Base of every port: something the program talks to through a configured connection (a TNC, a
 * GPS, a network server). Capability bits (getCapabilities): 0x01 may transmit, 0x02 carries
 * AX.25 packets, 0x04 non-multidrop serial TNC, 0x08 GPS data, 0x10 accepts waypoints, 0x40
 * weather data, 0x80 RF, 0x100/0x800 protocol options, 0x200 HF, 0x1000 fast RF.
 */
public abstract class PortConnector extends Connector
{
    /**
     * Traffic counters of a port.
     */
    public static class Stats
    {
        /** frames received */
        public int numRcvFrames;
        /** bytes received */
        public int numRcvBytes;
        /** frames sent */
        public int numXmtFrames;
        /** bytes sent */
        public int numXmtBytes;
        /** received frames that could not be decoded */
        public int numBadRcvFrames;
    }

    /** shared timer for watching ports for inactivity */
    private static final Timer inactivityTimer = new Timer("port inactivity timer", true);

    /** the configuration the port was opened with */
    public PortConfig portConfig;

    /** the settings of the port's type in portConfig */
    public PortConfig.Cfg currentCfg;

    /** traffic counters */
    public final Stats stats = new Stats();

    /** true while a frame is being received */
    private volatile boolean receiving = false;

    /** true while a frame is being sent */
    private volatile boolean transmitting = false;

    /**
     * Check the configuration and open the port.
     *
     * @param config port configuration
     * @throws IOException if the port cannot be opened
     * @throws IllegalArgumentException if the configuration is not for this port type
     */
    public abstract void configure(PortConfig config) throws IOException, IllegalArgumentException;

    /**
     * Close the port.
     */
    public abstract void close();

    /**
     * @return the bit rate of the port's radio link: 300 for an HF port, else 1200
     */
    public int getBitRate()
    {
        return hasCapability(0x200) ? 300 : 1200;
    }

    /**
     * Remember the configuration; currentCfg becomes its settings for the current port type.
     *
     * @param config port configuration
     */
    protected void setPortConfig(PortConfig config)
    {
        portConfig = config;
        currentCfg = config.current();
    }

    /**
     * Report the start or end of receiving a frame (for activity indicators).
     *
     * @param receiving true at the start, false at the end
     */
    public void fireReceiving(boolean receiving)
    {
        if (this.receiving != receiving)
        {
            this.receiving = receiving;
            PortManager.firePortActivity(this, receiving, transmitting);
        }
    }

    /**
     * Report the start or end of sending a frame (for activity indicators).
     *
     * @param transmitting true at the start, false at the end
     */
    public void fireTransmitting(boolean transmitting)
    {
        if (this.transmitting != transmitting)
        {
            this.transmitting = transmitting;
            PortManager.firePortActivity(this, receiving, transmitting);
        }
    }

    /**
     * Report the failure of the device and close the port.
     *
     * @param detail what went wrong
     */
    protected void portFailed(String detail)
    {
        System.out.println(new Date() + ": " + this + " failed: " + detail);
        fireFailed();
        PortConfig config = portConfig;
        close();
        GuiIfc gui = YAAC.getGui();
        if (gui != null)
        {
            gui.showIOFailureDialog(config, config + ": " + detail, null);
        }
    }

    /**
     * Report that the port's connection has failed.
     */
    public void fireFailed()
    {
        PortManager.firePortFailed(this, null);
    }

    /**
     * @return shared daemon timer for watching ports for inactivity
     */
    public static Timer getPortConnectorInactivityTimer()
    {
        return inactivityTimer;
    }

    /**
     * Hand a frame received on this port to the AX.25 stack, marked with this port and the time.
     *
     * @param frame the frame
     */
    protected void receiveFrame(AX25Frame frame)
    {
        fireReceiving(true);
        frame.sourcePort = this;
        frame.rcptTime = System.currentTimeMillis();
        AX25Stack.getInstance().consumeFrame(frame);
        fireReceiving(false);
    }
}
