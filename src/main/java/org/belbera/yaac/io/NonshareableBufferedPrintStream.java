package org.belbera.yaac.io;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Buffered PrintStream (no automatic flush) for use by one thread at a time.
 */
public class NonshareableBufferedPrintStream extends PrintStream
{
    /**
     * @param out stream to write to
     * @param bufSize size of the buffer in bytes
     */
    public NonshareableBufferedPrintStream(OutputStream out, int bufSize)
    {
        super(new BufferedOutputStream(out, bufSize), false);
    }
}
