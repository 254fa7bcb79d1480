/*
 * Builds a Swing editor panel for a serial GPS port and binds its controls to the "Serial_GPS"
 * settings object obtained from the port configuration. Each listener writes its control's new
 * value straight into that shared settings object, and an ancestor listener copies the device
 * name, baud rate and remote name again when the panel leaves its container. The test button
 * reuses that ancestor listener to flush the shown values, closes any live connector for the port,
 * opens the device itself in a terminal, then closes it on a helper thread and reconfigures the
 * connector if the port is enabled.
 */
package org.belbera.yaac.gui.io;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.belbera.aprs.Symbols;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.gui.SSRenderer;
import org.belbera.yaac.gui.SelectableSymbol;
import org.belbera.yaac.gui.help.HelpAdapter;
import org.belbera.yaac.gui.terminal.Terminal;
import org.belbera.yaac.io.CloseableWhileReadingSerialInputStream;
import org.belbera.yaac.io.PortConfig;
import org.belbera.yaac.io.PortConnector;
import org.belbera.yaac.io.PortManager;
import org.belbera.yaac.io.SerialTNCConnector;
import org.belbera.yaac.os.OSAdapter;

/**
 * Holds no reference to the settings object itself; the anonymous listeners built in the
 * constructor capture it, so all edits go through those closures.
 */
public class SerialGpsPortEditor extends JPanel {
    /**
     * A message-bundle key, the same one passed to YAAC.getMsg when titling the test terminal.
     */
    public static final String TYPE_DISPLAY_NAME = "configure.tab.Ports.SerialGPS";

    /**
     * Package-private control fields below are read by the listeners and by enableRemoteControls
     * after construction.
     */
    private final JComboBox cbSGpsDevName, cbSGpsBaudRate;
    final JRadioButton rbNone, rbGPWPL, rbPKWDWPL, rbLocal, rbRemote;
    final JLabel lRemoteName;
    final JTextField tfRemoteName;
    final JLabel lRemoteSymbol;
    final JComboBox cbRemoteSymbol;
    final JCheckBox cbSendAsObject;

    /**
     * The leading empty entry is skipped by both baud-rate readers, so choosing it leaves
     * cfg.baudRate at its previous value.
     */
    private static final String[] BAUD_RATES = { "", "300", "1200", "4800", "9600", "19200", "38400", "57600", "115200" };

