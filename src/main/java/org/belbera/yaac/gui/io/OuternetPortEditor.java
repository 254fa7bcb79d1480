/*
 * Builds a Swing form that edits the OUTERNET section of a PortConfig: a receiver address, a web
 * port and a test option stored in the flowControlled flag. A Test button opens a modeless text
 * window and runs the connector's read of the most recent file on a background thread. Each line
 * that read reports is streamed into the window through the event thread. An ancestor listener
 * copies the fields back into cfg when the panel is removed, so values typed but not yet confirmed
 * with Enter are kept.
 */
package org.belbera.yaac.gui.io;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.gui.FontCache;
import org.belbera.yaac.gui.help.HelpAdapter;
import org.belbera.yaac.io.OuternetConnector;
import org.belbera.yaac.io.PortConfig;
import org.belbera.yaac.io.PortManager;

public class OuternetPortEditor extends JPanel {

	/**
	 * A resource key, not literal text, used to look up the type's display name.
	 */
	public static final String TYPE_DISPLAY_NAME = "configure.tab.Ports.OUTERNET";
	
	private final JTextField tfReceiverAddress;
	private final JComboBox cbWebPort;
	private final JCheckBox cbTestWithFindU;

	/**
	 * Only port 80 is listed; the combo box is editable, so other ports can be typed.
	 */
	private static final String[] STANDARD_PORTS = { "80" };

	/**
	 * Create port editor panel for an Outernet receiver
	 */
	public OuternetPortEditor(final PortConfig config) 
	{
		super(new GridBagLayout());
		setFont(FontCache.getInstance().getFont("Dialog"));
		HelpAdapter.setHelpTag(this, "configure.ports.OUTERNET");
		final ResourceBundle msgBundle = YAAC.getMsgBundle();
		final PortConfig.Cfg cfg = config.specific("OUTERNET");
		// An unset port defaults to 80, which matches the one listed entry.
		if (0 == cfg.baudRate)
			cfg.baudRate = 80;
		
		JLabel l;

        // Receiver Address
		add(l = new JLabel(msgBundle.getString("configure.tab.Ports.OUTERNETAddress")), makeGBC(0,0));
		add(tfReceiverAddress = new JTextField(cfg.deviceName, 20), makeGBC(1,0));
		l.setLabelFor(tfReceiverAddress);
		tfReceiverAddress.setEditable(true);
		tfReceiverAddress.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				cfg.deviceName = tfReceiverAddress.getText();
			}});

        // Web Port
		add(l = new JLabel(msgBundle.getString("configure.tab.Ports.OUTERNETPort")), makeGBC(0,1));
		add(cbWebPort = new JComboBox(STANDARD_PORTS), makeGBC(1,1));
		l.setLabelFor(cbWebPort);
		cbWebPort.setEditable(true);
		// The port is shown as a string so that it matches the String entries of the list.
		cbWebPort.setSelectedItem(Integer.toString(cfg.baudRate));
		cbWebPort.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				cfg.baudRate = Integer.parseInt((String)cbWebPort.getSelectedItem());
			}});

		// The flowControlled field is reused to hold this checkbox's state.
		add(cbTestWithFindU = new JCheckBox(msgBundle.getString("configure.tab.Ports.TestPortFindU"), cfg.flowControlled), makeGBC(0,2));
		cbTestWithFindU.addItemListener(new ItemListener() {
			public void itemStateChanged(final ItemEvent e) {
				cfg.flowControlled = cbTestWithFindU.isSelected();
			}});
		final JButton bTest = new JButton(msgBundle.getString("configure.tab.Ports.TestPort"));
		add(bTest, makeGBC(0,3));
		bTest.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// The window is modeless and owned by the editor's window, so the settings stay
				// usable while results stream in.
				final JDialog d = new JDialog(SwingUtilities.getWindowAncestor(OuternetPortEditor.this), Dialog.ModalityType.MODELESS);
				final JTextArea taResults = new JTextArea("", 20, 64);
				taResults.setEditable(false);
				taResults.setLineWrap(false);
				taResults.setWrapStyleWord(false);
				d.setContentPane(new JScrollPane(taResults));
				d.pack();
				d.setVisible(true);
				// The network read runs on its own thread, keeping the event thread free to
				// repaint the results.
				final Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							// An existing connector for this config is reused. Otherwise a
							// temporary one is configured from the current settings.
							// the port's connector may still be of another type when the type was just changed
							OuternetConnector connector = (PortManager.getConnector(config) instanceof OuternetConnector)
									? (OuternetConnector)PortManager.getConnector(config) : null;
							// When no suitable connector exists, a temporary one is built from the
							// current config, so unsaved edits are tested.
							if (connector == null) {
								connector = new OuternetConnector();
								connector.configure(config);
							}
							connector.readMostRecentFile(new OuternetConnector.OuternetTestListener() {
								public void addLineToListener(final String line) {
									// Text area updates are posted to the event thread, so lines
									// appear in the order they are read.
									SwingUtilities.invokeLater(new Runnable() {
										public void run() {
											taResults.append(line+'\n');
										}});
								}
								
								public void done() 
								{
									// queued behind the lines, on the event thread
									SwingUtilities.invokeLater(new Runnable() {
										public void run() {
											taResults.append("\n********* EOF **************");
										}});
								}
								
							});
						} catch (final IOException e1) {
							// On an I/O error, the window's contents are replaced with the
							// exception text.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									taResults.setText(e1.toString());
								}});
						}
					}}, "Outernet Test Listener");
				// As a daemon thread, a hanging read does not block JVM exit.
				t.setDaemon(true);
				t.start();
			}});		
				
		// add the ancestor listener
		addAncestorListener(new AncestorListener() {
			public void ancestorAdded(final AncestorEvent event) {
				// do nothing
			}

			public void ancestorMoved(final AncestorEvent event) {
				// do nothing
			}

			public void ancestorRemoved(final AncestorEvent event) {
				cfg.deviceName = tfReceiverAddress.getText();
				cfg.flowControlled = cbTestWithFindU.isSelected();
				try {
					// If the text does not parse as a port number, cfg.baudRate keeps its previous
					// value and the rejected text is printed to standard output.
					cfg.baudRate = Integer.parseInt((String)cbWebPort.getSelectedItem());
				} catch (NumberFormatException e) {
					System.out.println("Outernet port: ignoring web port " + cbWebPort.getSelectedItem());
				}
			}});
	}

	// create the grid bag constraints
	private static GridBagConstraints makeGBC(final int x, final int y) {
		final GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = x; gbc.gridy = y;
		gbc.gridwidth = 1; gbc.gridheight = 1;
		// Every cell is anchored to the west, including the labels in column 0.
		gbc.anchor = GridBagConstraints.WEST;
		return gbc;
	}
	
	
}
