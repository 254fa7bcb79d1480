/*
 * Tests AGWPEConnector against a fake AGWPE server. The fake accepts one loopback connection on a
 * daemon thread and answers 'R', 'G' and 'g' requests, listing two radio ports. It records each
 * 'K' frame the connector sends in sentFrames, prefixed by its radio port. The tests inject frames
 * by writing to the peer socket under a lock on its output stream, and the serving thread holds
 * that lock while it replies, so headers and data from the two threads do not interleave.
 * PortTestSupport collects the frames that reach the AX.25 stack.
 */
package org.belbera.yaac.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.belbera.ax25.AX25Frame;
import org.junit.Test;

public class AGWPEConnectorTest
{
    /** raw frames ('K') the connector sent to the server */
    private final LinkedBlockingQueue<byte[]> sentFrames = new LinkedBlockingQueue<byte[]>();

    /**
     * On its second radio port, the connector receives the server's raw frames into the AX.25
     * stack, and a queued frame goes to the server as a raw 'K' frame for that port, sent as
     * the port's callsign.
     */
    @Test
    public void receivesAndTransmitsOnNamedRadioPort() throws Exception
    {
        PortTestSupport support = new PortTestSupport();
        try (final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            // The server is listening before configure, so the connector's connection waits in the
            // one-slot backlog until the thread accepts it; peer[0] is read only after configure
            // has been answered.
            final Socket[] peer = acceptAndServe(server);
            // Port2 radio B is the second name in the fake's list, so the connector should use
            // radio port 1.
            PortConfig config = config(server, "Port2 radio B", "N0CALL-2");
            config.current().transmitAllowed = true;
            AGWPEConnector connector = new AGWPEConnector();
            support.watch(connector);
            connector.configure(config);
            try
            {
                AX25Frame first = PortTestSupport.frame("W1AW-7", "APZTST", "hello".getBytes("US-ASCII"));
                AX25Frame second = PortTestSupport.frame("K1ABC", "APZTST", PortTestSupport.specialBody());
                AX25Frame otherPort = PortTestSupport.frame("K9XYZ", "APZTST", "port 1".getBytes("US-ASCII"));
                OutputStream out = peer[0].getOutputStream();
                synchronized (out)
                {
                    // This frame on radio port 0 must not reach the stack, so the two awaited
                    // frames are exactly the port-1 frames, in order.
                    writeAgwpe(out, 0, 'K', rawWithLeadingByte(otherPort));
                    writeAgwpe(out, 1, 'K', rawWithLeadingByte(first));
                    writeAgwpe(out, 1, 'K', rawWithLeadingByte(second));
                }
                List<AX25Frame> got = support.awaitFrames(2);
                assertEquals(2, got.size());
                PortTestSupport.assertFrame(first, got.get(0));
                PortTestSupport.assertFrame(second, got.get(1));

                // Queued with no sender; the expected frame below shows the connector filling in
                // the port's callsign N0CALL-2.
                Transmitter.getInstance().queue(PortTestSupport.frame(null, "APZTST", "out".getBytes("US-ASCII")));
                byte[] sent = sentFrames.poll(5, TimeUnit.SECONDS);
                assertNotNull(sent);
                // The first byte is the radio port number the fake copied from the 'K' header.
                assertEquals(1, sent[0]);
                AX25Frame expected = PortTestSupport.frame("N0CALL-2", "APZTST", "out".getBytes("US-ASCII"));
                // The raw frame the connector builds is expected to have the sender's h_c bit set.
                expected.sender.h_c = true;
                // Compares everything after the port byte, including the byte in front of the
                // AX.25 data.
                assertArrayEquals(rawWithLeadingByte(expected), Arrays.copyOfRange(sent, 1, sent.length));
            }
            finally
            {
                connector.close();
            }
        }
    }

    /**
     * A port whose radio port name the server does not list fails to open, and the port already
     * open on the server's first radio port goes on receiving.
     */
    @Test
    public void unknownRadioPortLeavesFirstRadioPortOpen() throws Exception
    {
        PortTestSupport support = new PortTestSupport();
        try (final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            final Socket[] peer = acceptAndServe(server);
            AGWPEConnector first = new AGWPEConnector();
            support.watch(first);
            first.configure(config(server, "Port1 radio A", "N0CALL-1"));
            try
            {
                try
                {
                    // Port3 radio C is not in the fake's port list, so configure is expected to
                    // throw IOException.
                    new AGWPEConnector().configure(config(server, "Port3 radio C", "N0CALL-3"));
                    fail("opened a radio port the server does not list");
                }
                catch (IOException e)
                {
                    // the server has no such radio port
                }
                AX25Frame heard = PortTestSupport.frame("W1AW-7", "APZTST", "hello".getBytes("US-ASCII"));
                OutputStream out = peer[0].getOutputStream();
                synchronized (out)
                {
                    // Sent on radio port 0 after the failed open, to show the first connector
                    // still receives.
                    writeAgwpe(out, 0, 'K', rawWithLeadingByte(heard));
                }
                List<AX25Frame> got = support.awaitFrames(1);
                assertEquals(1, got.size());
                PortTestSupport.assertFrame(heard, got.get(0));
            }
            finally
            {
                first.close();
            }
        }
    }

