package org.belbera.yaac.io;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Reader;

/**
 * The reading end of a char pipe, holding a ring buffer that the connected {@link PipedWriter} (or a
 * producer calling {@link #receive(char[], int, int)} directly) fills. The producer blocks while the
 * buffer is full and the reader while it is empty; both count how often and how long they waited.
 */
public class PipedReader extends Reader
{
    /** how long a blocked side waits before checking whether the other side's thread has ended */
    private static final long LIVENESS_CHECK_MSEC = 1000L;

    private final PipedWriter source;
    private final char[] buffer;
    /** next position to write */
    private int in = 0;
    /** next position to read */
    private int out = 0;
    /** number of chars in the buffer */
    private int count = 0;
    private boolean closedByWriter = false;
    private boolean closedByReader = false;
    private volatile Thread readerThread = null;
    private int numEmpty = 0;
    private long waitOnEmpty = 0L;
    private int numFull = 0;
    private long waitOnFull = 0L;

    /**
     * Create a pipe reader fed by a writer.
     *
     * @param src the writer
     * @param pipeSize size of the ring buffer in chars
     */
    public PipedReader(PipedWriter src, int pipeSize)
    {
        super();
        if (pipeSize <= 0)
        {
            throw new IllegalArgumentException("pipe size " + pipeSize);
        }
        buffer = new char[pipeSize];
        source = src;
        src.connect(this);
    }

    /**
     * Record the current thread as the one reading, so the producer can tell when it ends without
     * closing the pipe.
     */
    public void setReaderThread()
    {
        readerThread = Thread.currentThread();
    }

    /**
     * Put chars into the pipe, waiting while it is full.
     *
     * @param c the chars
     * @param off offset of the first char
     * @param len number of chars
     * @throws IOException if the pipe was closed, or the reading thread has ended
     */
    public synchronized void receive(char[] c, int off, int len) throws IOException
    {
        while (len > 0)
        {
            checkWritable();
            if (count == buffer.length)
            {
                numFull++;
                final long start = System.currentTimeMillis();
                try
                {
                    while (count == buffer.length)
                    {
                        checkWritable();
                        final Thread reader = readerThread;
                        if ((reader != null) && !reader.isAlive())
                        {
                            throw new IOException("read end dead");
                        }
                        wait(LIVENESS_CHECK_MSEC);
                    }
                }
                catch (InterruptedException e)
                {
                    throw new InterruptedIOException("interrupted waiting for pipe space");
                }
                finally
                {
                    waitOnFull += System.currentTimeMillis() - start;
                }
            }
            final int n = Math.min(len, Math.min(buffer.length - count, buffer.length - in));
            System.arraycopy(c, off, buffer, in, n);
            in += n;
            if (in == buffer.length)
            {
                in = 0;
            }
            count += n;
            off += n;
            len -= n;
            notifyAll();
        }
    }

    private void checkWritable() throws IOException
    {
        if (closedByReader)
        {
            throw new IOException("pipe closed");
        }
        if (closedByWriter)
        {
            throw new IOException("write end closed");
        }
    }

    /**
     * Mark the end of the data: the reader gets end of stream once the buffer is empty.
     */
    synchronized void receivedLast()
    {
        closedByWriter = true;
        notifyAll();
    }

    @Override
    public synchronized int read(char[] cbuf, int off, int len) throws IOException
    {
        if (closedByReader)
        {
            throw new IOException("pipe closed");
        }
        if (len == 0)
        {
            return 0;
        }
        if (count == 0)
        {
            if (closedByWriter)
            {
                return -1;
            }
            numEmpty++;
            final long start = System.currentTimeMillis();
            try
            {
                while (count == 0)
                {
                    if (closedByWriter)
                    {
                        return -1;
                    }
                    final Thread writer = source.writerThread;
                    if ((writer != null) && !writer.isAlive())
                    {
                        throw new IOException("write end dead");
                    }
                    wait(LIVENESS_CHECK_MSEC);
                }
            }
            catch (InterruptedException e)
            {
                throw new InterruptedIOException("interrupted waiting for pipe data");
            }
            finally
            {
                waitOnEmpty += System.currentTimeMillis() - start;
            }
        }
        int n = 0;
        while ((n < len) && (count > 0))
        {
            final int chunk = Math.min(len - n, Math.min(count, buffer.length - out));
            System.arraycopy(buffer, out, cbuf, off + n, chunk);
            out += chunk;
            if (out == buffer.length)
            {
                out = 0;
            }
            count -= chunk;
            n += chunk;
        }
        notifyAll();
        return n;
    }

    /**
     * Close the reading end; a producer still writing gets an IOException.
     */
    @Override
    public synchronized void close()
    {
        closedByReader = true;
        notifyAll();
    }

    /**
     * Restart the waiting statistics.
     */
    public synchronized void clearStatistics()
    {
        numEmpty = 0;
        waitOnEmpty = 0L;
        numFull = 0;
        waitOnFull = 0L;
    }

    /**
     * Get how often the reader found the pipe empty and waited.
     *
     * @return count since the last clearStatistics
     */
    public synchronized int getNumEmpty()
    {
        return numEmpty;
    }

    /**
     * Get how long the reader waited for data.
     *
     * @return milliseconds since the last clearStatistics
     */
    public synchronized long getWaitOnEmpty()
    {
        return waitOnEmpty;
    }

    /**
     * Get how often the producer found the pipe full and waited.
     *
     * @return count since the last clearStatistics
     */
    public synchronized int getNumFull()
    {
        return numFull;
    }

    /**
     * Get how long the producer waited for space.
     *
     * @return milliseconds since the last clearStatistics
     */
    public synchronized long getWaitOnFull()
    {
        return waitOnFull;
    }
}
