/*
 * Supplies the program's built-in menu actions, port connector types, packet filter, configuration
 * tabs and help set through one shared instance. Most menu actions open a window or hand off to
 * another part of the program. The packet log items share one file chooser helper, then load on a
 * worker thread or save on the calling thread. The map items run OSM work on their own threads: an
 * import splits a local file into tiles, and a tile download first fetches the server's changeset
 * record. Each long task gets a progress reporter, created before its thread starts and passed
 * into the work.
 */
package org.belbera.yaac.core.provider;

import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import com.bbn.openmap.proj.coords.LatLonPoint;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.core.ErrorLogger;
import org.belbera.yaac.core.GuiIfc;
import org.belbera.yaac.core.PacketExportMode;
import org.belbera.yaac.core.SnifferDataModel;
import org.belbera.yaac.core.StatusListener;
import org.belbera.yaac.core.UserAbort;
import org.belbera.yaac.filter.Filter;
import org.belbera.yaac.gui.Chat;
import org.belbera.yaac.gui.EditFilterDialog;
import org.belbera.yaac.gui.GPSStatusDialog;
import org.belbera.yaac.gui.GeographicalMap;
import org.belbera.yaac.gui.KeyPane;
import org.belbera.yaac.gui.MainGui;
import org.belbera.yaac.gui.MessageFrame;
import org.belbera.yaac.gui.MonitoredStationFrame;
import org.belbera.yaac.gui.RawPacketFrame;
import org.belbera.yaac.gui.StationListFrame;
import org.belbera.yaac.gui.TrackedStationFrame;
import org.belbera.yaac.gui.osm.LayerSelectorTool;
import org.belbera.yaac.io.AGWPEConnector;
import org.belbera.yaac.io.AprsIsConnector;
import org.belbera.yaac.io.FileTNCConnector;
import org.belbera.yaac.io.GpsdConnector;
import org.belbera.yaac.io.KenwoodConnector;
import org.belbera.yaac.io.KissOverTcpConnector;
import org.belbera.yaac.io.NonshareableCountingBufferedDataInputStream;
import org.belbera.yaac.io.OuternetConnector;
import org.belbera.yaac.io.SerialGpsConnector;
import org.belbera.yaac.io.SerialTNCConnector;
import org.belbera.yaac.os.OSAdapter;
import org.belbera.yaac.osm.ChangeSet;
import org.belbera.yaac.osm.OsmXmlSegmenter;
import org.belbera.yaac.pluginapi.AbstractMenuAction;
import org.belbera.yaac.pluginapi.Provider;
import org.belbera.yaac.util.ClearableTableModel;

/**
 * The provider of the program's own ports, configuration panels, filters and menu items. It is
 * always first in the provider list.
 */
public class CoreProvider extends Provider
{
    /** menu position of an item placed directly on a menu bar */
    public static final String[] TOP_MENU = new String[0];
    /**
     * Menu paths shared by several items below; other items build arrays with the same text
     * inline.
     */
    private static final String[] FILE_MENU = { "File" };
    private static final String[] HELP_MENU = { "Help" };
    private static final String[] VIEW_MENU = { "View" };

    /**
     * Built when the class loads; the constructor is private, so getInstance is the only way to
     * reach this object.
     */
    private static final CoreProvider instance = new CoreProvider();

    private CoreProvider()
    {
        // Passes this provider's name, version, author and info text; the About item and
        // getUserAgent read them back through the getters.
        super("Core", "1.0", "belbera.org", "core ports, screens and services");
    }

    /**
     * @return the one core provider
     */
    public static CoreProvider getInstance()
    {
        return instance;
    }

    /**
     * @return true if the user has restricted networking to IPv4 addresses
     */
    public static boolean isIPv4Forced()
    {
        // Read from the preferences on every call, so a change takes effect on the next call; a
        // missing or unreadable value counts as false.
        return YAAC.getPreferences().getBoolean("ForceIPv4", false);
    }

    /**
     * @return the HTTP User-Agent the program identifies itself with
     */
    public String getUserAgent()
    {
        // A provider name Core and version 1.0 give Core/1.0.
        return getName() + '/' + getVersion();
    }

