/*
 * Connects to a GPSD server over TCP and feeds its JSON reports to GPSDistributor. configure
 * closes any existing connection, resolves the host (falling back on the last list that led to a
 * connection), picks an address, connects and starts a daemon reader thread. That thread parses
 * one JSON object at a time, answers the VERSION greeting with a WATCH request and forwards TPV
 * and SKY reports as local GPS data or tagged with the configured callsign. closeInternal runs
 * from close, from a reconfigure or when the reader ends; it nulls socket and reader, which stops
 * the thread and makes a second call skip the socket close and the closed event.
 */
package org.belbera.yaac.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.belbera.util.DebugCtl;
import org.belbera.util.UTF8StreamReader;
import org.belbera.yaac.core.provider.CoreProvider;
import org.belbera.yaac.gps.GPSDistributor;
import org.belbera.yaac.util.Json;

/**
 * connect YAAC to receive GPS data from a GPSD server
 */
public class GpsdConnector extends PortConnector implements Runnable, Thread.UncaughtExceptionHandler {
    /**
     * port type name
     */
    public static final String TYPE_NAME = "GPSD";

    /**
     * configuration GUI class name
     */
    public static final String CONFIG_GUI = "org.belbera.yaac.*.io.GpsdPortEditor";

    /**
     * fields in config object not used by this PortConnector
     */
    public static final Set<PortConfig.Fields> BLANK_FIELDS = Collections.unmodifiableSet(EnumSet.noneOf(PortConfig.Fields.class));

    private static final IdentityHashMap<PortConfig.Fields, PortConfig.RequireHints> x_REQ_FIELDS = new IdentityHashMap<PortConfig.Fields, PortConfig.RequireHints>();

    /**
     * hints for ConfigImporter to assist user in populating Cfg object
     */
    public static final Map<PortConfig.Fields, PortConfig.RequireHints> REQ_FIELDS = Collections.unmodifiableMap(x_REQ_FIELDS);

    static {
        x_REQ_FIELDS.put(PortConfig.Fields.deviceName, new PortConfig.RequireHints("ConfigImporter.networkHostLocal", PortConfig.HintType.LOCALHOST));
    }

    /**
     * The baudRate field holds the TCP port; 2947 is GPSD's standard port, and the host defaults
     * to localhost.
     */
    public static void fillinConfigDefaults(PortConfig.Cfg cfg) {
        if (cfg.baudRate == 0)
            cfg.baudRate = 2947;
        if (null == cfg.deviceName || cfg.deviceName.length() == 0)
            cfg.deviceName = "localhost";
    }

    /**
     * Non-null while connected; assigned only after a successful connect.
     */
    private transient Socket socket;

    /**
     * Address list from the last lookup that led to a connection, reused when a later lookup
     * fails; reset when a different PortConfig is given.
     */
    private transient InetAddress[] savedAddressLookup = null;

    /**
     * Current receiver thread; only the thread matching this field closes the connection when it
     * ends.
     */
    private transient Thread rcvThread;

    private transient InputStream sis;

    /**
     * Counts bytes read so each message's size can be added to the receive statistics.
     */
    private transient CountingInputStreamForSockets cis;

    private transient NonshareableBufferedPrintStream ps;

    /**
     * Volatile because the receiver loop polls it while other threads null or replace it; non-null
     * means open.
     */
    private transient volatile Reader reader;

    /**
     * Set once GPSD confirms the WATCH, so closeInternal knows to send a disabling WATCH.
     */
    private transient boolean watching;

