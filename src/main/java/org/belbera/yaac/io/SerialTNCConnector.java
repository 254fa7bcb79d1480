package org.belbera.yaac.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimerTask;

import org.belbera.ax25.AX25Callsign;
import org.belbera.ax25.AX25Frame;
import org.belbera.ax25.TransmittingConnector;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

/**
 * Port to a TNC in KISS mode on a serial port (RXTX). The settings (type "Serial_TNC"):
 * deviceName the serial port, baudRate its speed (0 leaves the speed alone), flowControlled for
 * RTS/CTS, filter the command that puts the TNC into KISS mode (with \r for a carriage return and
 * \w for a one-second pause), callsign, transmitAllowed, acceptableProtocolsMask and the timeslot
 * settings.
 */
public class SerialTNCConnector extends TNCConnector implements Runnable, TransmittingConnector
{
    /** port type name */
    public static final String TYPE_NAME = "Serial_TNC";

    /** configuration GUI class name */
    public static final String CONFIG_GUI = "org.belbera.yaac.*.io.SerialTNCPortEditor";

    /** the pause \w stands for in the KISS start-up command (msec) */
    private static final long STARTUP_PAUSE = 1000L;

    private SerialPort serialPort = null;

    private InputStream in = null;

    private OutputStream os = null;

    private volatile KissEscapeOutputStream kos = null;

    /** true once close() was called */
    private volatile boolean closing = false;

    private Thread rcvThread = null;

    private KissEscapeOutputStream.RcvState curState = KissEscapeOutputStream.RcvState.IDLE;

    private final byte[] rcvBuf = new byte[4096];

    private int wEnd = 0;

    private long frameStartTime = -1L;

    /** frames waiting for the port's timeslot */
    private final ArrayList<AX25Frame> slotQueue = new ArrayList<AX25Frame>();

