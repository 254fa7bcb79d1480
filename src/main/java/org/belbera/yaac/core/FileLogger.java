package org.belbera.yaac.core;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.belbera.yaac.YAAC;

/**
 * Base of the loggers that append records to a log file per day, named
 * "&lt;baseName&gt;-&lt;yyyyMMdd&gt;.&lt;file type&gt;" in the log directory. As a shutdown handler
 * it closes its file.
 */
public class FileLogger implements Runnable
{
    /** directory for log files, once set; else the run-time property "logdir" */
    private static volatile String defaultLogDir = null;

    /** first part of the log file names */
    protected final String baseName;

    /** the log file now open, or null */
    private File currentFile = null;

    /** stream to the open log file, or null */
    private OutputStream out = null;

    /**
     * @param baseName first part of the log file names
     */
    protected FileLogger(String baseName)
    {
        this.baseName = baseName;
    }

    /**
     * Set the directory that log files are written to from now on.
     *
     * @param absPath absolute path of the directory
     */
    public static void setDefaultLogDir(String absPath)
    {
        defaultLogDir = absPath;
    }

    /**
     * @return the directory log files are written to
     */
    static File getLogDir()
    {
        String dir = defaultLogDir;
        if (dir == null)
        {
            dir = YAAC.getProps().getProperty("logdir", System.getProperty("user.home"));
        }
        return new File(dir);
    }

    /**
     * Get the stream to today's log file, opening (and creating) it if needed. A file of an
     * earlier day, another directory or another file type is closed first.
     *
     * @param fileType file name extension
     * @return stream that appends to the log file
     * @throws IOException if the file cannot be opened
     */
    protected synchronized OutputStream getOutputStream(String fileType) throws IOException
    {
        File dir = getLogDir();
        File file = new File(dir, baseName + '-' + new SimpleDateFormat("yyyyMMdd").format(new Date()) + '.' + fileType);
        if (!file.equals(currentFile))
        {
            close();
            if (!dir.isDirectory() && !dir.mkdirs())
            {
                throw new IOException("unable to create log directory " + dir);
            }
            out = new BufferedOutputStream(new FileOutputStream(file, true));
            currentFile = file;
            System.out.println(new Date() + ": logging to " + file);
        }
        return out;
    }

    /**
     * @return true if the log file last opened by getOutputStream() held data before it was opened
     */
    protected synchronized boolean isAppending()
    {
        return currentFile != null && currentFile.length() > 0;
    }

    /**
     * Close the log file; the next record opens it again.
     */
    public synchronized void close()
    {
        if (out != null)
        {
            try
            {
                out.close();
            }
            catch (IOException e)
            {
                System.out.println(new Date() + ": unable to close log file " + currentFile + ": " + e);
            }
            out = null;
        }
        currentFile = null;
    }

    /**
     * Shutdown handler: close the log file.
     */
    @Override
    public void run()
    {
        close();
    }
}
