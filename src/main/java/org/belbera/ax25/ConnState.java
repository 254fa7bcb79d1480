package org.belbera.ax25;

import org.belbera.yaac.util.Localizer;

/**
 * State of an AX.25 connected-mode link, as seen from the frames heard on the ports.
 */
public enum ConnState
{
    /** SABM or SABME sent, not yet answered */
    AWAITING_CONNECTION,
    /** the link is up */
    CONNECTED,
    /** DISC sent, not yet answered */
    AWAITING_RELEASE;

    /**
     * @return the localized name of the state
     */
    @Override
    public String toString()
    {
        String text = Localizer.getMsg("ConnState." + name());
        return (null != text) ? text : name();
    }
}
