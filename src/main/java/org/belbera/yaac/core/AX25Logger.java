package org.belbera.yaac.core;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.belbera.ax25.AX25Callsign;
import org.belbera.ax25.AX25Frame;
import org.belbera.yaac.YAAC;

/**
 * Appends AX.25 frames to a daily log file, in one of the packet export formats, so the log can
 * be loaded back like an exported packet file.
 */
public class AX25Logger extends FileLogger
{
    /** format of the log records */
    private PacketExportMode logFileFormat;

    /** object stream over the open file, for the serialized format */
    private ObjectOutputStream objectOut = null;

    /** the file stream objectOut writes to */
    private OutputStream objectOutTarget = null;

    /**
     * @param baseName first part of the log file names, e.g. "AX25rcvd"
     */
    public AX25Logger(String baseName)
    {
        super(baseName);
        String fileType = YAAC.getPreferences().get("LogFormat", PacketExportMode.CSV.getFileType());
        logFileFormat = PacketExportMode.CSV;
        for (PacketExportMode pem : PacketExportMode.values())
        {
            if (pem.getFileType().equals(fileType))
            {
                logFileFormat = pem;
            }
        }
    }

    /**
     * @return format of the log records
     */
    public synchronized PacketExportMode getLogFileFormat()
    {
        return logFileFormat;
    }

    /**
     * Change the format of the log records; later records go to a file of the new type.
     *
     * @param pem new format
     */
    public synchronized void setLogFileFormat(PacketExportMode pem)
    {
        if (pem != logFileFormat)
        {
            close();
            logFileFormat = pem;
        }
    }

    /**
     * Append one frame to the log.
     *
     * @param frame the frame
     * @param rcptTime when the frame was received or sent
     */
    public synchronized void log(AX25Frame frame, Date rcptTime)
    {
        try
        {
            OutputStream out = getOutputStream(logFileFormat.getFileType());
            switch (logFileFormat)
            {
            case JAVA_SERIALIZED:
                if (objectOutTarget != out)
                {
                    objectOut = isAppending() ? new AppendingObjectOutputStream(out) : new ObjectOutputStream(out);
                    objectOutTarget = out;
                }
                objectOut.writeObject(frame);
                objectOut.flush();
                break;
            case CSV:
                SimpleDateFormat fmt = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss");
                fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                PrintStream ps = new PrintStream(out, false, "UTF-8");
                ps.print(fmt.format(rcptTime));
                ps.print(",\"");
                ps.print(frame.sender);
                ps.print('>');
                ps.print(frame.dest);
                if (frame.digipeaters != null)
                {
                    boolean wasUsed = false;
                    for (AX25Callsign digi : frame.digipeaters)
                    {
                        if (wasUsed && !digi.hasBeenRepeated())
                        {
                            ps.print('*');
                        }
                        ps.print(',');
                        ps.print(digi);
                        wasUsed = digi.hasBeenRepeated();
                    }
                    if (wasUsed)
                    {
                        ps.print('*'); // the last digipeater of the path was used
                    }
                }
                ps.print(':');
                ps.print(new String(frame.body, StandardCharsets.UTF_8));
                ps.println('"');
                ps.flush();
                break;
            case COUNTED_BINARY:
                java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream(64);
                frame.write(baos);
                DataOutputStream dos = new DataOutputStream(out);
                dos.writeLong(rcptTime.getTime());
                dos.writeShort(baos.size());
                baos.writeTo(dos);
                dos.flush();
                break;
            }
        }
        catch (IOException e)
        {
            System.out.println(new Date() + ": unable to log frame to " + baseName + " log: " + e);
            close();
        }
    }

    @Override
    public synchronized void close()
    {
        objectOut = null;
        objectOutTarget = null;
        super.close();
    }

    /**
     * Object stream that continues the stream already in a file instead of starting a new one.
     */
    private static class AppendingObjectOutputStream extends ObjectOutputStream
    {
        AppendingObjectOutputStream(OutputStream out) throws IOException
        {
            super(out);
        }

        @Override
        protected void writeStreamHeader() throws IOException
        {
            reset();
        }
    }
}
