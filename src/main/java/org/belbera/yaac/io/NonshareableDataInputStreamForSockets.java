package org.belbera.yaac.io;

import java.io.InputStream;

/**
 * DataInputStream over a socket's input, for use by the one thread that reads the socket.
 */
public class NonshareableDataInputStreamForSockets extends NonshareableDataInputStream
{
    /**
     * @param in the socket's input stream
     */
    public NonshareableDataInputStreamForSockets(InputStream in)
    {
        super(in);
    }
}
