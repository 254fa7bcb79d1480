/*
 * Handles the "Ports" configuration tab: the station callsign field at the top, the table of ports
 * from a PortTableModel in the middle, and Add, Edit and Remove buttons below. Add asks for a port
 * type by its display name and opens a new PortConfig of that type. Edit, or a double-click on a
 * row, opens the selected row's config. Both open a modal PortEditDialog, which shows the editor
 * for the port's current type and swaps editors when the type is changed. On Save it detaches the
 * editor and calls model.savePort; on any other close it puts back the type, enabled flag and
 * per-type settings the port had when the dialog opened.
 */
package org.belbera.yaac.gui.config;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.prefs.BackingStoreException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.text.PlainDocument;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.core.ErrorLogger;
import org.belbera.yaac.gui.CallsignDocumentFilter;
import org.belbera.yaac.gui.help.HelpAdapter;
import org.belbera.yaac.io.PortConfig;
import org.belbera.yaac.io.PortManager;

/**
 * The "Ports" configuration tab: the station callsign, and the list of configured ports, with
 * buttons to add a port of any type, edit one in the editor of its type, and remove one.
 */
public class ConfigurePorts extends JPanel
{
    private static final long serialVersionUID = 1L;

    /**
     * The table has no row sorter, so a row index from tPorts is used unchanged as a model row in
     * getPortConfig and removePort.
     */
    private final PortTableModel model = new PortTableModel();
    private final JTable tPorts;

