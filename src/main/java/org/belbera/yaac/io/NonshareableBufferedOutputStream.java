package org.belbera.yaac.io;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

/**
 * A BufferedOutputStream meant for one thread.
 */
public class NonshareableBufferedOutputStream extends BufferedOutputStream
{
    /**
     * Create a buffered output stream.
     *
     * @param out the stream to buffer
     * @param bufSize buffer size in bytes
     */
    public NonshareableBufferedOutputStream(OutputStream out, int bufSize)
    {
        super(out, bufSize);
    }
}
