/*
 * Builds a Swing form that edits the AGWPE section of a PortConfig, and listeners on the widgets
 * write each change straight into that section's Cfg object. The host field lists either plain
 * host names or, when flag bit 0x1000 is set, DNS-SD service names that are browsed on a
 * background thread. Changing the host makes handleHostNameChange ask AGWPEConnector for the radio
 * port names offered by that host or resolved service. Several steps empty and refill combo box
 * models, which moves their selection and fires listeners that overwrite cfg.filter or
 * cfg.deviceName, so the code saves those values first and restores them afterwards. When the
 * panel is shown it reloads the port list, and when it is removed it copies the text and selection
 * widgets back into the Cfg, including the username and password, which have no listeners.
 */
package org.belbera.yaac.gui.io;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.net.UnknownServiceException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.PlainDocument;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.gui.CallsignDocumentFilter;
import org.belbera.yaac.gui.DigipeatAliasEnableModel;
import org.belbera.yaac.gui.help.HelpAdapter;
import org.belbera.yaac.io.AGWPEConnector;
import org.belbera.yaac.io.PortConfig;

/**
 * Editor for AGWPE network-based TNC services.
 */
public class AGWPEPortEditor extends JPanel
{
    /** preferred viewport size for the alias and beacon tables */
    private static final Dimension ALIAS_MINIMUM_SIZE = new Dimension(200, 50);

    /**
     * Created only when a service discovery client is available; otherwise both radio buttons stay
     * null and the mode cannot be switched from this panel.
     */
    JRadioButton rbIsHost;
    JRadioButton rbIsService;
    final JLabel lHostNameLabel;
    final DefaultComboBoxModel dcbmAGWPEHostName;
    final JComboBox cbAGWPEHostName;
    final JLabel lAGWPEPortNumber;
    final JSpinner spAGWPEPortNumber;
    final SpinnerNumberModel snmAGWPEPortNumber;
    final JTextField tfUsername;
    final JPasswordField pfPassword;
    final DefaultComboBoxModel cbmPortName;
    final JComboBox cbAGWPEPortName;
    final JLabel lError;
    final JTextField tfAGWPECallsign;
    final JComboBox cbAGWPETransmitEnabled;
    final JCheckBox cbHF;
    /**
     * Working copy of cfg.digiAliases that the alias table model edits; it is written back to cfg
     * only when the model reports a change.
     */
    private final Set<String> sAliases;
    final DigipeatAliasEnableModel tmAliases;
    final JTable tAliases;
    final JTable tBeacons;

