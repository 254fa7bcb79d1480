/*
 * Builds the panel that manages raster map overlays: a checkbox that switches the main window's
 * raster overlay on and off, a table backed by the shared RasterMapCatalog, and buttons to add a
 * hand-pinned image, add a UTM image georeferenced by a world file, delete the selected map, load
 * a reloadable radar image, close and get help. The radar and UTM paths put an entry into the
 * catalog, fire the matching table event, write the entry to preferences and ask the overlay to
 * regenerate. A hand-pinned image is only added to the catalog when pinning ends through a
 * temporary menu on the main window's menu bar.
 */
package org.belbera.yaac.gui;

import com.bbn.openmap.dataAccess.image.WorldFile;
import com.bbn.openmap.proj.Ellipsoid;
import com.bbn.openmap.proj.coords.LatLonPoint;
import com.bbn.openmap.proj.coords.UTMPoint;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.core.ErrorLogger;
import org.belbera.yaac.gui.help.HelpAdapter;
import org.belbera.yaac.gui.rastermap.RasterMapCatalog;
import org.belbera.yaac.gui.rastermap.RasterMapEntry;
import org.belbera.yaac.gui.table.JSpinnerCellEditor;
import org.belbera.yaac.io.BeaconData;
import org.belbera.yaac.io.NonshareableBufferedInputStream;
import org.belbera.yaac.os.OSAdapter;

/**
 * Panel used to enable and manage Raster maps
 * 
 */
public class RasterMapPane extends JPanel
{
    private JCheckBox cbShowRasterMaps;
    private JTable table;
    /**
     * Kept as a field because the table's selection listener, created earlier in the constructor,
     * enables or disables this button.
     */
    private JButton bDelete;

