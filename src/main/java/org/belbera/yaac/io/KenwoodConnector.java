package org.belbera.yaac.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.belbera.ax25.AX25Frame;

import gnu.io.SerialPort;

/**
 * Port to the TNC built into a Kenwood radio, on a serial port (RXTX), used as a receive-only
 * monitor: the TNC must be in packet mode (its TNC-2 style command mode); the port turns on
 * monitoring and hands each monitored packet line (SOURCE&gt;DEST,PATH:body) to the AX.25 stack.
 * The settings (type "Kenwood"): deviceName the serial port, baudRate its speed (8N1, no flow
 * control).
 */
public class KenwoodConnector extends TNCConnector implements Runnable
{
    /** port type name */
    public static final String TYPE_NAME = "Kenwood";

    /** configuration GUI class name */
    public static final String CONFIG_GUI = "org.belbera.yaac.*.io.KenwoodPortEditor";

    /**
     * Sent when the port opens: Ctrl-C leaves converse mode, then echo off, monitored headers
     * with their digipeaters and on one line with the body, and monitoring on.
     */
    private static final String STARTUP_COMMANDS = "\u0003\rECHO OFF\rMRPT ON\rHEADERLN OFF\rMONITOR ON\r";

    /** the TNC's command prompt */
    private static final String PROMPT = "cmd:";

    private SerialPort serialPort = null;

    private InputStream in = null;

    private volatile OutputStream out = null;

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
        if (!config.enabled)
        {
            return;
        }
        SerialPort sp = SerialTNCConnector.openSerialPort(currentCfg.deviceName, "YAAC(Kenwood," + currentCfg.deviceName + ')',
            currentCfg.baudRate, false);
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
     * Start the port on the streams of the radio: send the commands that turn on monitoring and
     * start reading the monitored packets.
     *
     * @param in the radio's output
     * @param out the radio's input
     * @throws IOException if the commands cannot be sent
     */
    void openStreams(InputStream in, OutputStream out) throws IOException
    {
        closing = false;
        this.in = in;
        this.out = out;
        out.write(STARTUP_COMMANDS.getBytes(StandardCharsets.US_ASCII));
        out.flush();
        rcvThread = new Thread(this, "KenwoodConnector(" + currentCfg.deviceName + ')');
        rcvThread.setDaemon(true);
        rcvThread.start();
        PortManager.firePortOpened(this);
    }

    /**
     * The receive thread: split the radio's output into lines and hand the packet lines to the
     * AX.25 stack.
     */
    @Override
    public void run()
    {
        InputStream is = in;
        String detail = "end of input";
        ByteArrayOutputStream line = new ByteArrayOutputStream(256);
        try
        {
            int b;
            while (!closing && (b = is.read()) >= 0)
            {
                if (b == '\r' || b == '\n')
                {
                    if (line.size() > 0)
                    {
                        handleLine(new String(line.toByteArray(), StandardCharsets.ISO_8859_1));
                        line.reset();
                    }
                }
                else
                {
                    line.write(b);
                }
            }
        }
        catch (IOException e)
        {
            detail = e.toString();
        }
        if (!closing && rcvThread == Thread.currentThread())
        {
            portFailed(detail);
        }
    }

    /**
     * Hand a monitored packet to the AX.25 stack; prompts and answers to commands are skipped.
     *
     * @param line a line of the radio's output, one character per byte
     */
    private void handleLine(String line)
    {
        while (line.startsWith(PROMPT))
        {
            line = line.substring(PROMPT.length());
        }
        AX25Frame frame;
        try
        {
            frame = MonitorFormat.parse(line);
        }
        catch (IllegalArgumentException e)
        {
            // an answer to a command, not a packet
            return;
        }
        ++stats.numRcvFrames;
        stats.numRcvBytes += line.length();
        receiveFrame(frame);
    }

    @Override
    public void close()
    {
        Thread t;
        SerialPort sp;
        synchronized (this)
        {
            if (out == null && serialPort == null)
            {
                return;
            }
            closing = true;
            t = rcvThread;
            rcvThread = null;
            sp = serialPort;
            serialPort = null;
            try
            {
                if (in != null)
                {
                    in.close();
                }
                if (out != null)
                {
                    out.close();
                }
            }
            catch (IOException e)
            {
                System.out.println(new Date() + ": error closing " + this + ": " + e);
            }
            in = null;
            out = null;
        }
        SerialTNCConnector.closeSerialPort(sp, t);
        fireReceiving(false);
        PortManager.firePortClosed(this);
    }

    @Override
    public boolean isOpen()
    {
        return out != null;
    }

    /**
     * @return 0x80 RF and 0x02 AX.25; the port does not transmit
     */
    @Override
    public int getCapabilities()
    {
        return 0x80 | 0x02;
    }

    @Override
    public String toString()
    {
        return TYPE_NAME + ": " + (currentCfg != null ? currentCfg.deviceName : "???");
    }
}
