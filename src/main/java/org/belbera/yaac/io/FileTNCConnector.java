/*
 * Exchanges KISS frames with a TNC through a file opened for reading and writing. configure opens
 * the file, wraps it in an escaping output stream for sending, and starts a daemon reader thread
 * that decodes KISS bytes from the same file. sendFrame writes one framed data packet under the
 * object lock and then sleeps for the estimated air time. The reader thread runs a three-state
 * decoder into rcvBuf and hands each complete data frame to fireConsumeFrame. close clears kos,
 * which makes isOpen false, and clears raf, which ends the reader loop because that loop runs only
 * while raf is still the file it started with.
 */
package org.belbera.yaac.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.belbera.ax25.AX25Callsign;
import org.belbera.ax25.AX25Frame;
import org.belbera.ax25.TransmittingConnector;

/**
 * communicate via a file with a KISS TNC
 */
public class FileTNCConnector extends TNCConnector implements Runnable, TransmittingConnector {
    /**
     * port type name
     */
    public static final String TYPE_NAME = "File_TNC";

    /**
     * configuration GUI class name
     */
    public static final String CONFIG_GUI = "org.belbera.yaac.*.io.FileTNCPortEditor";

    /**
     * Mutable backing set, filled once in the static block below; BLANK_FIELDS is a read-only view
     * of it.
     */
    private static final EnumSet<PortConfig.Fields> x_BLANK_FIELDS = EnumSet.noneOf(PortConfig.Fields.class);

    static {
        x_BLANK_FIELDS.add(PortConfig.Fields.deviceName);
        x_BLANK_FIELDS.add(PortConfig.Fields.callsign);
    }

    /**
     * fields in config object not used by this PortConnector
     */
    public static final Set<PortConfig.Fields> BLANK_FIELDS = Collections.unmodifiableSet(x_BLANK_FIELDS);

    /**
     * Backing map for REQ_FIELDS; identity lookup is enough because enum constants are singletons.
     */
    private static final IdentityHashMap<PortConfig.Fields, PortConfig.RequireHints> x_REQ_FIELDS = new IdentityHashMap<PortConfig.Fields, PortConfig.RequireHints>();

    /**
     * hints for ConfigImporter to assist user in populating Cfg object
     */
    public static final Map<PortConfig.Fields, PortConfig.RequireHints> REQ_FIELDS = Collections.unmodifiableMap(x_REQ_FIELDS);

    static {
        x_REQ_FIELDS.put(PortConfig.Fields.deviceName, new PortConfig.RequireHints("ConfigImporter.filePath"));
        x_REQ_FIELDS.put(PortConfig.Fields.callsign, new PortConfig.RequireHints("ConfigImporter.callsign", PortConfig.HintType.CALLSIGN_SSID));
    }

    /**
     * Copied from cfg.transmitAllowed on each enabled configure and cleared by close; sendFrame
     * drops frames while it is false.
     */
    private boolean transmitEnabled = false;

    /**
     * Shared with the reader thread, which compares it on every byte against the file it captured,
     * so setting it to null stops that thread.
     */
    private RandomAccessFile raf = null;

    /**
     * path of the open file: the port's settings are edited in place, so they do not keep it
     */
    private String rafPath = null;

    /**
     * Non-null exactly while the port is open; all escaped frame bytes go through it to raf.
     */
    private KissEscapeOutputStream kos = null;


