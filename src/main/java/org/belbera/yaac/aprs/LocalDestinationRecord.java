package org.belbera.yaac.aprs;

import org.belbera.yaac.ax25.MsgEventType;

/**
 * A message addressee this station listens to besides its own callsign (a group, bulletin or CQ
 * name), with the kind of event a message to it is.
 */
public class LocalDestinationRecord
{
    /** the addressee, e.g. "CQ" */
    public String destination;

    /** the kind of event a message to this addressee is */
    public MsgEventType eventType;

    /**
     * @param destination the addressee
     * @param eventType the kind of event a message to it is
     */
    public LocalDestinationRecord(String destination, MsgEventType eventType)
    {
        this.destination = destination;
        this.eventType = eventType;
    }
}
