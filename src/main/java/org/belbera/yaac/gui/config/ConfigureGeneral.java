/*
 * Builds the General settings tab, a grid of Swing controls for message age, purging, logging,
 * tile storage and message groups. Each control is filled from the running application's current
 * state, then given a listener that applies a change to the live subsystem at once and writes it
 * to the user Preferences, so there is no separate save step. Most controls are set to their
 * starting value before their listener is attached, so filling the form does not write anything
 * back. The two makeGBC helpers give every cell the same anchoring and padding.
 */
package org.belbera.yaac.gui.config;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.ax25.Age;
import org.belbera.yaac.ax25.MsgEventType;
import org.belbera.yaac.ax25.StationState;
import org.belbera.yaac.ax25.StationTracker;
import org.belbera.yaac.core.FileLogger;
import org.belbera.yaac.core.PacketExportMode;
import org.belbera.yaac.gui.MessageGroupCatalogTM;
import org.belbera.yaac.gui.help.HelpAdapter;
import org.belbera.yaac.gui.osm.OSMLayer;
import org.belbera.yaac.gui.table.EnumCellEditor;
import org.belbera.yaac.gui.table.EnumCellRenderer;
import org.belbera.yaac.io.Transmitter;
import org.belbera.yaac.srtm.SRTMTileManager;

public class ConfigureGeneral extends JPanel {
    /**
     * Shared Preferences node that the listeners below write into, each under its own key.
     */
    private final Preferences prefs;
    private final JComboBox cbMaxMsgAge;
    private final JComboBox cbPurgeOldMsgs;
    private final JCheckBox cbLogAPRS;
    private final JCheckBox cbLogGPS;
    private final JTextField tfLogPath;
    private final JButton bLogFileChooser;
    private final JComboBox cbLogFormat;
    private final JTextField tfTilePath;
    private final JButton bTileDirChooser;
    private final JTable tDest;
    private final JButton bAddDest;
    private final JButton bDeleteDest;

    /**
     * Used as the table's preferred viewport size, so the message-group table keeps a usable size
     * inside the grid.
     */
    private static final Dimension DEST_MINIMUM_SIZE = new Dimension(200, 70);