    /**
     * Reuses PortConfig fields: filter holds the server host, baudRate its TCP port, and
     * deviceName the radio port name matched against the server's list.
     */
    private static PortConfig config(ServerSocket server, String radioPort, String callsign)
    {
        PortConfig config = new PortConfig(AGWPEConnector.TYPE_NAME);
        PortConfig.Cfg cfg = config.current();
        cfg.filter = "127.0.0.1";
        cfg.baudRate = server.getLocalPort();
        cfg.deviceName = radioPort;
        cfg.callsign = callsign;
        return config;
    }

    /**
     * Accept one connection on a thread of its own and answer it; the socket is in the array's
     * one element once accepted.
     */
    private Socket[] acceptAndServe(final ServerSocket server)
    {
        // A one-element array lets the anonymous thread hand the accepted socket back to the test.
        final Socket[] peer = new Socket[1];
        Thread serverThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    peer[0] = server.accept();
                    serve(peer[0]);
                }
                catch (IOException e)
                {
                    // connection ended
                }
            }
        });
        // Daemon, because serve loops until a read fails and must not keep the JVM alive.
        serverThread.setDaemon(true);
        serverThread.start();
        return peer;
    }

    /**
     * Puts a zero byte in front of the raw AX.25 bytes, matching the byte that precedes the frame
     * in 'K' data in both directions.
     */
    private static byte[] rawWithLeadingByte(AX25Frame f) throws IOException
    {
        byte[] raw = PortTestSupport.raw(f);
        byte[] data = new byte[raw.length + 1];
        System.arraycopy(raw, 0, data, 1, raw.length);
        return data;
    }

    /**
     * Answer the connector like an AGWPE server with two radio ports.
     */
    private void serve(Socket s) throws IOException
    {
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        // AGWPE frames start with a fixed 36-byte header; this buffer is reused for every read.
        byte[] header = new byte[36];
        while (true)
        {
            in.readFully(header);
            int port = header[0] & 0xFF;
            char kind = (char)(header[4] & 0xFF);
            // Bytes 28 to 31 hold the data length, least significant byte first; for example 8, 0,
            // 0, 0 gives 8.
            int len = (header[28] & 0xFF) | (header[29] & 0xFF) << 8 | (header[30] & 0xFF) << 16 | (header[31] & 0xFF) << 24;
            byte[] data = new byte[len];
            in.readFully(data);
            synchronized (out)
            {
                switch (kind)
                {
                case 'R':
                    writeAgwpe(out, 0, 'R', new byte[] { 2, 0, 0, 0, 1, 0, 0, 0 });
                    break;
                case 'G':
                    // Two radio ports, each name followed by a semicolon; a port configured with
                    // any other name is unknown to this server.
                    writeAgwpe(out, 0, 'G', "2;Port1 radio A;Port2 radio B;".getBytes("US-ASCII"));
                    break;
                case 'g':
                    // Replies on the requested port with 12 zero bytes of data.
                    writeAgwpe(out, port, 'g', new byte[12]);
                    break;
                case 'K':
                    // The port number goes first so the test can check which radio port the frame
                    // was sent on.
                    byte[] sent = new byte[data.length + 1];
                    sent[0] = (byte)port;
                    System.arraycopy(data, 0, sent, 1, data.length);
                    sentFrames.add(sent);
                    break;
                // Other kinds are read in full and ignored, which keeps the stream aligned on the
                // next header.
                default:
                    break;
                }
            }
        }
    }

    private static void writeAgwpe(OutputStream out, int port, char kind, byte[] data) throws IOException
    {
        byte[] header = new byte[36];
        header[0] = (byte)port;
        header[4] = (byte)kind;
        // Only the two low length bytes are set and bytes 30 and 31 stay zero; every payload
        // written here is under 65536 bytes.
        header[28] = (byte)data.length;
        header[29] = (byte)(data.length >>> 8);
        out.write(header);
        out.write(data);
        out.flush();
    }
}