    /**
     * ActionListener that is linked to the "Load US Radar Map" button and used to periodically update the display
     */
    public static final ActionListener WXRASTER_ACTION_LISTENER = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // rme stays null and rowNum stays -1 until an existing catalog entry with the radar
            // pathname is found; a rowNum of -1 later means the entry must be appended as a new
            // table row.
            RasterMapEntry rme = null;
            int rowNum = -1;
            try {
                RasterMapCatalog rasterMapCatalog = RasterMapCatalog.getInstance();
                // Linear search of the catalog for the first entry whose pathname equals the
                // radar.url system property or its built-in default, so a repeated press or a
                // timer firing reuses that row instead of adding another.
                for (int idx = 0; idx < rasterMapCatalog.imageList.size(); idx++) {
                    RasterMapEntry testRme = rasterMapCatalog.imageList.get(idx);
                    if (System.getProperty("radar.url", "http://radar.weather.gov/Conus/RadarImg/latest_radaronly.gif").equals(testRme.pathname)) {
                        rme = testRme;
                        rowNum = idx;
                        break;
                    }
                }
                if (null == rme) {
                    // Only a Timer event is dropped here; any other source, such as the button,
                    // creates a new entry for the radar image.
                    if (null != e.getSource() && e.getSource() instanceof Timer) {
                        return; // ignore the Timer invocation if the radar overlay has been removed before it expires
                    }
                    rme = new RasterMapEntry();
                    rme.pathname = System.getProperty("radar.url", "http://radar.weather.gov/Conus/RadarImg/latest_radaronly.gif");
                } else {
                    // An existing entry is disabled and its pinpoints cleared before reloading, so
                    // pinpoints from the previous image are not kept alongside the reloaded one.
                    rme.enabled = false;
                    rme.pinpointList.clear();
                }
                long now = System.currentTimeMillis();
                // The returned expiry time decides below whether a further reload is scheduled.
                Date expireTime = RasterMapCatalog.loadReloadableWebMap(rme, now);
                MainGui gui = (MainGui)YAAC.getGui();
                gui.rasterMapOverlay.setShowRasterMaps(true);
                // New entries are appended and announced as an inserted row; reused entries are
                // announced as an updated row at their existing index.
                if (-1 == rowNum) {
                    rasterMapCatalog.imageList.add(rme);
                    rowNum = rasterMapCatalog.imageList.size() - 1;
                    rasterMapCatalog.fireTableRowsInserted(rowNum, rowNum);
                } else {
                    rasterMapCatalog.fireTableRowsUpdated(rowNum, rowNum);
                }
                // Preferences are written after the table event, so the saved entry matches what
                // the table shows.
                rme.writeToPreferences(YAAC.getPreferences());
                gui.rasterMapOverlay.startRegenerate();
                gui.refresh();
                // A reload is scheduled only when the image has not already expired at the time of
                // this call.
                if (expireTime.getTime() > now) {
                    // The delay counts from the image's creation time, not from now: for an image
                    // created 120000 ms ago the delay is 720000 - 120000 = 600000 ms.
                    int delay = (int)(720000 - (now - rme.imgCreationDate.getTime()));
                    System.out.println("scheduling NWS radar overlay reload in " + delay + " millisec");
                    // The timer re-invokes this same listener, which finds the existing entry by
                    // pathname and updates its row; it is single-shot, so each reload schedules
                    // its own successor.
                    Timer reloadTimer = new Timer(delay, this);
                    reloadTimer.setRepeats(false);
                    reloadTimer.start();
                }
            } catch (Exception e1) {
                // An error is reported only once an entry exists, because the message needs its
                // pathname; failures before that point are dropped without a report.
                if (null != rme) {
                    ErrorLogger.reportError(YAAC.getGui(), e1, MessageFormat.format(YAAC.getMsg("RasterMap.UnableToLoadImage"), rme.pathname));
                }
            }
        }
    };

    /**
     * menu item used to end pinning of a raster map
     */
    private static class EndRasterPinningButton extends JMenuItem implements ActionListener
    {
        /**
         * Menu that holds both the save and cancel items; whichever item is chosen removes it from
         * the main menu bar.
         */
        private final JMenu parentMenu;
        private final boolean isSuccess;

        /**
         * Constructor
         *
         * @param tagName the key tag name for the menu text in the message bundle
         * @param parentMenu the parent menu holding this menu item
         * @param isSuccess true if successful (i.e. position pinned), false if cancelled
         */
        EndRasterPinningButton(String tagName, JMenu parentMenu, boolean isSuccess)
        {
            super(YAAC.getMsg(tagName));
            this.parentMenu = parentMenu;
            this.isSuccess = isSuccess;
            addActionListener(this);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            MainGui gui = (MainGui)YAAC.getGui();
            // The pinning entry is always taken off the overlay, even on cancel; it is added to
            // the catalog and saved only for the save item and only when an entry was actually
            // being pinned.
            RasterMapEntry newRME = gui.rasterMapOverlay.unsetPinningRasterMapEntry();
            if (isSuccess && null != newRME) {
                RasterMapCatalog rasterMapCatalog = RasterMapCatalog.getInstance();
                int row = rasterMapCatalog.add(newRME);
                rasterMapCatalog.fireTableRowsInserted(row, row);
                newRME.writeToPreferences(YAAC.getPreferences());
            }
            gui.getJMenuBar().remove(parentMenu);
            gui.getLayeredPane().repaint();
            // Returns the main map to its normal mouse mode after the pinning mode used while
            // placing pinpoints.
            gui.getMouseDelegator().setActiveMouseModeWithID("Gestures");
        }
    }

    /**
     * Constructor
     */
    public RasterMapPane()
    {
        super(new BorderLayout());
        JPanel header = new JPanel(new FlowLayout(FlowLayout.CENTER));
        add("North", header);
        // The checkbox starts from the overlay's current state, and its listener pushes each
        // change straight back to the overlay.
        header.add(cbShowRasterMaps = new JCheckBox(YAAC.getMsg("RasterMap.enable"), ((MainGui)YAAC.getGui()).rasterMapOverlay.isShowRasterMaps()));
        cbShowRasterMaps.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e)
            {
                ((MainGui)YAAC.getGui()).rasterMapOverlay.setShowRasterMaps(cbShowRasterMaps.isSelected());
            }
        });
        table = new JTable(RasterMapCatalog.getInstance());
        table.setColumnSelectionAllowed(false);
        table.setRowSelectionAllowed(true);
        // Integer columns in the catalog table are edited with a spinner bounded to 0 through 255.
        table.setDefaultEditor(Integer.class, new JSpinnerCellEditor(0, 255));
        table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The delete button is enabled only while a row is selected; this listener refers to
        // bDelete, which is assigned further down, and can only fire once the constructor has
        // finished.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                bDelete.setEnabled(table.getSelectedRow() > -1);
            }
        });
        add("Center", new JScrollPane(table));
        // Column layout is persisted under the "RasterMap" key.
        TablePersister.getInstance().register(table, "RasterMap");
        // Three columns with as many rows as needed, so the six buttons added below fill two rows.
        JPanel footer = new JPanel(new GridLayout(0, 3, 2, 2));
        add("South", footer);
        JButton bAdd;
        footer.add(bAdd = new JButton(YAAC.getMsg("RasterMap.AddMap")));
        bAdd.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The chooser opens in the last raster map directory, falling back to the user's
                // home directory when none has been cached.
                File mapDir = OSAdapter.getDirectoryFromCache("rastermaps");
                if (null == mapDir) {
                    mapDir = new File(System.getProperty("user.home"));
                }
                JFileChooser chooser = new JFileChooser(mapDir);
                chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                chooser.setMultiSelectionEnabled(false);
                // The filter lists every suffix ImageIO can read, sorted; the accept-all filter
                // stays available for other files.
                String[] fileTypes = ImageIO.getReaderFileSuffixes();
                Arrays.sort(fileTypes);
                chooser.addChoosableFileFilter(new FileNameExtensionFilter(YAAC.getMsg("RasterMap.ImageFiles"), fileTypes));
                chooser.setAcceptAllFileFilterUsed(true);
                int result = chooser.showOpenDialog(RasterMapPane.this);
                if (JFileChooser.APPROVE_OPTION != result) {
                    return;
                }
                // The directory is cached only after the user approves a file, so a cancelled
                // dialog leaves the previous directory in place.
                OSAdapter.putDirectoryToCache("rastermaps", chooser.getCurrentDirectory());
                RasterMapEntry rme = new RasterMapEntry();
                rme.pathname = chooser.getSelectedFile().toString();
                try {
                    rme.img = IconLoader.loadImage(rme.pathname);
                    rme.enabled = true;
                } catch (Exception e1) {
                    ErrorLogger.reportError(RasterMapPane.this, e1, MessageFormat.format(YAAC.getMsg("RasterMap.UnableToLoadImage"), rme.pathname));
                    return;
                }
                closeRasterMapPane(); // User will need to drop a pinpoint over the map in YAAC, so get out of the way
                MainGui gui = (MainGui)YAAC.getGui();
                // The loaded image becomes the overlay's pinning entry rather than a catalog row;
                // it reaches the catalog only through the save item of the menu built below.
                gui.rasterMapOverlay.setPinningRasterMapEntry(rme);
                gui.rasterMapOverlay.setShowRasterMaps(true);
                // The save and cancel items share this menu so that either one can remove it once
                // pinning ends.
                JMenu rasterMenu = new FontChangingMenu(YAAC.getMsg("RasterMap.EndPinning"));
                rasterMenu.add(new EndRasterPinningButton("RasterMap.EndPinning.Save", rasterMenu, true));
                rasterMenu.add(new EndRasterPinningButton("RasterMap.EndPinning.Cancel", rasterMenu, false));
                gui.getJMenuBar().add(rasterMenu);
                gui.toFront();
            }
        });
        JButton bAddUTMMap;
        footer.add(bAddUTMMap = new JButton(YAAC.getMsg("RasterMap.AddUTMMap")));
        bAddUTMMap.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                File mapDir = OSAdapter.getDirectoryFromCache("rastermaps");
                if (null == mapDir) {
                    mapDir = new File(System.getProperty("user.home"));
                }
                JFileChooser chooser = new JFileChooser(mapDir);
                chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                chooser.setMultiSelectionEnabled(false);
                String[] fileTypes = ImageIO.getReaderFileSuffixes();
                Arrays.sort(fileTypes);
                chooser.addChoosableFileFilter(new FileNameExtensionFilter(YAAC.getMsg("RasterMap.ImageFiles"), fileTypes));
                chooser.setAcceptAllFileFilterUsed(true);
                JPanel pAccessory = new JPanel(new GridLayout(0,1));
                pAccessory.add(new JLabel(YAAC.getMsg("RasterMap.UTMZone")));
                BeaconData beaconData = YAAC.getBeaconData();
                // The zone spinner starts at the UTM zone of the station's own beacon position and
                // accepts only zones 1 through 60.
                SpinnerNumberModel snmUTMZone = new SpinnerNumberModel(UTMPoint.getZoneNumber(beaconData.latitude, beaconData.longitude), 1, 60, 1);
                JSpinner spUTMZone = new JSpinner(snmUTMZone);
                pAccessory.add(spUTMZone);
                JPanel pHemisphere = new JPanel(new FlowLayout());
                ButtonGroup bgHemisphere = new ButtonGroup();
                // The hemisphere defaults to north for latitude zero or above, south otherwise.
                boolean isNorth = beaconData.latitude >= 0.0;
                JRadioButton rbNorth = new JRadioButton(YAAC.getMsg("RasterMap.North"), isNorth);
                bgHemisphere.add(rbNorth);
                pHemisphere.add(rbNorth);
                JRadioButton rbSouth = new JRadioButton(YAAC.getMsg("RasterMap.South"), !isNorth);
                bgHemisphere.add(rbSouth);
                pHemisphere.add(rbSouth);
                pAccessory.add(pHemisphere);
                chooser.setAccessory(pAccessory);
                int result = chooser.showOpenDialog(RasterMapPane.this);
                if (JFileChooser.APPROVE_OPTION != result) {
                    return;
                }
                OSAdapter.putDirectoryToCache("rastermaps", chooser.getCurrentDirectory());
                RasterMapEntry rme = new RasterMapEntry();
                rme.pathname = chooser.getSelectedFile().toString();
                try {
                    rme.img = IconLoader.loadImage(rme.pathname);
                    rme.enabled = true;
                } catch (Exception e1) {
                    ErrorLogger.reportError(RasterMapPane.this, e1, MessageFormat.format(YAAC.getMsg("RasterMap.UnableToLoadImage"), rme.pathname));
                    return;
                }
                int fileTypeIndex = rme.pathname.lastIndexOf('.');
                File worldFileObj;
                // World file lookup for an extension of at least three characters, e.g. map.tif:
                // first map.tifw, then map.tfw (first and third extension letters plus w), then
                // map.wld; otherwise the pathname plus .wld is tried.
                if (fileTypeIndex > -1 && rme.pathname.length() > fileTypeIndex + 3) {
                    worldFileObj = new File(rme.pathname + 'w');
                    if (! worldFileObj.exists()) {
                        worldFileObj = new File(rme.pathname.substring(0, fileTypeIndex + 1) + rme.pathname.charAt(fileTypeIndex + 1) + rme.pathname.charAt(fileTypeIndex + 3) + 'w');
                    }
                    if (! worldFileObj.exists()) {
                        worldFileObj = new File(rme.pathname.substring(0, fileTypeIndex + 1) + "wld");
                    }
                } else {
                    worldFileObj = new File(rme.pathname + ".wld");
                }
                // Without a world file the image cannot be georeferenced, so nothing is added to
                // the catalog.
                if (! worldFileObj.exists()) {
                    ErrorLogger.reportError(RasterMapPane.this, MessageFormat.format(YAAC.getMsg("RasterMap.UnableToLoadImage"), worldFileObj.getAbsolutePath()));
                    return;
                }
                NonshareableBufferedInputStream bis = null;
                WorldFile wf;
                try {
                    // The stream is closed in the finally block whether or not the world file
                    // parses; a close failure is only printed.
                    bis = new NonshareableBufferedInputStream(new FileInputStream(worldFileObj), 256);
                    wf = new WorldFile(bis);
                } catch (IOException e1) {
                    ErrorLogger.reportError(RasterMapPane.this, e1, MessageFormat.format(YAAC.getMsg("RasterMap.UnableToLoadImage"), worldFileObj.getAbsolutePath()));
                    return;
                } finally {
                    if (null != bis) {
                        try {
                            bis.close();
                        } catch (IOException e1) {
                            e1.printStackTrace(System.out);
                        }
                    }
                }
                // The world file origin is read as UTM northing (Y) and easting (X) in the chosen
                // zone and hemisphere on WGS 84, and becomes the pinpoint for pixel (0,0); the map
                // is also centred there.
                LatLonPoint llp = UTMPoint.UTMtoLL(Ellipsoid.WGS_84, wf.getY(), wf.getX(), snmUTMZone.getNumber().intValue(), rbNorth.isSelected(), new LatLonPoint.Double());
                rme.pinpointList.add(new RasterMapEntry.PinPoint(0, 0, llp.getY(), llp.getX()));
                YAAC.getGui().setCenter(llp);
                int width = rme.img.getWidth();
                int height = rme.img.getHeight();
                // Pixel (0,height): the origin moved down the image by height rows, using the Y
                // pixel size and the column rotation term.
                LatLonPoint llp1 = UTMPoint.UTMtoLL(Ellipsoid.WGS_84, wf.getY() + height*wf.getYDim(), wf.getX() + height*wf.getColRot(), snmUTMZone.getNumber().intValue(), rbNorth.isSelected(), new LatLonPoint.Double());
                // Pixel (width,height): the origin moved by both height rows and width columns,
                // combining pixel sizes and both rotation terms.
                LatLonPoint llp2 = UTMPoint.UTMtoLL(Ellipsoid.WGS_84, wf.getY() + height*wf.getYDim() + width*wf.getRowRot(), wf.getX() + width*wf.getXDim() + height*wf.getColRot(), snmUTMZone.getNumber().intValue(), rbNorth.isSelected(), new LatLonPoint.Double());
                // Together with (0,0), these give three pinpoints at image corners for the overlay
                // to fit the image.
                rme.pinpointList.add(new RasterMapEntry.PinPoint(0, height, llp1.getY(), llp1.getX()));
                rme.pinpointList.add(new RasterMapEntry.PinPoint(width, height, llp2.getY(), llp2.getX()));
                rme.enabled = true;
                rme.isLinear = false; // Unfortunately the Java Graphics subsystem won't do affine transformations on blit(), so UTM projected maps are *very expensive* to draw!
                RasterMapCatalog rasterMapCatalog = RasterMapCatalog.getInstance();
                // Unlike the hand-pinned path, a UTM map goes into the catalog at once, with its
                // pinpoints taken from the world file.
                int rowNum = rasterMapCatalog.add(rme);
                MainGui gui = (MainGui)YAAC.getGui();
                gui.rasterMapOverlay.setShowRasterMaps(true);
                rasterMapCatalog.fireTableRowsInserted(rowNum, rowNum);
                gui.rasterMapOverlay.startRegenerate();
                gui.refresh();
                rme.writeToPreferences(YAAC.getPreferences());
            }
        });
        footer.add(bDelete = new JButton(YAAC.getMsg("RasterMap.DeleteMap")));
        bDelete.setEnabled(false);
        bDelete.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Nothing happens without a selected row; after deletion the overlay is
                // regenerated so the removed map disappears.
                int row = table.getSelectedRow();
                if (row > -1) {
                    RasterMapCatalog.getInstance().deleteRow(row);
                    ((MainGui)YAAC.getGui()).rasterMapOverlay.startRegenerate();
                }
            }
        });
        JButton bLoadUSRadarMap;
        footer.add(bLoadUSRadarMap = new JButton(YAAC.getMsg("RasterMap.LoadUSRadarMap"))); 
        // Shares the static radar listener, which is also the listener its reload timers call.
        bLoadUSRadarMap.addActionListener(WXRASTER_ACTION_LISTENER);
        JButton bClose;
        footer.add(bClose = new JButton(YAAC.getMsg("RasterMap.Close")));
        bClose.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                closeRasterMapPane();
            }
        });
        footer.add(HelpAction.createHelpButton("menu.View.RasterMaps"));
        HelpAdapter.setHelpTag(this, "menu.View.RasterMaps");
    }

    /**
     * This method handles the resources necessary to close this pane
     */
    void closeRasterMapPane()
    {
        // Requires this pane to be inside a window; the window is hidden and then disposed,
        // releasing it rather than just hiding it.
        Window w = SwingUtilities.getWindowAncestor(this);
        w.setVisible(false);
        w.dispose();
    }
}
