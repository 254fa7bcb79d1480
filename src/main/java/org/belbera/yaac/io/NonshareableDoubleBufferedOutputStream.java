package org.belbera.yaac.io;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * A buffered output stream, meant for one thread, with two buffers: while one is being filled, a
 * background thread writes the other to the underlying stream. A write failure in the background is
 * thrown by the next write, flush or close.
 */
public class NonshareableDoubleBufferedOutputStream extends BufferedOutputStream
{
    /** guards pending, pendingLen, failure, closing and the statistics */
    private final Object lock = new Object();
    /** the buffer not being filled: free, or being written while pending is set */
    private byte[] spare;
    /** the full buffer handed to the background writer, or null when the writer is idle */
    private byte[] pending = null;
    private int pendingLen = 0;
    private IOException failure = null;
    private boolean closing = false;
    private boolean closed = false;
    private Thread writerThread = null;
    private int numSwaps = 0;
    private int numWaits = 0;
    private long waitTime = 0L;
    private long numBytesWritten = 0L;

    /**
     * Create a double-buffered stream on two buffers the caller supplies.
     *
     * @param out the stream to write to
     * @param buf1 the first buffer
     * @param buf2 the second buffer
     */
    public NonshareableDoubleBufferedOutputStream(OutputStream out, byte[] buf1, byte[] buf2)
    {
        super(out, 1);
        buf = buf1;
        spare = buf2;
    }

    @Override
    public void write(int b) throws IOException
    {
        if (count >= buf.length)
        {
            swap();
        }
        buf[count++] = (byte)b;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        while (len > 0)
        {
            if (count >= buf.length)
            {
                swap();
            }
            final int n = Math.min(len, buf.length - count);
            System.arraycopy(b, off, buf, count, n);
            count += n;
            off += n;
            len -= n;
        }
    }

    /**
     * Write two ints, high byte first.
     *
     * @param a the first int
     * @param b the second int
     * @throws IOException if an earlier background write failed
     */
    public void write2Ints(int a, int b) throws IOException
    {
        if (buf.length - count < 8)
        {
            if (buf.length < 8)
            {
                writeInt(a);
                writeInt(b);
                return;
            }
            swap();
        }
        final byte[] buffer = buf;
        int c = count;
        buffer[c++] = (byte)(a >>> 24);
        buffer[c++] = (byte)(a >>> 16);
        buffer[c++] = (byte)(a >>> 8);
        buffer[c++] = (byte)a;
        buffer[c++] = (byte)(b >>> 24);
        buffer[c++] = (byte)(b >>> 16);
        buffer[c++] = (byte)(b >>> 8);
        buffer[c++] = (byte)b;
        count = c;
    }

    private void writeInt(int v) throws IOException
    {
        write(v >>> 24);
        write(v >>> 16);
        write(v >>> 8);
        write(v);
    }

    /**
     * Hand the filled buffer to the background writer and continue in the other one, first waiting
     * for the writer to finish with it.
     */
    private void swap() throws IOException
    {
        synchronized (lock)
        {
            awaitIdleWriter();
            if (count > 0)
            {
                pending = buf;
                pendingLen = count;
                numSwaps++;
                if (writerThread == null)
                {
                    writerThread = new Thread("DoubleBufferedOutputStream writer")
                    {
                        @Override
                        public void run()
                        {
                            writeInBackground();
                        }
                    };
                    writerThread.setDaemon(true);
                    writerThread.start();
                }
                lock.notifyAll();
            }
        }
        if (count > 0)
        {
            final byte[] next = spare;
            spare = buf;
            buf = next;
            count = 0;
        }
    }

    /**
     * Wait (holding the lock) until no buffer is being written, then report any write failure.
     */
    private void awaitIdleWriter() throws IOException
    {
        if (pending != null)
        {
            numWaits++;
            final long start = System.currentTimeMillis();
            try
            {
                while (pending != null)
                {
                    lock.wait();
                }
            }
            catch (InterruptedException e)
            {
                throw new InterruptedIOException("interrupted waiting for background write");
            }
            finally
            {
                waitTime += System.currentTimeMillis() - start;
            }
        }
        if (failure != null)
        {
            throw new IOException("background write failed", failure);
        }
    }

    private void writeInBackground()
    {
        while (true)
        {
            final byte[] b;
            final int len;
            synchronized (lock)
            {
                while ((pending == null) && !closing)
                {
                    try
                    {
                        lock.wait();
                    }
                    catch (InterruptedException e)
                    {
                        // keep serving until closed
                    }
                }
                if (pending == null)
                {
                    return;
                }
                b = pending;
                len = pendingLen;
            }
            IOException ioe = null;
            try
            {
                out.write(b, 0, len);
            }
            catch (IOException e)
            {
                ioe = e;
            }
            synchronized (lock)
            {
                if (ioe != null)
                {
                    failure = ioe;
                }
                else
                {
                    numBytesWritten += len;
                }
                pending = null;
                lock.notifyAll();
            }
        }
    }

    /**
     * Write out everything buffered so far and flush the underlying stream.
     */
    @Override
    public void flush() throws IOException
    {
        swap();
        synchronized (lock)
        {
            awaitIdleWriter();
        }
        out.flush();
    }

    /**
     * Write out everything buffered, stop the background writer and close the underlying stream.
     */
    @Override
    public void close() throws IOException
    {
        if (closed)
        {
            return;
        }
        closed = true;
        try
        {
            flush();
        }
        finally
        {
            synchronized (lock)
            {
                closing = true;
                lock.notifyAll();
            }
            out.close();
        }
    }

    /**
     * Describe how the double buffering went.
     *
     * @return the statistics
     */
    @Override
    public String toString()
    {
        synchronized (lock)
        {
            return "DoubleBufferedOutputStream[" + numBytesWritten + " bytes written in " + numSwaps + " buffers, waited " +
                   numWaits + " times (" + waitTime + " msec)]";
        }
    }
}
