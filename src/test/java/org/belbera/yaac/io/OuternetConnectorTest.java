/*
 * Tests the Outernet port, opened through PortManager, against a small HTTP server on a loopback
 * ServerSocket. A daemon thread answers each request with either a folder listing of two data
 * files or a file body. The test expects the packets from the later-named file to reach the AX.25
 * stack, where PortTestSupport collects them by connector class. The thread ends when the server
 * socket closes and accept() throws.
 */
package org.belbera.yaac.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.belbera.ax25.AX25Frame;
import org.junit.Test;

public class OuternetConnectorTest
{
    /**
     * Opened through PortManager, the port reads the folder page of the receiver's web server,
     * picks the newest data file and hands its packets (not its comment line) to the AX.25
     * stack.
     */
    @Test
    public void readsPacketsOfNewestFile() throws Exception
    {
        PortTestSupport support = new PortTestSupport(OuternetConnector.class);
        PortConfig config = new PortConfig(OuternetConnector.TYPE_NAME);
        // A backlog of 5 lets the connector open several connections, one for the listing and one
        // per file, while the thread serves them in turn.
        try (final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")))
        {
            Thread t = new Thread(() ->
            {
                try
                {
                    while (true)
                    {
                        try (Socket peer = server.accept())
                        {
                            BufferedReader r = new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.ISO_8859_1));
                            String request = r.readLine();
                            // The headers end at the first empty line; nothing after them is read
                            // from the request.
                            while (r.readLine().length() > 0)
                            {
                                // skip the headers
                            }
                            String body;
                            if (request.startsWith("GET /aprs/ "))
                            {
                                // The later file is listed first, next to an older one and a
                                // parent link, so the connector must choose by name rather than
                                // take whatever link comes first.
                                body = "<ul><li><a href=\"../\">..</a></li><li><a href=\"2024-05-01T1300.txt\">new</a></li>"
                                    + "<li><a href=\"2024-05-01T1200.txt\">old</a></li></ul>";
                            }
                            else if (request.startsWith("GET /aprs/2024-05-01T1300.txt "))
                            {
                                // The leading # line must not become a frame; only the two packet
                                // lines count.
                                body = "# APRS data\nW1AW>APRS,TCPIP*:!4237.14N/07120.83W-One\nK1ABC-9>APZTST,qAS,N0GATE:>Two\n";
                            }
                            else
                            {
                                // Any other request, such as one for the older file, gets a packet
                                // whose text fails the assertions below, so reading the wrong file
                                // is caught.
                                body = "W1AW>APRS:>old file\n";
                            }
                            byte[] b = body.getBytes(StandardCharsets.ISO_8859_1);
                            // Content-Length and Connection: close tell the client where the body
                            // ends. The try-with-resources block then closes the socket.
                            peer.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + b.length
                                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                            peer.getOutputStream().write(b);
                        }
                    }
                }
                catch (Exception e)
                {
                    // server closed
                }
            });
            // The thread is a daemon so that its blocked accept loop does not keep the JVM alive.
            t.setDaemon(true);
            t.start();
            config.current().deviceName = "127.0.0.1";
            config.current().baudRate = server.getLocalPort();
            PortConnector connector = PortManager.openPort(config);
            assertTrue(connector.isOpen());
            List<AX25Frame> got = support.awaitFrames(2);
            assertEquals(2, got.size());
            assertEquals("W1AW>APRS,TCPIP*:!4237.14N/07120.83W-One", got.get(0).toString());
            assertEquals("K1ABC-9>APZTST,qAS,N0GATE:>Two", got.get(1).toString());
        }
        finally
        {
            // The connector is looked up by config because the local in the try block is out of
            // scope here and may never have been set.
            if (PortManager.getConnector(config) != null)
            {
                PortManager.getConnector(config).close();
            }
            support.remove();
        }
    }
}
