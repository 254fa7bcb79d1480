package org.belbera.yaac.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import org.junit.Test;

public class PortConfigTest
{
    /**
     * Saved port configurations come back with their type, enabled state and every type's
     * settings; saving fewer ports drops the others.
     */
    @Test
    public void savesAndRestoresPortConfigurations() throws Exception
    {
        Preferences node = Preferences.userRoot().node("org/belbera/yaac/test/PortConfigTest" + System.nanoTime());
        try
        {
            PortConfig agwpe = new PortConfig(AGWPEConnector.TYPE_NAME);
            agwpe.enabled = false;
            agwpe.current().deviceName = "Port2 radio B";
            agwpe.current().baudRate = 8000;
            agwpe.current().digiAliases = new String[] { "TEMP1", "WIDE1-1" };
            agwpe.current().transmitAllowed = true;
            agwpe.specific(KissOverTcpConnector.TYPE_NAME).flags = 0x301;
            PortConfig file = new PortConfig(FileTNCConnector.TYPE_NAME);
            file.current().callsign = "N0CALL-3";
            file.current().beaconNames = new String[] { "MYCALL" };
            PortConfig.writeAll(node, Arrays.asList(agwpe, file, new PortConfig("GPSD")));
            PortConfig.writeAll(node, Arrays.asList(agwpe, file));

            List<PortConfig> read = PortConfig.readAll(node);
            assertEquals(2, read.size());
            PortConfig a = read.get(0);
            assertEquals(AGWPEConnector.TYPE_NAME, a.portType);
            assertFalse(a.enabled);
            assertEquals("Port2 radio B", a.current().deviceName);
            assertEquals(8000, a.current().baudRate);
            assertArrayEquals(new String[] { "TEMP1", "WIDE1-1" }, a.current().digiAliases);
            assertTrue(a.current().transmitAllowed);
            assertEquals(0x301, a.specific(KissOverTcpConnector.TYPE_NAME).flags);
            PortConfig f = read.get(1);
            assertTrue(f.enabled);
            assertEquals("N0CALL-3", f.current().callsign);
            assertArrayEquals(new String[] { "MYCALL" }, f.current().beaconNames);
            assertEquals(0, f.current().digiAliases.length);
        }
        finally
        {
            node.removeNode();
        }
    }
}
