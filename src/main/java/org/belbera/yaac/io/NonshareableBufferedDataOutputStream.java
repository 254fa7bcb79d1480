package org.belbera.yaac.io;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

/**
 * Buffered DataOutputStream for use by one thread at a time; bytes reach the wrapped stream when
 * the buffer fills or on flush().
 */
public class NonshareableBufferedDataOutputStream extends DataOutputStream
{
    /** count the byte count starts from */
    private final long initialCount;

    /**
     * @param out stream to write to
     * @param bufSize size of the buffer in bytes
     */
    public NonshareableBufferedDataOutputStream(OutputStream out, int bufSize)
    {
        this(out, bufSize, 0L);
    }

    /**
     * @param out stream to write to
     * @param buf buffer whose size the stream's buffer takes
     */
    public NonshareableBufferedDataOutputStream(OutputStream out, byte[] buf)
    {
        this(out, buf.length, 0L);
    }

    /**
     * @param out stream to write to
     * @param buf buffer whose size the stream's buffer takes
     * @param initialCount count to start getNumWritten() from, e.g. the length of the file
     *        appended to
     */
    public NonshareableBufferedDataOutputStream(OutputStream out, byte[] buf, long initialCount)
    {
        this(out, buf.length, initialCount);
    }

    private NonshareableBufferedDataOutputStream(OutputStream out, int bufSize, long initialCount)
    {
        super(new BufferedOutputStream(out, bufSize));
        this.initialCount = initialCount;
    }

    /**
     * @return the initial count plus the number of bytes written to this stream
     */
    public long getNumWritten()
    {
        return initialCount + size();
    }
}
