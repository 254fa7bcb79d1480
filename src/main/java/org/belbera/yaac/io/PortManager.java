package org.belbera.yaac.io;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.BackingStoreException;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.core.GuiIfc;
import org.belbera.yaac.pluginapi.Provider;
import org.belbera.yaac.util.Localizer;

/**
 * Keeps the station callsign, the saved port configurations and the connectors of the open
 * ports, opens ports by type name through the providers, and tells listeners when ports open,
 * close, change, are busy or fail.
 */
public final class PortManager
{
    /**
     * Party told about the ports.
     */
    public interface PortListener
    {
        /**
         * @param connector a port that was opened
         */
        void portOpened(PortConnector connector);

        /**
         * @param connector a port that was closed
         */
        void portClosed(PortConnector connector);

        /**
         * @param connector a port whose capabilities or state changed
         */
        void portStatusChanged(PortConnector connector);

        /**
         * @param connector a port that started or stopped receiving or sending
         * @param receiving true while a frame is being received
         * @param transmitting true while a frame is being sent
         */
        void portActivity(PortConnector connector, boolean receiving, boolean transmitting);

        /**
         * @param connector a port that could not be opened or whose connection failed
         * @param detail description of the failure, or null
         */
        void portFailed(PortConnector connector, String detail);
    }

    /** callsign used when none is configured */
    public static final String NOCALL = "NOCALL";

    /** preferences node of the saved port configurations */
    private static final String PORTS_NODE = "Ports";

    /** how long openAllPorts waits for the ports to open */
    private static final long OPEN_WAIT_MSEC = 20000L;

    /** the station callsign, read from the preferences on first use */
    private static volatile String callsign = null;

    /** the saved port configurations, once read */
    private static ArrayList<PortConfig> portConfigs = null;

    /** connector of each port that was opened, by its configuration */
    private static final IdentityHashMap<PortConfig, PortConnector> connectorMap = new IdentityHashMap<PortConfig, PortConnector>();

    /** connectors of the open ports, in the order they were opened */
    private static final CopyOnWriteArrayList<PortConnector> openPorts = new CopyOnWriteArrayList<PortConnector>();

    /** parties told about the ports */
    private static final CopyOnWriteArrayList<PortListener> listeners = new CopyOnWriteArrayList<PortListener>();

    private PortManager()
    {
    }

    /**
     * @return the station callsign (with -SSID), or "NOCALL" if none is configured
     */
    public static String getCallsign()
    {
        String c = callsign;
        if (c == null)
        {
            c = YAAC.getPreferences().get("Callsign", NOCALL);
            callsign = c;
        }
        return c;
    }

    /**
     * Set and save the station callsign.
     *
     * @param newCallsign callsign with optional -SSID
     */
    public static void setCallsign(String newCallsign)
    {
        callsign = newCallsign;
        YAAC.getPreferences().put("Callsign", newCallsign);
    }

    /**
     * @return the saved port configurations, read from the preferences on first use
     */
    public static synchronized List<PortConfig> getPortConfigs()
    {
        if (portConfigs == null)
        {
            try
            {
                portConfigs = PortConfig.readAll(YAAC.getPreferences().node(PORTS_NODE));
            }
            catch (BackingStoreException e)
            {
                System.out.println(new Date() + ": unable to read port configurations: " + e);
                portConfigs = new ArrayList<PortConfig>();
            }
        }
        return portConfigs;
    }

    /**
     * Save the list returned by getPortConfigs() (after changes to it) in the preferences.
     *
     * @throws BackingStoreException if the preferences cannot be written
     */
    public static synchronized void savePortConfigs() throws BackingStoreException
    {
        PortConfig.writeAll(YAAC.getPreferences().node(PORTS_NODE), getPortConfigs());
    }

