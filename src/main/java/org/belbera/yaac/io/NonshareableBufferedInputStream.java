package org.belbera.yaac.io;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * BufferedInputStream for use by one thread at a time.
 */
public class NonshareableBufferedInputStream extends BufferedInputStream
{
    /**
     * @param in stream to read from
     * @param bufSize size of the buffer in bytes
     */
    public NonshareableBufferedInputStream(InputStream in, int bufSize)
    {
        super(in, bufSize);
    }
}
