package org.belbera.yaac.io;

import static org.junit.Assert.assertEquals;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.belbera.ax25.AX25Frame;
import org.junit.Test;

public class KenwoodConnectorTest
{
    /**
     * The port turns on the TNC's monitor, skips the TNC's prompts and answers, and hands each
     * monitored packet line to the AX.25 stack.
     */
    @Test
    public void turnsOnMonitorAndReceivesMonitoredPackets() throws Exception
    {
        PortTestSupport support = new PortTestSupport(KenwoodConnector.class);
        KenwoodConnector connector = new KenwoodConnector();
        PipedOutputStream radioOut = new PipedOutputStream();
        PipedInputStream portIn = new PipedInputStream(radioOut, 4096);
        PipedInputStream radioIn = new PipedInputStream(4096);
        PipedOutputStream portOut = new PipedOutputStream(radioIn);
        try
        {
            PortConfig config = new PortConfig(KenwoodConnector.TYPE_NAME);
            config.current().deviceName = "/dev/pipe";
            config.current().baudRate = 9600;
            connector.setPortConfig(config);
            connector.openStreams(portIn, portOut);

            String commands = "\u0003\rECHO OFF\rMRPT ON\rHEADERLN OFF\rMONITOR ON\r";
            byte[] sent = new byte[commands.length()];
            for (int n = 0; n < sent.length; n += radioIn.read(sent, n, sent.length - n))
            {
                // read all commands
            }
            assertEquals(commands, new String(sent, StandardCharsets.ISO_8859_1));

            radioOut.write(("\r\ncmd:\r\ncmd:was OFF\r\ncmd:"
                + "W1AW>APRS,WIDE1-1*,WIDE2-1:!4237.14N/07120.83W-One\r\n"
                + "K1ABC-9>APZTST:>Two\r\n").getBytes(StandardCharsets.ISO_8859_1));
            radioOut.flush();
            List<AX25Frame> got = support.awaitFrames(2);
            assertEquals(2, got.size());
            assertEquals("W1AW>APRS,WIDE1-1*,WIDE2-1:!4237.14N/07120.83W-One", got.get(0).toString());
            assertEquals("K1ABC-9>APZTST:>Two", got.get(1).toString());
        }
        finally
        {
            radioOut.close();
            connector.close();
            support.remove();
        }
    }
}