    @Override
    public AbstractMenuAction[] getMenuItems()
    {
        // A new array and new action objects are built on every call. Items that pass a boolean
        // after the sort number read their checked state back through SELECTED_KEY in their
        // handlers.
        return new AbstractMenuAction[] {
            new AbstractMenuAction("menu.File.Exit", FILE_MENU, 1000)
            {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(Object e)
                {
                    // Assumes the main GUI is a Window; another GUI type would fail this cast with
                    // a ClassCastException.
                    Window w = (Window)YAAC.getGui();
                    // Sends a window-closing event instead of exiting directly, so the main
                    // window's own close handling runs as if the user had closed it.
                    w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
                }
            },
            new AbstractMenuAction("menu.Tools.Chat", new String[] { "Tools" })
            {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(Object e)
                {
                    // showInputDialog returns null when the user cancels, and the next check
                    // ignores that case as well as blank input.
                    String callsign = JOptionPane.showInputDialog((Window)YAAC.getGui(), YAAC.getMsg("Chat.callsign"));
                    if (callsign != null && callsign.trim().length() > 0)
                    {
                        // Locale.ENGLISH keeps the upper-casing independent of the user's locale,
                        // so " ab1cd " opens a chat with AB1CD.
                        Chat.startChatSession(callsign.trim().toUpperCase(Locale.ENGLISH));
                    }
                }
            },
            new AbstractMenuAction("menu.Tools.Keys", new String[] { "Tools" })
            {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(Object e)
                {
                    JDialog d = new JDialog((Window)YAAC.getGui(), YAAC.getMsg("menu.Tools.Keys"));
                    // The dialog is disposed when closed, so repeated use of the item does not
                    // leave hidden dialogs behind.
                    d.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                    d.setContentPane(new KeyPane());
                    // Sizes the dialog to the key pane before it is shown.
                    d.pack();
                    d.setVisible(true);
                }
            },
            new AbstractMenuAction("menu.Tools.AutoReply", new String[] { "Tools" }, Integer.MAX_VALUE,
                YAAC.isAutoReply())
            {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(Object e)
                {
                    // The state read here is the one the item is switching to.
                    boolean on = Boolean.TRUE.equals(getValue(SELECTED_KEY));
                    if (on)
                    {
                        // The prompt is pre-filled with the reply text saved last time, or empty
                        // the first time.
                        String text = JOptionPane.showInputDialog((Window)YAAC.getGui(), YAAC.getMsg("AutoReply.text"),
                            YAAC.getPreferences().get("autoAckMsg", ""));
                        // A cancel or blank answer switches the feature back off and unchecks the
                        // item, so the menu matches what is stored.
                        if (text == null || text.trim().length() == 0)
                        {
                            on = false;
                            putValue(SELECTED_KEY, Boolean.FALSE);
                        }
                        else
                        {
                            // Only a non-blank reply text is stored, trimmed; switching the
                            // feature off leaves the old text in place for next time.
                            YAAC.getPreferences().put("autoAckMsg", text.trim());
                        }
                    }
                    // The on or off state is stored on every use, after the prompt may have forced
                    // it to false.
                    YAAC.getPreferences().putBoolean("AutoReply", on);
                }
            },
            new AbstractMenuAction("menu.View.Messages", new String[] { "View" })
            {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(Object e)
                {
                    MessageFrame.showMessageFrame();
                }
            },
            new AbstractMenuAction("menu.View.Stations", new String[] { "View" })
            {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(Object e)
                {
                    StationListFrame.showStationListFrame();
                }
            },
            new AbstractMenuAction("menu.View.TrackedStations", new String[] { "View" })
            {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(Object e)
                {
                    TrackedStationFrame.showTrackedStationFrame();
                }
            },
            new AbstractMenuAction("menu.View.HealthMonitor", new String[] { "View" })
            {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(Object e)
                {
                    MonitoredStationFrame.showMonitoredStationFrame();
                }
            },
            new AbstractMenuAction("menu.View.GPSStatus", new String[] { "View" })
            {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(Object e)
                {
                    // A new status dialog is built each time the item is chosen.
                    GPSStatusDialog d = new GPSStatusDialog(YAAC.getMsgBundle());
                    d.pack();
                    d.setVisible(true);
                }
            },
            new LoadPacketLogAction(PacketExportMode.CSV),
            new LoadPacketLogAction(PacketExportMode.JAVA_SERIALIZED),
            new LoadPacketLogAction(PacketExportMode.COUNTED_BINARY),
            new SavePacketLogAction(PacketExportMode.CSV),
            new SavePacketLogAction(PacketExportMode.JAVA_SERIALIZED),
            new SavePacketLogAction(PacketExportMode.COUNTED_BINARY),
            new ClearPacketsAction("menu.File.Clear.All", ClearableTableModel.ClearType.ALL),
            new ClearPacketsAction("menu.File.Clear.Realtime", ClearableTableModel.ClearType.REALTIME),
            new ClearPacketsAction("menu.File.Clear.Playback", ClearableTableModel.ClearType.PLAYBACK),
            new AbstractMenuAction("menu.View.RawPackets", new String[] { "View" })
            {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(Object e)
                {
                    // Opens a new raw packet window on each use, filtered by the core's time
                    // filter.
                    new RawPacketFrame(YAAC.getTimeFilter());
                }
            },
            new AbstractMenuAction("menu.View.Filter", new String[] { "View" })
            {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(Object e)
                {
                    // Edits the program's global packet filter; the message tag also serves as the
                    // dialog's title key.
                    EditFilterDialog.showEditFilterDialog(YAAC.getFilter(), "menu.View.Filter");
                }
            },
            new AbstractMenuAction("menu.View.Connections", new String[] { "View" })
            {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(Object e)
                {
                    ((MainGui)YAAC.getGui()).showConnections();
                }
            },
            new AbstractMenuAction("menu.View.RadioView", new String[] { "View" })
            {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(Object e)
                {
                    ((MainGui)YAAC.getGui()).showRadioView();
                }
            },
            new AbstractMenuAction("menu.File.Configure", new String[] { "File" }, 10)
            {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(Object e)
                {
                    org.belbera.yaac.gui.ConfigureDialog.showConfigDialog();
                }
            },
            new AbstractMenuAction("menu.File.ConfigWizard", new String[] { "File" }, 20)
            {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(Object e)
                {
                    org.belbera.yaac.gui.configwizard.ConfigPortList.showQuickStartWizard();
                }
            },
            new AbstractMenuAction("menu.View.DrawToolbar", VIEW_MENU, 100, false)
            {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(Object e)
                {
                    // The checked state shows or hides the map's drawing toolbar.
                    getMainMap().setDrawToolBarVisibility(Boolean.TRUE.equals(getValue(SELECTED_KEY)));
                }
            },
            new AbstractMenuAction("menu.View.RasterMaps", VIEW_MENU, 101)
            {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(Object e)
                {
                    getMainMap().showRasterMaps();
                }
            },
            new AbstractMenuAction("menu.View.LayerSelector", VIEW_MENU, 102)
            {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(Object e)
                {
                    LayerSelectorTool.showLayerSelectorTool(getMainMap());
                }
            },
            new AbstractMenuAction("menu.View.TopoLevels", VIEW_MENU, 103)
            {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(Object e)
                {
                    getMainMap().showTopoLevelEditor();
                }
            },
            new AbstractMenuAction("menu.View.ShowUnlabeledWays", VIEW_MENU, 104,
                YAAC.getPreferences().node("Map").getBoolean("ShowUnlabeledWays", false))
            {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(Object e)
                {
                    // Passes the new checked state to the main map.
                    getMainMap().setShowUnlabeledWays(Boolean.TRUE.equals(getValue(SELECTED_KEY)));
                }
            },
            new AbstractMenuAction("menu.File.Topo.DownloadTiles", new String[] { "File", "Topo" }, 300)
            {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(Object e)
                {
                    getMainMap().downloadTopoTiles();
                }
            },
            new OsmImportAction(),
            new OsmDownloadTilesAction(),
            new AbstractMenuAction("menu.Help.About", HELP_MENU)
            {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(Object e)
                {
                    // Builds one line per provider from the localized pattern, filling in its
                    // name, version, author and info, with each attribution indented four spaces
                    // beneath it.
                    StringBuilder b = new StringBuilder();
                    for (Provider p : YAAC.getProviderList())
                    {
                        b.append(MessageFormat.format(YAAC.getMsg("dialog.About.provider"), p.getName(),
                            p.getVersion(), p.getAuthor(), p.getInfo())).append('\n');
                        for (String attribution : p.getAboutAttributions())
                        {
                            b.append("    ").append(attribution).append('\n');
                        }
                    }
                    // The whole text is shown in a single information dialog over the main window.
                    JOptionPane.showMessageDialog((Window)YAAC.getGui(), b.toString(),
                        YAAC.getMsg("menu.Help.About"), JOptionPane.INFORMATION_MESSAGE);
                }
            },
        };
    }

