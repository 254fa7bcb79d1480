package org.belbera.yaac.io;

import java.io.BufferedReader;
import java.io.Reader;

/**
 * A BufferedReader meant for one thread.
 */
public class NonshareableBufferedReader extends BufferedReader
{
    /**
     * Create a buffered reader.
     *
     * @param in the reader to buffer
     * @param bufSize buffer size in chars
     */
    public NonshareableBufferedReader(Reader in, int bufSize)
    {
        super(in, bufSize);
    }
}
