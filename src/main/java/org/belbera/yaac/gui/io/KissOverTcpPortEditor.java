/*
 * Builds a Swing form that edits the KISS-over-TCP section of a port configuration. Listeners on
 * the host, port, callsign, transmit, flag and protocol controls write each change straight into
 * the shared PortConfig.Cfg. The constructor first fills defaults for an unset section, then lays
 * out grid rows with the makeGBC helpers. It adds service-discovery lookup only when a discovery
 * client can be opened, and adds a modem list only when a live connector of this type exists. When
 * the panel is removed from its container, an ancestor listener copies the main fields back once
 * more, so edits not yet committed by Enter or focus loss still reach cfg.
 */
package org.belbera.yaac.gui.io;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.PlainDocument;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.gui.BeaconSelectTableModel;
import org.belbera.yaac.gui.CallsignDocumentFilter;
import org.belbera.yaac.gui.DigipeatAliasEnableModel;
import org.belbera.yaac.gui.help.HelpAdapter;
import org.belbera.yaac.io.KissOverTcpConnector;
import org.belbera.yaac.io.PortConfig;
import org.belbera.yaac.io.PortConnector;
import org.belbera.yaac.io.PortManager;

/** Editor for KISS-over-TCP ports
 */
public class KissOverTcpPortEditor extends JPanel {
	
	// GUI fields for this port type
	// KISS-over-TCP specific
	final JComboBox cbKissOverTcpHostName;
	final JSpinner spKissOverTcpPortNumber;
	final SpinnerNumberModel snmKissOverTcpPortNumber;
	final JLabel lError;
	final JTextField tfKissOverTcpCallsign;
    final JComboBox cbKissOverTcpTransmitEnabled;
    final JCheckBox cbHF;
    /**
     * Handed to the alias table model and copied into cfg.digiAliases on removal only when
     * tmAliases reports a change.
     */
    private final Set<String> sAliases;

    /** UI component for editing digipeat aliases **/
    final DigipeatAliasEnableModel tmAliases;
    final JTable tAliases;
	/**
	 * Used as the viewport size of both the alias table and the beacon table.
	 */
	protected final static Dimension ALIAS_MINIMUM_SIZE = new Dimension(200, 50);

	final BeaconSelectTableModel tmBeacons;
	final JTable tBeacons;

