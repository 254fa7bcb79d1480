package org.belbera.yaac.gui.io;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.PlainDocument;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.core.ErrorLogger;
import org.belbera.yaac.gui.BeaconSelectTableModel;
import org.belbera.yaac.gui.CallsignDocumentFilter;
import org.belbera.yaac.gui.FontCache;
import org.belbera.yaac.gui.help.HelpAdapter;
import org.belbera.yaac.gui.terminal.Terminal;
import org.belbera.yaac.io.PortConfig;
import org.belbera.yaac.io.PortManager;
import org.belbera.yaac.os.OSAdapter;

/**
 * This is the Editor interface to configure a APRS-IS device.
 */
public class AprsIsPortEditor extends JPanel {
	/** the type identifier for this class */
	public static final String TYPE_DISPLAY_NAME = "configure.tab.Ports.IGate";
	/** Preferred viewport size for the beacon table */
	private static final Dimension ALIAS_MINIMUM_SIZE = new Dimension(200, 50);
	/** Combo box to select hostname/IP address */
	private final JComboBox cbISHostName;
	/** Combo box to select port number */
	private final JComboBox cbISPort;
	/** Contains the callsign for this host */
	private JTextField tfCallsign;
	/** Contains the passcode for the callsign */
	private final JPasswordField pfClientPassCode;
	/** Combo Box to indicate if we are allowed to transmit */
	private final JComboBox cbTransmitToISEnabled;
	/** Contains the current filter string for this IGate */
	private final JTextField tfFilter;
	/** Radio button for direct access */
	private final JRadioButton rbDirect;
	/** Radio button for access via a SOCKS proxy */
	private final JRadioButton rbSocksProxy;
	/** Label for the SOCKS server text field */
	private final JLabel lSocksServer;
	/** Text field for SOCKS server (if required) */
	private final JTextField tfSocksServer;
	/** Label for the SOCKS username text field */
	private final JLabel lSocksUsername;
	/** Text field for SOCKS username (if required) */
	private final JTextField tfSocksUsername;
	/** Label for the SOCKS password text field */
	private final JLabel lSocksPassword;
	/** Text field for SOCKS password (if required) */
	private final JPasswordField pfSocksPassword;
	/** Beacon Table Model */
	private final BeaconSelectTableModel tmBeacons;
	/** Beacon Table */
	private final JTable tBeacons;
	/** Standard IS Ports to select */
	private static final String[] STANDARD_IS_PORTS = {
			"14580", "10152"
	};
	/** Standard Tier 2 servers to select */
	private static final String[] STANDARD_TIER2_SERVERS = {
			"noam.aprs2.net", "euro.aprs2.net", "asia.aprs2.net", "soam.aprs2.net", "aunz.aprs2.net",
			"www.iaprs.net", "firenet.aprs2.net"
	};

