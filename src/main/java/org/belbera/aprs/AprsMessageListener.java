package org.belbera.aprs;

/**
 * Receives every APRS packet the stack decodes, live and played back from a log. It is called
 * on the receiving thread, so it must return quickly.
 */
public interface AprsMessageListener
{
    /**
     * Called for each decoded APRS packet.
     *
     * @param msg the decoded packet; its AX.25 frame is set
     */
    void aprsMessageReceived(Message msg);
}
