/*
 * Builds a three-row form that edits one port's File_TNC settings record: the device name, the
 * callsign and transmit permission. Labels sit in column 0 and their fields in column 1, placed
 * with makeGBC. Each text field copies its trimmed text into the record on Enter or on focus loss,
 * and the combo box writes on every selection. When the panel is removed from its ancestor, all
 * three values are written again, and transmit is forced off if the callsign is empty.
 */
package org.belbera.yaac.gui.io;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.text.PlainDocument;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.gui.CallsignDocumentFilter;
import org.belbera.yaac.gui.help.HelpAdapter;
import org.belbera.yaac.io.PortConfig;

/**
 * Editor for a File_TNC port: a file, pipe or device that KISS frames are read from and written
 * to, the port's callsign and whether it may transmit. Edits go straight into the port's
 * "File_TNC" settings.
 */
public class FileTNCPortEditor extends JPanel
{
    private static final long serialVersionUID = 1L;

    /** the type identifier for this class */
    public static final String TYPE_DISPLAY_NAME = "configure.tab.Ports.FileTNC";

    final JTextField tfFileName;
    final JTextField tfCallsign;
    final JComboBox<String> cbTransmitEnabled;

    /**
     * @param config the port configuration record
     */
    public FileTNCPortEditor(final PortConfig config)
    {
        super(new GridBagLayout());
        HelpAdapter.setHelpTag(this, "configure.ports.FileTNC");
        final ResourceBundle msgBundle = YAAC.getMsgBundle();
        // Fetched once, so every listener below writes into this same record rather than looking
        // it up again.
        final PortConfig.Cfg cfg = config.specific("File_TNC");

        JLabel l;
        add(l = new JLabel(msgBundle.getString("configure.tab.Ports.FileTNCName")), makeGBC(0, 0));
        add(tfFileName = new JTextField(cfg.deviceName, 30), makeGBC(1, 0));
        l.setLabelFor(tfFileName);
        // Enter and focus loss both commit the name, so a value is kept whichever way the user
        // leaves the field; trimming stops surrounding spaces from being stored.
        tfFileName.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                cfg.deviceName = tfFileName.getText().trim();
            }
        });
        tfFileName.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusLost(FocusEvent e)
            {
                cfg.deviceName = tfFileName.getText().trim();
            }
        });

        add(l = new JLabel(msgBundle.getString("configure.tab.Ports.Callsign")), makeGBC(0, 1));
        final PlainDocument callsignDoc = new PlainDocument();
        // The filter is set before the field is built on this document, so the starting text from
        // cfg.callsign also passes through it.
        callsignDoc.setDocumentFilter(CallsignDocumentFilter.getCallsignSsidInstance());
        add(tfCallsign = new JTextField(callsignDoc, cfg.callsign, 9), makeGBC(1, 1));
        l.setLabelFor(tfCallsign);
        tfCallsign.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                cfg.callsign = tfCallsign.getText().trim();
            }
        });
        tfCallsign.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusLost(FocusEvent e)
            {
                cfg.callsign = tfCallsign.getText().trim();
            }
        });

        add(l = new JLabel(msgBundle.getString("configure.tab.Ports.Xmit")), makeGBC(0, 2));
        add(cbTransmitEnabled = new JComboBox<String>(new String[] { msgBundle.getString("configure.tab.Ports.XmitDisabled"),
            msgBundle.getString("configure.tab.Ports.XmitEnabled") }), makeGBC(1, 2));
        l.setLabelFor(cbTransmitEnabled);
        // Index 0 is the disabled entry and index 1 the enabled one, following the array order
        // above.
        cbTransmitEnabled.setSelectedIndex(cfg.transmitAllowed ? 1 : 0);
        cbTransmitEnabled.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Any index above 0 counts as enabled.
                cfg.transmitAllowed = cbTransmitEnabled.getSelectedIndex() > 0;
            }
        });

        // when the panel leaves its window, copy what was typed but not yet committed; transmit
        // needs a callsign
        addAncestorListener(new AncestorListener()
        {
            @Override
            public void ancestorAdded(AncestorEvent event)
            {
            }

            @Override
            public void ancestorMoved(AncestorEvent event)
            {
            }

            @Override
            public void ancestorRemoved(AncestorEvent event)
            {
                // Values are written only while the port is still of this type, so leaving the
                // panel after switching to another type writes nothing.
                if ("File_TNC".equals(config.portType))
                {
                    cfg.deviceName = tfFileName.getText().trim();
                    cfg.callsign = tfCallsign.getText().trim();
                    // For example, with Enabled chosen but a blank callsign, the length test fails
                    // and transmitAllowed is stored as false.
                    cfg.transmitAllowed = cbTransmitEnabled.getSelectedIndex() > 0 && cfg.callsign.length() > 0;
                }
            }
        });
    }

    /**
     * Constraints for one cell at (x, y), left-aligned.
     */
    private static GridBagConstraints makeGBC(int x, int y)
    {
        // Width and height of one cell. The anchor keeps each label and field at the left edge of
        // its cell instead of the default centre.
        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.anchor = GridBagConstraints.WEST;
        return gbc;
    }
}
