package org.belbera.yaac.io;

import java.io.IOException;
import java.io.Writer;

/**
 * The writing end of a char pipe: what is written here is read from the connected {@link PipedReader}.
 * Closing it ends the reader's input once the reader has taken everything written.
 */
public class PipedWriter extends Writer
{
    /** the reader this writer feeds, set when the reader is created on it */
    private PipedReader sink = null;
    /** the thread that writes, if recorded */
    volatile Thread writerThread = null;

    /**
     * Create a writer, to be connected by creating a PipedReader on it.
     */
    public PipedWriter()
    {
        super();
    }

    /**
     * Connect this writer to its reader.
     */
    synchronized void connect(PipedReader reader)
    {
        if (sink != null)
        {
            throw new IllegalStateException("PipedWriter already connected");
        }
        sink = reader;
    }

    /**
     * Record the current thread as the one writing, so the reader can tell when it ends without
     * closing the pipe.
     */
    public void setWriterThread()
    {
        writerThread = Thread.currentThread();
    }

    private PipedReader sink() throws IOException
    {
        final PipedReader reader = sink;
        if (reader == null)
        {
            throw new IOException("PipedWriter not connected");
        }
        return reader;
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException
    {
        sink().receive(cbuf, off, len);
    }

    /**
     * Nothing to do: written chars are in the pipe already.
     */
    @Override
    public void flush() throws IOException
    {
        sink();
    }

    /**
     * Mark the end of the data for the reader.
     */
    @Override
    public void close() throws IOException
    {
        final PipedReader reader = sink;
        if (reader != null)
        {
            reader.receivedLast();
        }
    }
}
