package org.belbera.yaac.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that counts the bytes read through it.
 */
public class CountingInputStream extends FilterInputStream
{
    /** number of bytes read so far */
    private long byteCount = 0L;

    /**
     * @param in stream to read from
     */
    public CountingInputStream(InputStream in)
    {
        super(in);
    }

    @Override
    public int read() throws IOException
    {
        int b = in.read();
        if (b >= 0)
        {
            byteCount++;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        int n = in.read(b, off, len);
        if (n > 0)
        {
            byteCount += n;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException
    {
        long skipped = in.skip(n);
        byteCount += skipped;
        return skipped;
    }

    /**
     * @return number of bytes read (or skipped) so far
     */
    public long getByteCount()
    {
        return byteCount;
    }
}
