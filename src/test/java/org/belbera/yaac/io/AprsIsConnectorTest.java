/*
 * Runs AprsIsConnector against a loopback server thread. The first test checks the login line and
 * that packet lines reach the AX.25 stack through PortTestSupport while '#' comment lines do not.
 * It also checks that a queued frame comes back to the server as one text line. The second test
 * opens the port through PortManager and expects an unverified logresp to be reported to port
 * listeners as a failure. Both tests close the connector and remove the PortTestSupport in finally
 * blocks.
 */
package org.belbera.yaac.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.belbera.ax25.AX25Callsign;
import org.belbera.ax25.AX25Frame;
import org.junit.Test;

public class AprsIsConnectorTest
{
    private static PortConfig config(int port, String passcode)
    {
        // deviceName is the server host and baudRate its TCP port; the filter is expected at the
        // end of the login line.
        PortConfig config = new PortConfig(AprsIsConnector.TYPE_NAME);
        PortConfig.Cfg cfg = config.current();
        cfg.deviceName = "127.0.0.1";
        cfg.baudRate = port;
        cfg.callsign = "N0CALL-1";
        cfg.passcode = passcode;
        cfg.filter = "r/42/-71/50";
        cfg.transmitAllowed = true;
        return config;
    }

    /**
     * The port logs in with callsign, passcode and filter; packet lines from the server reach the
     * AX.25 stack (the path without the server name that is no AX.25 address), comment lines do
     * not; a queued frame goes to the server as one text line with the port's callsign.
     */
    @Test
    public void logsInReceivesAndSendsPacketLines() throws Exception
    {
        PortTestSupport support = new PortTestSupport(AprsIsConnector.class);
        AprsIsConnector connector = new AprsIsConnector();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            final String[] login = new String[1];
            final Socket[] peer = new Socket[1];
            // The server sends a banner first, reads one login line, then answers with a verified
            // logresp and two packet lines with a keepalive comment between them.
            Thread t = new Thread(() ->
            {
                try
                {
                    peer[0] = server.accept();
                    BufferedReader r = new BufferedReader(new InputStreamReader(peer[0].getInputStream(), StandardCharsets.ISO_8859_1));
                    OutputStream out = peer[0].getOutputStream();
                    out.write("# test server\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    login[0] = r.readLine();
                    // The "verified" logresp lets the port open; the rejection test sends
                    // "unverified" instead.
                    out.write(("# logresp N0CALL-1 verified, server T2TEST\r\n"
                        + "W1AW>APRS,TCPIP*,qAC,T2TEXAS:!4237.14N/07120.83W-One\r\n"
                        + "# keepalive\r\n"
                        + "K1ABC-9>APZTST,WIDE1-1*,WIDE2-1,qAR,N0GATE:>Two\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            });
            t.start();
            connector.configure(config(server.getLocalPort(), "12345"));
            // Joining the thread ensures login[0] has been set before it is checked.
            t.join(5000L);
            assertTrue(login[0], login[0].startsWith("user N0CALL-1 pass 12345 vers "));
            assertTrue(login[0], login[0].endsWith(" filter r/42/-71/50"));

            List<AX25Frame> got = support.awaitFrames(2);
            assertEquals(2, got.size());
            // The server name T2TEXAS after qAC is dropped from the path, while N0GATE in the next
            // line is kept.
            assertEquals("W1AW>APRS,TCPIP*,qAC:!4237.14N/07120.83W-One", got.get(0).toString());
            assertEquals("K1ABC-9>APZTST,WIDE1-1*,WIDE2-1,qAR,N0GATE:>Two", got.get(1).toString());

            AX25Frame beacon = new AX25Frame();
            beacon.dest = new AX25Callsign("APZTST");
            // Sender is left null; the line sent to the server carries the port's callsign
            // N0CALL-1.
            beacon.digipeaters = new AX25Callsign[] { new AX25Callsign("WIDE2-1") };
            beacon.body = "!4237.14N/07120.83W-Beacon".getBytes(StandardCharsets.US_ASCII);
            Transmitter.getInstance().queue(beacon);
            // Bounds the readLine below, so a line that never comes fails the test instead of
            // hanging it.
            peer[0].setSoTimeout(5000);
            BufferedReader r = new BufferedReader(new InputStreamReader(peer[0].getInputStream(), StandardCharsets.ISO_8859_1));
            // The WIDE2-1 hop is not sent; the path becomes TCPIP*.
            assertEquals("N0CALL-1>APZTST,TCPIP*:!4237.14N/07120.83W-Beacon", r.readLine());
            peer[0].close();
        }
        finally
        {
            connector.close();
            support.remove();
        }
    }

    /**
     * A server that does not accept the passcode makes the port fail to open, reported to the
     * port listeners.
     */
    @Test
    public void rejectedPasscodeIsReportedAsPortFailure() throws Exception
    {
        PortTestSupport support = new PortTestSupport(AprsIsConnector.class);
        PortConfig config = null;
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            Thread t = new Thread(() ->
            {
                try (Socket peer = server.accept())
                {
                    new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.ISO_8859_1)).readLine();
                    peer.getOutputStream().write("# logresp N0CALL-1 unverified, server T2TEST\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    // Keeps the socket open for a second after the reply, so the expected failure
                    // comes from the logresp and not from the connection closing.
                    Thread.sleep(1000L);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            });
            t.start();
            config = config(server.getLocalPort(), "99999");
            // openPort returns a connector even though the login will fail; the failure is
            // reported to listeners later, hence the wait on support.failed.
            PortConnector connector = PortManager.openPort(config);
            assertNotNull(connector);
            assertTrue(support.failed.await(5, TimeUnit.SECONDS));
            assertTrue(support.failureDetail, support.failureDetail.contains("did not accept the passcode"));
            // After a rejected login, the port reports itself as not open.
            assertFalse(connector.isOpen());
        }
        finally
        {
            // config is still null if the ServerSocket could not be created, and PortManager may
            // hold no connector for it, so both are checked before closing.
            if (config != null && PortManager.getConnector(config) != null)
            {
                PortManager.getConnector(config).close();
            }
            support.remove();
        }
    }
}
