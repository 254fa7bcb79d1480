package org.belbera.ax25;

import java.io.IOException;

/**
 * A connector that can transmit AX.25 frames.
 */
public interface TransmittingConnector
{
    /**
     * Send (or queue for sending) one frame; does nothing if the port is closed or may not transmit.
     *
     * @param frame frame to send
     * @throws IOException if the port fails
     */
    void sendFrame(AX25Frame frame) throws IOException;
}
