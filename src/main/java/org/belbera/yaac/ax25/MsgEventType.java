package org.belbera.yaac.ax25;

/**
 * Kinds of message events the program can alert the user to (with a sound), and the kinds of
 * local destinations (message groups) that raise them.
 */
public enum MsgEventType
{
    /** a message to a CQ group this station listens to */
    MESSAGE_CQ,
    /** a packet with SPECIAL precedence */
    SPECIAL,
    /** a packet with PRIORITY precedence */
    PRIORITY,
    /** a packet with EMERGENCY precedence */
    EMERGENCY,
    /** the connection to an Internet port was lost */
    INTERNET_LOST
}