    @Override
    public PortEntry[] getPortConnectorTypes()
    {
        // Maps each connector's type name to the class that implements it; this provider offers
        // nine port types.
        return new PortEntry[] {
            new PortEntry(AGWPEConnector.TYPE_NAME, AGWPEConnector.class),
            new PortEntry(KissOverTcpConnector.TYPE_NAME, KissOverTcpConnector.class),
            new PortEntry(FileTNCConnector.TYPE_NAME, FileTNCConnector.class),
            new PortEntry(SerialTNCConnector.TYPE_NAME, SerialTNCConnector.class),
            new PortEntry(AprsIsConnector.TYPE_NAME, AprsIsConnector.class),
            new PortEntry(OuternetConnector.TYPE_NAME, OuternetConnector.class),
            new PortEntry(KenwoodConnector.TYPE_NAME, KenwoodConnector.class),
            new PortEntry(GpsdConnector.TYPE_NAME, GpsdConnector.class),
            new PortEntry(SerialGpsConnector.TYPE_NAME, SerialGpsConnector.class),
        };
    }
    /**
     * @return the core's packet filter: the age of the traffic shown
     */
    @Override
    public Filter[] getFilters()
    {
        // A new one-element array is built on each call, always holding the shared time filter.
        return new Filter[] { YAAC.getTimeFilter() };
    }

