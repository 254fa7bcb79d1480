package org.belbera.yaac.io;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * DataInputStream for use by one thread at a time.
 */
public class NonshareableDataInputStream extends DataInputStream
{
    /**
     * @param in stream to read from
     */
    public NonshareableDataInputStream(InputStream in)
    {
        super(in);
    }
}