	/**
	 * Constructor invoked to edit an existing host definition or add a new one.
	 *
	 * @param config the configuration for this port
	 */
	@SuppressWarnings("LeakingThisInConstructor")
	public AprsIsPortEditor(final PortConfig config) {
		// Every listener below writes straight into cfg, so edits reach the port configuration as
		// they are made rather than only when the panel closes.
		super(new GridBagLayout());

		setFont(FontCache.getInstance().getFont("Dialog")); // $NON-NLS-1$

		HelpAdapter.setHelpTag(this, "configure.ports.APRS-IS");	// $NON-NLS-1$

		final ResourceBundle msgBundle = YAAC.getMsgBundle();
		final PortConfig.Cfg cfg = config.specific("APRS-IS"); // $NON-NLS-1$

		// we need to initialize any elements in cfg that are not defined
		if (0 == cfg.baudRate) {
			// A zero port means unset; 14580 is the first entry in STANDARD_IS_PORTS.
			cfg.baudRate = 14580;
		}
		// An empty or "NOCALL" callsign is replaced by the station callsign. If that is also
		// "NOCALL", the field is left blank so the placeholder is never shown as a real callsign.
		if (null == cfg.callsign || 0 == cfg.callsign.length() || cfg.callsign.equals("NOCALL")) {  // $NON-NLS-1$
			cfg.callsign = PortManager.getCallsign();
			if (cfg.callsign.equals("NOCALL")) { // $NON-NLS-1$
				cfg.callsign = ""; // $NON-NLS-1$
			}
		}

		// host:port
		add(new JLabel(msgBundle.getString("configure.tab.Ports.ISHostName")), makeGBC(0, 0));
		// The box is editable, so hosts outside the standard list can be typed. setSelectedItem
		// shows such a value as text.
		add((cbISHostName = new JComboBox(STANDARD_TIER2_SERVERS)), makeGBC(1, 0));
		cbISHostName.setEditable(true);
		cbISHostName.setSelectedItem(cfg.deviceName);
		cbISHostName.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				cfg.deviceName = (String) cbISHostName.getSelectedItem();
			}
		});
		add(new JLabel(msgBundle.getString("configure.tab.Ports.ISPort")), makeGBC(0, 1));
		add((cbISPort = new JComboBox(STANDARD_IS_PORTS)), makeGBC(1, 1));
		cbISPort.setEditable(true);
		cbISPort.setSelectedItem(Integer.toString(cfg.baudRate));
		cbISPort.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// cfg.baudRate holds the TCP port number here, not a serial speed. Text typed into
				// the editable box must be a decimal integer, or parseInt throws and cfg.baudRate
				// keeps its previous value.
				cfg.baudRate = Integer.parseInt((String) cbISPort.getSelectedItem());
			}
		});
		// callsign-SSID, passcode
		add(new JLabel(msgBundle.getString("configure.tab.Ports.Callsign")), makeGBC(0, 3));
		final PlainDocument callsignDoc = new PlainDocument();
		callsignDoc.setDocumentFilter(CallsignDocumentFilter.getCallsignSsidInstance());
		add((tfCallsign = new JTextField(callsignDoc, cfg.callsign, 9)), makeGBC(1, 3));
		tfCallsign.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				cfg.callsign = tfCallsign.getText().trim();
			}
		});
		tfCallsign.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(final FocusEvent e) {
				cfg.callsign = tfCallsign.getText().trim();
			}
		});
		add(new JLabel(msgBundle.getString("configure.tab.Ports.PassCode")), makeGBC(0, 4));
		add((pfClientPassCode = new JPasswordField(9)), makeGBC(1, 4));
		pfClientPassCode.setText(cfg.passcode);
		pfClientPassCode.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				cfg.passcode = pfClientPassCode.getText().trim();
				// Transmitting needs a passcode. An empty one disables the choice and resets it to
				// index 0 (disabled).
				cbTransmitToISEnabled.setEnabled(cfg.passcode.length() > 0);
				if (0 == cfg.passcode.length()) {
					cbTransmitToISEnabled.setSelectedIndex(0);
				}
			}
		});
		pfClientPassCode.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(final FocusEvent e) {
				cfg.passcode = pfClientPassCode.getText().trim();
				cbTransmitToISEnabled.setEnabled(cfg.passcode.length() > 0);
				if (0 == cfg.passcode.length()) {
					cbTransmitToISEnabled.setSelectedIndex(0);
				}
			}
		});
		pfClientPassCode.getDocument().addDocumentListener(new DocumentListener() {
			/**
			 * Notification from doc indicating text was inserted
			 *
			 * @param e the document event
			 */
			public void insertUpdate(final DocumentEvent e) {
				// Any insertion leaves non-empty text, so enabling needs no length check.
				cbTransmitToISEnabled.setEnabled(true);
			}

			/**
			 * Notification from doc indicating text was deleted
			 *
			 * @param e the document event
			 */
			public void removeUpdate(final DocumentEvent e) {
				// A deletion only disables transmit once nothing but whitespace remains. Unlike
				// the action and focus handlers, this does not reset the selection.
				if (pfClientPassCode.getText().trim().length() == 0) {
					cbTransmitToISEnabled.setEnabled(false);
				}
			}

			/**
			 * Notification from doc indicating an attribute set, we
			 * ignore this.
			 *
			 * @param e the document event
			 */
			public void changedUpdate(final DocumentEvent e) {
				// ignore this
			}

		});
		// filters
		add(new JLabel(msgBundle.getString("configure.tab.Ports.Filter")), makeGBC(0, 5));
		add((tfFilter = new JTextField(15)), makeGBC(1, 5));
		tfFilter.setText(cfg.filter);
		tfFilter.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				cfg.filter = tfFilter.getText().trim();
			}
		});
		tfFilter.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(final FocusEvent e) {
				cfg.filter = tfFilter.getText().trim();
			}
		});
		final JLabel hlFilterHelp = new JLabel(msgBundle.getString("configure.tab.Ports.FilterHelp"));
		final HashMap<TextAttribute, Object> fontAttrMap = new HashMap<TextAttribute, Object>();
		fontAttrMap.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
		// Underlined blue text makes the label look like a hyperlink.
		final Font helpFont = FontCache.getInstance().getFont("Dialog").deriveFont(fontAttrMap); // $NON-NLS-1$
		hlFilterHelp.setFont(helpFont);
		hlFilterHelp.setForeground(Color.BLUE);
		add(hlFilterHelp, makeGBC(1, 6));
		hlFilterHelp.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent e) {
				OSAdapter.openURL("http://www.aprs-is.net/javAPRSFilter.aspx");
			}
		});
		// transmit enabled
		add(new JLabel(msgBundle.getString("configure.tab.Ports.Xmit")), makeGBC(0, 7));
		add((cbTransmitToISEnabled = new JComboBox(new String[] {
				msgBundle.getString("configure.tab.Ports.XmitDisabled"),
				msgBundle.getString("configure.tab.Ports.XmitEnabled")
		})), makeGBC(1, 7));
		// Index 0 is "disabled" and index 1 is "enabled".
		cbTransmitToISEnabled.setSelectedIndex(cfg.transmitAllowed ? 1 : 0);
		// Expects cfg.passcode to be non-null.
		cbTransmitToISEnabled.setEnabled(cfg.passcode.length() > 0);
		cbTransmitToISEnabled.addItemListener(new ItemListener() {
			public void itemStateChanged(final ItemEvent e) {
				cfg.transmitAllowed = cbTransmitToISEnabled.getSelectedIndex() > 0;
			}
		});

		// socket type
		final JPanel p = new JPanel(new FlowLayout(FlowLayout.LEADING, 4, 0));
		final ButtonGroup bgSocket = new ButtonGroup();
		p.add(new JLabel(msgBundle.getString("configure.tab.Ports.SocketType")));
		// cfg.flowControlled records whether the SOCKS proxy is used: false selects direct, true
		// selects the proxy.
		p.add(rbDirect = new JRadioButton(
				msgBundle.getString("configure.tab.Ports.SocketDirect"), !cfg.flowControlled));
		p.add(rbSocksProxy = new JRadioButton(
				msgBundle.getString("configure.tab.Ports.SocketSocksProxy"), cfg.flowControlled));
		bgSocket.add(rbDirect);
		bgSocket.add(rbSocksProxy);
		// The socket-type row spans to the end of its row.
		add(p, makeGBC(0, 8, GridBagConstraints.REMAINDER, 1));
		// socks server, username, password
		add(lSocksServer = new JLabel(msgBundle.getString("configure.tab.Ports.SocksServer")), makeGBC(0, 9));
		add(tfSocksServer = new JTextField(16), makeGBC(1, 9));
		tfSocksServer.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// cfg.digiAliases holds the SOCKS settings: [0] server, [1] username, [2]
				// password. These writes need an array of at least three entries.
				cfg.digiAliases[0] = tfSocksServer.getText().trim();
			}
		});
		tfSocksServer.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(final FocusEvent e) {
				cfg.digiAliases[0] = tfSocksServer.getText().trim();
			}
		});
		add(lSocksUsername = new JLabel(msgBundle.getString("configure.tab.Ports.SocksUsername")), makeGBC(0, 10));
		add(tfSocksUsername = new JTextField(16), makeGBC(1, 10));
		tfSocksUsername.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				cfg.digiAliases[1] = tfSocksUsername.getText().trim();
			}
		});
		tfSocksUsername.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(final FocusEvent e) {
				cfg.digiAliases[1] = tfSocksUsername.getText().trim();
			}
		});
		add(lSocksPassword = new JLabel(msgBundle.getString("configure.tab.Ports.SocksPassword")), makeGBC(0, 11));
		add(pfSocksPassword = new JPasswordField(16), makeGBC(1, 11));
		pfSocksPassword.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				cfg.digiAliases[2] = pfSocksPassword.getText().trim();
			}
		});
		pfSocksPassword.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(final FocusEvent e) {
				cfg.digiAliases[2] = pfSocksPassword.getText().trim();
			}
		});
		// Enabling is driven from rbDirect alone. In a ButtonGroup, selecting the proxy button
		// deselects rbDirect, which fires this listener too.
		final ItemListener socksItemListener = new ItemListener() {
			public void itemStateChanged(final ItemEvent e) {
				final boolean useSocks = !rbDirect.isSelected();
				lSocksServer.setEnabled(useSocks);
				tfSocksServer.setEnabled(useSocks);
				lSocksUsername.setEnabled(useSocks);
				tfSocksUsername.setEnabled(useSocks);
				lSocksPassword.setEnabled(useSocks);
				pfSocksPassword.setEnabled(useSocks);
			}
		};
		// Stored SOCKS values are loaded only when all three slots are present; otherwise the
		// fields start empty.
		if (null != cfg.digiAliases && cfg.digiAliases.length >= 3) {
			tfSocksServer.setText(cfg.digiAliases[0]);
			tfSocksUsername.setText(cfg.digiAliases[1]);
			pfSocksPassword.setText(cfg.digiAliases[2]);
		} else {
			// the SOCKS field listeners write into slots 0..2
			cfg.digiAliases = new String[] { "", "", "" };
		}
		rbDirect.addItemListener(socksItemListener);
		// Called once with a null event to set the initial enabled state; the listener never reads
		// its event.
		socksItemListener.itemStateChanged(null);

		// make room for IGate-specific beacon options
		add(new JScrollPane(tBeacons = new JTable(tmBeacons = new BeaconSelectTableModel(config)),
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), makeGBC(2, 9, 3));
		// Sets the preferred, not minimum, viewport size (200x50 pixels) so the table does not
		// stretch the layout.
		tBeacons.setPreferredScrollableViewportSize(ALIAS_MINIMUM_SIZE);

		// add a terminal button
		final JButton bTest = new JButton(msgBundle.getString("configure.tab.Ports.TestPort"));
		add(bTest, makeGBC(0, 12));
		bTest.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				try {
					// Uses the values in cfg, so it tests whatever was last committed by a
					// listener, not any uncommitted text.
					final InetSocketAddress remoteSocketAddress = new InetSocketAddress(cfg.deviceName, cfg.baudRate);
					final Socket sock = new Socket();
					// Gives up connecting after 3000 ms (3 seconds).
					sock.connect(remoteSocketAddress, 3000);
					Terminal.showTerminal(sock.getInputStream(), sock.getOutputStream(),
							true,
							AprsIsPortEditor.this, YAAC.getMsg(TYPE_DISPLAY_NAME),
							sock.getInetAddress().toString() + ':' + cfg.baudRate);
					// The socket is closed once showTerminal returns.
					sock.close();
				} catch (Exception e1) {
					ErrorLogger.reportError(AprsIsPortEditor.this, e1,
							MessageFormat.format(YAAC.getMsg("Terminal.error"), cfg.deviceName + ':' + cfg.baudRate));
				}
			}
		});
		addAncestorListener(new AncestorListener() {
			public void ancestorAdded(final AncestorEvent event) {
				// ignore this
			}

			public void ancestorMoved(final AncestorEvent event) {
				// ignore this
			}

			// Final sweep when the panel leaves its container, picking up edits that never fired
			// an action or focus-lost event. Unlike the per-field listeners, the callsign and
			// SOCKS values are stored here without trimming.
			public void ancestorRemoved(final AncestorEvent event) {
				cfg.deviceName = (String) cbISHostName.getSelectedItem();
				// parseInt throws NumberFormatException if the port box holds non-numeric text; the
				// previous port is kept then, and the other fields are still stored.
				try {
					cfg.baudRate = Integer.parseInt((String) cbISPort.getSelectedItem());
				} catch (NumberFormatException e) {
					System.out.println("APRS-IS port: ignoring port " + cbISPort.getSelectedItem());
				}
				cfg.callsign = tfCallsign.getText();
				cfg.passcode = pfClientPassCode.getText().trim();
				// On this final save, transmit is kept on only if it was selected and both
				// callsign and passcode are non-empty. Any of them empty forces it to false.
				cfg.transmitAllowed = cbTransmitToISEnabled.getSelectedIndex() > 0 &&
						cfg.callsign.length() > 0 && cfg.passcode.length() > 0;
				cfg.filter = tfFilter.getText().trim();
				cfg.flowControlled = rbSocksProxy.isSelected();
				// Replaces the array with exactly three entries (server, username, password), so
				// later index 0..2 reads stay in range.
				cfg.digiAliases = new String[] {
						tfSocksServer.getText(),
						tfSocksUsername.getText(),
						pfSocksPassword.getText()
				};
			}
		});

	}

	/**
	 * Returns a GridBagConstraints object for the given cell.
	 *
	 * @param x the x (column) coordinate of the component
	 * @param y the y (row) coordinate of the component
	 * @return the GridBagConstraints object for the cell in the panel
	 */
	private static GridBagConstraints makeGBC(final int x, final int y) {
		final GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		// All cells left-align within their grid cell.
		gbc.anchor = GridBagConstraints.WEST;
		return gbc;
	}

	/**
	 * Returns a GridBagConstraints object for the given cell.
	 *
	 * @param x the x (column) coordinate of the component
	 * @param y the y (row) coordinate of the component
	 * @param h the number of rows this component spans
	 * @return the GridBagConstraints object for the cell in the panel
	 */
	private static GridBagConstraints makeGBC(final int x, final int y, final int h) {
		final GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.gridwidth = 1;
		// Spans h rows starting at row y.
		gbc.gridheight = h;
		gbc.anchor = GridBagConstraints.WEST;
		return gbc;
	}

	/**
	 * Returns a GridBagConstraints object for the given cell.
	 *
	 * @param x the x (column) coordinate of the component
	 * @param y the y (row) coordinate of the component
	 * @param w the number of columns that this component spans
	 * @param h the number of rows that this component spans
	 * @return the GridBagConstraints object for the cell in the panel
	 */
	private static GridBagConstraints makeGBC(final int x, final int y, final int w, final int h) {
		final GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = x;
		gbc.gridy = y;
		// A width of 0 (GridBagConstraints.REMAINDER) makes the component fill the rest of its
		// row.
		gbc.gridwidth = w;
		gbc.gridheight = h;
		gbc.anchor = GridBagConstraints.WEST;
		return gbc;
	}
}
