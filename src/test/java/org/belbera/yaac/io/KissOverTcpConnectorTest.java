/*
 * Tests the KISS-over-TCP port against a loopback ServerSocket standing in for a KISS server.
 * Frames the test writes to the accepted socket must reach the AX.25 stack, where PortTestSupport
 * collects them. A frame queued on the Transmitter must come back on the socket as a KISS data
 * frame. readDataFrame pulls frames off the socket and skips the non-data ones the connector may
 * send first. The second test closes the accepted socket at once and waits on the support's
 * failure latch for the port to report it.
 */
package org.belbera.yaac.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import org.belbera.ax25.AX25Frame;
import org.junit.Test;

public class KissOverTcpConnectorTest
{
    /**
     * Frames from a KISS server reach the AX.25 stack's listeners; a queued frame goes to the
     * server as a KISS data frame with the port's callsign, FEND and FESC escaped both ways.
     */
    @Test
    public void receivesAndTransmitsKissFrames() throws Exception
    {
        PortTestSupport support = new PortTestSupport();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            PortConfig config = new PortConfig(KissOverTcpConnector.TYPE_NAME);
            PortConfig.Cfg cfg = config.current();
            cfg.deviceName = "127.0.0.1";
            cfg.baudRate = server.getLocalPort();
            cfg.callsign = "N0CALL-1";
            // Transmitting is enabled so that the queued frame below is expected on the socket.
            cfg.transmitAllowed = true;
            KissOverTcpConnector connector = new KissOverTcpConnector();
            // Watching before configure() keeps frames read right after the connection from being
            // filtered out.
            support.watch(connector);
            connector.configure(config);
            try (Socket peer = server.accept())
            {
                OutputStream out = peer.getOutputStream();
                AX25Frame first = PortTestSupport.frame("W1AW-7", "APZTST", "hello".getBytes("US-ASCII"));
                AX25Frame second = PortTestSupport.frame("K1ABC", "APZTST", PortTestSupport.specialBody());
                out.write(PortTestSupport.kiss(first));
                out.write(PortTestSupport.kiss(second));
                out.flush();
                List<AX25Frame> got = support.awaitFrames(2);
                assertEquals(2, got.size());
                PortTestSupport.assertFrame(first, got.get(0));
                PortTestSupport.assertFrame(second, got.get(1));

                Transmitter.getInstance().queue(PortTestSupport.frame(null, "APZTST", PortTestSupport.specialBody()));
                byte[] wire = readDataFrame(peer.getInputStream());
                AX25Frame expected = PortTestSupport.frame("N0CALL-1", "APZTST", PortTestSupport.specialBody());
                // The frame on the wire carries the sender with its h_c flag set, so the expected
                // frame must carry it too for the byte comparison to match.
                expected.sender.h_c = true;
                byte[] expectedWire = PortTestSupport.kiss(expected);
                assertArrayEquals(expectedWire, wire);
                // the body's FEND and FESC went out as FESC TFEND and FESC TFESC
                byte[] tail = Arrays.copyOfRange(wire, wire.length - 8, wire.length);
                // Worked: the 5 body bytes a C0 b DB c escape to 7 bytes (a DB DC b DB DD c), and
                // the closing FEND makes 8.
                assertArrayEquals(new byte[] { 'a', (byte)0xDB, (byte)0xDC, 'b', (byte)0xDB, (byte)0xDD, 'c', (byte)0xC0 }, tail);
            }
            finally
            {
                connector.close();
            }
        }
    }

    /**
     * When the server closes the connection, the port reports a failure (and starts to
     * reconnect) instead of waiting for data forever.
     */
    @Test
    public void serverCloseIsReportedAsPortFailure() throws Exception
    {
        // The class form is used because only it registers with PortManager, which is where port
        // failures are reported.
        PortTestSupport support = new PortTestSupport(KissOverTcpConnector.class);
        KissOverTcpConnector connector = new KissOverTcpConnector();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            PortConfig config = new PortConfig(KissOverTcpConnector.TYPE_NAME);
            config.current().deviceName = "127.0.0.1";
            config.current().baudRate = server.getLocalPort();
            config.current().callsign = "N0CALL-1";
            connector.configure(config);
            // Accepting and closing at once gives the connector end-of-stream on its first read.
            server.accept().close();
            // Fails if no failure is reported within 5 s.
            assertTrue(support.failed.await(5, java.util.concurrent.TimeUnit.SECONDS));
        }
        finally
        {
            support.remove();
            connector.close();
        }
    }

    /**
     * Read KISS frames until a data frame (type 0) arrives, skipping the hardware queries.
     */
    static byte[] readDataFrame(InputStream in) throws Exception
    {
        // Each pass returns one KISS frame exactly as read, both FENDs and the escaped bytes
        // included, so it compares directly with PortTestSupport.kiss output.
        while (true)
        {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int c;
            // Bytes before the opening FEND are dropped, and end of stream here throws
            // EOFException.
            while ((c = in.read()) != 0xC0)
            {
                if (c < 0)
                {
                    throw new java.io.EOFException();
                }
            }
            b.write(c);
            // Extra FENDs between frames are skipped, so the first non-FEND byte is the type byte.
            while ((c = in.read()) == 0xC0)
            {
                // consecutive FENDs
            }
            b.write(c);
            while ((c = in.read()) != 0xC0)
            {
                b.write(c);
            }
            b.write(c);
            byte[] frame = b.toByteArray();
            // The low nibble of the type byte is the KISS command, and 0 means data. For example,
            // a type byte of 0x06 has low nibble 6 and is skipped, while 0x00 is returned.
            if ((frame[1] & 0x0F) == 0)
            {
                return frame;
            }
        }
    }
}