    /** sends the waiting frames at the start of each timeslot, or null without timeslots */
    private TimerTask slotTask = null;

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
        SerialPort sp = openSerialPort(currentCfg.deviceName, "YAAC(SerialTNC," + currentCfg.deviceName + ')',
            currentCfg.baudRate, currentCfg.flowControlled);
        serialPort = sp;
        try
        {
            openStreams(new CloseableWhileReadingSerialInputStream(sp), getOutputStream(sp));
        }
        catch (IOException e)
        {
            close();
            throw e;
        }
    }

    /**
     * Look up a serial port.
     *
     * @param deviceName name of the port
     * @return the port's identifier
     * @throws NoSuchPortException if there is no such port
     */
    public static CommPortIdentifier getPortIdentifier(String deviceName) throws NoSuchPortException
    {
        return CommPortIdentifier.getPortIdentifier(deviceName);
    }

    /**
     * Open a serial port with 8 data bits, 1 stop bit and no parity.
     *
     * @param deviceName name of the port
     * @param owner name the port is opened under
     * @param baudRate speed, or 0 to leave it alone
     * @param flowControlled true for RTS/CTS flow control
     * @return the open port
     * @throws IOException if the port does not exist, is in use or cannot be set up
     */
    static SerialPort openSerialPort(String deviceName, String owner, int baudRate, boolean flowControlled) throws IOException
    {
        SerialPort sp;
        try
        {
            sp = (SerialPort)getPortIdentifier(deviceName).open(owner, 2000);
        }
        catch (NoSuchPortException e)
        {
            throw new IOException("no serial port " + deviceName, e);
        }
        catch (PortInUseException e)
        {
            throw new IOException("serial port " + deviceName + " is in use by " + e.currentOwner, e);
        }
        catch (LinkageError e)
        {
            throw new IOException("no serial port support (RXTX native library) for " + deviceName, e);
        }
        try
        {
            if (baudRate != 0)
            {
                sp.setSerialPortParams(baudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            }
            sp.setFlowControlMode(flowControlled ? SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT
                : SerialPort.FLOWCONTROL_NONE);
        }
        catch (UnsupportedCommOperationException e)
        {
            sp.close();
            throw new IOException("unable to set up serial port " + deviceName + ": " + e.getMessage(), e);
        }
        System.out.println(new Date() + ": opened serial port " + deviceName + " at " + baudRate + " baud");
        return sp;
    }

    /**
     * Close a serial port once its receive thread has left its read (waiting at most a second).
     *
     * @param sp the port, or null
     * @param t the port's receive thread, or null
     */
    static void closeSerialPort(SerialPort sp, Thread t)
    {
        if (t != null && t != Thread.currentThread())
        {
            try
            {
                t.join(1000L);
            }
            catch (InterruptedException e)
            {
                // go on
            }
        }
        if (sp != null)
        {
            sp.close();
        }
    }

    /**
     * @param sp an open serial port
     * @return the port's output stream
     * @throws IOException if the port has no output stream
     */
    public static OutputStream getOutputStream(SerialPort sp) throws IOException
    {
        return sp.getOutputStream();
    }

    /**
     * Start the port on the streams of its device: send the KISS start-up command, start reading
     * frames and, with timeslots, start the timeslot timer.
     *
     * @param in the device's input
     * @param out the device's output
     * @throws IOException if the start-up command cannot be sent
     */
    void openStreams(InputStream in, OutputStream out) throws IOException
    {
        closing = false;
        if (currentCfg.callsign.length() > 0)
        {
            setPortAddress(new AX25Callsign(currentCfg.callsign));
        }
        this.in = in;
        os = new NonshareableBufferedOutputStream(out, 1024);
        sendStartupCommand(currentCfg.filter);
        curState = KissEscapeOutputStream.RcvState.IDLE;
        rcvThread = new Thread(this, "SerialTNCConnector(" + currentCfg.deviceName + ')');
        rcvThread.setDaemon(true);
        rcvThread.start();
        kos = new KissEscapeOutputStream(os, false);
        if (currentCfg.timeslotCycleLength > 0)
        {
            long cycle = currentCfg.timeslotCycleLength * 1000L;
            long first = (System.currentTimeMillis() / cycle + 1) * cycle + currentCfg.timeslotOffset * 1000L;
            slotTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    sendSlot();
                }
            };
            timeslotTimer.scheduleAtFixedRate(slotTask, new Date(first), cycle);
        }
        PortManager.firePortOpened(this);
    }

    /**
     * Send the command that puts the TNC into KISS mode: "\r" is sent as a carriage return,
     * "\w" waits a second, everything else is sent as it is.
     *
     * @param cmd the command, or "" for a TNC that is always in KISS mode
     * @throws IOException if the device fails
     */
    private void sendStartupCommand(String cmd) throws IOException
    {
        for (int i = 0; i < cmd.length(); i++)
        {
            char ch = cmd.charAt(i);
            if (ch == '\\' && i + 1 < cmd.length() && (cmd.charAt(i + 1) == 'r' || cmd.charAt(i + 1) == 'w'))
            {
                if (cmd.charAt(++i) == 'r')
                {
                    os.write('\r');
                }
                else
                {
                    os.flush();
                    try
                    {
                        Thread.sleep(STARTUP_PAUSE);
                    }
                    catch (InterruptedException e)
                    {
                        // go on
                    }
                }
            }
            else
            {
                os.write(ch);
            }
        }
        os.flush();
    }

    /**
     * The receive thread: take KISS frames apart and hand the data frames to the AX.25 stack.
     */
    @Override
    public void run()
    {
        InputStream is = in;
        String detail = "end of input";
        try
        {
            int b;
            while (!closing && (b = is.read()) >= 0)
            {
                receiveByte(b);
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

    private void receiveByte(int b)
    {
        switch (curState)
        {
            case IDLE:
                if (b == KissEscapeOutputStream.FEND)
                {
                    curState = KissEscapeOutputStream.RcvState.IN_FRAME;
                    wEnd = 0;
                }
                break;
            case IN_ESC:
                curState = KissEscapeOutputStream.RcvState.IN_FRAME;
                addRcvByte(b == KissEscapeOutputStream.TFEND ? KissEscapeOutputStream.FEND
                    : b == KissEscapeOutputStream.TFESC ? KissEscapeOutputStream.FESC : b);
                break;
            case IN_FRAME:
                if (b == KissEscapeOutputStream.FEND)
                {
                    if (wEnd > 1)
                    {
                        frameReceived();
                    }
                    wEnd = 0;
                    frameStartTime = -1L;
                    fireReceiving(false);
                }
                else if (b == KissEscapeOutputStream.FESC)
                {
                    curState = KissEscapeOutputStream.RcvState.IN_ESC;
                }
                else
                {
                    addRcvByte(b);
                }
                break;
        }
    }

    private void addRcvByte(int b)
    {
        if (frameStartTime == -1L)
        {
            frameStartTime = System.currentTimeMillis();
            fireReceiving(true);
        }
        if (wEnd < rcvBuf.length)
        {
            rcvBuf[wEnd++] = (byte)b;
        }
        else
        {
            System.out.println(new Date() + ": " + currentCfg.deviceName + ": discarding overlong KISS frame");
            ++stats.numBadRcvFrames;
            wEnd = 0;
            frameStartTime = -1L;
            fireReceiving(false);
            curState = KissEscapeOutputStream.RcvState.IDLE;
        }
    }

    /**
     * A KISS frame has been received whole: hand a data frame (command 0) to the AX.25 stack.
     */
    private void frameReceived()
    {
        ++stats.numRcvFrames;
        stats.numRcvBytes += wEnd - 1;
        if ((rcvBuf[0] & 0x0F) != 0)
        {
            System.out.println(new Date() + ": " + this + ": discarding type=" + Integer.toHexString(rcvBuf[0] & 0xFF) + " KISS frame");
            return;
        }
        try
        {
            fireConsumeFrame(rcvBuf, 1, wEnd - 1, frameStartTime);
        }
        catch (RuntimeException e)
        {
            ++stats.numBadRcvFrames;
            System.out.println(new Date() + ": " + this + ": unable to handle " + (wEnd - 1) + "-byte frame: " + e);
        }
    }

    @Override
    public void sendFrame(AX25Frame frame) throws IOException
    {
        if (kos == null || !currentCfg.transmitAllowed)
        {
            return;
        }
        if (slotTask != null)
        {
            synchronized (slotQueue)
            {
                if (!slotQueue.contains(frame))
                {
                    slotQueue.add(frame);
                }
            }
        }
        else
        {
            sendFrameNow(frame);
        }
    }

    /**
     * Send the frames waiting for the timeslot, for as long as the slot lasts.
     */
    private void sendSlot()
    {
        long endOfSlot = currentCfg.timeslotLength > 0 ? System.currentTimeMillis() + currentCfg.timeslotLength * 1000L : Long.MAX_VALUE;
        while (System.currentTimeMillis() < endOfSlot)
        {
            AX25Frame frame;
            synchronized (slotQueue)
            {
                if (slotQueue.isEmpty())
                {
                    return;
                }
                frame = slotQueue.remove(0);
            }
            try
            {
                sendFrameNow(frame);
            }
            catch (IOException e)
            {
                System.out.println(new Date() + ": unable to send on " + this + ": " + e);
                return;
            }
        }
    }

    /**
     * Send a frame as a KISS data frame, then wait the time the TNC needs to put it on the air.
     *
     * @param frame the frame
     * @throws IOException if the device fails
     */
    private synchronized void sendFrameNow(AX25Frame frame) throws IOException
    {
        KissEscapeOutputStream k = kos;
        if (k == null)
        {
            return;
        }
        fireTransmitting(true);
        try
        {
            if (frame.sender == null)
            {
                frame.sender = new AX25Callsign(currentCfg.callsign);
                frame.sender.h_c = !frame.dest.h_c;
            }
            k.resetByteCount();
            os.write(KissEscapeOutputStream.FEND);
            k.write(0);
            frame.write(k);
            os.write(KissEscapeOutputStream.FEND);
            os.flush();
            int byteCount = k.getByteCount();
            stats.numXmtBytes += byteCount;
            ++stats.numXmtFrames;
            Transmitter.getInstance().logTransmittedPacket(frame);
            try
            {
                Thread.sleep((long)(getRFSendTimePerByte() * (byteCount + 10)));
            }
            catch (InterruptedException e)
            {
                // go on
            }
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
        SerialPort sp;
        synchronized (this)
        {
            if (kos == null && serialPort == null && rcvThread == null)
            {
                return;
            }
            closing = true;
            kos = null;
            if (slotTask != null)
            {
                slotTask.cancel();
                slotTask = null;
            }
            synchronized (slotQueue)
            {
                slotQueue.clear();
            }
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
                if (os != null)
                {
                    os.close();
                }
            }
            catch (IOException e)
            {
                System.out.println(new Date() + ": error closing " + this + ": " + e);
            }
            in = null;
            os = null;
        }
        closeSerialPort(sp, t);
        fireReceiving(false);
        fireTransmitting(false);
        PortManager.firePortClosed(this);
    }

    @Override
    public boolean isOpen()
    {
        return kos != null;
    }

    /**
     * @return 0x80 RF, 0x04 serial TNC, 0x02 AX.25, plus 0x01 when it may transmit and the
     *         protocol bits
     */
    @Override
    public int getCapabilities()
    {
        int cap = 0x80 | 0x04 | 0x02;
        PortConfig.Cfg cfg = currentCfg;
        if (cfg != null)
        {
            if (cfg.transmitAllowed)
            {
                cap |= 0x01;
            }
            if ((cfg.acceptableProtocolsMask & 0x02) != 0)
            {
                cap |= 0x100;
            }
            if ((cfg.acceptableProtocolsMask & 0x04) != 0)
            {
                cap |= 0x800;
            }
        }
        return cap;
    }

    @Override
    public String toString()
    {
        return TYPE_NAME + ": " + (currentCfg != null ? currentCfg.deviceName : "???") + '[' + getCallsign() + ']';
    }
}