    /* (non-Javadoc)
      * @see org.belbera.yaac.io.PortConnector#configure(org.belbera.yaac.io.PortConfig)
      */
    @Override
    public void configure(PortConfig portConfig) throws IOException, IllegalArgumentException {
        if (!TYPE_NAME.equals(portConfig.portType))
            throw new IllegalArgumentException("invalid portType=" + portConfig.portType);
        PortConfig.Cfg cfg = portConfig.current();
        // Closes only an already open port that is being disabled or moved to another path;
        // re-enabling with the same path keeps the file and its reader thread.
        if (null != this.kos && null != this.portConfig && (!portConfig.enabled || !rafPath.equals(cfg.deviceName))) {
            close();
        }
        setPortConfig(portConfig);
        try {
            if (portConfig.enabled) {
                // When a file is already held, only transmit permission and callsign are refreshed
                // below, and no second reader is started.
                if (raf == null) {
                    raf = new RandomAccessFile(cfg.deviceName, "rw");
                    rafPath = cfg.deviceName;
                    System.out.println(new java.util.Date().toString() + ": opened FileTNC " + cfg.deviceName);
                    kos = new KissEscapeOutputStream(raf, (currentCfg.flags & 0x20) != 0);
                    // Resets the decoder so the new reader does not resume inside a frame left by
                    // an earlier file.
                    curState = RcvState.IDLE;
                    // raf is assigned before start, so the thread captures this file as its own.
                    Thread t = new Thread(this, "FileTNC reader for " + cfg.deviceName);
                    t.setDaemon(true);
                    t.start();
                }
                transmitEnabled = cfg.transmitAllowed;
                // An empty callsign leaves any earlier port address in place.
                if (cfg.callsign.length() > 0) {
                    this.setPortAddress(new AX25Callsign(cfg.callsign));
                }
                // Fired on every enabled configure, including one that kept the already open file.
                PortManager.firePortOpened(this);
            }
        } catch (Exception e) {
            System.out.println(new java.util.Date().toString() + ": failed to open SerialTNC " + cfg.deviceName + ": ");
            e.printStackTrace(System.out);
            throw new IOException("unable to open or configure port " + cfg.deviceName, e);
        }
    }

    /* (non-Javadoc)
      * @see org.belbera.yaac.io.PortConnector#isOpen()
      */
    @Override
    public boolean isOpen() {
        return (null != kos);
    }

    /* (non-Javadoc)
      * @see org.belbera.yaac.io.TNCConnector#sendFrame(org.belbera.ax25.AX25Frame)
      */
    @Override
    public synchronized void sendFrame(AX25Frame frame) throws IOException {
        // Frames are silently dropped when the port is closed or transmit is not allowed; being
        // synchronized, a send cannot overlap close clearing kos.
        if (null != kos && transmitEnabled) {
            fireTransmitting(true);
            if (null == frame.sender || (null != frame.sourcePort && frame.sourcePort.hasCapability(4))) {
                // if we have a non-multidropped SerialTNCConnector, use it as the sender when we
                // don't know any better
                frame.sender = new AX25Callsign(currentCfg.callsign);
            }
            // Counts only bytes that pass through kos, so the two FENDs written straight to raf
            // are excluded.
            kos.resetByteCount();
            try {
                // FEND goes to raf directly because writing it through kos would escape it.
                raf.write(KissEscapeOutputStream.FEND);
                // A type byte of 0 is a KISS data frame for TNC port 0.
                kos.write(0); // KISS data frame
                frame.write(kos);
                raf.write(KissEscapeOutputStream.FEND);
            } catch (IOException e) {
                // Clears the transmitting indicator before rethrowing, so a failed frame is not
                // counted or logged.
                fireTransmitting(false);
                throw e;
            }
            int byteCount = kos.getByteCount();
            stats.numXmtBytes += byteCount;
            ++stats.numXmtFrames;
            Transmitter.getInstance().logTransmittedPacket(frame);
            // Estimated air time in milliseconds, with 10 bytes of overhead; e.g. 0.8 per byte and
            // 50 bytes gives (int)(0.8*60) = 48 ms. The sleep holds the lock, so other sends and
            // close wait for it.
            int extraSendTimeNeeded = (int) (getRFSendTimePerByte() * (byteCount + 10));
            try {
                Thread.sleep(extraSendTimeNeeded);
            } catch (InterruptedException e) {
                //
            }
            fireTransmitting(false);
        }
    }

    /**
     * IDLE waits for a FEND, IN_FRAME collects bytes, IN_ESC follows a FESC and decodes the next
     * byte.
     */
    enum RcvState {IDLE, IN_FRAME, IN_ESC}

    private RcvState curState = RcvState.IDLE;

    /**
     * Holds the KISS type byte at index 0 followed by the payload; frames longer than 4096 bytes
     * are discarded.
     */
    private byte[] rcvBuf = new byte[4096];

    /**
     * Number of bytes stored for the current frame, which is also the next write index.
     */
    private int wEnd = 0;

    /**
     * -1 means no byte of the current frame has arrived yet; otherwise the time its first byte was
     * read.
     */
    private transient long frameStartTime = -1L;

