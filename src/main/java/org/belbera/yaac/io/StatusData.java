package org.belbera.yaac.io;

import java.nio.charset.StandardCharsets;
import java.util.prefs.Preferences;

import org.belbera.ax25.AX25Callsign;
import org.belbera.ax25.AX25Frame;
import org.belbera.ax25.AX25FrameSource;
import org.belbera.ax25.Connector;
import org.belbera.yaac.YAAC;

/**
 * The station's status text beacon (APRS status report, ">text").
 */
public class StatusData implements AX25FrameSource
{
    /** true if the status is to be sent */
    public boolean enabled = false;

    /** the status text */
    public String statusText = "";

    /**
     * Read the status settings ("StatusEnabled", "StatusText").
     *
     * @param root node to read from
     * @return the status settings
     */
    public static StatusData readFromPreferences(Preferences root)
    {
        StatusData sd = new StatusData();
        sd.enabled = root.getBoolean("StatusEnabled", false);
        sd.statusText = root.get("StatusText", "");
        return sd;
    }

    @Override
    public AX25Frame[] getFrames(boolean incrementXmtCount, byte protocolId, String senderCallsign)
    {
        AX25Frame frame = new AX25Frame();
        frame.dest = new AX25Callsign(YAAC.getPreferences().get("BeaconDestination", "APJYC1"));
        frame.sender = senderCallsign != null ? new AX25Callsign(senderCallsign) : null;
        frame.digipeaters = Transmitter.parseDigipeatPath(Transmitter.getInstance().getDefaultDigipeatPath());
        frame.ctl = 3;
        frame.pid = protocolId;
        frame.body = ('>' + statusText).getBytes(StandardCharsets.UTF_8);
        return new AX25Frame[] { frame };
    }

    /**
     * @return null: the status goes out on every port
     */
    @Override
    public Connector getConnector()
    {
        return null;
    }

    @Override
    public int getNumTransmitsBeforeDecay()
    {
        return 1;
    }
}
