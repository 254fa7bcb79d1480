/*
 * Checks that PortManager reports a refused connection through its listeners rather than throwing
 * from openPort. The port is a KISS-over-TCP port aimed at a loopback TCP port with no listener. A
 * PortListener records each failure and its connector. The test then checks the failure count and
 * the detail text, and that the connector is neither open nor in the port list. The listener is
 * removed in finally because it is registered through PortManager's static methods.
 */
package org.belbera.yaac.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PortManagerTest
{
    /**
     * A port whose server refuses the connection is reported to the port listeners as a failed
     * port, and is not among the open ports.
     */
    @Test
    public void refusedConnectionIsReportedAsPortFailure() throws Exception
    {
        int freePort;
        // Binding to port 0 and closing at once gives a loopback port that very likely refuses
        // connections.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            freePort = s.getLocalPort();
        }
        PortConfig config = new PortConfig(KissOverTcpConnector.TYPE_NAME);
        config.current().deviceName = "127.0.0.1";
        config.current().baudRate = freePort;
        config.current().callsign = "N0CALL-4";
        final List<String> failures = new ArrayList<String>();
        final List<PortConnector> failedPorts = new ArrayList<PortConnector>();
        // Only portFailed records anything; the other callbacks are empty.
        PortManager.PortListener listener = new PortManager.PortListener()
        {
            @Override
            public void portOpened(PortConnector connector)
            {
            }

            @Override
            public void portClosed(PortConnector connector)
            {
            }

            @Override
            public void portStatusChanged(PortConnector connector)
            {
            }

            @Override
            public void portActivity(PortConnector connector, boolean receiving, boolean transmitting)
            {
            }

            @Override
            public void portFailed(PortConnector connector, String detail)
            {
                failedPorts.add(connector);
                failures.add(detail);
            }
        };
        PortManager.addPortListener(listener);
        try
        {
            // openPort is expected to return the connector even though opening it failed.
            PortConnector connector = PortManager.openPort(config);
            assertTrue(connector instanceof KissOverTcpConnector);
            // Exactly one failure must be recorded. It must also be reported before openPort
            // returns, since the lists are read straight away.
            assertEquals(1, failures.size());
            assertEquals(connector, failedPorts.get(0));
            assertNotNull(failures.get(0));
            // The detail doubles as the assertion message, so a mismatch shows the actual text.
            assertTrue(failures.get(0), failures.get(0).contains("refused"));
            assertFalse(connector.isOpen());
            assertFalse(PortManager.getPortList().contains(connector));
        }
        finally
        {
            PortManager.removePortListener(listener);
        }
    }
}