    public AGWPEPortEditor(final PortConfig config)
    {
        super(new GridBagLayout());
        HelpAdapter.setHelpTag(this, "configure.ports.AGWPE");
        final ResourceBundle msgBundle = YAAC.getMsgBundle();
        // The listeners below capture this Cfg and change it directly, so edits land in it as they
        // happen rather than in a separate save step.
        final PortConfig.Cfg cfg = config.specific("AGWPE");
        AGWPEConnector.fillinConfigDefaults(cfg);
        org.belbera.yaac.util.ServiceDiscovery sd = null;
        try
        {
            // The client is fetched only to learn whether discovery works; an
            // UnknownServiceException leaves sd null, and the mode buttons are then left out.
            sd = org.belbera.yaac.util.ServiceDiscovery.getSDClient();
        }
        catch (final UnknownServiceException e1)
        {}
        if (sd != null)
        {
            // Only add this part if we at least have discovery.  If not, we can't do
            // anything on it anyway.
            try { sd.close(); } catch (final IOException e) { }
            // The two mode buttons sit in their own panel across the top row.
            final ButtonGroup bg = new ButtonGroup();
            final JPanel p = new JPanel();
            // The host button starts selected when bit 0x1000 is clear, and the service button
            // when it is set.
            p.add(rbIsHost = new JRadioButton(msgBundle.getString("configure.tab.Ports.isHost"), (cfg.flags&0x1000)==0));
            bg.add(rbIsHost);
            p.add(rbIsService = new JRadioButton(msgBundle.getString("configure.tab.Ports.isSvc"), (cfg.flags&0x1000)!=0));
            bg.add(rbIsService);
            // Both buttons share one group, so choosing the service button deselects rbIsHost, and
            // this single listener handles both directions through its else branch.
            rbIsHost.addItemListener(new ItemListener() { @Override public void itemStateChanged(final ItemEvent e)
            {
                if (rbIsHost.isSelected())
                {
                    cfg.flags &= ~0x1000;
                    lHostNameLabel.setText(msgBundle.getString("configure.tab.Ports.AGWPEHostName"));
                    lAGWPEPortNumber.setEnabled(true);
                    spAGWPEPortNumber.setEnabled(true);
                    loadHostNames(cfg);
                }
                else
                {
                    // Service mode takes the port number from the resolved service in
                    // handleHostNameChange, which is why the spinner is disabled here.
                    cfg.flags |= 0x1000;
                    lHostNameLabel.setText(msgBundle.getString("configure.tab.Ports.AGWPESvcName"));
                    lAGWPEPortNumber.setEnabled(false);
                    spAGWPEPortNumber.setEnabled(false);
                    loadServiceNames(cfg);
                }
                // Reloading empties the host list, so the stored name is selected again
                // afterwards; loadHostNames and loadServiceNames keep cfg.filter intact for this.
                cbAGWPEHostName.setSelectedItem(cfg.filter);
            } });
            add(p, makeGBC(0, 0, GridBagConstraints.REMAINDER));
        }
        add(lHostNameLabel = new JLabel(msgBundle.getString((cfg.flags&0x1000)==0 ? "configure.tab.Ports.AGWPEHostName" : "configure.tab.Ports.AGWPESvcName")),
                makeGBC(0, 1));
        dcbmAGWPEHostName = new DefaultComboBoxModel();

        // The model is not yet attached to the combo box at this point, so filling it fires none
        // of the host listeners.
        if ((cfg.flags&0x1000)==0)
            loadHostNames(cfg);
        else
            loadServiceNames(cfg);
        add(cbAGWPEHostName = new JComboBox(dcbmAGWPEHostName), makeGBC(1, 1));
        lHostNameLabel.setLabelFor(cbAGWPEHostName);
        cbAGWPEHostName.setEditable(true);

        // The selection is set before the listeners are attached, so the initial value does not
        // trigger a port-name query.
        cbAGWPEHostName.setSelectedItem(cfg.filter);
        // Both an item listener and an action listener call handleHostNameChange, so one selection
        // can run it more than once; each run rebuilds the port list from scratch.
        cbAGWPEHostName.addItemListener(new ItemListener() { @Override public void itemStateChanged(final ItemEvent e)
        {
            handleHostNameChange(cfg);
        } });
        cbAGWPEHostName.addActionListener(new ActionListener() { @Override public void actionPerformed(final ActionEvent e)
        {
            handleHostNameChange(cfg);
        } });

        add(lAGWPEPortNumber = new JLabel(msgBundle.getString("configure.tab.Ports.AGWPEHostPort")),
                makeGBC(0, 2));
        // cfg.baudRate holds the AGWPE TCP port number here; it must lie in 1024..65535, or the
        // SpinnerNumberModel constructor throws IllegalArgumentException.
        snmAGWPEPortNumber = new SpinnerNumberModel(cfg.baudRate, 1024, 65535, 1);
        add(spAGWPEPortNumber = new JSpinner(snmAGWPEPortNumber), makeGBC(1, 2));
        lAGWPEPortNumber.setLabelFor(spAGWPEPortNumber);
        snmAGWPEPortNumber.addChangeListener(new ChangeListener() { @Override public void stateChanged(final ChangeEvent e)
        {
            cfg.baudRate = snmAGWPEPortNumber.getNumber().intValue();
        } });
        // Red status line spanning two columns, used for lookup errors and unknown port names; a
        // single space is its cleared state.
        add(lError = new JLabel(" ", SwingConstants.CENTER), makeGBC(0, 3, 2));
        lError.setForeground(Color.RED);

        String username;
        String password;
        // username and password are stored together, separated by an ASCII record separator
        final int delim = cfg.passcode.indexOf('\u001e');
        // Example: op, the separator, then key gives username op and password key; with no
        // separator the whole passcode is the password and the username is empty.
        if (delim >= 0)
        {
            username = cfg.passcode.substring(0, delim);
            password = cfg.passcode.substring(delim + 1);
        }
        else
        {
            username = "";
            password = cfg.passcode;
        }
        JLabel l;
        add(l = new JLabel(msgBundle.getString("configure.tab.Ports.AGWPEUsername")), makeGBC(0, 4));
        add(tfUsername = new JTextField(username, 20), makeGBC(1, 4));
        l.setLabelFor(tfUsername);
        add(l = new JLabel(msgBundle.getString("configure.tab.Ports.AGWPEPassword")), makeGBC(0, 5));
        add(pfPassword = new JPasswordField(password, 20), makeGBC(1, 5));
        l.setLabelFor(pfPassword);
        add(l = new JLabel(msgBundle.getString("configure.tab.Ports.AGWPEPortName")), makeGBC(0, 6));

        String[] portNames = new String [0];

        // The initial query uses the stored host and port number directly; on failure the message
        // appears in the error label and the list starts empty.
        try
        {
            portNames = AGWPEConnector.getRadioPortNames(cfg.filter, cfg.baudRate, cfg.deviceName);
        }
        catch (final IOException e1)
        {
            lError.setText(e1.getMessage());
            e1.printStackTrace(System.out);
        }

        cbmPortName = new DefaultComboBoxModel(portNames);
        add(cbAGWPEPortName = new JComboBox(cbmPortName), makeGBC(1, 6));
        l.setLabelFor(cbAGWPEPortName);
        cbAGWPEPortName.setEditable(true);
        // The list is editable, so the configured name shows even when the host does not report
        // it.
        cbAGWPEPortName.setSelectedItem(cfg.deviceName);

        cbAGWPEPortName.addActionListener(new ActionListener() { @Override public void actionPerformed(final ActionEvent e)
        {
            final String selectedItem = (String)cbAGWPEPortName.getSelectedItem();
            // A null or empty selection, such as while the list is being emptied, leaves
            // cfg.deviceName as it was.
            if ((null != selectedItem) && (selectedItem.length() > 0)) cfg.deviceName = selectedItem;
        } });
        add(l = new JLabel(msgBundle.getString("configure.tab.Ports.Callsign")), makeGBC(0, 7));
        final PlainDocument callsignDoc = new PlainDocument();
        // Typed text passes through the callsign-with-SSID document filter, and the field is nine
        // columns wide.
        callsignDoc.setDocumentFilter(CallsignDocumentFilter.getCallsignSsidInstance());
        add(tfAGWPECallsign = new JTextField(callsignDoc, cfg.callsign, 9), makeGBC(1, 7));
        l.setLabelFor(tfAGWPECallsign);
        // The callsign is committed on Enter and again when focus leaves the field; typing alone
        // does not change cfg until one of these happens.
        tfAGWPECallsign.addActionListener(new ActionListener() { @Override public void actionPerformed(final ActionEvent e)
        {
            cfg.callsign = tfAGWPECallsign.getText().trim();
        } });
        tfAGWPECallsign.addFocusListener(new FocusAdapter() { @Override public void focusLost(final FocusEvent e)
        {
            cfg.callsign = tfAGWPECallsign.getText().trim();
        } });
        add(l = new JLabel(msgBundle.getString("configure.tab.Ports.Xmit")), makeGBC(0, 8));
        add(cbAGWPETransmitEnabled = new JComboBox(new String [] { msgBundle.getString("configure.tab.Ports.XmitDisabled"), msgBundle.getString("configure.tab.Ports.XmitEnabled") }), makeGBC(1, 8));
        l.setLabelFor(cbAGWPETransmitEnabled);
        // Index 0 is the disabled entry and index 1 the enabled one, matching the array order
        // above.
        cbAGWPETransmitEnabled.setSelectedIndex(cfg.transmitAllowed ? 1 : 0);
        cbAGWPETransmitEnabled.addActionListener(new ActionListener() { @Override public void actionPerformed(final ActionEvent e)
        {
            cfg.transmitAllowed = cbAGWPETransmitEnabled.getSelectedIndex() > 0;
        } });

        // Bit 1 of cfg.flags mirrors this HF checkbox.
        add(cbHF = new JCheckBox(msgBundle.getString("configure.tab.Ports.HF"), (cfg.flags&1)!=0), makeGBC(0, 9, GridBagConstraints.REMAINDER));
        cbHF.addItemListener(new ItemListener() { @Override public void itemStateChanged(final ItemEvent e)
        {
            if (cbHF.isSelected()) cfg.flags |= 1;
            else cfg.flags &= ~1;
        } });


        add(l = new JLabel(msgBundle.getString("configure.tab.Ports.Digipeats")), makeGBC(0, 10));
        sAliases = new HashSet<>();
        // Copying into a set drops duplicate aliases.
        for (final String r : cfg.digiAliases) sAliases.add(r);
        // The table model edits sAliases in place; the ancestor listener copies the set back to
        // cfg.digiAliases when the model reports a change.
        add(new JScrollPane(tAliases = new JTable(tmAliases = new DigipeatAliasEnableModel(sAliases)), ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), makeGBC(1, 10));
        tAliases.setPreferredScrollableViewportSize(ALIAS_MINIMUM_SIZE);
        l.setLabelFor(tAliases);

        // The beacon table sits in the third column and works on the whole PortConfig rather than
        // on the AGWPE Cfg.
        add(new JScrollPane(tBeacons = new JTable(new org.belbera.yaac.gui.BeaconSelectTableModel(config)), ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), makeGBC(2, 10));
        tBeacons.setPreferredScrollableViewportSize(ALIAS_MINIMUM_SIZE);

        add(org.belbera.yaac.gui.io.ProtocolSelectionControls.createWidgets(msgBundle, cfg), makeGBC(0, 11, 2));

        final JCheckBox cbDontCoalesce;
        // Bit 0x80 of cfg.flags mirrors this checkbox.
        add(cbDontCoalesce = new JCheckBox(msgBundle.getString("configure.tab.Ports.DontCoalesce"), (cfg.flags&0x80)!=0), makeGBC(2, 11, 2));
        cbDontCoalesce.addItemListener(new ItemListener() { @Override public void itemStateChanged(final ItemEvent e)
        {
            if (cbDontCoalesce.isSelected()) cfg.flags |= 0x80;
            else cfg.flags &= ~0x80;
        } });

        add(new TimeslotEditor(cfg), makeGBC(0, 12, GridBagConstraints.REMAINDER));

        // Showing the panel triggers a refresh and removing it triggers a final commit; both act
        // only while the port type is AGWPE, so nothing is touched after the port has been
        // switched to another type.
        addAncestorListener(new AncestorListener()
        {
            @Override public void ancestorAdded(final AncestorEvent event)
            {
                if ("AGWPE".equals(config.portType))
                {
                    // the first name added to the empty list becomes selected, which sets cfg.deviceName
                    final String configuredPortName = cfg.deviceName;
                    // This is the same save, refill and restore sequence as handleHostNameChange,
                    // but it uses cfg.filter and cfg.baudRate without service resolution, and a
                    // lookup failure is only printed.
                    cbmPortName.removeAllElements();
                    String [] portNames = new String [0];
                    try
                    {
                        portNames = AGWPEConnector.getRadioPortNames(cfg.filter, cfg.baudRate, cfg.deviceName);
                    }
                    catch (final IOException e1)
                    {
                        e1.printStackTrace(System.out);
                    }
                    boolean doesPortNameExistOnNewPort = false;
                    for (final String portName : portNames)
                    {
                        cbmPortName.addElement(portName);
                    }
                    // An empty configured name keeps whatever the first added entry set; for
                    // example, an empty name with ports 1 and 2 leaves deviceName as 1.
                    if (configuredPortName.length() > 0) cfg.deviceName = configuredPortName;
                    doesPortNameExistOnNewPort = cbmPortName.getIndexOf(cfg.deviceName) >= 0;
                    if (doesPortNameExistOnNewPort)
                    {
                        cbAGWPEPortName.setSelectedItem(cfg.deviceName);
                        lError.setText(" ");
                    }
                    else
                    {
                        // An empty host is reported as localhost in the message.
                        lError.setText(java.text.MessageFormat.format(msgBundle.getString("configure.tab.Ports.UnknownPortName"), cfg.filter.length() > 0 ? cfg.filter : "localhost"));
                    }
                    if (tmAliases.isChanged()) cfg.digiAliases = sAliases.toArray(new String [sAliases.size()]);
                }
            }

            @Override public void ancestorMoved(final AncestorEvent event)
            {
            }

            @Override public void ancestorRemoved(final AncestorEvent event)
            {
                if ("AGWPE".equals(config.portType))
                {
                    // Commits each field whose value may not have reached cfg through a listener,
                    // such as text typed without Enter and the username and password, which have
                    // no listeners.
                    cfg.filter = (String)cbAGWPEHostName.getSelectedItem();
                    cfg.baudRate = snmAGWPEPortNumber.getNumber().intValue();
                    final String selectedPortName = (String)cbAGWPEPortName.getSelectedItem();
                    if ((null != selectedPortName) && (selectedPortName.length() > 0)) cfg.deviceName = selectedPortName;
                    cfg.callsign = tfAGWPECallsign.getText().trim();
                    final String username = tfUsername.getText();
                    // Rejoins the passcode in the form the constructor splits; with no username
                    // only the password is stored, so a reload finds no separator.
                    if (username.length() > 0) cfg.passcode = username + '\u001e' + pfPassword.getText();
                    else cfg.passcode = pfPassword.getText();

                    // Transmit stays off without a callsign: the enabled entry with an empty
                    // callsign stores false.
                    cfg.transmitAllowed = (cbAGWPETransmitEnabled.getSelectedIndex() > 0) && (cfg.callsign.length() > 0);
                    if (tmAliases.isChanged()) cfg.digiAliases = sAliases.toArray(new String [sAliases.size()]);
                }
            }
        });
    }

