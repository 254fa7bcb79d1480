/*
 * Checks the file-backed KISS port in both directions. A temp file seeded with two KISS frames is
 * read into the AX.25 stack, where PortTestSupport collects the frames for comparison. A frame
 * queued on the shared Transmitter must then be appended to the same file. The second test edits
 * the device path inside the same PortConfig and configures the connector again, expecting reads
 * to come from the new path. Each test closes the connector in a finally block so the port does
 * not stay open into later tests.
 */
package org.belbera.yaac.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.belbera.ax25.AX25Frame;
import org.junit.Test;

public class FileTNCConnectorTest
{
    /**
     * The KISS frames of a file reach the AX.25 stack's listeners (the reader then waits at the
     * end of the file), and a queued frame is appended as a KISS data frame with the port's
     * callsign.
     */
    @Test
    public void readsAndWritesKissFile() throws Exception
    {
        PortTestSupport support = new PortTestSupport();
        File file = File.createTempFile("filetnc", ".kiss");
        file.deleteOnExit();
        AX25Frame first = PortTestSupport.frame("W1AW-7", "APZTST", "hello".getBytes("US-ASCII"));
        // The second body holds both KISS special bytes, so this frame matches only if the
        // connector undoes the escaping when reading.
        AX25Frame second = PortTestSupport.frame("K1ABC", "APZTST", PortTestSupport.specialBody());
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        content.write(PortTestSupport.kiss(first));
        content.write(PortTestSupport.kiss(second));
        Files.write(file.toPath(), content.toByteArray());

        PortConfig config = new PortConfig(FileTNCConnector.TYPE_NAME);
        PortConfig.Cfg cfg = config.current();
        cfg.deviceName = file.getPath();
        cfg.callsign = "N0CALL-3";
        // Transmitting is enabled here because the second half of the test expects the queued
        // frame to be written to the file.
        cfg.transmitAllowed = true;
        FileTNCConnector connector = new FileTNCConnector();
        // The port is watched before configure() opens it; frames read right after opening would
        // otherwise come from an unwatched connector and be dropped by the support's filter.
        support.watch(connector);
        connector.configure(config);
        try
        {
            List<AX25Frame> got = support.awaitFrames(2);
            assertEquals(2, got.size());
            PortTestSupport.assertFrame(first, got.get(0));
            PortTestSupport.assertFrame(second, got.get(1));

            // The sender is null, and the expected bytes on the next line show that the connector
            // must fill in the port's callsign.
            Transmitter.getInstance().queue(PortTestSupport.frame(null, "APZTST", "out".getBytes("US-ASCII")));
            byte[] expected = PortTestSupport.kiss(PortTestSupport.frame("N0CALL-3", "APZTST", "out".getBytes("US-ASCII")));
            // The seeded content size is where the file ended before the write, so the appended
            // frame starts at this offset.
            int oldLength = content.size();
            long end = System.currentTimeMillis() + 5000L;
            // Polls every 50 ms for up to 5 s until the file has grown by the full expected frame.
            // If it never does, the copied tail is short and the array comparison fails.
            while (file.length() < oldLength + expected.length && System.currentTimeMillis() < end)
            {
                Thread.sleep(50L);
            }
            byte[] all = Files.readAllBytes(file.toPath());
            assertArrayEquals(expected, Arrays.copyOfRange(all, oldLength, all.length));
            // Two frames are already collected, so awaitFrames returns at once. The count stays 2
            // only if the appended frame was not handed back as received.
            assertEquals(2, support.awaitFrames(2).size());
        }
        finally
        {
            connector.close();
        }
    }

    /**
     * A new path saved in the port's settings (which the port editor changes in place) is read
     * from once the port is configured again.
     */
    @Test
    public void readsNewPathOfEditedPort() throws Exception
    {
        PortTestSupport support = new PortTestSupport();
        File oldFile = File.createTempFile("filetnc", ".kiss");
        oldFile.deleteOnExit();
        File newFile = File.createTempFile("filetnc", ".kiss");
        newFile.deleteOnExit();
        AX25Frame frame = PortTestSupport.frame("W1AW-7", "APZTST", "hello".getBytes("US-ASCII"));
        Files.write(newFile.toPath(), PortTestSupport.kiss(frame));

        PortConfig config = new PortConfig(FileTNCConnector.TYPE_NAME);
        config.current().deviceName = oldFile.getPath();
        config.current().callsign = "N0CALL-3";
        FileTNCConnector connector = new FileTNCConnector();
        support.watch(connector);
        connector.configure(config);
        try
        {
            // The old file is empty, so the single expected frame can only come from the new path.
            config.current().deviceName = newFile.getPath();
            connector.configure(config);
            List<AX25Frame> got = support.awaitFrames(1);
            assertEquals(1, got.size());
            PortTestSupport.assertFrame(frame, got.get(0));
        }
        finally
        {
            connector.close();
        }
    }
}
