/*
 * Builds a Swing panel that edits the GPSD settings of a port record, keeping the host name in
 * cfg.deviceName and the TCP port number in cfg.baudRate, each defaulted to the first standard
 * entry when unset. Two editable combo boxes write their values into the shared cfg record
 * whenever a selection is made. An ancestor listener writes both again when the panel leaves its
 * hierarchy, so typed text that was never committed is still saved. A test button opens a TCP
 * connection to the configured host and port and hands its streams to a terminal window.
 */
package org.belbera.yaac.gui.io;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.gui.FontCache;
import org.belbera.yaac.gui.help.HelpAdapter;
import org.belbera.yaac.gui.terminal.Terminal;
import org.belbera.yaac.io.PortConfig;

/**
 * Configure the details of an I/O port.
 */
public class GpsdPortEditor extends JPanel {
	/** The type of port this supports */
	public static final String TYPE_DISPLAY_NAME = "configure.tab.Ports.GPSD";
	private final JComboBox cbGPSDHostName;
	private final JComboBox cbGPSDPort;
	/**
	 * These are only the offered choices; the combo is editable, so any port number can be typed
	 * in.
	 */
	private static final String[] STANDARD_GPSD_PORTS = {"2947"};
	private static final String[] STANDARD_SERVERS = {"localhost"};

	/**
	 * Build the visual elements.
	 * @param config the port configuration record
	 */
	public GpsdPortEditor(final PortConfig config) {
		super(new GridBagLayout());
		this.setFont(FontCache.getInstance().getFont("Dialog"));
		HelpAdapter.setHelpTag(this, "configure.ports.GPSD");
		final ResourceBundle msgBundle = YAAC.getMsgBundle();
		final PortConfig.Cfg cfg = config.specific("GPSD");
		// Zero means unset; the field holds the TCP port here, and 2947 matches
		// STANDARD_GPSD_PORTS[0].
		if (0 == cfg.baudRate) {
			cfg.baudRate = 2947;
		}
		if (null == cfg.deviceName || cfg.deviceName.length() == 0) {
			cfg.deviceName = STANDARD_SERVERS[0];
		}
		this.add(new JLabel(msgBundle.getString("configure.tab.Ports.GPSDHostName")), makeGBC(0, 0));
		this.add(cbGPSDHostName = new JComboBox(STANDARD_SERVERS), makeGBC(1, 0));
		// A saved host other than localhost is appended to the list, so setSelectedItem below
		// finds it among the items.
		if (!cfg.deviceName.equals(STANDARD_SERVERS[0])) {
			cbGPSDHostName.addItem(cfg.deviceName);
		}
		cbGPSDHostName.setEditable(true);
		cbGPSDHostName.setSelectedItem(cfg.deviceName);
		cbGPSDHostName.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				cfg.deviceName = (String)cbGPSDHostName.getSelectedItem();
			}
		});
		this.add(new JLabel(msgBundle.getString("configure.tab.Ports.GPSDPort")), makeGBC(0, 1));
		this.add(cbGPSDPort = new JComboBox(STANDARD_GPSD_PORTS), makeGBC(1, 1));
		cbGPSDPort.setEditable(true);
		cbGPSDPort.setSelectedItem(Integer.toString(cfg.baudRate));
		cbGPSDPort.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				cfg.baudRate = Integer.parseInt((String)cbGPSDPort.getSelectedItem());
			}
		});
		JButton bTest = new JButton(msgBundle.getString("configure.tab.Ports.TestPort"));
		this.add(bTest, makeGBC(0, 12));
		bTest.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				try {
					// Uses whatever cfg holds at click time, which is only what the combo
					// listeners have committed so far.
					InetSocketAddress remoteSocketAddress = new InetSocketAddress(cfg.deviceName, cfg.baudRate);
					Socket sock = new Socket();
					// Waits up to 3000 ms for the connection; any failure lands in the catch
					// below, which only prints a stack trace.
					sock.connect(remoteSocketAddress, 3000);
					Terminal.showTerminal(sock.getInputStream(), sock.getOutputStream(), true, GpsdPortEditor.this, YAAC.getMsg("configure.tab.Ports.GPSD"), cfg.deviceName+':'+cfg.baudRate);
					sock.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});
		this.addAncestorListener(new AncestorListener() {
			public void ancestorAdded(AncestorEvent event) {
				// noop
			}
			public void ancestorMoved(AncestorEvent event) {
				// noop
			}
			public void ancestorRemoved(AncestorEvent event) {
				cfg.deviceName = (String)cbGPSDHostName.getSelectedItem();
				try {
					// Port text that doesn't parse is reported and the previous cfg.baudRate is
					// kept, while the host name is saved regardless.
					cfg.baudRate = Integer.parseInt((String)cbGPSDPort.getSelectedItem());
				} catch (NumberFormatException e) {
					System.out.println("GPSD port: ignoring port " + cbGPSDPort.getSelectedItem());
				}
			}
		});
	}

	/**
	 * Each cell is one column wide, one row tall and anchored to the west edge.
	 */
	private static GridBagConstraints makeGBC(final int x, final int y) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.anchor = GridBagConstraints.WEST;
		return gbc;
	}
}
