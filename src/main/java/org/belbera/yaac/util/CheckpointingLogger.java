/*
 * Keeps the most recent bytes written to the stream in a fixed-size in-memory window and mirrors
 * that window to a log file. The constructor loads the tail of any existing file into the window,
 * appends a start banner, and schedules a checkpoint every five minutes on a timer shared by all
 * instances. Writes change only memory and set a dirty flag. flushImpl rewrites the whole file
 * from the window and clears the flag; the timer task, close or any caller can trigger it. Most
 * members synchronize on the instance, so the timer thread and writers don't interleave.
 */
package org.belbera.yaac.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A circular buffered OutputStream implementation that also
 * is used to write to a redundant log file.  The buffer is
 * written to the file only if it has changed and:
 * <ul>
 * <li> there is a call to its flushImpl() or close() method </li>
 * <li> the periodic 5-minute checkpoint timer fires </li>
 * </ul>
 */
public class CheckpointingLogger extends OutputStream
{
    /**
     * Holds the log window. Bytes 0 to bufPos-1 are valid, oldest first, and bufPos never exceeds
     * buffer.length.
     */
    final byte[] buffer;
    transient int bufPos = 0;
    
    /**
     * A single daemon timer thread serves every logger, so the timer never keeps the JVM running
     * on its own.
     */
    private static final Timer loggerTimer = new Timer("CheckpointingLoggerTimer", true);
    
    private File logFile;
    /**
     * Set by every write and cleared by flushImpl, so an unchanged window is not rewritten.
     */
    private boolean dirty = false;
    
    private final TimerTask task = new TimerTask()
    {
        public void run()
        {
            // This is a quick check without the lock, and flushImpl repeats it under the lock.
            // Errors are printed rather than thrown because an exception escaping a TimerTask ends
            // the Timer's thread.
            if (dirty && 0 < bufPos)
                try
                {
                    flushImpl();
                }
                catch (IOException e)
                {
                    e.printStackTrace(System.out);
                }
        }
    };
    
    public CheckpointingLogger(int bufSize, File logFile)
    {
        buffer = new byte[bufSize];
        this.logFile = logFile;
        FileInputStream fis = null;
        try
        {
            if (logFile.exists())
            {
                fis = new FileInputStream(logFile);
                long oldLength = logFile.length();
                // Example: a 15000-byte old file with bufSize 10000 skips 5000 bytes and reads the
                // last 10000.
                if (oldLength > bufSize)
                {
                    // keep only the most recent bufSize bytes of the old log
                    fis.skip(oldLength - bufSize);
                    oldLength = bufSize;
                }
                // Reads repeat because one read may return fewer bytes. Once oldLength bytes are
                // in, the requested length is zero, read returns 0 and the loop stops.
                while (bufPos < bufSize)
                {
                    int n = fis.read(buffer, bufPos, ((int)oldLength) - bufPos);
                    if (n <= 0)
                        break;
                    bufPos += n;
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace(System.out);
        }
        finally
        {
            if (fis != null)
                try
                {
                    fis.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace(System.out);
                }
        }
        try
        {
            // The banner goes through write, so it marks the window dirty and the first checkpoint
            // writes it out.
            write((new Date().toString() + ": starting new YAAC logfile").getBytes(StandardCharsets.US_ASCII));
            write(System.getProperty("line.separator").getBytes(StandardCharsets.US_ASCII));
        }
        catch (IOException e)
        {
            e.printStackTrace(System.out);
        }
        // The first run comes 300000 ms (five minutes) after construction, and each later run five
        // minutes after that.
        loggerTimer.scheduleAtFixedRate(task, 5L * 60L * 1000L, 5L * 60L * 1000L);
    }
    
    @Override
    public void close()
    throws IOException
    {
        // Cancelling first stops further checkpoints, and the final flushImpl still writes any
        // pending data.
        task.cancel();
        flushImpl();
    }
    
    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException
    {
        // When the new bytes don't fit, the oldest bytes are dropped. Example: with a 10-byte
        // buffer, bufPos 8 and len 4, lenToMove is 6. Bytes 2 to 7 move to 0 to 5, bufPos becomes
        // 6, and the new bytes fill 6 to 9.
        if (buffer.length - bufPos < len)
        {
            if (len >= buffer.length)
            {
                // A write at least as large as the buffer keeps only its last buffer.length bytes.
                // Example: len 15 into a 10-byte buffer skips the first 5 bytes and replaces the
                // whole window.
                off += len - buffer.length;
                len = buffer.length;
                bufPos = 0;
            }
            else
            {
                int lenToMove = buffer.length - len;
                int posToMoveToZero = bufPos - lenToMove;
                System.arraycopy(buffer, posToMoveToZero, buffer, 0, lenToMove);
                bufPos = lenToMove;
            }
        }
        System.arraycopy(b, off, buffer, bufPos, len);
        bufPos += len;
        dirty = true;
    }
    
    @Override
    public synchronized void write(int b)
    throws IOException
    {
        // When the buffer is full, bufPos equals buffer.length, so posToMoveToZero is 1 and only
        // the oldest byte is dropped to free one slot.
        if (buffer.length - bufPos < 1)
        {
            int lenToMove = buffer.length - 1;
            int posToMoveToZero = bufPos - lenToMove;
            System.arraycopy(buffer, posToMoveToZero, buffer, 0, lenToMove);
            bufPos = lenToMove;
        }
        buffer[bufPos++] = (byte)b;
        dirty = true;
    }
    
    /**
     * intentionally does nothing; the log file is written by flushImpl()
     */
    @Override
    public void flush()
    throws IOException
    {
        ;
    }
    
    public synchronized void flushImpl()
    throws IOException
    {
        if (dirty && 0 < bufPos)
        {
            FileOutputStream fos = null;
            try
            {
                // With append false the file is replaced by the window each time, so it never
                // grows beyond buffer.length bytes.
                fos = new FileOutputStream(logFile, false);
                fos.write(buffer, 0, bufPos);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace(System.out);
            }
            finally
            {
                if (fos != null)
                    fos.close();
            }
            // Also reached after a caught write error. Only an exception from close skips it.
            dirty = false;
        }
    }
    
    public String getLogPathName()
    {
        return logFile.getAbsolutePath();
    }
    
    public synchronized String getLoggerContents()
    {
        // The banner's US-ASCII bytes decode the same way as UTF-8.
        return new String(buffer, 0, bufPos, StandardCharsets.UTF_8);
    }
    
    public int getFileLength()
    {
        // Returns the length of the file on disk, which can differ from getLength until the next
        // flushImpl.
        return (int)logFile.length();
    }
    
    public synchronized int getLength()
    {
        return bufPos;
    }
    
    public int getMaxSize()
    {
        return buffer.length;
    }
}
