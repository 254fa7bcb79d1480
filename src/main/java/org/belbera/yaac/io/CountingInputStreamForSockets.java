package org.belbera.yaac.io;

import java.io.InputStream;

/**
 * Counting input stream for the input of a network socket.
 */
public class CountingInputStreamForSockets extends CountingInputStream
{
    /**
     * @param in the socket's input stream
     */
    public CountingInputStreamForSockets(InputStream in)
    {
        super(in);
    }
}
