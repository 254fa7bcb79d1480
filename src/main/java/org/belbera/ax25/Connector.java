package org.belbera.ax25;

import org.belbera.yaac.io.PortManager;

/**
 * Something frames can come from or go to: a port, or a stand-in such as log-file playback.
 * The capabilities are a bit mask: 0x01 may transmit, 0x02 carries AX.25/APRS packets,
 * 0x04 non-multidropped serial TNC, 0x08 GPS data, 0x80 RF; the other bits are port specific.
 */
public abstract class Connector
{
    /**
     * @return true while the connector is open
     */
    public abstract boolean isOpen();

    /**
     * @return the bit mask of this connector's capabilities
     */
    public abstract int getCapabilities();

    /**
     * Test for capabilities.
     *
     * @param mask capability bits to test
     * @return true if any of the bits in mask is among this connector's capabilities
     */
    public boolean hasCapability(int mask)
    {
        return (getCapabilities() & mask) != 0;
    }

    /**
     * @return the callsign this connector sends as; the station callsign unless the connector has its own
     */
    public String getCallsign()
    {
        return PortManager.getCallsign();
    }
}
