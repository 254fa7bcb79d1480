package org.belbera.yaac.io;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A buffered DataInputStream, meant for one thread, that counts the bytes taken from it. The count
 * stays readable after the stream is closed.
 */
public class NonshareableCountingBufferedDataInputStream extends DataInputStream
{
    /**
     * Create a stream buffered in a buffer the caller supplies (and may reuse once this stream is
     * closed).
     *
     * @param in the stream to read
     * @param buf the buffer
     */
    public NonshareableCountingBufferedDataInputStream(InputStream in, byte[] buf)
    {
        super(new CountingBufferedInputStream(in, buf));
    }

    /**
     * Create a buffered stream.
     *
     * @param in the stream to read
     * @param bufSize buffer size in bytes
     */
    public NonshareableCountingBufferedDataInputStream(InputStream in, int bufSize)
    {
        super(new CountingBufferedInputStream(in, new byte[bufSize]));
    }

    /**
     * Get the number of bytes read from this stream so far.
     *
     * @return byte count
     */
    public long getByteCount()
    {
        return ((CountingBufferedInputStream)in).byteCount;
    }

    /**
     * BufferedInputStream that counts the bytes it hands out.
     */
    private static final class CountingBufferedInputStream extends BufferedInputStream
    {
        long byteCount = 0L;

        CountingBufferedInputStream(InputStream in, byte[] buffer)
        {
            super(in, 1);
            buf = buffer;
        }

        @Override
        public int read() throws IOException
        {
            final int b = super.read();
            if (b >= 0)
            {
                byteCount++;
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException
        {
            final int n = super.read(b, off, len);
            if (n > 0)
            {
                byteCount += n;
            }
            return n;
        }

        @Override
        public long skip(long n) throws IOException
        {
            final long skipped = super.skip(n);
            if (skipped > 0)
            {
                byteCount += skipped;
            }
            return skipped;
        }
    }
}