    /**
     * Opens the radio-style view if the user wants it at startup.
     */
    @Override
    public void runInitializersAfter()
    {
        // Deferred to the Swing event thread, so the GUI is built and checked there rather than on
        // the thread running the initializers.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // The instanceof test skips GUIs of other types and a null GUI before the cast.
                if (YAAC.getGui() instanceof MainGui && ((MainGui)YAAC.getGui()).isShowRadioViewOnStartup())
                {
                    ((MainGui)YAAC.getGui()).showRadioView();
                }
            }
        });
    }

    /**
     * Asks the user for a packet log file of a format.
     *
     * @param mode format of the file
     * @param forSave true to choose a file to write (the file type's extension is added if missing)
     * @return the file, or null if the user cancelled
     */
    private static File choosePacketLogFile(PacketExportMode mode, boolean forSave)
    {
        // Start directory: the one cached from the last packet log choice, else the logdir
        // property, else the user's home directory.
        File dir = OSAdapter.getDirectoryFromCache("packetlog");
        JFileChooser chooser = new JFileChooser(dir != null ? dir : new File(YAAC.getProps().getProperty("logdir",
            System.getProperty("user.home"))));
        // The filter lists only files with this format's extension, under the format's localized
        // name.
        chooser.setFileFilter(new FileNameExtensionFilter(mode.toString(), mode.getFileType()));
        Window parent = MainGui.getCurrentlyFocusedWindow();
        int result = forSave ? chooser.showSaveDialog(parent) : chooser.showOpenDialog(parent);
        if (JFileChooser.APPROVE_OPTION != result)
        {
            return null;
        }
        // The directory is cached only when the user approves, so a cancel leaves the last
        // directory in place.
        OSAdapter.putDirectoryToCache("packetlog", chooser.getCurrentDirectory());
        File f = chooser.getSelectedFile();
        // Only a save adds the extension: saving as log in CSV mode writes log.csv, while log.csv
        // is left as it is.
        if (forSave && !f.getName().endsWith('.' + mode.getFileType()))
        {
            f = new File(f.getPath() + '.' + mode.getFileType());
        }
        return f;
    }

    /**
     * File, Load: replays a packet log of one format into the packet list and the station
     * tracker, on a thread of its own, with a progress window that can cancel it. Frames the
     * packet filter stops are left out. A file that cannot be read is reported.
     */
    private static class LoadPacketLogAction extends AbstractMenuAction
    {
        private static final long serialVersionUID = 1L;

        private final PacketExportMode mode;

        LoadPacketLogAction(PacketExportMode mode)
        {
            // The menu key is built from the enum constant's name, so CSV gives
            // menu.File.Load.CSV.
            super("menu.File.Load." + mode.name(), new String[] { "File", "Load" }, 100);
            this.mode = mode;
        }

        @Override
        public void actionPerformed(Object e)
        {
            // The file is chosen on the calling thread; only the import itself moves to a worker.
            final File file = choosePacketLogFile(mode, false);
            if (null == file)
            {
                return;
            }
            // The progress reporter is created before the worker starts, and the worker reports
            // into it.
            final StatusListener progress = YAAC.getGui().createProgressReporter(
                YAAC.getMsg("menu.File.Load") + ": " + file.getName(), false);
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // try-with-resources closes the file whether the import ends normally or
                    // throws.
                    try (InputStream in = new BufferedInputStream(new FileInputStream(file)))
                    {
                        // The file length goes along with the stream, and the global filter
                        // decides which frames are kept.
                        YAAC.getSnifferDataModel().importMessages(in, mode, 0, progress, file.length(), YAAC.getFilter());
                    }
                    catch (IOException | RuntimeException ex)
                    {
                        // The progress display is closed before the error is reported.
                        progress.setOperationComplete();
                        ErrorLogger.reportError(YAAC.getGui(), ex,
                            MessageFormat.format(YAAC.getMsg("menu.File.Load.error"), file, mode));
                    }
                }
            }, "load packet log").start();
        }
    }

    /**
     * File, Save: writes every frame of the packet list to a file of one format.
     */
    private static class SavePacketLogAction extends AbstractMenuAction
    {
        private static final long serialVersionUID = 1L;

        private final PacketExportMode mode;

        SavePacketLogAction(PacketExportMode mode)
        {
            // As with loading, the menu key comes from the enum name, such as
            // menu.File.Save.COUNTED_BINARY.
            super("menu.File.Save." + mode.name(), new String[] { "File", "Save" }, 110);
            this.mode = mode;
        }

        @Override
        public void actionPerformed(Object e)
        {
            File file = choosePacketLogFile(mode, true);
            if (null == file)
            {
                return;
            }
            // The save runs on the calling thread; closing the buffered stream flushes it, and an
            // error during close is caught below too.
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file)))
            {
                YAAC.getSnifferDataModel().exportMessages(out, mode, true);
            }
            catch (IOException ex)
            {
                ErrorLogger.reportError(YAAC.getGui(), ex, MessageFormat.format(YAAC.getMsg("menu.File.Save.error"), file));
            }
        }
    }

    /**
     * File, Clear: removes all, the real-time or the played-back frames from the packet list.
     */
    private static class ClearPacketsAction extends AbstractMenuAction
    {
        private static final long serialVersionUID = 1L;

        private final ClearableTableModel.ClearType clearType;

        ClearPacketsAction(String nameTag, ClearableTableModel.ClearType clearType)
        {
            super(nameTag, new String[] { "File", "Clear" }, 120);
            this.clearType = clearType;
        }

        @Override
        public void actionPerformed(Object e)
        {
            SnifferDataModel sdm = YAAC.getSnifferDataModel();
            // ALL always clears; REALTIME clears only when the table can hold real-time frames,
            // and PLAYBACK only when it can hold played-back ones. For example, REALTIME on a
            // table that cannot hold real-time frames does nothing.
            if ((ClearableTableModel.ClearType.REALTIME != clearType || sdm.tableCanContainRealtime())
                && (ClearableTableModel.ClearType.PLAYBACK != clearType || sdm.tableCanContainPlayback()))
            {
                sdm.deleteAllRows(clearType);
            }
        }
    }
    /**
     * @return the configuration tabs of the core: tab name to panel class ("*" stands for "gui")
     */
    @Override
    public java.util.Map<String, String> getConfigurationPanels()
    {
        // LinkedHashMap keeps insertion order, so the tabs come out as General, Ports, Fonts.
        java.util.LinkedHashMap<String, String> panels = new java.util.LinkedHashMap<String, String>();
        panels.put(YAAC.getMsg("configure.tab.General"), "org.belbera.yaac.*.config.ConfigureGeneral");
        panels.put(YAAC.getMsg("configure.tab.Ports"), "org.belbera.yaac.*.config.ConfigurePorts");
        panels.put(YAAC.getMsg("configure.tab.Fonts"), "org.belbera.yaac.*.config.ConfigureFonts");
        return panels;
    }

    /**
     * @return the program's help set (help/YAAC.hs), or null if it cannot be found
     */
    @Override
    public javax.help.HelpSet getHelpSet()
    {
        return findHelpSet("YAAC", "help");
    }

    private static GeographicalMap getMainMap()
    {
        // Assumes the GUI's main map is a GeographicalMap; every map menu item goes through this
        // cast.
        return (GeographicalMap)YAAC.getGui().getMainMap();
    }
    /**
     * File, OSM, Import: splits a bzip2 OpenStreetMap XML file (.osm.bz2) into the tile folder,
     * keeping what lies in the area the user chose. It runs on a thread of its own with a progress
     * window that can cancel it; the maps then read their tiles again. A failed import is reported.
     */
    private static class OsmImportAction extends AbstractMenuAction
    {
        private static final long serialVersionUID = 1L;

        OsmImportAction()
        {
            super("menu.File.OSM.Import", new String[] { "File", "OSM" }, 200);
        }

        @Override
        public void actionPerformed(Object e)
        {
            final Window parent = (Window)YAAC.getGui();
            // A null cached directory makes the chooser start in the user's default directory.
            JFileChooser chooser = new JFileChooser(OSAdapter.getDirectoryFromCache("osmimport"));
            chooser.setFileFilter(new FileNameExtensionFilter(YAAC.getMsg("OsmImport.fileType"), "bz2"));
            if (JFileChooser.APPROVE_OPTION != chooser.showOpenDialog(parent))
            {
                return;
            }
            // The directory is remembered only after the user picks a file.
            OSAdapter.putDirectoryToCache("osmimport", chooser.getCurrentDirectory());
            final File file = chooser.getSelectedFile();
            // The four spinners start at the whole world and step by 0.1 degrees; each spinner
            // keeps its value within its latitude or longitude range.
            SpinnerNumberModel north = new SpinnerNumberModel(90.0, -90.0, 90.0, 0.1);
            SpinnerNumberModel south = new SpinnerNumberModel(-90.0, -90.0, 90.0, 0.1);
            SpinnerNumberModel west = new SpinnerNumberModel(-180.0, -180.0, 180.0, 0.1);
            SpinnerNumberModel east = new SpinnerNumberModel(180.0, -180.0, 180.0, 0.1);
            JCheckBox cbFixMe = new JCheckBox(YAAC.getMsg("OsmImport.useFixMe"));
            JPanel p = new JPanel(new GridLayout(0, 2, 5, 5));
            p.add(new JLabel(YAAC.getMsg("OsmImport.north")));
            p.add(new JSpinner(north));
            p.add(new JLabel(YAAC.getMsg("OsmImport.south")));
            p.add(new JSpinner(south));
            p.add(new JLabel(YAAC.getMsg("OsmImport.west")));
            p.add(new JSpinner(west));
            p.add(new JLabel(YAAC.getMsg("OsmImport.east")));
            p.add(new JSpinner(east));
            p.add(cbFixMe);
            // Anything but OK, including closing the dialog, abandons the import before any work
            // starts.
            if (JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog(parent, p,
                MessageFormat.format(YAAC.getMsg("OsmImport.area"), file.getName()), JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE))
            {
                return;
            }
            final double top = north.getNumber().doubleValue();
            final double bottom = south.getNumber().doubleValue();
            final double left = west.getNumber().doubleValue();
            final double right = east.getNumber().doubleValue();
            // Rejects empty or inverted areas: north 10 with south 10 fails, and west 20 with east
            // -10 also fails, so an area cannot wrap across the 180 degree line.
            if (bottom >= top || left >= right)
            {
                ErrorLogger.reportError(parent, YAAC.getMsg("OsmImport.badArea"));
                return;
            }
            final boolean useFixMe = cbFixMe.isSelected();
            final String rootTilePath = YAAC.getProps().getProperty("osmtiledir");
            final OsmXmlSegmenter oxs = new OsmXmlSegmenter();
            // checkDiskSpace returns null when it finds no problem; otherwise its message is
            // shown, and any answer other than 0 cancels the import.
            String problem = oxs.checkDiskSpace(rootTilePath, file.length());
            if (problem != null && 0 != YAAC.getGui().showGenericQuestionDialog("menu.File.OSM.Import",
                problem + '\n' + YAAC.getMsg("OsmImport.continueAnyway")))
            {
                return;
            }
            // Created on the calling thread before the worker starts, like the progress reporter
            // for packet log loading.
            final StatusListener pd = YAAC.getGui().createProgressReporter(
                MessageFormat.format(YAAC.getMsg("OsmImport.importing"), file.getName()), false);
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        oxs.parseXml(new NonshareableCountingBufferedDataInputStream(new FileInputStream(file), 64 * 1024),
                            file.length(), file.getName(), rootTilePath, left, right, top, bottom, useFixMe, pd);
                    }
                    catch (UserAbort abort)
                    {
                        ErrorLogger.reportError(pd, YAAC.getMsg("OsmImport.abort"));
                    }
                    catch (Exception | OutOfMemoryError ex)
                    {
                        ErrorLogger.reportError(pd, ex, MessageFormat.format(YAAC.getMsg("OsmImport.failed"), file));
                    }
                    finally
                    {
                        // Runs on every path, so the progress window is closed after success,
                        // cancel or failure.
                        pd.setOperationComplete();
                    }
                }
            }, "OSM Import").start();
        }
    }

    /**
     * File, OSM, Download tiles: asks for the area (a radius around a point, the map's centre at
     * first) or for a refresh of the tiles already stored, fetches the tile server's changeset
     * record, then downloads the tiles with a progress window. A server that cannot be reached or
     * has no changeset is reported.
     */
    private static class OsmDownloadTilesAction extends AbstractMenuAction
    {
        private static final long serialVersionUID = 1L;

        OsmDownloadTilesAction()
        {
            super("menu.File.OSM.DownloadTiles", new String[] { "File", "OSM" }, 210);
        }

        @Override
        public void actionPerformed(Object e)
        {
            // Everything up to the thread start runs on the calling thread, and the dialog is
            // centred on the map.
            final GeographicalMap map = getMainMap();
            LatLonPoint c = map.getMapBean().getProjection().getCenter();
            // The map centre is rounded to three decimals: a latitude of 45.12345 becomes
            // 45123.45, then 45123, then 45.123.
            SpinnerNumberModel lat = new SpinnerNumberModel(Math.round(c.getY() * 1000.0) / 1000.0, -90.0, 90.0, 0.1);
            SpinnerNumberModel lon = new SpinnerNumberModel(Math.round(c.getX() * 1000.0) / 1000.0, -180.0, 180.0, 0.1);
            // The radius starts at 50 and can range from 1 to 2000 in steps of 10.
            SpinnerNumberModel radius = new SpinnerNumberModel(50.0, 1.0, 2000.0, 10.0);
            JCheckBox cbRefresh = new JCheckBox(YAAC.getMsg("OsmDownload.refresh"));
            JCheckBox cbFilter = new JCheckBox(YAAC.getMsg("OsmDownload.onlyShownTypes"));
            JPanel p = new JPanel(new GridLayout(0, 2, 5, 5));
            p.add(new JLabel(YAAC.getMsg("OsmDownload.lat")));
            p.add(new JSpinner(lat));
            p.add(new JLabel(YAAC.getMsg("OsmDownload.lon")));
            p.add(new JSpinner(lon));
            p.add(new JLabel(YAAC.getMsg("OsmDownload.radius")));
            p.add(new JSpinner(radius));
            p.add(cbRefresh);
            p.add(cbFilter);
            if (JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog(map, p, YAAC.getMsg("menu.File.OSM.DownloadTiles"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE))
            {
                return;
            }
            final GuiIfc.TileDownloadParams params = new GuiIfc.TileDownloadParams();
            params.lat = lat.getNumber().doubleValue();
            params.lon = lon.getNumber().doubleValue();
            params.radius = radius.getNumber().doubleValue();
            params.refresh = cbRefresh.isSelected();
            // When the box is checked, only the control types the OSM layer now shows are passed;
            // otherwise the field is null.
            params.filterTypes = cbFilter.isSelected() ? map.getOSMLayer().getVisibleCtls() : null;
            // The network fetch and the download run off the calling thread.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    ChangeSet serverChangeSet = fetchServerChangeSet();
                    // A null record has already been reported, so nothing more is done here.
                    if (serverChangeSet != null)
                    {
                        OsmXmlSegmenter.loadPrecompiledTiles(serverChangeSet, true, params);
                    }
                }
            }, "OSM changeset").start();
        }
    }

    /**
     * Fetches the tile server's changeset record (/osm/&lt;tile dir&gt;/changeset, beside the
     * tiles), telling the user when it cannot be had. The server is the one the tile download
     * uses: "osm.tile.host" (port "osm.tile.port"), directory "dated.tile.dir" or "tiledir".
     *
     * @return the record, or null
     */
    private static ChangeSet fetchServerChangeSet()
    {
        // With no system property set, the path is /osm/tiledir/changeset.
        final String path = "/osm/" + System.getProperty("dated.tile.dir", "tiledir") + "/changeset";
        try
        {
            // The host name is resolved to an address first, so the URL carries the address; a
            // name that cannot be resolved throws UnknownHostException, an IOException caught
            // below.
            String host = InetAddress.getByName(System.getProperty("osm.tile.host", "tiles.example")).getHostAddress();
            // Integer.getInteger reads the port from a system property and falls back to 80 when
            // it is unset or not a number.
            HttpURLConnection conn = (HttpURLConnection)new URL("http", host, Integer.getInteger("osm.tile.port", 80), path)
                .openConnection();
            conn.setRequestProperty("User-Agent", getInstance().getUserAgent());
            try
            {
                // getResponseCode sends the request; any status other than 200 is reported along
                // with the path.
                int responseCode = conn.getResponseCode();
                if (responseCode != 200)
                {
                    ErrorLogger.reportError(YAAC.getGui(), MessageFormat.format(
                        YAAC.getMsg("menu.File.OSM.DownloadTiles.downloadError"), responseCode, path));
                    return null;
                }
                // The stream is closed once the record has been read or reading it has failed.
                try (DataInputStream in = new DataInputStream(conn.getInputStream()))
                {
                    return ChangeSet.read(in);
                }
            }
            finally
            {
                // Runs on every path once the connection object exists, including both returns
                // above and a failed read.
                conn.disconnect();
            }
        }
        catch (IOException ex)
        {
            // Covers failures in resolving the host, connecting, and reading the record; the
            // caller then gets null.
            ErrorLogger.reportError(YAAC.getGui(), ex, YAAC.getMsg("menu.File.OSM.DownloadTiles.downloadException"));
            return null;
        }
    }
}
