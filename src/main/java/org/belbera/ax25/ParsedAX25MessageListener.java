package org.belbera.ax25;

/**
 * Receives parsed AX.25 payloads other than APRS (for example OpenTRAC).
 */
public interface ParsedAX25MessageListener
{
    /**
     * Called for each parsed non-APRS message; msg.getAx25Frame() is set.
     *
     * @param pid protocol identifier of the frame (0x77 = OpenTRAC)
     * @param msg the parsed message
     */
    void parsedAX25MessageReceived(byte pid, AX25Message msg);
}
