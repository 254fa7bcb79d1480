package org.belbera.ax25;

/**
 * Receives the frames the stack could not parse into a message.
 */
public interface AX25FrameListener
{
    /**
     * Called for each received frame that was not handed to the parsed-message listeners.
     *
     * @param frame the frame
     * @param connector the port it came in on, or null
     */
    void consumeAX25Frame(AX25Frame frame, Connector connector);
}