	/**
	 * Create editing panel for KISS-over-TCP ports
	 */
	@SuppressWarnings("unchecked")
	public KissOverTcpPortEditor(final PortConfig config) {
		super(new GridBagLayout());
		HelpAdapter.setHelpTag(this, "configure.ports.KissOverTcp");
		final ResourceBundle msgBundle = YAAC.getMsgBundle();
		final PortConfig.Cfg cfg = config.specific("KISS-over-TCP");
		// A zero port number marks a section that was never configured, so a default TCP port and
		// one alias are filled in before any control reads cfg.
		if (cfg.baudRate == 0) {
			cfg.baudRate = 8001;
			cfg.digiAliases = new String[] {"TEMP1"};
		}

		// HostName
		add(new JLabel(msgBundle.getString("configure.tab.Ports.KissOverTcpHostName")), makeGBC(0, 0));
		final Vector<String> hostNames = new Vector<String>();
		// The blank first entry lets the user pick an empty host from the list.
		hostNames.add("");
		// localhost is listed only when hasLocalKissOverTcp returns true for the configured port
		// number.
		if (KissOverTcpConnector.hasLocalKissOverTcp(cfg.baudRate))
			hostNames.add("localhost");
		if (cfg.deviceName == null || cfg.deviceName.length() == 0)
			cfg.deviceName = "localhost";
		if (cfg.deviceName.length() > 0 && !"localhost".equals(cfg.deviceName)
				&& !"127.0.0.1".equals(cfg.deviceName))
			hostNames.add(cfg.deviceName);
		add(cbKissOverTcpHostName = new JComboBox(hostNames), makeGBC(1, 0));
		cbKissOverTcpHostName.setEditable(true);
		// On an editable combo box the selection may be a value not in the list, such as localhost
		// when it was not detected.
		cbKissOverTcpHostName.setSelectedItem(cfg.deviceName);
		// Both an item listener and an action listener are needed: the first catches picks from
		// the list, the second catches typed text confirmed with Enter.
		cbKissOverTcpHostName.addItemListener(new ItemListener() {
			public void itemStateChanged(final ItemEvent e) {
				cfg.deviceName = (String)cbKissOverTcpHostName.getSelectedItem();
			}});
		cbKissOverTcpHostName.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				cfg.deviceName = (String)cbKissOverTcpHostName.getSelectedItem();
			}});
		
	    // HostPort
		add(new JLabel(msgBundle.getString("configure.tab.Ports.KissOverTcpHostPort")), makeGBC(0, 1));

		// The baudRate field holds the TCP port here, and its value must lie within 1024 to 65535,
		// since SpinnerNumberModel rejects an initial value outside its bounds.
		snmKissOverTcpPortNumber = new SpinnerNumberModel(cfg.baudRate, 1024, 65535, 1);
		add(spKissOverTcpPortNumber = new JSpinner(snmKissOverTcpPortNumber), makeGBC(1, 1));
		snmKissOverTcpPortNumber.addChangeListener(new ChangeListener() {
			public void stateChanged(final ChangeEvent e) {
				cfg.baudRate = snmKissOverTcpPortNumber.getNumber().intValue();
			}});

		// Network service (flag 0x1000): the host field then names a DNS-SD instance of
		// _kiss-tnc._tcp, whose host and port the connector looks up. Offered only where service
		// discovery works; the instances found are added to the host list.
		try {
			// Opening and closing a discovery client only probes for service discovery; an
			// IOException skips this whole block, so the checkbox never appears.
			org.belbera.yaac.util.ServiceDiscovery.getSDClient().close();
			final JCheckBox cbService = new JCheckBox(msgBundle.getString("configure.tab.Ports.isSvc"), (cfg.flags & 0x1000) != 0);
			add(cbService, makeGBC(0, 3, 2));
			// The port spinner is disabled while service mode is on, because the port then comes
			// from the lookup.
			spKissOverTcpPortNumber.setEnabled(!cbService.isSelected());
			cbService.addItemListener(new ItemListener() {
				public void itemStateChanged(final ItemEvent e) {
					if (cbService.isSelected())
						cfg.flags |= 0x1000;
					else
						cfg.flags &= ~0x1000;
					spKissOverTcpPortNumber.setEnabled(!cbService.isSelected());
					if (cbService.isSelected())
						loadServiceNames();
				}});
			// A saved service flag starts a browse at once, so discovered names are in the list
			// when the form opens.
			if (cbService.isSelected())
				loadServiceNames();
		} catch (final java.io.IOException e) {
			// no service discovery here
		}

		// The single-space text reserves the row height while no error is shown.
		add((lError = new JLabel(" ", SwingConstants.CENTER)), makeGBC(0, 2, GridBagConstraints.REMAINDER));
		lError.setForeground(Color.RED);

		// The connector may still be of another type right after the port type changes, hence the
		// instanceof test.
		final PortConnector port = PortManager.getConnector(config);
		if (null != port && port instanceof KissOverTcpConnector) {
			final KissOverTcpConnector kissOverTcpPort = (KissOverTcpConnector)port;
			String version = kissOverTcpPort.getFldigiVersion();
			// A fallback title is used when the connector reports no version.
			if (null == version || version.length() == 0)
				version = "Fldigi";
			final String[] modemArray = kissOverTcpPort.getModemList();
			final String modem = kissOverTcpPort.getModem();
			// The list appears only when the connector supplies both the modem list and the
			// current modem.
			if (null != modem && null != modemArray) {
				final JList lModems = new JList(modemArray);
				add(new JLabel(MessageFormat.format(YAAC.getMsg("configure.tab.Ports.KissOverTcpModems"), version)), makeGBC(2,0));
				// The list spans column 2 from row 1 down through row 6.
				add(new JScrollPane(lModems),makeGBC(2,1,1,6));
				lModems.setSelectedValue(modem, true);
				// The list cannot be used while the connection is closed.
				lModems.setEnabled(kissOverTcpPort.isOpen());
				lModems.addListSelectionListener(new ListSelectionListener(){
					public void valueChanged(final ListSelectionEvent e) {
						final String newModem = (String)lModems.getSelectedValue();
						// Selection events that leave the connector's modem unchanged send
						// nothing.
						if (null != newModem && !newModem.equals(kissOverTcpPort.getModem()))
							kissOverTcpPort.setModem(newModem);
					}});
			}
		}
		
		// Callsign
		add(new JLabel(msgBundle.getString("configure.tab.Ports.Callsign")), makeGBC(0, 4));
		final PlainDocument callsignDoc = new PlainDocument();
		callsignDoc.setDocumentFilter(CallsignDocumentFilter.getCallsignSsidInstance());
		add(tfKissOverTcpCallsign = new JTextField(callsignDoc, cfg.callsign, 9), makeGBC(1, 4));
		// Enter and focus loss both commit the trimmed text, so a change reaches cfg however the
		// user leaves the field.
		tfKissOverTcpCallsign.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				cfg.callsign = tfKissOverTcpCallsign.getText().trim();
			}});
		tfKissOverTcpCallsign.addFocusListener(new FocusAdapter() {
			public void focusLost(final FocusEvent e) {
				cfg.callsign = tfKissOverTcpCallsign.getText().trim();
			}});
		
		// Transmit Enabled/Disabled
		add(new JLabel(msgBundle.getString("configure.tab.Ports.Xmit")), makeGBC(0, 5));
		add(cbKissOverTcpTransmitEnabled = new JComboBox(new String[] {
				msgBundle.getString("configure.tab.Ports.XmitDisabled"),
				msgBundle.getString("configure.tab.Ports.XmitEnabled")}), makeGBC(1, 5));
		// Index 0 is disabled and index 1 is enabled; the listener maps any index above 0 back to
		// true.
		cbKissOverTcpTransmitEnabled.setSelectedIndex(cfg.transmitAllowed ? 1 : 0);
		cbKissOverTcpTransmitEnabled.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				cfg.transmitAllowed = cbKissOverTcpTransmitEnabled.getSelectedIndex() > 0;
			}});

		// HF capability (bit 0 of the port flags)
		add(cbHF = new JCheckBox(msgBundle.getString("configure.tab.Ports.HF"), (cfg.flags & 1) != 0), makeGBC(0, 6, GridBagConstraints.REMAINDER));
		cbHF.addItemListener(new ItemListener() {
			public void itemStateChanged(final ItemEvent e) {
				if (cbHF.isSelected())
					cfg.flags |= 1;
				else
					cfg.flags &= ~1;
			}});


		// Digipeat aliases
		add(new JLabel(msgBundle.getString("configure.tab.Ports.Digipeats")), makeGBC(0, 7));
		sAliases = new HashSet<String>();
		// cfg.digiAliases must be non-null here; duplicate aliases collapse into one set entry.
		for (final String r : cfg.digiAliases)
			sAliases.add(r);
		add(new JScrollPane(tAliases = new JTable(tmAliases = new DigipeatAliasEnableModel(sAliases)),
				ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), makeGBC(1, 7));
		tAliases.setPreferredScrollableViewportSize(ALIAS_MINIMUM_SIZE);

		// beacon settings
		add(new JScrollPane(tBeacons = new JTable(tmBeacons = new BeaconSelectTableModel(config)),
				ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), makeGBC(2, 7));
		tBeacons.setPreferredScrollableViewportSize(ALIAS_MINIMUM_SIZE);

		// Accepted protocols selection
		final JPanel p = new JPanel(new FlowLayout(FlowLayout.LEADING));
		p.add(new JLabel(msgBundle.getString("configure.tab.Ports.Protocols")));
		// Bits 0 to 2 give the masks 1, 2 and 4, and a checkbox exists only for keys present in
		// the bundle. For example, unchecking bit 2 clears mask 4 and leaves masks 1 and 2 as they
		// were.
		for (int bit = 0; bit <= 2; ++bit) {
			final int bitNum = 1 << bit;
			if (msgBundle.containsKey("configure.tab.Ports.Protocols." + bit)) {
				final JCheckBox cb;
				p.add(cb = new JCheckBox(msgBundle.getString("configure.tab.Ports.Protocols." + bit),
						(cfg.acceptableProtocolsMask & bitNum) != 0));
				cb.addItemListener(new ItemListener() {
					public void itemStateChanged(final ItemEvent e) {
						if (cb.isSelected())
							cfg.acceptableProtocolsMask |= bitNum;
						else
							cfg.acceptableProtocolsMask &= ~bitNum;
					}});
			}
		}
		add(p, makeGBC(0, 8, GridBagConstraints.REMAINDER));
		// The timeslot editor receives the same cfg, so its edits land in this port section too.
		add(new TimeslotEditor(cfg), makeGBC(0, 9, GridBagConstraints.REMAINDER));

		// add the ancestor listener
		addAncestorListener(new AncestorListener() {
			public void ancestorAdded(final AncestorEvent event) {
				// do nothing
			}

			public void ancestorMoved(final AncestorEvent event) {
				// do nothing
			}

			public void ancestorRemoved(final AncestorEvent event) {
				// The write-back is skipped once the port type has been switched away from
				// KISS-over-TCP.
				if ("KISS-over-TCP".equals(config.portType)) {
					// update the fields
					cfg.deviceName = (String)cbKissOverTcpHostName.getSelectedItem();
					cfg.baudRate = snmKissOverTcpPortNumber.getNumber().intValue();
					cfg.callsign = tfKissOverTcpCallsign.getText().trim();
					// Transmit stays off whenever the callsign is empty, even if the combo box
					// says enabled.
					cfg.transmitAllowed = cbKissOverTcpTransmitEnabled.getSelectedIndex() > 0 && cfg.callsign.length() > 0;
					if (tmAliases.isChanged())
						cfg.digiAliases = sAliases.toArray(new String[sAliases.size()]);
				}
			}});
	}

	/**
	 * Add the KISS TNC services discovered on the network to the host list, in the background.
	 */
	void loadServiceNames() {
		// The browse runs off the event thread, and only the combo box update is posted back to
		// it.
		final Thread t = new Thread(new Runnable() {
			public void run() {
				final org.belbera.yaac.util.ServiceDiscovery.SDAnswer[] answers = org.belbera.yaac.util.ServiceDiscovery.browseService("_kiss-tnc._tcp");
				if (answers != null)
					javax.swing.SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							for (final org.belbera.yaac.util.ServiceDiscovery.SDAnswer answer : answers)
								if (((javax.swing.DefaultComboBoxModel)cbKissOverTcpHostName.getModel()).getIndexOf(answer.name) < 0)
									cbKissOverTcpHostName.addItem(answer.name);
						}});
			}}, "DNS-SD for _kiss-tnc._tcp");
		// As a daemon thread, a slow browse does not keep the JVM alive at exit.
		t.setDaemon(true);
		t.start();
	}

	// create the grid bag constraints
	private static GridBagConstraints makeGBC(final int x, final int y) {
		final GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = x; gbc.gridy = y;
		gbc.gridwidth = 1; gbc.gridheight = 1;
		// Column 0 labels anchor to the top-left, so they line up with the top of taller cells
		// such as the alias table.
		gbc.anchor = x==0 ? GridBagConstraints.NORTHWEST : GridBagConstraints.WEST;
		return gbc;
	}
	
	private static GridBagConstraints makeGBC(final int x, final int y, final int w) {
		final GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = x; gbc.gridy = y;
		gbc.gridwidth = w; gbc.gridheight = 1;
		gbc.anchor = GridBagConstraints.WEST;
		return gbc;
	}
	
	/**
	 * This four-argument form lets a cell span several rows, as the modem list does.
	 */
	private static GridBagConstraints makeGBC(final int x, final int y, final int w, final int h) {
		final GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = x; gbc.gridy = y;
		gbc.gridwidth = w; gbc.gridheight = h;
		gbc.anchor = GridBagConstraints.WEST;
		return gbc;
	}
	
}
