package org.belbera.yaac.ax25;

import org.belbera.ax25.AX25Message;

/**
 * Told of every change to the stations and messages the {@link StationTracker} holds. Called on the
 * thread that made the change, usually the receive thread.
 */
public interface TrackerListener
{
    /**
     * A message was added to a station's history.
     *
     * @param ss the station
     * @param index position of the message in the station's history
     * @param msg the message
     */
    void messageAdded(StationState ss, int index, AX25Message msg);

    /**
     * A message was dropped from a station's history.
     *
     * @param ss the station
     * @param index position the message had in the station's history
     * @param msg the message
     */
    void messageDeleted(StationState ss, int index, AX25Message msg);

    /**
     * A station was heard (or created) for the first time since it was last purged.
     *
     * @param ss the station
     * @param index position of the station in the tracker
     */
    void stationAdded(StationState ss, int index);

    /**
     * Something about a station other than its history changed (alias, symbol, attachments).
     *
     * @param ss the station
     */
    void stationUpdated(StationState ss);

    /**
     * A station was dropped from the tracker because it fell silent.
     *
     * @param ss the station
     * @param index position the station had in the tracker
     */
    void stationDeleted(StationState ss, int index);
}
