package org.belbera.yaac.io;

import java.io.IOException;
import java.io.InputStream;

import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

/**
 * Input stream of a serial port that another thread can close while a read is waiting: the
 * port's reads time out every quarter second, so a read notices the close and returns end of
 * stream instead of blocking until the next byte arrives.
 */
public class CloseableWhileReadingSerialInputStream extends InputStream
{
    /** how long one read of the port waits for data (msec) */
    private static final int RECEIVE_TIMEOUT = 250;

    /** the port's own input stream */
    private final InputStream in;

    /** true once close() was called */
    private volatile boolean closed = false;

    /**
     * @param port the open serial port to read
     * @throws IOException if the port's input stream cannot be had
     */
    public CloseableWhileReadingSerialInputStream(SerialPort port) throws IOException
    {
        try
        {
            port.enableReceiveTimeout(RECEIVE_TIMEOUT);
        }
        catch (UnsupportedCommOperationException e)
        {
            throw new IOException("serial port " + port.getName() + " cannot time out reads", e);
        }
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
            // the port's read returns 0 when its receive timeout ends without data
            int n = in.read(b, off, len);
            if (n != 0)
            {
                return closed ? -1 : n;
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
