package org.belbera.ax25;

/**
 * Something the transmitter can ask for frames to send (beacons, status, outgoing messages).
 */
public interface AX25FrameSource
{
    /**
     * Get the frames to send now.
     *
     * @param incrementXmtCount true if this request counts as a transmission
     * @param protocolId PID the frames are for (0xF0 = APRS)
     * @param senderCallsign callsign to send as, or null for the port's own
     * @return the frames to send
     */
    AX25Frame[] getFrames(boolean incrementXmtCount, byte protocolId, String senderCallsign);

    /**
     * @return the only connector to send on, or null for all ports
     */
    Connector getConnector();

    /**
     * @return how many times the frames are sent before the interval between them starts to grow
     */
    int getNumTransmitsBeforeDecay();
}