    /* (non-Javadoc)
      * @see org.belbera.yaac.io.PortConnector#configure(org.belbera.yaac.io.PortConfig)
      */
    @Override
    public void configure(PortConfig config) throws IOException, IllegalArgumentException {
        if (!TYPE_NAME.equals(config.portType))
            throw new IllegalArgumentException("invalid portType=" + config.portType);
        if (null != socket) {
            // The enabled flag is false only while the old connection is closed, then restored,
            // followed by a one-second pause before reconnecting.
            boolean oldEnabled = portConfig.enabled;
            portConfig.enabled = false;
            closeInternal();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                //
            }
            portConfig.enabled = oldEnabled;
        }
        if (portConfig != config) {
            savedAddressLookup = null; // start over with address lookup
        }
        setPortConfig(config);
        if (config.enabled) {
            Socket tmpSocket = new Socket();
            tmpSocket.setTcpNoDelay(true);
            // Raises the receive buffer to at least 0x4000 (16384) bytes.
            int oldReceiveBufferSize = tmpSocket.getReceiveBufferSize();
            System.out.println("old socket rcvBuf=" + oldReceiveBufferSize);
            if (oldReceiveBufferSize < 0x4000)
                tmpSocket.setReceiveBufferSize(0x4000);
            // lookup host name (possibly blocking)
            InetAddress[] hostAddressArray = null;
            try {
                hostAddressArray = InetAddress.getAllByName(currentCfg.deviceName);
            } catch (UnknownHostException e) {
                // fall back on the previous lookup, if any
                if (null != savedAddressLookup) {
                    System.out.println(new java.util.Date().toString() + ": unable to lookup IP address for " + currentCfg.deviceName + ", using old lookup");
                    hostAddressArray = savedAddressLookup;
                }
            }
            // With no lookup and no saved fallback it throws before connecting, leaving the port
            // closed.
            if (null == hostAddressArray)
                throw new UnknownHostException(currentCfg.deviceName);
            // take first address if there's only 1, otherwise randomly pick one
            InetAddress inetAddress;
            // Picks a random address among several; if IPv4 is forced and the pick is not IPv4, it
            // scans forward with wrap-around for one. E.g. with three addresses and index 2 IPv6,
            // it tries 0 then 1; if none is IPv4 the random pick is kept.
            if (hostAddressArray.length > 1) {
                Random random = new Random();
                int idx = random.nextInt(hostAddressArray.length);
                inetAddress = hostAddressArray[idx];
                boolean ipv4Forced = CoreProvider.isIPv4Forced();
                if (ipv4Forced && !(inetAddress instanceof Inet4Address)) {
                    // find following address with IPv4 if possible
                    for (int ptr = (idx + 1) % hostAddressArray.length; ptr != idx; ptr = (ptr + 1) % hostAddressArray.length) {
                        if (hostAddressArray[ptr] instanceof Inet4Address) {
                            inetAddress = hostAddressArray[ptr];
                            break;
                        }
                    }
                }
            } else
                inetAddress = hostAddressArray[0];
            InetSocketAddress remoteSocketAddress = new InetSocketAddress(inetAddress, currentCfg.baudRate);
            System.out.println(new java.util.Date().toString() + ": opening socket to GPSD @ " + remoteSocketAddress);
            // Connects with a 4000 ms timeout; failure throws before any connection field is set,
            // so isOpen stays false.
            tmpSocket.connect(remoteSocketAddress, 4000);
            int rcvBufSize = tmpSocket.getReceiveBufferSize();
            System.out.println("updated socket rcvBuf=" + rcvBufSize);
            sis  = tmpSocket.getInputStream();
            this.reader = new UTF8StreamReader(this.cis = new CountingInputStreamForSockets(sis));
            ps = new NonshareableBufferedPrintStream(tmpSocket.getOutputStream(), 256);
            // Saved only after the connect succeeded.
            savedAddressLookup = hostAddressArray;
            rcvThread = new Thread(this, "GpsdConnector(" + currentCfg.deviceName + ':' + currentCfg.baudRate + ')');
            rcvThread.setDaemon(true);
            rcvThread.setPriority(Thread.NORM_PRIORITY + 1);
            rcvThread.setUncaughtExceptionHandler(this);
            // socket is set just before the thread starts, so a failure earlier leaves configure's
            // close check skipped on the next call.
            socket = tmpSocket;
            rcvThread.start();
            Thread.yield();
            PortManager.firePortOpened(this);
        }
    }

    /* (non-Javadoc)
      * @see org.belbera.yaac.io.PortConnector#isOpen()
      */
    @Override
    public boolean isOpen() {
        return (null != reader);
    }

    /* (non-Javadoc)
      * @see java.lang.Runnable#run()
      */
    @Override
    public void run() {
        // read JSON messages from GPSD and process them
        GPSDistributor dist = GPSDistributor.getInstance();
        String source;
        boolean isLocal;
        // Flag bit 4 clear means the reports are used as the local GPS; otherwise they are tagged
        // with the callsign.
        if ((currentCfg.flags & 4) == 0) {
            // use as local GPS
            source = "--local GPSD--";
            isLocal = true;
        } else {
            source = currentCfg.callsign;
            isLocal = false;
        }
        // The loop runs only while this.reader is still the reader captured here; closeInternal or
        // a reconfigure changes it.
        Reader rdr = this.reader;
        try {
            while (this.reader == rdr) {
                fireReceiving(true);
                // The byte-count difference around each decode gives that message's size.
                long oldCount = cis.getByteCount();
                Map<String, Object> jsonMsg = Json.decodeJSON(rdr, this);
                stats.numRcvBytes += cis.getByteCount() - oldCount;
                ++stats.numRcvFrames;
                fireReceiving(false);
                String clazz = (String) jsonMsg.get("class");
                if ("TPV".equals(clazz)) {
                    dist.extractGpsdJsonInfo(jsonMsg, isLocal, source);
                } else if ("SKY".equals(clazz)) {
                    dist.extractGpsdJsonInfo(jsonMsg, isLocal, source);
                } else if ("VERSION".equals(clazz)) {
                    // GPSD sends VERSION first on connecting; the reply asks it to stream JSON
                    // reports.
                    ps.println("?WATCH={\"enable\":true,\"json\":true}");
                    ps.flush();
                } else if ("WATCH".equals(clazz)) {
                    watching = true;
                } else if ("DEVICES".equals(clazz)) {
                    System.out.println(new java.util.Date().toString() + ": GpsdConnector: " + jsonMsg.toString());
                } else if ("DEVICE".equals(clazz)) {
                    // device open/close notices are ignored
                } else if ("AIS".equals(clazz)) {
                    // ignored
                } else if ("PPS".equals(clazz)) {
                    // ignored
                } else if (DebugCtl.isDebug("gps")) {
                    System.out.println(new Date().toString() + ": unsupported GPSD JSON class '" + clazz + '\'');
                }
            }
        } catch (SocketException e) {
            // possibly socket was closed
            System.out.println(new Date().toString() + ": exception parsing GPSD JSON msg: " + e.getMessage());
        } catch (IOException e) {
            // possibly socket was closed
            if (null != this.reader) {
                System.out.println(new Date().toString() + ": exception parsing GPSD JSON msg");
                e.printStackTrace(System.out);
            }
        } catch (Throwable e) {
            System.out.println(new java.util.Date().toString() + ": exception parsing GPSD JSON msg");
            e.printStackTrace(System.out);
        } finally {
            // Only the current receiver thread closes; an older thread left over from a
            // reconfigure ends without closing the new connection.
            fireReceiving(false);
            if (rcvThread == Thread.currentThread()) {
                closeInternal();
                rcvThread = null;
            }
        }
    }

    /*
    * (non-Javadoc)
    * @see org.belbera.yaac.io.PortConnector#close()
    */
    @Override
    public void close() {
        // Marks the port disabled so the setting persists after an explicit close.
        if (null != portConfig)
            portConfig.enabled = false;
        closeInternal();
    }

    private void closeInternal() {
        // we may be called again from the receiver thread, but by then,
        // socket will be null
        Socket socket = this.socket;
        // Nulled first, so the call from the ending reader thread skips socket close and the
        // closed event.
        this.socket = null;
        try {
            if (ps != null) {
                // Asks GPSD to stop streaming only if it confirmed the watch.
                if (watching) {
                    watching = false;
                    ps.println("?WATCH={\"enable\":false}");
                    ps.flush();
                }
                ps.close();
                ps = null;
            }
            if (reader != null) {
                // reader is cleared before closing so run's loop ends and its IOException handler
                // skips logging.
                Reader r = this.reader;
                this.reader = null;
                r.close();
                sis = null;
                cis = null;
            }
            if (null != socket) {
                socket.close();
                // only once: the reader thread calls this again after close()
                PortManager.firePortClosed(this);
            }
            fireReceiving(false);
        } catch (IOException e) {
            System.out.print("Unable to close GpsdConnector: ");
            e.printStackTrace(System.out);
        }
    }

    /* (non-Javadoc)
      * @see org.belbera.yaac.io.PortConnector#getCapabilities()
      */
    @Override
    public int getCapabilities() {
        // Fixed capability value, independent of the configuration.
        return 8;
    }

    /* (non-Javadoc)
      * @see org.belbera.yaac.io.PortConnector#getBitRate()
      */
    @Override
    public int getBitRate() {
        return 9600;
    }

    /* (non-Javadoc)
      * @see org.belbera.yaac.io.PortConnector#toString()
      */
    @Override
    public String toString() {
        // Shows host and port, or "???" before the port is configured.
        return TYPE_NAME + ": " + (null == currentCfg ? "???" : currentCfg.deviceName + ':' + currentCfg.baudRate);
    }

    /* (non-Javadoc)
      * @see java.lang.Thread.UncaughtExceptionHandler#uncaughtException(java.lang.Thread, java.lang.Throwable)
      */
    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        // Only logs; it does not close the connection.
        System.out.println(new Date().toString() + ": uncaught Throwable in " + t.toString());
        e.printStackTrace(System.out);
    }

}