    /**
     * Append a byte to the receive buffer. If the frame does not fit in the
     * buffer, it is discarded and the receiver waits for the next frame start.
     * @param b byte value to append
     * @return true if the byte was stored
     */
    private boolean appendRcvByte(int b) {
        // On overflow the state becomes IDLE, so the rest of the frame is skipped until the next
        // FEND; e.g. the 4097th byte triggers the discard.
        if (wEnd >= rcvBuf.length) {
            System.out.println(new Date().toString() + ": FileTNCConnector discarding overlong KISS frame");
            ++stats.numBadRcvFrames;
            curState = RcvState.IDLE;
            wEnd = 0;
            frameStartTime = -1L;
            fireReceiving(false);
            return false;
        }
        rcvBuf[wEnd++] = (byte) b;
        return true;
    }

    /*
      * (non-Javadoc)
      * @see java.lang.Runnable#run()
      */
    @Override
    public void run() {
        final RandomAccessFile file = raf; // this reader ends once its own file is closed, even if another is opened
        // The outer loop restarts reading after an exception, but only while this thread's file is
        // still the open one.
        while (null != file && raf == file) {
            try {
                while (raf == file) {
                    int newData = file.read();
                    // At end of file it polls every 100 ms, so data appended to the file later is
                    // still read.
                    if (newData < 0) {
                        Thread.sleep(100L); // end of file: wait for more data
                        continue;
                    }
                    switch (curState) {
                        case IDLE:
                            // Only a FEND leaves IDLE; any other byte is noise between frames.
                            if (KissEscapeOutputStream.FEND == newData) {
                                curState = RcvState.IN_FRAME;
                                wEnd = 0;
                            }
                            break; // ignore everything else
                        case IN_ESC:
                            int unescaped;
                            switch (newData) {
                                // TFEND and TFESC become FEND and FESC; any other byte after FESC
                                // is stored unchanged.
                                case KissEscapeOutputStream.TFEND:
                                    unescaped = KissEscapeOutputStream.FEND;
                                    break;
                                case KissEscapeOutputStream.TFESC:
                                    unescaped = KissEscapeOutputStream.FESC;
                                    break;
                                default:
                                    unescaped = newData;
                                    break;
                            }
                            // The state is set before appending, so an overflow's switch to IDLE
                            // is not overwritten.
                            curState = RcvState.IN_FRAME;
                            appendRcvByte(unescaped);
                            break;
                        case IN_FRAME:
                            switch (newData) {
                                case KissEscapeOutputStream.FEND:
                                    // ignore empty frames
                                    if (wEnd > 1) {
                                        // The low nibble of the type byte selects the command and
                                        // 0 means data; the high nibble, the TNC port, is not
                                        // checked, so data from any port is accepted.
                                        if ((rcvBuf[0] & 0x0f) == 0) // is it data frame?  if not ignore it
                                        {
                                            long now = System.currentTimeMillis();
                                            long transTime = now - frameStartTime;
                                            // Warns above 5 ms per byte; e.g. a 100-byte frame
                                            // taking over 500 ms is logged.
                                            if (transTime > wEnd * 5L) {
                                                System.out.println(new Date(now).toString() + ':' + currentCfg.deviceName + ": excessive time " + transTime + "msec to receive " + wEnd + "-byte frame");
                                            }
                                            AX25Frame frame = null;
                                            try {
                                                // Passes the payload without the type byte, together
                                                // with the time the frame began; rcvBuf is
                                                // overwritten by the next frame once this returns.
                                                frame = fireConsumeFrame(rcvBuf, 1, wEnd - 1, frameStartTime);
                                            } catch (Exception e) {
                                                // guess it must not have been a valid AX.25 frame
                                                System.out.println(new Date().toString() + ": FileTNCConnector unable to handle " + (wEnd - 1) + "-byte frame:");
                                                // Hex dump of the payload without leading zeros, so
                                                // 0x05 prints as "5".
                                                StringBuilder b = new StringBuilder(wEnd * 2);
                                                for (int i = 1; i < wEnd; i++) {
                                                    byte ch = rcvBuf[i];
                                                    b.append(' ').append(Integer.toHexString(ch & 0xff));
                                                }
                                                System.out.println(b.toString());
                                                e.printStackTrace(System.out);
                                                ++stats.numBadRcvFrames;
                                            }
                                            long afterConsume = System.currentTimeMillis();
                                            long consumeTime = afterConsume - now;
                                            if (consumeTime > 1L) {
                                                System.out.println(new java.util.Date(afterConsume).toString() + ':' + currentCfg.deviceName + ": excessive time " + consumeTime + "msec to queue " + wEnd + "-byte frame " + frame);
                                            }
                                        } else {
                                            System.out.println("*** discarding type=" + Integer.toHexString(rcvBuf[0] & 0xff) + " KISS frame len=" + (wEnd - 1));
                                        }
                                        // Counts every non-empty frame, including non-data frames
                                        // and ones that failed to decode.
                                        ++stats.numRcvFrames;
                                        stats.numRcvBytes += (wEnd - 1);
                                    }
                                    // The state stays IN_FRAME, so this closing FEND also opens
                                    // the next frame; back-to-back FENDs give empty frames that
                                    // are skipped.
                                    wEnd = 0; // start a new frame
                                    frameStartTime = -1L;
                                    fireReceiving(false);
                                    break;
                                case KissEscapeOutputStream.FESC:
                                    // A frame that starts with an escape also starts the timer and
                                    // the receiving indicator.
                                    if (-1L == frameStartTime) {
                                        frameStartTime = System.currentTimeMillis();
                                        fireReceiving(true);
                                    }
                                    curState = RcvState.IN_ESC;
                                    break;
                                default:
                                    long now = System.currentTimeMillis();
                                    // Timing starts at the first byte after a FEND, which is the
                                    // type byte.
                                    if (-1L == frameStartTime) {
                                        frameStartTime = now;
                                        fireReceiving(true);
                                    } else if (now - frameStartTime > 60000L) {
                                        // this frame is too old
                                    }
                                    appendRcvByte(newData);
                                    break;
                            }
                    }
                }
            } catch (Throwable e) {
                // Any Throwable drops the partial frame by returning to IDLE; the next FEND resets
                // wEnd.
                ++stats.numBadRcvFrames;
                System.out.println(new Date().toString() + ": unhandled exception in FileTNCConnector");
                e.printStackTrace(System.out);
                curState = RcvState.IDLE;
            }
        }
    }

