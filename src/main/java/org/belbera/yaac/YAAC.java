package org.belbera.yaac;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileFilter;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.belbera.util.DistanceUnit;
import org.belbera.util.PressureUnit;
import org.belbera.util.TemperatureUnit;
import org.belbera.yaac.core.ErrorLogger;
import org.belbera.yaac.core.GuiIfc;
import org.belbera.yaac.core.QueryResponder;
import org.belbera.yaac.core.provider.CoreProvider;
import org.belbera.yaac.gps.GPSDistributor;
import org.belbera.yaac.gui.MainGui;
import org.belbera.yaac.gui.configwizard.ConfigPortList;
import org.belbera.yaac.healthmonitor.MonitoredStationList;
import org.belbera.yaac.io.BeaconData;
import org.belbera.yaac.io.ObjectReportSender;
import org.belbera.yaac.io.PortConfig;
import org.belbera.yaac.io.PortManager;
import org.belbera.yaac.io.StatusData;
import org.belbera.yaac.io.Transmitter;
import org.belbera.yaac.pluginapi.AbstractMenuAction;
import org.belbera.yaac.pluginapi.Provider;
import org.belbera.yaac.sound.SoundMaker;
import org.belbera.yaac.util.Localizer;

/**
 * The program's start, and the static access point to its settings, messages, providers and
 * main window.
 */
public final class YAAC
{
    private static Preferences prefs = Preferences.userNodeForPackage(YAAC.class);
    private static final Properties props = new Properties();
    private static final ResourceBundle msgBundle = ResourceBundle.getBundle(YAAC.class.getName());
    private static final ArrayList<Provider> providerList = new ArrayList<Provider>();
    private static final ArrayList<AbstractMenuAction> menuBarActionList = new ArrayList<AbstractMenuAction>();
    private static ClassLoader lastClassLoader = YAAC.class.getClassLoader();
    private static File baseDir;
    private static String profileName = null;
    private static GuiIfc gui = null;
    private static BeaconData beaconData = null;
    private static final HashMap<String, BeaconData> namedBeacons = new HashMap<String, BeaconData>();
    private static StatusData statusData = null;

    static
    {
        loadProps();
        providerList.add(CoreProvider.getInstance());
    }

    /**
     * Reads the run-time properties from the settings.
     */
    private static void loadProps()
    {
        File dataDir = new File(System.getProperty("user.home"), ".yaac");
        props.setProperty("logdir", prefs.get("LogDir", new File(dataDir, "logs").getPath()));
        props.setProperty("osmtiledir", prefs.get("TileDir", new File(dataDir, "tiles").getPath()));
    }

    private YAAC()
    {
    }

