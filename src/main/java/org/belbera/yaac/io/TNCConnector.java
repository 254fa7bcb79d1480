package org.belbera.yaac.io;

import java.util.Timer;

import org.belbera.ax25.AX25Callsign;
import org.belbera.ax25.AX25Frame;
import org.belbera.ax25.AX25Stack;

/**
 * Base of the ports that carry AX.25 frames to and from a TNC.
 */
public abstract class TNCConnector extends PortConnector
{
    /** shared timer for sending in timeslots */
    protected static final Timer timeslotTimer = new Timer("timeslot timer", true);

    /** the port's own callsign */
    private volatile AX25Callsign portAddress = null;

    /**
     * Set the port's own callsign.
     *
     * @param portAddress the callsign
     */
    protected void setPortAddress(AX25Callsign portAddress)
    {
        this.portAddress = portAddress;
    }

    /**
     * @return the port's own callsign, or the station callsign if the port has none yet
     */
    @Override
    public String getCallsign()
    {
        AX25Callsign a = portAddress;
        return a != null ? a.toString() : super.getCallsign();
    }

    /**
     * @return milliseconds of air time per byte at the port's bit rate
     */
    public double getRFSendTimePerByte()
    {
        return 8000.0 / getBitRate();
    }

    /**
     * Decode a received AX.25 frame (no flags, no FCS) and hand it to the AX.25 stack, which
     * passes it on to every listener.
     *
     * @param buf buffer holding the frame
     * @param offset index of the frame's first byte
     * @param length length of the frame
     * @param rcvTime when the frame started to arrive (epoch msec), or -1 if unknown
     * @return the decoded frame
     */
    protected AX25Frame fireConsumeFrame(byte[] buf, int offset, int length, long rcvTime)
    {
        AX25Frame frame = AX25Frame.decodeFrame(buf, offset, length);
        frame.sourcePort = this;
        frame.rcptTime = rcvTime > 0L ? rcvTime : System.currentTimeMillis();
        AX25Stack.getInstance().consumeFrame(frame);
        return frame;
    }
}