    /**
     * Open every enabled port of the saved configuration, each on its own thread, so a port that
     * is slow to answer does not hold up the others; returns once all are open or have failed, or
     * after at most 20 seconds.
     */
    public static void openAllPorts()
    {
        ArrayList<Thread> openers = new ArrayList<Thread>();
        for (final PortConfig config : getPortConfigs())
        {
            if (config.enabled)
            {
                Thread t = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        openPort(config);
                    }
                }, "open port " + config);
                t.setDaemon(true);
                t.start();
                openers.add(t);
            }
        }
        // wait (a while) for the ports to open, so that what is queued next goes out on them
        long deadline = System.currentTimeMillis() + OPEN_WAIT_MSEC;
        try
        {
            for (Thread t : openers)
            {
                t.join(Math.max(1L, deadline - System.currentTimeMillis()));
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Open one port: make a connector of the configuration's port type and configure it. A port
     * that cannot be opened is reported as a port failure.
     *
     * @param config port configuration
     * @return the connector, or null if the port type is unknown
     */
    public static PortConnector openPort(PortConfig config)
    {
        Class<? extends PortConnector> clazz = findConnectorClass(config.portType);
        if (clazz == null)
        {
            reportOpenFailure(config, null, MessageFormat.format(Localizer.getMsg("dialog.IOError.unknownPortType"), config.portType));
            return null;
        }
        PortConnector connector;
        synchronized (connectorMap)
        {
            connector = connectorMap.get(config);
            if (connector == null || connector.getClass() != clazz)
            {
                try
                {
                    connector = clazz.getDeclaredConstructor().newInstance();
                }
                catch (ReflectiveOperationException e)
                {
                    reportOpenFailure(config, null, e.toString());
                    return null;
                }
                connectorMap.put(config, connector);
            }
        }
        try
        {
            connector.configure(config);
        }
        catch (Exception e)
        {
            System.out.println(new Date() + ": unable to open port " + config + ':');
            e.printStackTrace(System.out);
            reportOpenFailure(config, connector, MessageFormat.format(Localizer.getMsg("dialog.IOError.unableToOpen"),
                config.portType, config.toString()) + ": " + (e.getMessage() != null ? e.getMessage() : e.toString()));
        }
        return connector;
    }

    /**
     * Tell the user and the listeners that a port could not be opened.
     *
     * @param config the port's configuration
     * @param connector the port's connector, or null if none could be made
     * @param detail description of the failure
     */
    private static void reportOpenFailure(PortConfig config, PortConnector connector, String detail)
    {
        System.out.println(new Date() + ": port failure: " + detail);
        firePortFailed(connector, detail);
        GuiIfc gui = YAAC.getGui();
        if (gui != null)
        {
            gui.showIOFailureDialog(config, detail,
                connector instanceof PortFailureReportListener ? (PortFailureReportListener)connector : null);
        }
    }

    /**
     * Find the connector class of a port type among the port types of every provider.
     *
     * @param typeName port type name
     * @return the connector class, or null if no provider offers the type
     */
    private static Class<? extends PortConnector> findConnectorClass(String typeName)
    {
        for (Provider p : YAAC.getProviderList())
        {
            for (Provider.PortEntry entry : p.getPortConnectorTypes())
            {
                if (entry.getKey().equals(typeName))
                {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    /**
     * @param config a port configuration
     * @return the connector made for that configuration, or null if the port was never opened
     */
    public static PortConnector getConnector(PortConfig config)
    {
        synchronized (connectorMap)
        {
            return connectorMap.get(config);
        }
    }

    /**
     * @return the connectors of the open ports
     */
    public static List<PortConnector> getPortList()
    {
        return new ArrayList<PortConnector>(openPorts);
    }

    /**
     * Find the open port best suited to a use.
     *
     * @param capabilityMask capability bits the port must all have
     * @return the first opened port with all those bits, or null if none has them
     */
    public static PortConnector getPreferredConnector(int capabilityMask)
    {
        for (PortConnector c : openPorts)
        {
            if ((c.getCapabilities() & capabilityMask) == capabilityMask)
            {
                return c;
            }
        }
        return null;
    }

    /**
     * @param l party to tell about the ports
     */
    public static void addPortListener(PortListener l)
    {
        listeners.addIfAbsent(l);
    }

    /**
     * @param l party no longer to tell about the ports
     */
    public static void removePortListener(PortListener l)
    {
        listeners.remove(l);
    }

    /**
     * A port has been opened.
     *
     * @param connector the port
     */
    public static void firePortOpened(PortConnector connector)
    {
        if (openPorts.addIfAbsent(connector))
        {
            System.out.println(new Date() + ": opened port " + connector);
        }
        for (PortListener l : listeners)
        {
            l.portOpened(connector);
        }
    }

    /**
     * A port has been closed.
     *
     * @param connector the port
     */
    public static void firePortClosed(PortConnector connector)
    {
        if (openPorts.remove(connector))
        {
            System.out.println(new Date() + ": closed port " + connector);
        }
        for (PortListener l : listeners)
        {
            l.portClosed(connector);
        }
    }

    /**
     * The capabilities or state of a port have changed.
     *
     * @param connector the port
     */
    public static void firePortStatusChanged(PortConnector connector)
    {
        for (PortListener l : listeners)
        {
            l.portStatusChanged(connector);
        }
    }

    /**
     * A port started or stopped receiving or sending.
     *
     * @param connector the port
     * @param receiving true while a frame is being received
     * @param transmitting true while a frame is being sent
     */
    static void firePortActivity(PortConnector connector, boolean receiving, boolean transmitting)
    {
        for (PortListener l : listeners)
        {
            l.portActivity(connector, receiving, transmitting);
        }
    }

    /**
     * A port could not be opened, or its connection failed.
     *
     * @param connector the port, or null if no connector could be made
     * @param detail description of the failure, or null
     */
    static void firePortFailed(PortConnector connector, String detail)
    {
        for (PortListener l : listeners)
        {
            l.portFailed(connector, detail);
        }
    }
}