    void loadHostNames(final PortConfig.Cfg cfg)
    {
        // emptying and refilling the list selects "", which the host listeners store in cfg.filter
        final String hostName = cfg.filter;
        dcbmAGWPEHostName.removeAllElements();
        dcbmAGWPEHostName.addElement("");
        cfg.filter = hostName;
        if (AGWPEConnector.hasLocalAGWPE(cfg.baudRate))
            dcbmAGWPEHostName.addElement("localhost");
        if (cfg.filter == null || cfg.filter.length() == 0)
            cfg.filter = "localhost";
        if (!"localhost".equals(cfg.filter) && !"127.0.0.1".equals(cfg.filter))
            dcbmAGWPEHostName.addElement(cfg.filter);
    }

    /**
     * Lists DNS-SD instances of _agwpe._tcp without blocking the GUI: the list is reset to one
     * empty entry at once, the browse runs on a daemon thread, and the answers and the stored name
     * are appended later on the event thread.
     */
    void loadServiceNames(final PortConfig.Cfg cfg)
    {
        // The cursor is saved here and put back only by the event-thread task, so it shows the
        // wait cursor until the browse returns.
        final Cursor savedCursor = getCursor();
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        final String serviceName = cfg.filter;
        dcbmAGWPEHostName.removeAllElements();
        dcbmAGWPEHostName.addElement("");
        cfg.filter = serviceName;
        final Thread t = new Thread(new Runnable()
        {
            @Override public void run()
            {
                // The start and end are logged with timestamps, which shows how long the browse
                // took.
                System.out.println((new Date()).toString() + " AGWPEPortEditor.loadServiceNames(): starting ServiceDiscovery thread");
                // null when discovery failed: the list then offers only the stored name
                final org.belbera.yaac.util.ServiceDiscovery.SDAnswer [] answers = org.belbera.yaac.util.ServiceDiscovery.browseService("_agwpe._tcp");
                System.out.println((new Date()).toString() + " AGWPEPortEditor.loadServiceNames(): ended ServiceDiscovery thread");
                // the list and cfg.filter are the GUI thread's: the answers are added there
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override public void run()
                    {
                        if (answers != null) for (final org.belbera.yaac.util.ServiceDiscovery.SDAnswer answer : answers)
                            dcbmAGWPEHostName.addElement(answer.name);
                        if (cfg.filter == null || cfg.filter.length() == 0)
                            cfg.filter = "localhost";
                        // Unlike loadHostNames, this adds the stored name only if the browse did
                        // not already list it.
                        if (!"localhost".equals(cfg.filter) && !"127.0.0.1".equals(cfg.filter) && dcbmAGWPEHostName.getIndexOf(cfg.filter) < 0)
                            dcbmAGWPEHostName.addElement(cfg.filter);
                        setCursor(savedCursor);
                    }
                });
            }
        }, "DNS-SD for _agwpe._tcp");
        // As a daemon thread, it does not keep the JVM alive if the browse is still running at
        // exit.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Reads the selected host, rebuilds the radio port list for it, and shows an error if the
     * configured port name is no longer offered. It runs on its caller's thread, which is the GUI
     * thread for the listeners, so the service lookup and the connector query block until they
     * return.
     */
    void handleHostNameChange(final PortConfig.Cfg cfg)
    {
        cfg.filter = (String)cbAGWPEHostName.getSelectedItem();
        // the first name added to the empty list becomes selected, which sets cfg.deviceName
        final String configuredPortName = cfg.deviceName;
        cbmPortName.removeAllElements();
        boolean doesPortNameExistOnNewPort = false;
        // A null or empty host leaves the port list empty, and no query is made.
        if (cfg.filter != null && cfg.filter.length() > 0)
        {
            String host = cfg.filter;
            int port = cfg.baudRate;
            // In service mode the selected name is a DNS-SD instance; only the first answer is
            // used, its address is preferred over its hostname, and its port replaces the spinner
            // value.
            if ((cfg.flags&0x1000) != 0)
            {
                final org.belbera.yaac.util.ServiceDiscovery.SDAnswer [] answers = org.belbera.yaac.util.ServiceDiscovery.lookupService(host + "._agwpe._tcp");
                if (answers != null && answers.length > 0)
                {
                    final org.belbera.yaac.util.ServiceDiscovery.SDAnswer answer = answers[0];
                    if (answer.address != null && answer.address.length() > 0)
                    {
                        host = answer.address;
                    }
                    else
                    {
                        host = answer.hostname;
                    }
                    port = answer.port;
                }
            }
            try
            {
                // The current deviceName is passed along with the host and port; a failure is
                // printed and leaves the list empty.
                final String [] portNames = AGWPEConnector.getRadioPortNames(host, port, cfg.deviceName);
                for (final String portName : portNames)
                {
                    cbmPortName.addElement(portName);
                }
            }
            catch (final IOException e1)
            {
                e1.printStackTrace(System.out);
            }
        }
        // Restores the saved port name; an empty one keeps the first listed port chosen by the
        // refill.
        if (configuredPortName.length() > 0) cfg.deviceName = configuredPortName;
        doesPortNameExistOnNewPort = cbmPortName.getIndexOf(cfg.deviceName) >= 0;
        if (doesPortNameExistOnNewPort)
        {
            cbAGWPEPortName.setSelectedItem(cfg.deviceName);
            lError.setText(" ");
        }
        else
        {
            // With no host selected, the previous message is left in place.
            if (cfg.filter != null) lError.setText(MessageFormat.format(YAAC.getMsg("configure.tab.Ports.UnknownPortName"), cfg.filter.length() > 0 ? cfg.filter : "localhost"));
        }
    }

    /**
     * Make a GridBagConstraints for a single cell, with the component anchored
     * to the top left of its cell.
     * @param x column
     * @param y row
     * @return the a GridBagConstraints with the provided row/column, and everything else the standard deal
     */
    private static GridBagConstraints makeGBC(final int x, final int y)
    {
        final GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridx = x;  gbc.gridy = y;
        gbc.gridwidth = 1;  gbc.gridheight = 1;
        // NORTHWEST keeps a component at the top left when its cell is larger, so labels line up
        // with their fields.
        gbc.anchor = GridBagConstraints.NORTHWEST;
        return gbc;
    }

    /**
     * Make a GridBagConstraints spanning the given width, with the component
     * centered.  A width of zero means the rest of the row.
     * @param x column
     * @param y row
     * @param w width in columns, zero meaning REMAINDER
     * @return a GridBagConstraints
     */
    private static GridBagConstraints makeGBC(final int x, final int y, final int w)
    {
        final GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridx = x;  gbc.gridy = y;
        gbc.gridwidth = w;  gbc.gridheight = 1;
        // CENTER suits the spanning rows, such as the mode buttons and the error line.
        gbc.anchor = GridBagConstraints.CENTER;
        return gbc;
    }
}
