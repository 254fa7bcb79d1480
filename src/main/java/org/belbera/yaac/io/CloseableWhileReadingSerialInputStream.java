package org.belbera.yaac.io;

import java.io.IOException;
import java.io.InputStream;

import gnu.io.SerialPort;

/**
 * Input stream of an open serial port that another thread can close while a read is waiting: a
 * read waits for data by polling, so it notices the close and returns end of stream instead of
 * blocking until the next byte arrives.
 */
public class CloseableWhileReadingSerialInputStream extends InputStream
{
    /** pause between looks for data (msec) */
    private static final long POLL_INTERVAL = 20L;

    /** the port's own input stream */
    private final InputStream in;

    /** true once close() was called */
    private volatile boolean closed = false;

    /**
     * @param port the open serial port to read
     * @throws IOException if the port's input cannot be opened
     */
    public CloseableWhileReadingSerialInputStream(SerialPort port) throws IOException
    {
        in = port.getInputStream();
    }

    @Override
    public int read() throws IOException
    {
        byte[] b = new byte[1];
        return read(b, 0, 1) > 0 ? (b[0] & 0xFF) : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0)
        {
            return 0;
        }
        while (!closed)
        {
            int avail = in.available();
            if (avail > 0)
            {
                return in.read(b, off, Math.min(len, avail));
            }
            try
            {
                Thread.sleep(POLL_INTERVAL);
            }
            catch (InterruptedException e)
            {
                return -1;
            }
        }
        return -1;
    }

    @Override
    public int available() throws IOException
    {
        return closed ? 0 : in.available();
    }

    /**
     * Make reads (also one waiting in another thread) return end of stream. The port itself is
     * left open; its owner closes it.
     */
    @Override
    public void close()
    {
        closed = true;
    }
}