    /**
     * Starts the program.
     *
     * @param args optionally "-profile NAME" to use a named set of settings
     */
    public static void main(String[] args)
    {
        if (args.length >= 2 && "-profile".equals(args[0]))
        {
            profileName = args[1];
            prefs = prefs.node("profiles").node(profileName);
        }
        System.out.println(new Date() + ": starting, base directory " + getBaseDir());
        loadProps();
        loadPlugins(new File(getBaseDir(), "plugins"));
        for (Provider p : providerList)
        {
            for (AbstractMenuAction ama : p.getMenuItems())
            {
                menuBarActionList.add(ama);
            }
        }
        if (!GraphicsEnvironment.isHeadless())
        {
            try
            {
                SwingUtilities.invokeAndWait(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        gui = new MainGui();
                    }
                });
            }
            catch (Exception e)
            {
                ErrorLogger.reportError(null, e, "unable to create main window");
            }
        }
        getSnifferDataModel();
        Transmitter.getInstance();
        PortManager.openAllPorts();
        queueBeacons();
        try
        {
            if (prefs.nodeExists("Objects"))
            {
                // send the station's saved objects again
                ObjectReportSender.readFromPreferences(prefs.node("Objects"));
            }
        }
        catch (BackingStoreException e)
        {
            ErrorLogger.reportError(null, e, "unable to read saved objects");
        }
        addShutdownHandler(GPSDistributor.getInstance()::closeGpsLog);
        // answer queries, track heard and monitored stations
        QueryResponder.getInstance();
        MonitoredStationList.getInstance();
        if (gui != null && PortManager.getPortConfigs().isEmpty())
        {
            ConfigPortList.showQuickStartWizard();
        }
        for (Provider p : providerList)
        {
            p.runInitializersAfter();
        }
        if (gui == null)
        {
            // without a window, every thread left is a daemon: keep running until stopped
            try
            {
                Thread.currentThread().join();
            }
            catch (InterruptedException e)
            {
                System.out.println(new Date() + ": stopped");
            }
        }
    }

    /**
     * Loads the plug-in providers of every jar in the directory. A provider that refuses this
     * program's provider API version is reported and left out.
     *
     * @param pluginDir directory of plug-in jars
     */
    static void loadPlugins(File pluginDir)
    {
        File[] jars = pluginDir.listFiles(new FileFilter()
        {
            @Override
            public boolean accept(File f)
            {
                return f.isFile() && f.getName().endsWith(".jar");
            }
        });
        if (jars == null || jars.length == 0)
        {
            return;
        }
        URL[] urls = new URL[jars.length];
        try
        {
            for (int i = 0; i < jars.length; i++)
            {
                urls[i] = jars[i].toURI().toURL();
            }
        }
        catch (java.net.MalformedURLException e)
        {
            ErrorLogger.reportError(null, e, "bad plugin path");
            return;
        }
        lastClassLoader = new URLClassLoader(urls, YAAC.class.getClassLoader());
        try
        {
            for (Provider p : ServiceLoader.load(Provider.class, lastClassLoader))
            {
                if (p.runInitializersBefore(Provider.PROVIDER_API_VERSION))
                {
                    System.out.println(new Date() + ": loaded plugin " + p.getName() + ' ' + p.getVersion());
                    providerList.add(p);
                }
                else
                {
                    String reason = Localizer.getMsg(p.getInitFailureReason());
                    ErrorLogger.reportError(null, MessageFormat.format(getMsg("plugin.refused"), p.getName(),
                        p.getVersion(), reason != null ? reason : p.getInitFailureReason()));
                }
            }
        }
        catch (ServiceConfigurationError e)
        {
            ErrorLogger.reportError(null, e, "unable to load plugins from " + pluginDir);
        }
    }

    /**
     * @return the program's settings
     */
    public static Preferences getPreferences()
    {
        return prefs;
    }

    /**
     * @return the run-time properties, such as "logdir" and "osmtiledir"
     */
    public static Properties getProps()
    {
        return props;
    }

    /**
     * @return the program's message bundle
     */
    public static ResourceBundle getMsgBundle()
    {
        return msgBundle;
    }

    /**
     * @param key message key
     * @return the localized text of the key
     */
    public static String getMsg(String key)
    {
        return msgBundle.getString(key);
    }

    /**
     * @return the directory the program is installed in, which holds images/ and plugins/
     */
    public static File getBaseDir()
    {
        if (baseDir == null)
        {
            try
            {
                File codeLocation = new File(YAAC.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                baseDir = codeLocation.getAbsoluteFile().getParentFile();
            }
            catch (URISyntaxException e)
            {
                baseDir = new File(".").getAbsoluteFile();
            }
        }
        return baseDir;
    }

    /**
     * @return every loaded provider, the core provider first
     */
    public static List<Provider> getProviderList()
    {
        return providerList;
    }

    /**
     * @return the menu actions of every provider, in provider order
     */
    public static List<AbstractMenuAction> getMenuBarActionList()
    {
        return menuBarActionList;
    }

    /**
     * @param key message key of the item's label
     * @return the provider menu action with that name tag, or null
     */
    public static AbstractMenuAction findMenuAction(String key)
    {
        for (AbstractMenuAction ama : menuBarActionList)
        {
            if (ama.getNameTag().equals(key))
            {
                return ama;
            }
        }
        return null;
    }

    /**
     * @return the class loader that sees the core classes and every plug-in
     */
    public static ClassLoader getLastClassLoader()
    {
        return lastClassLoader;
    }

    /**
     * @return the version of the core provider
     */
    public static String getCoreProviderVersion()
    {
        return CoreProvider.getInstance().getVersion();
    }

    /**
     * @return the name of the settings profile in use, or null for the default settings
     */
    public static String getProfileName()
    {
        return profileName;
    }

    /**
     * @return the main window, or null when the program runs without a display
     */
    public static GuiIfc getGui()
    {
        return gui;
    }
    /** plays the sounds of message events */
    private static final SoundMaker soundMaker = new SoundMaker();

    /**
     * @return true if messages to this station are answered with the text of preference
     *         "autoAckMsg" (preference "AutoReply")
     */
    public static boolean isAutoReply()
    {
        return prefs.getBoolean("AutoReply", false);
    }

    /**
     * @return the player of event sounds, or null if the user has turned sounds off (preference
     *         "EnableSounds")
     */
    public static SoundMaker getSoundMaker()
    {
        return prefs.getBoolean("EnableSounds", true) ? soundMaker : null;
    }

    /**
     * @return the station callsign, with SSID
     */
    public static String getCallsign()
    {
        return PortManager.getCallsign();
    }

    /**
     * @return true if received APRS traffic is logged to file
     */
    public static boolean isLogAPRS()
    {
        return prefs.getBoolean("LogAPRS", false);
    }

    /**
     * Registers work to run when the program ends, e.g. closing a log file.
     *
     * @param handler the work
     */
    public static void addShutdownHandler(Runnable handler)
    {
        Runtime.getRuntime().addShutdownHook(new Thread(handler));
    }

    /**
     * @return the station's own beacon, never null
     */
    public static synchronized BeaconData getBeaconData()
    {
        if (beaconData == null)
        {
            beaconData = BeaconData.readFromPreferences(prefs, "MYCALL");
        }
        return beaconData;
    }

    /**
     * Sends the station's own beacon and each saved beacon that a port chose, those that are
     * enabled, now and then on their schedules; each goes out on the ports that chose it.
     */
    public static void queueBeacons()
    {
        HashSet<BeaconData> beacons = new HashSet<BeaconData>();
        beacons.add(getBeaconData());
        for (PortConfig config : PortManager.getPortConfigs())
        {
            for (String name : config.current().beaconNames)
            {
                BeaconData bd = getBeaconData(name);
                if (bd != null)
                {
                    beacons.add(bd);
                }
            }
        }
        for (BeaconData bd : beacons)
        {
            if (bd.enabled)
            {
                bd.queueForTransmission();
            }
        }
    }

    /**
     * @param name name of a saved beacon
     * @return the saved beacon of that name (for "MYCALL", the station's own beacon), or null if
     *         there is none
     */
    public static synchronized BeaconData getBeaconData(String name)
    {
        if ("MYCALL".equals(name))
        {
            return getBeaconData();
        }
        BeaconData bd = namedBeacons.get(name);
        try
        {
            if (bd == null && prefs.nodeExists("Beacon/" + name))
            {
                namedBeacons.put(name, bd = BeaconData.readFromPreferences(prefs, name));
            }
        }
        catch (BackingStoreException e)
        {
            e.printStackTrace(System.out);
        }
        return bd;
    }

    /**
     * @return the station's status text settings
     */
    public static synchronized StatusData getStatusData()
    {
        if (statusData == null)
        {
            statusData = StatusData.readFromPreferences(prefs);
        }
        return statusData;
    }

    /**
     * @return the distance unit the user chose for display
     */
    public static DistanceUnit getDistanceUnit()
    {
        return DistanceUnit.valueOf(prefs.get("DistanceUnit", DistanceUnit.MI.name()));
    }

    /**
     * @return the pressure unit the user chose for display
     */
    public static PressureUnit getPressureUnit()
    {
        return PressureUnit.valueOf(prefs.get("PressureUnit", PressureUnit.values()[0].name()));
    }

    /**
     * @return the temperature unit the user chose for display
     */
    public static TemperatureUnit getTemperatureUnit()
    {
        return TemperatureUnit.valueOf(prefs.get("TemperatureUnit", TemperatureUnit.values()[0].name()));
    }
    /** every frame heard; loads, saves and clears packet logs */
    private static org.belbera.yaac.core.SnifferDataModel snifferDataModel = null;

    /** the filter of how old the traffic shown may be */
    private static org.belbera.yaac.filter.RelativeTimeFilter timeFilter = null;

    /** the packet filter: the filters of every provider, combined */
    private static org.belbera.yaac.filter.Filter filter = null;

    /**
     * @return the program's one sniffer, holding every frame heard
     */
    public static synchronized org.belbera.yaac.core.SnifferDataModel getSnifferDataModel()
    {
        if (snifferDataModel == null)
        {
            snifferDataModel = new org.belbera.yaac.core.SnifferDataModel();
        }
        return snifferDataModel;
    }

    /**
     * @return the filter of how old the traffic shown may be (preference "maxMsgAge", in
     *         milliseconds, default one hour)
     */
    public static synchronized org.belbera.yaac.filter.RelativeTimeFilter getTimeFilter()
    {
        if (timeFilter == null)
        {
            timeFilter = new org.belbera.yaac.filter.RelativeTimeFilter(prefs.getLong("maxMsgAge", 3600000L));
        }
        return timeFilter;
    }

    /**
     * @return the packet filter: a frame passes it if it passes the filters of every provider
     */
    public static synchronized org.belbera.yaac.filter.Filter getFilter()
    {
        if (filter == null)
        {
            ArrayList<org.belbera.yaac.filter.Filter> filters = new ArrayList<org.belbera.yaac.filter.Filter>();
            for (Provider p : providerList)
            {
                java.util.Collections.addAll(filters, p.getFilters());
            }
            filter = new org.belbera.yaac.filter.CumulativeFilter(filters);
        }
        return filter;
    }
    /**
     * @param logAPRS true to log received and sent APRS traffic to file from now on (preference
     *        "LogAPRS")
     */
    public static void setLogAPRS(boolean logAPRS)
    {
        prefs.putBoolean("LogAPRS", logAPRS);
    }

    /**
     * @return true if GPS data is logged to file (preference "LogGPS")
     */
    public static boolean isLogGPS()
    {
        return prefs.getBoolean("LogGPS", false);
    }

    /**
     * @param logGPS true to log GPS data to file from now on (preference "LogGPS")
     */
    public static void setLogGPS(boolean logGPS)
    {
        prefs.putBoolean("LogGPS", logGPS);
        if (!logGPS)
        {
            GPSDistributor.getInstance().closeGpsLog();
        }
    }
}