    public ConfigureGeneral() {
        super(new BorderLayout());

        final ResourceBundle msgBundle = YAAC.getMsgBundle();

        prefs = YAAC.getPreferences();

        GridBagLayout gbl = new GridBagLayout();
        JPanel panel = new JPanel(gbl);
        add("Center", panel);

        JLabel label;
        panel.add(label = new JLabel(msgBundle.getString("configure.tab.General.MaxMsgAge")), makeGBC(0, 0, 1));
        // 336 entries, each 30 minutes longer than the last: index 0 gives 30 min and index 335
        // gives 336 × 30 = 10080 min, which is 7 days.
        Age[] allowedAges = new Age[24*7*2];      //keep show old stations for up to 1 week (in half-hour increments).
        for (int ageIndex = 0; ageIndex < allowedAges.length; ++ageIndex) {
            allowedAges[ageIndex] = new Age(30L * 60000L * (ageIndex + 1));
        }
        panel.add(cbMaxMsgAge = new JComboBox(allowedAges), makeGBC(1, 0, 1));
        label.setLabelFor(cbMaxMsgAge);

        cbMaxMsgAge.setEditable(false);
        // Setting the selection before the listener is added keeps this initial sync from writing
        // back to Preferences. Whether it matches a list entry depends on how Age compares with
        // the half-hour values above.
        cbMaxMsgAge.setSelectedItem(new Age(YAAC.getTimeFilter().getRelativeOffsetMsec()));
        cbMaxMsgAge.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // Reads the combo's current selection instead of the event's item, so both the
                // deselect and the select event of one change apply the same new value.
                Age newMaxAge = (Age) cbMaxMsgAge.getSelectedItem();
                YAAC.getTimeFilter().setRelativeOffsetMsec(newMaxAge.getAge());
                prefs.putLong("maxMsgAge", newMaxAge.getAge());
            }
        });

        panel.add(label = new JLabel(msgBundle.getString("configure.tab.General.keepOldMsgs")),makeGBC(2, 0, 1));
        // 338 entries: index 0 holds -1 for the Never choice, index 1 is 30 min, and indexes
        // 2..337 are 1..336 hours. For example, index 2 gives 60 min and index 337 gives 336 h,
        // which is 14 days.
        allowedAges = new Age[24*7*2+2];    //Include "Never" option, half an hour, and up to 2 weeks in 1-hour increments
        allowedAges[0] = new Age(-1L);
        allowedAges[1] = new Age(30L * 60000L);
        for (int ageIndex = 2; ageIndex < allowedAges.length; ++ageIndex) {
            allowedAges[ageIndex] = new Age(60L * 60000L * (ageIndex - 1));
        }

        panel.add(cbPurgeOldMsgs = new JComboBox(allowedAges), makeGBC(3, 0, 1));
        label.setLabelFor(cbPurgeOldMsgs);
        // The purge threshold is kept in seconds and the list holds milliseconds, so it is scaled
        // by 1000 to find the matching entry.
        cbPurgeOldMsgs.setSelectedItem(new Age(StationState.getPurgeThresholdSecs() * 1000L));
        cbPurgeOldMsgs.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                Age newPurgeAge = (Age) cbPurgeOldMsgs.getSelectedItem();
                long newPurgeThreshold = newPurgeAge.getAge() / 1000L;
                // Computed before the new threshold is stored, because it compares against the old
                // one. Only a real, shorter threshold forces an immediate purge: going from 2 h
                // (7200 s) to 1 h (3600 s) purges now, while lengthening it or choosing Never does
                // not.
                boolean forcePurge = (newPurgeAge.getAge() != -1L) && (newPurgeThreshold < StationState.getPurgeThresholdSecs());
                StationState.setPurgeThresholdSecs(newPurgeThreshold);
                prefs.putLong("PurgeThresholdSecs", newPurgeThreshold);
                if (forcePurge) {
                    StationTracker.getInstance().purgeStaleTraffic();
                }
            }
        });

        // Each checkbox starts from the application's current flag and pushes every toggle
        // straight back through the matching setter.
        panel.add(cbLogAPRS = new JCheckBox(msgBundle.getString("configure.tab.General.LogAPRS"), YAAC.isLogAPRS()), makeGBC(0, 5, 1));
        cbLogAPRS.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                YAAC.setLogAPRS(cbLogAPRS.isSelected());
            }
        });

        panel.add(cbLogGPS = new JCheckBox(msgBundle.getString("configure.tab.General.LogGPS"), YAAC.isLogGPS()), makeGBC(1, 5, GridBagConstraints.REMAINDER));
        cbLogGPS.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                YAAC.setLogGPS(cbLogGPS.isSelected());
            }
        });

        JPanel pLogDir = new JPanel(new BorderLayout());
        // Read-only, so the directory can only change through the chooser button next to it.
        pLogDir.add("Center", tfLogPath = new JTextField(YAAC.getProps().getProperty("logdir"), 40));
        tfLogPath.setEditable(false);
        pLogDir.add("East", bLogFileChooser = new JButton("..."));
        bLogFileChooser.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The chooser opens in the directory currently configured for logs.
                JFileChooser chooser = new JFileChooser(YAAC.getProps().getProperty("logdir"));
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                chooser.setFileFilter(new FileFilter() {
                    public boolean accept(File f) {
                        return f.isDirectory();
                    }

                    public String getDescription() {
                        return "Directories";
                    }
                });

                // Only an approved choice changes anything: the new path goes to the field, the
                // runtime properties, the LogDir preference and the file logger's default.
                // Cancelling leaves all four untouched.
                if (chooser.showDialog(ConfigureGeneral.this, msgBundle.getString("configure.tab.General.SelectDirectory")) == JFileChooser.APPROVE_OPTION) {
                    String dirPath = chooser.getSelectedFile().getAbsolutePath();
                    tfLogPath.setText(dirPath);
                    YAAC.getProps().put("logdir", dirPath);
                    prefs.put("LogDir", dirPath);
                    FileLogger.setDefaultLogDir(dirPath);
                }
            }
        });

        // Horizontal fill stretches the directory row across the full width that the REMAINDER
        // span gives it.
        panel.add(pLogDir, makeGBC(0, 6, GridBagConstraints.REMAINDER, true));

        panel.add(label = new JLabel(msgBundle.getString("configure.tab.General.ax25LogFormat")), makeGBC(0, 7, 1));
        panel.add(cbLogFormat = new JComboBox(PacketExportMode.values()), makeGBC(1, 7, 2));
        label.setLabelFor(cbLogFormat);
        // Seeded from the transmitter's current format before the listener is attached, so the
        // initial value is not echoed back.
        cbLogFormat.setSelectedItem(Transmitter.getInstance().getLoggerFormat());
        cbLogFormat.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                PacketExportMode pem = (PacketExportMode)cbLogFormat.getSelectedItem();
                Transmitter.getInstance().setLoggerFormat(pem);
                YAAC.getSnifferDataModel().setLoggerFormat(pem);
                // The chosen format goes to both the transmitter and the sniffer view so they log
                // alike. It is persisted by its file-type string rather than by the enum name.
                YAAC.getPreferences().put("LogFormat", pem.getFileType());
            }
        });

        panel.add(label = new JLabel(msgBundle.getString("configure.tab.General.TileDir")), makeGBC(0, 8, GridBagConstraints.REMAINDER));
        // The same variable is reused to build the separate tile-directory row.
        pLogDir = new JPanel(new BorderLayout());
        pLogDir.add("Center", tfTilePath = new JTextField(YAAC.getProps().getProperty("osmtiledir"), 40));
        label.setLabelFor(tfTilePath);

        tfTilePath.setEditable(false);
        pLogDir.add("East", bTileDirChooser = new JButton("..."));
        bTileDirChooser.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser(YAAC.getProps().getProperty("osmtiledir"));
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                chooser.setFileFilter(new FileFilter() {
                    public boolean accept(File f) {
                        return f.isDirectory();
                    }

                    public String getDescription() {
                        return "Directories";
                    }
                });

                if (chooser.showDialog(ConfigureGeneral.this, msgBundle.getString("configure.tab.General.SelectDirectory")) == JFileChooser.APPROVE_OPTION) {
                    String dirPath = chooser.getSelectedFile().getAbsolutePath();
                    tfTilePath.setText(dirPath);
                    YAAC.getProps().put("osmtiledir", dirPath);
                    // The OSM and SRTM file caches are flushed after the property is updated, so
                    // both drop whatever they loaded from the previous directory.
                    OSMLayer.flushFileCache();
                    SRTMTileManager.getInstance().flushFileCache();
                    prefs.put("TileDir", dirPath);
                }
            }
        });

        panel.add(pLogDir, makeGBC(0, 9, GridBagConstraints.REMAINDER, true));

        panel.add(label = new JLabel(msgBundle.getString("configure.tab.General.MessageGroups")), makeGBC(0, 10, 2));

        final MessageGroupCatalogTM messageGroupCatalogTM = new MessageGroupCatalogTM();
        // Both scroll bars are always shown, which keeps the table's footprint fixed as rows are
        // added.
        JScrollPane spDest = new JScrollPane(tDest = new JTable(messageGroupCatalogTM),
                ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        label.setLabelFor(tDest);
        tDest.setPreferredScrollableViewportSize(DEST_MINIMUM_SIZE);
        // Columns of type MsgEventType get enum-aware rendering and editing instead of the table's
        // default text handling.
        tDest.setDefaultRenderer(MsgEventType.class, new EnumCellRenderer());
        tDest.setDefaultEditor(MsgEventType.class, EnumCellEditor.createEnumEditor(MsgEventType.class, true));
        // The table spans rows 11 to 13, so the Add and Delete buttons at rows 11 and 12 sit
        // beside it in column 1.
        GridBagConstraints gbc = makeGBC(0, 11, 1);
        gbc.gridheight = 3;
        panel.add(spDest, gbc);
        panel.add(bAddDest = new JButton(msgBundle.getString("configure.tab.General.AddDest")), makeGBC(1, 11, 2));
        bAddDest.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                messageGroupCatalogTM.addRow();
                // Works on the last row index (row count minus one): it scrolls to that row,
                // starts editing its first cell and focuses the table so typing goes straight into
                // the new entry.
                tDest.scrollRectToVisible(tDest.getCellRect(messageGroupCatalogTM.getRowCount()-1, 0, true));
                tDest.editCellAt(messageGroupCatalogTM.getRowCount()-1, 0);
                tDest.requestFocusInWindow();
            }
        });
        panel.add(bDeleteDest = new JButton(msgBundle.getString("configure.tab.General.DeleteDest")), makeGBC(1, 12, 2));
        bDeleteDest.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int selectedRow = tDest.getSelectedRow();
                // getSelectedRow returns -1 when nothing is selected, so a click without a
                // selection deletes nothing.
                if (selectedRow >= 0) {
                    messageGroupCatalogTM.deleteRow(selectedRow);
                }
            }
        });
        // Keeps the Delete button enabled only while some row is selected, tracking every
        // selection change.
        tDest.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                bDeleteDest.setEnabled(tDest.getSelectedRow() >= 0);
            }
        });

        // Ties this panel to the "configure.general" help topic.
        HelpAdapter.setHelpTag(this, "configure.general");
    }

    /**
     * Single-cell constraints: anchored to the left, with 2 px internal padding in each direction
     * and zero weights, so extra space is not given to these cells and fill stays at the default.
     */
    private static GridBagConstraints makeGBC(int x, int y, int w) {
        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = w;
        gbc.gridheight = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.ipady = 2;
        gbc.ipadx = 2;
        gbc.weighty = 0;
        gbc.weightx = 0;
        return gbc;
    }

    /**
     * Same as the three-argument form, but when fill is true the component stretches horizontally
     * across its cell; otherwise fill is NONE.
     */
    private static GridBagConstraints makeGBC(int x, int y, int w, boolean fill) {
        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = w;
        gbc.gridheight = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.ipady = 2;
        gbc.ipadx = 2;
        gbc.weighty = 0;
        gbc.weightx = 0;
        gbc.fill = fill ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
        return gbc;
    }
}