    /**
     * Changes are written into cfg as they happen rather than on an explicit save, so closing the
     * panel keeps every edit.
     */
    public SerialGpsPortEditor(final PortConfig config) {
        super(new GridBagLayout());
        HelpAdapter.setHelpTag(this, "configure.ports.SerialGPS");
        ResourceBundle msgBundle = YAAC.getMsgBundle();
        final PortConfig.Cfg cfg = config.specific("Serial_GPS");
        JLabel l;
        add(l = new JLabel(msgBundle.getString("configure.tab.Ports.DeviceName")), makeGBC(0,0));
        add(cbSGpsDevName = new JComboBox(OSAdapter.getCachedSerialPortNames(cfg.deviceName)), makeGBC(1, 0));
        l.setLabelFor(cbSGpsDevName);
        cbSGpsDevName.setSelectedItem(cfg.deviceName);
        // Runs before the waypoint radios and baud combo read cfg, so a port with no device name
        // opens showing None and 4800.
        if (cfg.deviceName.length() == 0) {
            cfg.acceptableProtocolsMask = 0;
            cfg.baudRate = 4800;
        }
        cbSGpsDevName.setEditable(true);
        cbSGpsDevName.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    cfg.deviceName = (String)cbSGpsDevName.getSelectedItem();
                }
            });
        add(l = new JLabel(msgBundle.getString("configure.tab.Ports.BaudRate")), makeGBC(0,1));
        add(cbSGpsBaudRate = new JComboBox(BAUD_RATES), makeGBC(1, 1));
        l.setLabelFor(cbSGpsBaudRate);
        // Selection is set before the action listener is attached, so it does not write cfg; a
        // stored 0 shows "4800" but cfg keeps 0 until the ancestor listener copies "4800" in. A
        // stored value missing from the list, such as 2400, leaves the uneditable combo on its
        // first, empty entry, and cfg keeps 2400.
        if (cfg.baudRate > 0) {
            cbSGpsBaudRate.setSelectedItem(Integer.toString(cfg.baudRate));
        } else {
            cbSGpsBaudRate.setSelectedItem("4800");
        }
        cbSGpsBaudRate.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    final String selectedItem = (String)cbSGpsBaudRate.getSelectedItem();
                    if (selectedItem != null && selectedItem.length() > 0) {
                        cfg.baudRate = Integer.parseInt(selectedItem);
                    }
                }
            });
        JPanel pWaypoint = new JPanel(new FlowLayout(FlowLayout.LEADING, 5, 5));
        pWaypoint.setBorder(new TitledBorder(msgBundle.getString("configure.tab.Ports.Waypoints")));
        ButtonGroup bg = new ButtonGroup();
        // Masks 0, 1 and 2 map to None, GPWPL and PKWDWPL; any other stored mask starts with no
        // radio selected.
        pWaypoint.add(rbNone = new JRadioButton
                      (msgBundle.getString("configure.tab.Ports.Waypoints.None"), (cfg.acceptableProtocolsMask == 0)));
        bg.add(rbNone);
        pWaypoint.add(rbGPWPL = new JRadioButton
                      (msgBundle.getString("configure.tab.Ports.Waypoints.GPWPL"), (cfg.acceptableProtocolsMask == 1)));
        bg.add(rbGPWPL);
        pWaypoint.add(rbPKWDWPL = new JRadioButton
                      (msgBundle.getString("configure.tab.Ports.Waypoints.PKWDWPL"), (cfg.acceptableProtocolsMask == 2)));
        bg.add(rbPKWDWPL);
        // Shared by all three radios and reads which one is selected, not the event, so the paired
        // deselect and select events both write the same mask.
        ItemListener il = new ItemListener() {
                public void itemStateChanged(final ItemEvent e) {
                    if (rbNone.isSelected()) {
                        cfg.acceptableProtocolsMask = 0;
                    } else if (rbGPWPL.isSelected()) {
                        cfg.acceptableProtocolsMask = 1;
                    } else if (rbPKWDWPL.isSelected()) {
                        cfg.acceptableProtocolsMask = 2;
                    }
                }
            };
        rbNone.addItemListener(il);
        rbGPWPL.addItemListener(il);
        rbPKWDWPL.addItemListener(il);
        add(pWaypoint, makeGBC(0,2, GridBagConstraints.REMAINDER));
        // Ignores its event argument, which lets the test button call ancestorRemoved(null)
        // directly to flush the current control values into cfg.
        final AncestorListener ancestorListener = new AncestorListener() {
                public void ancestorAdded(AncestorEvent event) { }
                public void ancestorMoved(AncestorEvent event) { }
                public void ancestorRemoved(AncestorEvent event) {
                    cfg.deviceName = (String)cbSGpsDevName.getSelectedItem();
                    final String selectedItem = (String)cbSGpsBaudRate.getSelectedItem();
                    if (selectedItem != null && selectedItem.length() > 0) {
                        cfg.baudRate = Integer.parseInt(selectedItem);
                    }
                    // The remote name is copied even when the GPS is marked local.
                    cfg.callsign = tfRemoteName.getText();
                }
            };
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEADING, 5, 5));
        p.setBorder(new TitledBorder(msgBundle.getString("configure.tab.Ports.GPSIs")));
        bg = new ButtonGroup();
        // flag bit 4 marks the GPS as remote, flag bit 2 sends its position as an object
        p.add(rbLocal = new JRadioButton
              (msgBundle.getString("configure.tab.Ports.IsLocal"), (0 == (cfg.flags & 4))));
        bg.add(rbLocal);
        p.add(rbRemote = new JRadioButton
              (msgBundle.getString("configure.tab.Ports.IsRemote"), (0 != (cfg.flags & 4))));
        bg.add(rbRemote);
        // Toggles flag bit 4 and greys or enables the remote-only controls to match.
        il = new ItemListener() {
                public void itemStateChanged(final ItemEvent e) {
                    if (rbLocal.isSelected()) {
                        cfg.flags &= ~4;
                        enableRemoteControls(false);
                    } else if (rbRemote.isSelected()) {
                        cfg.flags |= 4;
                        enableRemoteControls(true);
                    }
                }
            };
        rbLocal.addItemListener(il);
        rbRemote.addItemListener(il);
        add(p, makeGBC(0, 3, GridBagConstraints.REMAINDER));
        p = new JPanel(new FlowLayout(FlowLayout.LEADING, 5, 5));
        p.add(lRemoteName = new JLabel(msgBundle.getString("configure.tab.Ports.RemoteGPSName")));
        // Shows the stored callsign; unlike the other fields it has no listener and reaches cfg
        // only through the ancestor listener.
        p.add(tfRemoteName = new JTextField(cfg.callsign, 12));
        lRemoteName.setLabelFor(tfRemoteName);
        add(p, makeGBC(0, 4, GridBagConstraints.REMAINDER));
        p = new JPanel(new FlowLayout(FlowLayout.LEADING, 5, 5));
        p.add(lRemoteSymbol = new JLabel(msgBundle.getString("configure.tab.Ports.RemoteGPSSymbol")));
        SelectableSymbol[] selectableCodes = SelectableSymbol.getTypeCodes(true);
        p.add(cbRemoteSymbol = new JComboBox(selectableCodes));
        lRemoteSymbol.setLabelFor(cbRemoteSymbol);
        cbRemoteSymbol.setRenderer(new SSRenderer(true));
        cbRemoteSymbol.setPrototypeDisplayValue(Symbols.getLongestTypeName() + "mmmm");
        cbRemoteSymbol.setEditable(false);
        // A filter of two or more characters is read as its first two characters, symbol table
        // then symbol code.
        if (cfg.filter.length() > 1) {
            cbRemoteSymbol.setSelectedItem(SelectableSymbol.valueOf(cfg.filter.charAt(0), cfg.filter.charAt(1)));
        } else {
            // A filter shorter than two characters selects the first symbol without changing
            // cfg.filter.
            cbRemoteSymbol.setSelectedIndex(0);
        }
        // Attached after the initial selection, so it never fires while cbSendAsObject is still
        // null. A chosen symbol whose string is shorter than two characters also clears
        // send-as-object and flag bit 2.
        cbRemoteSymbol.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    cfg.filter = ((SelectableSymbol)cbRemoteSymbol.getSelectedItem()).toString();
                    if (cfg.filter.length() < 2) {
                        cbSendAsObject.setSelected(false);
                        cfg.flags &= ~2;
                    }
                }
            });
        add(p, makeGBC(0, 5, GridBagConstraints.REMAINDER));
        p = new JPanel(new FlowLayout(FlowLayout.LEADING, 5, 5));
        p.add(cbSendAsObject = new JCheckBox(msgBundle.getString("configure.tab.Ports.SendGPSAsObject"),
                                             (0 != (cfg.flags & 2))));
        // Bit 2 is set only when the box is ticked and the filter has at least two characters;
        // ticking it with filter "" leaves bit 2 clear.
        cbSendAsObject.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if (cbSendAsObject.isSelected() && cfg.filter.length() >= 2) {
                        cfg.flags |= 2;
                    } else {
                        cfg.flags &= ~2;
                    }
                }
            });
        add(p, makeGBC(0, 6, GridBagConstraints.REMAINDER));
        // Needed because building radios with an initial selected state fires no item listener, so
        // the remote controls would otherwise start enabled for a local GPS.
        enableRemoteControls(0 != (cfg.flags & 4));

        final JButton bTest = new JButton(msgBundle.getString("configure.tab.Ports.TestPort"));
        add(bTest, makeGBC(0, 7));
        bTest.addActionListener(new ActionListener() {
                // Kept in the listener so the closer thread can reconfigure the same connector
                // after the test.
                PortConnector conn = null;
                public void actionPerformed(ActionEvent e) {
                    SerialPort testPort = null;
                    try {
                        // The live connector is closed first so the test can open the same device.
                        conn = PortManager.getConnector(config);
                        if (null != conn && conn.isOpen()) {
                            conn.close();
                        }
                        // Flushes the shown device name, baud rate and remote name into cfg so the
                        // test opens the port with them.
                        ancestorListener.ancestorRemoved(null);
                        CommPortIdentifier serialPortId = SerialTNCConnector.getPortIdentifier(cfg.deviceName);
                        // Opens the port under a descriptive owner name, waiting up to 1000 ms for
                        // it to become free.
                        final SerialPort serialPort = (SerialPort)serialPortId.open("YAAC(GPS,Test-Port," + cfg.deviceName + ')', 1000);
                        testPort = serialPort;
                        InputStream is = new CloseableWhileReadingSerialInputStream(serialPort);
                        OutputStream os = SerialTNCConnector.getOutputStream(serialPort);
                        // Always 8 data bits, 1 stop bit, no parity; only the baud rate and flow
                        // control come from cfg.
                        serialPort.setSerialPortParams(cfg.baudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                        // flowControlled has no control in this panel, so it keeps whatever value
                        // cfg already held.
                        if (cfg.flowControlled) {
                            serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT);
                        } else {
                            serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
                        }
                        Terminal.showTerminal(is, os, true, SerialGpsPortEditor.this, YAAC.getMsg("configure.tab.Ports.SerialGPS"), cfg.deviceName);
                        // ends the terminal's reader, which reads the device file itself, not the port
                        is.close();
                        // Closes the serial port, then reopens the live connector with the saved
                        // config, but only if a connector existed and the port is enabled.
                        Runnable runnable = new Runnable() {
                                public void run() {
                                    System.out.println(new Date().toString() + ": closing test port for Serial_GPS port " + cfg.deviceName);
                                    serialPort.close();
                                    System.out.println(new Date().toString() + ": we think we closed test port for Serial_GPS port " + cfg.deviceName);
                                    if (null != conn && config.enabled) {
                                        try { conn.configure(config); } catch (IOException e1) { e1.printStackTrace(); }
                                    }
                                }
                            };
                        // Closing runs on its own daemon thread, so a stuck close cannot keep the
                        // JVM alive; the handler waits 1500 ms and interrupts the thread if it has
                        // not finished.
                        Thread t = new Thread(runnable, "Serial_GPS Port Test Closer");
                        t.setDaemon(true);
                        t.start();
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e1) { }
                        if (t.isAlive()) {
                            System.out.println(new Date().toString() + ": kicking close thread for test port for Serial_GPS port " + cfg.deviceName);
                            t.interrupt();
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        // Failed after the port was opened: close it and restore the live
                        // connector, as the closer thread would have.
                        if (null != testPort) {
                            testPort.close();
                            if (null != conn && config.enabled) {
                                try { conn.configure(config); } catch (IOException e2) { e2.printStackTrace(); }
                            }
                        }
                    }
                };
            });

        // Registered last, once every control it reads exists.
        addAncestorListener(ancestorListener);
    }

    /**
     * Greys out or enables the remote name, remote symbol and send-as-object controls; called at
     * construction and by the local/remote radios.
     */
    void enableRemoteControls(final boolean enable) {
        lRemoteName.setEnabled(enable);
        tfRemoteName.setEnabled(enable);
        lRemoteSymbol.setEnabled(enable);
        cbRemoteSymbol.setEnabled(enable);
        cbSendAsObject.setEnabled(enable);
    }

    /**
     * Places one component in a single cell at column x, row y, left-aligned, with no fill or
     * weights.
     */
    private static GridBagConstraints makeGBC(int x, int y) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.anchor = GridBagConstraints.WEST;
        return gbc;
    }

    /**
     * Same, spanning width columns. Callers pass GridBagConstraints.REMAINDER, so the component
     * fills the rest of its row.
     */
    private static GridBagConstraints makeGBC(int x, int y, int width) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = width;
        gbc.gridheight = 1;
        gbc.anchor = GridBagConstraints.WEST;
        return gbc;
    }
}
