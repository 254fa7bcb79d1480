package org.belbera.yaac.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.prefs.Preferences;

import org.belbera.aprs.APRSStack;
import org.belbera.aprs.WeatherEnum;
import org.belbera.ax25.AX25Callsign;
import org.belbera.ax25.AX25Frame;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.gui.config.PortTableModel;
import org.belbera.yaac.weather.WeatherDistributor;
import org.junit.Test;

public class BeaconDataTest
{
    /**
     * The position beacon carries the fixed position, symbol, PHG digits and comment, and no
     * sender (each port sends it as its own callsign); without a position there is no beacon.
     */
    @Test
    public void positionBeaconFrame()
    {
        BeaconData bd = new BeaconData();
        assertNull(bd.getFrame(false, BeaconData.BeaconType.POSITION, (byte)0xF0));
        bd.latitude = 42.619;
        bd.longitude = -71.347167;
        bd.showPHG = true;
        bd.power = 5;
        bd.height = 1;
        bd.gain = 3;
        bd.directionality = 2;
        bd.freeText = "Test";
        AX25Frame f = bd.getFrame(false, BeaconData.BeaconType.POSITION, (byte)0xF0);
        assertEquals("=4237.14N/07120.83W-PHG5132Test", new String(f.body, StandardCharsets.UTF_8));
        assertNull(f.sender);
        assertEquals(3, f.ctl);
        assertEquals((byte)0xF0, f.pid);
        assertEquals("K1ABC-9", bd.getFrames(true, (byte)0xF0, "K1ABC-9")[0].sender.toString());
    }

    /**
     * With "Report the weather" and current readings, the beacon is a weather station's position
     * report whose readings decode back to the same values.
     */
    @Test
    public void weatherBeaconCarriesReadings()
    {
        LinkedHashMap<Enum, Object> wx = new LinkedHashMap<Enum, Object>();
        Object[] values = { 220, 4, 5, -5, 1, 12, 7, 100, 10132, 1234, 3, 138, 42 };
        for (int i = 0; i < values.length; i++)
        {
            wx.put(WeatherEnum.values()[i], values[i]);
        }
        WeatherDistributor.getInstance().loadCurrentWeather(wx);
        BeaconData bd = new BeaconData();
        bd.latitude = 42.619;
        bd.longitude = -71.347167;
        bd.showPHG = true;
        bd.useWeather = true;
        bd.freeText = "Test";
        AX25Frame f = bd.getFrame(false, BeaconData.BeaconType.POSITION, (byte)0xF0);
        assertEquals("=4237.14N/07120.83W_220/004g005t-05r001p012P007h00b10132l234s003V138#042Test",
            new String(f.body, StandardCharsets.UTF_8));
        f.sender = new AX25Callsign("N0CALL");
        assertEquals(wx, APRSStack.decodeAPRS(f).getReadOnlyExtensionMap());
    }

    /** A port sends the beacons it chose; a port that chose none sends the station's own beacon. */
    @Test
    public void beaconGoesOutOnThePortsThatChoseIt()
    {
        BeaconData station = new BeaconData();
        PortConfig.Cfg cfg = new PortConfig(KissOverTcpConnector.TYPE_NAME).current();
        assertTrue(station.isSentOn(cfg));
        cfg.beaconNames = new String[] { "Other" };
        assertFalse(station.isSentOn(cfg));
        cfg.beaconNames = new String[] { BeaconData.STATION_BEACON };
        assertTrue(station.isSentOn(cfg));
    }

    /**
     * Once a port is saved in File > Configure > Ports (as at start), a saved beacon that the port
     * chose goes out on it, and the station's own beacon, which that port did not choose, does not.
     */
    @Test
    public void chosenNamedBeaconIsSentOnItsPort() throws Exception
    {
        Preferences other = YAAC.getPreferences().node("Beacon").node("OTHER");
        other.putBoolean("Enabled", true);
        other.putDouble("Latitude", 42.619);
        other.putDouble("Longitude", -71.347167);
        other.put("FreeText", "other beacon");
        BeaconData station = YAAC.getBeaconData();
        station.enabled = true;
        station.latitude = 42.5;
        station.longitude = -71.5;
        station.freeText = "station beacon";
        PortConfig config = new PortConfig(KissOverTcpConnector.TYPE_NAME);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            config.current().deviceName = "127.0.0.1";
            config.current().baudRate = server.getLocalPort();
            config.current().callsign = "N0CALL-1";
            config.current().transmitAllowed = true;
            config.current().beaconNames = new String[] { "OTHER" };
            new PortTableModel().savePort(config, true, false);
            try (Socket peer = server.accept())
            {
                peer.setSoTimeout(2000);
                StringBuilder sent = new StringBuilder();
                try
                {
                    while (true)
                    {
                        sent.append(new String(KissOverTcpConnectorTest.readDataFrame(peer.getInputStream()),
                            StandardCharsets.ISO_8859_1));
                    }
                }
                catch (SocketTimeoutException done)
                {
                    // nothing more was sent
                }
                assertTrue(sent.toString(), sent.indexOf("=4237.14N/07120.83W-other beacon") >= 0);
                assertEquals(-1, sent.indexOf("station beacon"));
            }
            finally
            {
                PortManager.getConnector(config).close();
            }
        }
        finally
        {
            station.enabled = false;
            PortManager.getPortConfigs().remove(config);
            PortManager.savePortConfigs();
            other.removeNode();
        }
    }
}
