package org.belbera.yaac.ax25;

import org.belbera.ax25.AX25Frame;
import org.belbera.ax25.AX25Message;
import org.belbera.ax25.Connector;

/**
 * Receives every frame heard, with a flag saying whether the same frame was already heard
 * recently (another copy through a different digipeater or port). Registered on the
 * {@link Digipeater}; called on the receive thread.
 */
public interface DuplicateCheckedAX25Listener
{
    /**
     * One frame was heard.
     *
     * @param msg the message parsed from the frame, or null if it could not be parsed
     * @param frame the frame
     * @param connector the port the frame came in on, or null
     * @param isDuplicate true if the same frame was heard within the duplicate window
     */
    void consumeAX25Frame(AX25Message msg, AX25Frame frame, Connector connector, boolean isDuplicate);
}