    /*
      * (non-Javadoc)
      * @see org.belbera.yaac.io.PortConnector#close()
      */
    @Override
    public void close() {
        // Does nothing when no file is open.
        if (null != raf) {
            // Locks so a send in progress finishes before the stream is cleared.
            synchronized (this) {
                if (null != kos) {
                    kos = null;
                }
                try {
                    raf.close();
                    // This is what ends the reader thread's loops.
                    raf = null;
                } catch (IOException e) {
                    System.out.print("error closing TNC file: ");
                    e.printStackTrace(System.out);
                }
                transmitEnabled = false;
                fireReceiving(false);
                fireTransmitting(false);
            }
            // Fired outside the lock and only when a file was open.
            PortManager.firePortClosed(this);
        }
    }

    /*
      * (non-Javadoc)
      * @see org.belbera.yaac.io.PortConnector#toString()
      */
    @Override
    public String toString() {
        // Shows the configured path, or "???" before the port is configured.
        return TYPE_NAME + ": " + (null == currentCfg ? "???" : currentCfg.deviceName) + '[' + getCallsign() + ']';
    }

    /* (non-Javadoc)
      * @see org.belbera.yaac.io.PortConnector#getCapabilities()
      */
    @Override
    public int getCapabilities() {
        // Starts from a fixed capability set and ORs in bits for transmit permission, two
        // protocol-mask bits and flag bit 1 of the current config.
        int cap = 130;
        PortConfig.Cfg cfg;
        if ((cfg = currentCfg) != null) {
            if (cfg.transmitAllowed)
                cap |= 1;
            if ((cfg.acceptableProtocolsMask & 2) != 0)
                cap |= 0x100;
            if ((cfg.acceptableProtocolsMask & 4) != 0)
                cap |= 0x800;
            if ((cfg.flags & 1) != 0)
                cap |= 0x200;
        }
        return cap;
    }
}
