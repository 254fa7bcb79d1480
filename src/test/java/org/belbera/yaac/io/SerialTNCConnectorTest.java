/*
 * Drives a serial TNC port through two pairs of piped streams that stand in for the device: the
 * test writes KISS frames into the port's input pipe and reads what the port writes from its
 * output pipe. The steps run in a fixed order. First the start-up command is read. Then received
 * frames are checked through PortTestSupport. Then a queued frame is checked on the output. Last,
 * closing the input pipe must make the port signal failure. Closing the connector and calling
 * support.remove() in finally undoes the set-up even when an assertion fails.
 */
package org.belbera.yaac.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.belbera.ax25.AX25Callsign;
import org.belbera.ax25.AX25Frame;
import org.junit.Test;

public class SerialTNCConnectorTest
{
    /**
     * A null sender leaves the sender field null, as the queued beacon below does; its expected
     * form carries the port's callsign instead.
     */
    private static AX25Frame aprsFrame(String sender, String body)
    {
        AX25Frame f = new AX25Frame();
        f.sender = sender == null ? null : new AX25Callsign(sender);
        f.dest = new AX25Callsign("APZTST");
        f.digipeaters = new AX25Callsign[] { new AX25Callsign("WIDE2-1") };
        // ISO-8859-1 maps each char below 256 to exactly one byte, so characters such as À and Û
        // in a body stay single bytes.
        f.body = body.getBytes(StandardCharsets.ISO_8859_1);
        return f;
    }

    /**
     * The port sends the KISS start-up command with its escapes turned into carriage returns,
     * hands the KISS frames of the TNC to the AX.25 stack, sends a queued frame as a KISS data
     * frame with the port's callsign, and reports a failure when the device's input ends.
     */
    @Test
    public void startsKissReceivesSendsAndReportsClosedDevice() throws Exception
    {
        PortTestSupport support = new PortTestSupport(SerialTNCConnector.class);
        SerialTNCConnector connector = new SerialTNCConnector();
        PipedOutputStream toPort = new PipedOutputStream();
        // Each pipe gets a 4096-byte buffer; a writer blocks once the buffer is full until the
        // other side reads.
        PipedInputStream portIn = new PipedInputStream(toPort, 4096);
        PipedInputStream fromPort = new PipedInputStream(4096);
        PipedOutputStream portOut = new PipedOutputStream(fromPort);
        try
        {
            PortConfig config = new PortConfig(SerialTNCConnector.TYPE_NAME);
            PortConfig.Cfg cfg = config.current();
            cfg.deviceName = "/dev/pipe";
            cfg.callsign = "N0CALL-2";
            cfg.transmitAllowed = true;
            // The doubled backslashes leave a literal backslash-r in the configured text, and the
            // assertion below requires the port to send real carriage returns in its place.
            cfg.filter = "KISS ON\\rRESTART\\r";
            connector.setPortConfig(config);
            connector.openStreams(portIn, portOut);

            // 16 bytes is exactly "KISS ON\rRESTART\r": 7 + 1 + 7 + 1.
            byte[] startup = new byte[16];
            // read may return fewer bytes than asked for, so n advances by each count until all 16
            // have arrived.
            for (int n = 0; n < startup.length; n += fromPort.read(startup, n, startup.length - n))
            {
                // read the whole command
            }
            assertEquals("KISS ON\rRESTART\r", new String(startup, StandardCharsets.ISO_8859_1));

            AX25Frame first = aprsFrame("W1AW-7", "!4237.14N/07120.83W-One");
            // The body holds characters above 127, which must come through the KISS decoding
            // unchanged.
            AX25Frame second = aprsFrame("K1ABC", ">Two \u00c0\u00db");
            toPort.write(PortTestSupport.kiss(first));
            toPort.write(PortTestSupport.kiss(second));
            toPort.flush();
            // Both frames must reach the AX.25 stack in the order they were written.
            List<AX25Frame> got = support.awaitFrames(2);
            assertEquals(2, got.size());
            PortTestSupport.assertFrame(first, got.get(0));
            PortTestSupport.assertFrame(second, got.get(1));

            Transmitter.getInstance().queue(aprsFrame(null, "!4237.14N/07120.83W-Beacon"));
            AX25Frame expected = aprsFrame("N0CALL-2", "!4237.14N/07120.83W-Beacon");
            // The comparison below is on whole KISS bytes, so the expected copy must set h_c on
            // the sender exactly as the transmitted frame has it.
            expected.sender.h_c = true;
            assertArrayEquals(PortTestSupport.kiss(expected), readKissFrame(fromPort));

            // Closing the writer end makes the port's reads hit end of stream, and the failure
            // must be signalled within 5 seconds.
            toPort.close();
            assertTrue(support.failed.await(5, TimeUnit.SECONDS));
        }
        finally
        {
            connector.close();
            support.remove();
        }
    }

    /**
     * Returns one KISS frame with both 0xC0 delimiters included; any bytes before the first
     * delimiter are discarded.
     */
    private static byte[] readKissFrame(InputStream in) throws Exception
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != 0xC0)
        {
            // wait for the frame start
        }
        b.write(c);
        while ((c = in.read()) != 0xC0)
        {
            b.write(c);
        }
        b.write(c);
        return b.toByteArray();
    }
}