    /**
     * Build the tab.
     */
    public ConfigurePorts()
    {
        super(new BorderLayout());
        final ResourceBundle msgBundle = YAAC.getMsgBundle();
        HelpAdapter.setHelpTag(this, "configure.ports");
        tPorts = new JTable(model);
        // Single selection makes Edit and Remove act on one row only.
        tPorts.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tPorts.setPreferredScrollableViewportSize(new java.awt.Dimension(500, 150));
        add(new JScrollPane(tPorts), BorderLayout.CENTER);

        // the station callsign, saved when the field is left or Enter is pressed
        final JPanel pCallsign = new JPanel(new FlowLayout(FlowLayout.LEADING));
        pCallsign.add(new JLabel(msgBundle.getString("configure.tab.Ports.StationCallsign")));
        final PlainDocument callsignDoc = new PlainDocument();
        // The document filter limits what can be typed. The field starts with the current station
        // callsign and is 9 columns wide.
        callsignDoc.setDocumentFilter(CallsignDocumentFilter.getCallsignSsidInstance());
        final JTextField tfCallsign = new JTextField(callsignDoc, PortManager.getCallsign(), 9);
        pCallsign.add(tfCallsign);
        add(pCallsign, BorderLayout.NORTH);
        // Both Enter and leaving the field save the callsign. Pressing Enter and then leaving the
        // field saves only once, because saveCallsign skips a value equal to the current callsign.
        tfCallsign.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                saveCallsign(tfCallsign);
            }
        });
        tfCallsign.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusLost(FocusEvent e)
            {
                saveCallsign(tfCallsign);
            }
        });

        final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
        final JButton bAdd = new JButton(msgBundle.getString("configure.tab.Ports.Add"));
        final JButton bEdit = new JButton(msgBundle.getString("configure.tab.Ports.Edit"));
        final JButton bRemove = new JButton(msgBundle.getString("configure.tab.Ports.Remove"));
        buttons.add(bAdd);
        buttons.add(bEdit);
        buttons.add(bRemove);
        add(buttons, BorderLayout.SOUTH);
        // Edit and Remove stay disabled until the selection listener below sees a selected row.
        bEdit.setEnabled(false);
        bRemove.setEnabled(false);
        tPorts.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                bEdit.setEnabled(tPorts.getSelectedRow() >= 0);
                bRemove.setEnabled(tPorts.getSelectedRow() >= 0);
            }
        });

        bAdd.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // displayNames is parallel to types by index. The dialog returns the chosen
                // display name, so it is matched back to its type with equals. Cancel returns
                // null, which matches no entry, so nothing opens. If two types share a display
                // name, the first one wins.
                String[] types = PortTableModel.getPortTypeNames();
                String[] displayNames = new String[types.length];
                for (int i = 0; i < types.length; i++)
                {
                    displayNames[i] = PortTableModel.getTypeDisplayName(types[i]);
                }
                Object choice = JOptionPane.showInputDialog(ConfigurePorts.this,
                    msgBundle.getString("configure.tab.Ports.ChooseType"), msgBundle.getString("configure.tab.Ports.Add"),
                    JOptionPane.QUESTION_MESSAGE, null, displayNames, displayNames.length > 0 ? displayNames[0] : null);
                for (int i = 0; i < types.length; i++)
                {
                    if (displayNames[i].equals(choice))
                    {
                        // isNew is true, so savePort treats the port as one not yet in the list.
                        editPort(new PortConfig(types[i]), true);
                        break;
                    }
                }
            }
        });
        bEdit.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                int row = tPorts.getSelectedRow();
                if (row >= 0)
                {
                    editPort(model.getPortConfig(row), false);
                }
            }
        });
        tPorts.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // rowAtPoint gives -1 outside any row, so a double-click on empty table space does
                // nothing.
                int row = tPorts.rowAtPoint(e.getPoint());
                if (e.getClickCount() == 2 && row >= 0)
                {
                    editPort(model.getPortConfig(row), false);
                }
            }
        });
        bRemove.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                int row = tPorts.getSelectedRow();
                // The confirm dialog is shown only when a row is selected. MessageFormat puts the
                // port config in place of {0} in the message.
                if (row >= 0 && JOptionPane.showConfirmDialog(ConfigurePorts.this,
                    MessageFormat.format(msgBundle.getString("configure.tab.Ports.ConfirmRemove"), model.getPortConfig(row)),
                    msgBundle.getString("configure.tab.Ports.Remove"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                {
                    try
                    {
                        model.removePort(row);
                    }
                    catch (BackingStoreException ex)
                    {
                        // A failed save is reported on this tab. The table keeps whatever state
                        // the model left it in.
                        ErrorLogger.reportError(ConfigurePorts.this, ex, msgBundle.getString("configure.tab.Ports.SaveError"));
                    }
                }
            }
        });
    }

    /**
     * Save the callsign in the field as the station callsign; an empty field keeps the old one.
     *
     * @param tfCallsign the station callsign field
     */
    private static void saveCallsign(JTextField tfCallsign)
    {
        // If the field is empty after trimming, it is refilled with the current callsign rather
        // than saving an empty one.
        String c = tfCallsign.getText().trim();
        if (c.length() == 0)
        {
            tfCallsign.setText(PortManager.getCallsign());
        }
        else if (!c.equals(PortManager.getCallsign()))
        {
            PortManager.setCallsign(c);
        }
    }

    /**
     * Show a port in the editor of its type, in a dialog that blocks until it is closed. The
     * type can be changed there, which swaps the editor. Save stores the port and reopens it;
     * closing the dialog otherwise puts back the settings the port had.
     *
     * @param config the port
     * @param isNew true if the port is not in the list yet
     */
    void editPort(final PortConfig config, final boolean isNew)
    {
        // The dialog is application-modal, so setVisible returns only after it has been closed.
        new PortEditDialog(SwingUtilities.getWindowAncestor(this), config, isNew).setVisible(true);
    }

    /**
     * The dialog editing one port.
     */
    private class PortEditDialog extends JDialog
    {
        private static final long serialVersionUID = 1L;

        private final transient PortConfig config;
        /**
         * originalType and originalEnabled are captured before any listener can change config, so
         * restoreSettings can undo the user's edits.
         */
        private final String originalType;
        private final boolean originalEnabled;

        /** the settings each edited type had when the dialog opened, to put back on cancel */
        private final transient Map<String, PortConfig.Cfg> savedSettings = new HashMap<String, PortConfig.Cfg>();

        /** holds the editor */
        private final JPanel editorHolder = new JPanel(new BorderLayout());

        /** the editor shown, or null */
        private JComponent editor = null;

        /** true once the user pressed Save */
        private boolean saved = false;

        PortEditDialog(Window owner, final PortConfig config, final boolean isNew)
        {
            // Application modality also blocks input to the main window while a port is being
            // edited.
            super(owner, MessageFormat.format(YAAC.getMsg("configure.tab.Ports.EditTitle"), config), Dialog.ModalityType.APPLICATION_MODAL);
            this.config = config;
            originalType = config.portType;
            originalEnabled = config.enabled;
            // DISPOSE_ON_CLOSE makes closing the window fire windowClosed, which is where unsaved
            // changes are undone.
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            final ResourceBundle msgBundle = YAAC.getMsgBundle();

            final JPanel north = new JPanel(new FlowLayout(FlowLayout.LEADING));
            north.add(new JLabel(msgBundle.getString("configure.tab.Ports.Type")));
            // The items are the internal type names, while the renderer below only shows their
            // display names. This lets getSelectedItem be assigned straight to config.portType.
            final JComboBox<String> cbType = new JComboBox<String>(PortTableModel.getPortTypeNames());
            cbType.setRenderer(new BasicComboBoxRenderer()
            {
                private static final long serialVersionUID = 1L;

                @Override
                public java.awt.Component getListCellRendererComponent(@SuppressWarnings("rawtypes") JList list,
                        Object value, int index, boolean isSelected, boolean cellHasFocus)
                {
                    return super.getListCellRendererComponent(list,
                        value != null ? PortTableModel.getTypeDisplayName((String)value) : null, index, isSelected, cellHasFocus);
                }
            });
            // The selection is set before the item listener is added, so it does not trigger
            // showEditor. The first editor is shown explicitly below.
            cbType.setSelectedItem(config.portType);
            north.add(cbType);
            final JCheckBox cbEnabled = new JCheckBox(msgBundle.getString("configure.tab.Ports.Enabled"), config.enabled);
            north.add(cbEnabled);

            final JPanel south = new JPanel(new FlowLayout(FlowLayout.CENTER));
            final JButton bSave = new JButton(msgBundle.getString("button.Save"));
            final JButton bCancel = new JButton(msgBundle.getString("button.Cancel"));
            south.add(bSave);
            south.add(bCancel);

            final JPanel content = new JPanel(new BorderLayout());
            content.add(north, BorderLayout.NORTH);
            content.add(editorHolder, BorderLayout.CENTER);
            content.add(south, BorderLayout.SOUTH);
            setContentPane(content);
            // This call also snapshots the original type's settings before any editing starts.
            showEditor();

            cbType.addItemListener(new ItemListener()
            {
                @Override
                public void itemStateChanged(ItemEvent e)
                {
                    // Changing the selection fires DESELECTED for the old item and SELECTED for
                    // the new one. Acting only on SELECTED swaps the editor once.
                    if (e.getStateChange() == ItemEvent.SELECTED)
                    {
                        // the type is changed before the old editor leaves the window, so the
                        // editors that check it do not write into the new type's settings
                        config.portType = (String)cbType.getSelectedItem();
                        showEditor();
                    }
                }
            });
            cbEnabled.addItemListener(new ItemListener()
            {
                @Override
                public void itemStateChanged(ItemEvent e)
                {
                    // The flag goes straight into config, and restoreSettings puts the old value
                    // back if the dialog is not saved.
                    config.enabled = cbEnabled.isSelected();
                }
            });
            bSave.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // The editor is detached before savePort runs, so its values are in config
                    // when it is stored. saved is set before dispose so that windowClosed does not
                    // undo the changes.
                    removeEditor();
                    saved = true;
                    try
                    {
                        // The last argument is true when the type differs from the one the dialog
                        // opened with, for example a port opened as one type and saved as another.
                        model.savePort(config, isNew, !config.portType.equals(originalType));
                    }
                    catch (BackingStoreException ex)
                    {
                        // The dialog is disposed even after a failed save. Because saved is
                        // already true, the port's settings are not restored.
                        ErrorLogger.reportError(PortEditDialog.this, ex, msgBundle.getString("configure.tab.Ports.SaveError"));
                    }
                    dispose();
                }
            });
            bCancel.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    dispose();
                }
            });
            addWindowListener(new WindowAdapter()
            {
                @Override
                public void windowClosed(WindowEvent e)
                {
                    // This branch covers both Cancel and closing the window from its title bar.
                    if (!saved)
                    {
                        removeEditor();
                        restoreSettings();
                    }
                }
            });
            HelpAdapter.registerWindowForHelpKeys(this);
            pack();
            setLocationRelativeTo(owner);
        }

        /**
         * Take the editor out of the window, which makes it copy its last values into the
         * settings.
         */
        private void removeEditor()
        {
            // After the first call editor is null, so a second call, such as Save followed by
            // windowClosed, does nothing.
            if (editor != null)
            {
                editorHolder.remove(editor);
                editor = null;
            }
        }

        /**
         * Show the editor of the port's current type, first keeping a copy of that type's
         * settings so Cancel can put them back.
         */
        private void showEditor()
        {
            removeEditor();
            // A type's settings are copied only the first time it is shown in this dialog.
            // Switching A to B and back to A therefore keeps A's original settings for Cancel, not
            // the edited ones.
            if (!savedSettings.containsKey(config.portType))
            {
                PortConfig.Cfg copy = new PortConfig.Cfg();
                PortTableModel.copySettings(config.specific(config.portType), copy);
                savedSettings.put(config.portType, copy);
            }
            try
            {
                // If the editor cannot be created, editor stays null and the holder stays empty.
                // The error is reported, and the user can still pick another type.
                editor = PortTableModel.createEditor(config);
                editorHolder.add(editor, BorderLayout.CENTER);
            }
            catch (ReflectiveOperationException | RuntimeException e)
            {
                ErrorLogger.reportError(this, e, MessageFormat.format(YAAC.getMsg("configure.tab.Ports.NoEditor"), config.portType));
            }
            editorHolder.revalidate();
            editorHolder.repaint();
            // pack resizes the dialog to fit the newly shown editor.
            pack();
        }

        /**
         * Put back the type, enabled flag and settings the port had when the dialog opened.
         */
        private void restoreSettings()
        {
            config.portType = originalType;
            config.enabled = originalEnabled;
            // Every type visited in this dialog gets its snapshot copied back, not just the
            // original type, so settings edited under a type that was later left are undone too.
            for (Map.Entry<String, PortConfig.Cfg> e : savedSettings.entrySet())
            {
                PortTableModel.copySettings(e.getValue(), config.specific(e.getKey()));
            }
        }
    }
}
