package org.belbera.yaac.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.belbera.ax25.AX25Stack;

import gnu.io.SerialPort;

/**
 * Port to an NMEA-0183 GPS on a serial port (RXTX). The settings (type "Serial_GPS"): deviceName
 * the serial port, baudRate its speed, flowControlled for RTS/CTS; flags 4 marks the GPS as a
 * remote tracker named by callsign, shown with the 2-character symbol in filter (flags 2: as an
 * object); acceptableProtocolsMask selects the waypoint sentences sent to the GPS (0 none,
 * 1 $GPWPL, 2 $PKWDWPL).
 */
public class SerialGpsConnector extends AbstractGpsConnector implements Runnable
{
    /** port type name */
    public static final String TYPE_NAME = "Serial_GPS";

    /** configuration GUI class name */
    public static final String CONFIG_GUI = "org.belbera.yaac.*.io.SerialGpsPortEditor";

    /** longest sentence kept; NMEA allows 82 characters */
    private static final int MAX_LINE = 200;

    private SerialPort serialPort = null;

    private InputStream in = null;

    private volatile OutputStream os = null;

    /** true once close() was called */
    private volatile boolean closing = false;

    private Thread rcvThread = null;

    @Override
    public void configure(PortConfig config) throws IOException, IllegalArgumentException
    {
        if (!TYPE_NAME.equals(config.portType))
        {
            throw new IllegalArgumentException("invalid portType=" + config.portType);
        }
        close();
        setPortConfig(config);
        cachedToString = null;
        if (!config.enabled)
        {
            return;
        }
        SerialPort sp = SerialTNCConnector.openSerialPort(currentCfg.deviceName, "YAAC(GPS," + currentCfg.deviceName + ')',
            currentCfg.baudRate, currentCfg.flowControlled);
        serialPort = sp;
        try
        {
            openStreams(new CloseableWhileReadingSerialInputStream(sp), SerialTNCConnector.getOutputStream(sp));
        }
        catch (IOException e)
        {
            close();
            throw e;
        }
    }

    /**
     * Start the port on the streams of its device: read sentences and send heard positions to the
     * GPS as waypoints.
     *
     * @param in the device's input
     * @param out the device's output
     */
    void openStreams(InputStream in, OutputStream out)
    {
        this.in = in;
        os = out;
        closing = false;
        startQueueReader();
        rcvThread = new Thread(this, "SerialGpsConnector(" + currentCfg.deviceName + ')');
        rcvThread.setDaemon(true);
        rcvThread.setUncaughtExceptionHandler(this);
        rcvThread.start();
        // positions heard on the air go to the GPS as waypoints
        AX25Stack.getInstance().addAprsMessageListener(this);
        AX25Stack.getInstance().addParsedAX25MessageListener(this);
        PortManager.firePortOpened(this);
    }

    /**
     * The receive thread: split the input into sentences and queue them for the dispatcher.
     */
    @Override
    public void run()
    {
        InputStream is = in;
        String detail = "end of input";
        StringBuilder line = new StringBuilder(MAX_LINE);
        byte[] buf = new byte[256];
        try
        {
            int n;
            while (!closing && (n = is.read(buf, 0, buf.length)) >= 0)
            {
                stats.numRcvBytes += n;
                for (int i = 0; i < n; i++)
                {
                    char ch = (char)(buf[i] & 0xFF);
                    if ('\r' == ch || '\n' == ch)
                    {
                        if (line.length() > 0)
                        {
                            queueLine(line.toString());
                            line.setLength(0);
                            fireReceiving(false);
                        }
                    }
                    else if (line.length() < MAX_LINE)
                    {
                        if (line.length() == 0)
                        {
                            fireReceiving(true);
                        }
                        line.append(ch);
                    }
                }
            }
        }
        catch (IOException e)
        {
            detail = e.toString();
        }
        fireReceiving(false);
        if (!closing && rcvThread == Thread.currentThread())
        {
            portFailed(detail);
        }
    }

    /**
     * Hand one sentence to the dispatcher thread, waiting while it is behind.
     */
    private void queueLine(String line) throws IOException
    {
        ++stats.numRcvFrames;
        try
        {
            rtQueue.put(line);
        }
        catch (InterruptedException e)
        {
            throw new InterruptedIOException("interrupted while queueing " + line);
        }
        queuedButNotConsumed = true;
    }

    /**
     * Send text (waypoint sentences) to the GPS; nothing is sent while the port is closed.
     *
     * @param s the text
     */
    @Override
    public void write(String s)
    {
        OutputStream o = os;
        if (null == o)
        {
            return;
        }
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        fireTransmitting(true);
        try
        {
            synchronized (o)
            {
                o.write(b);
                o.flush();
            }
            stats.numXmtBytes += b.length;
            ++stats.numXmtFrames;
        }
        catch (IOException e)
        {
            System.out.println(new Date() + ": unable to send to " + this + ": " + e);
        }
        finally
        {
            fireTransmitting(false);
        }
    }

    @Override
    public void close()
    {
        Thread t;
        Thread d;
        SerialPort sp;
        synchronized (this)
        {
            if (serialPort == null && rcvThread == null)
            {
                return;
            }
            closing = true;
            AX25Stack.getInstance().removeAprsMessageListener(this);
            AX25Stack.getInstance().removeParsedAX25MessageListener(this);
            t = rcvThread;
            rcvThread = null;
            sp = serialPort;
            serialPort = null;
            os = null;
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    System.out.println(new Date() + ": error closing " + this + ": " + e);
                }
                in = null;
            }
            // an empty line stops the dispatcher
            d = dispatchThread;
            if (d != null)
            {
                rtQueue.clear();
                rtQueue.offer("");
            }
        }
        // let the receive thread leave its read before the port goes away, and the dispatcher
        // end before a new one may be started
        try
        {
            if (t != null && t != Thread.currentThread())
            {
                t.join(1000L);
            }
            if (d != null && d != Thread.currentThread())
            {
                d.join(1000L);
            }
        }
        catch (InterruptedException e)
        {
            // go on
        }
        if (sp != null)
        {
            sp.close();
        }
        fireReceiving(false);
        PortManager.firePortClosed(this);
    }

    @Override
    public boolean isOpen()
    {
        return serialPort != null;
    }

    @Override
    public String toString()
    {
        String s = cachedToString;
        if (null == s)
        {
            s = TYPE_NAME + ": " + (currentCfg != null ? currentCfg.deviceName : "???");
            if (currentCfg != null)
            {
                cachedToString = s;
            }
        }
        return s;
    }
}
