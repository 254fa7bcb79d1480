/*
 * Builds a Swing panel that edits one serial TNC port's settings: device, baud rate, callsign,
 * transmit, flow control, KISS start-up command, digipeat aliases, beacons, protocol mask and
 * timeslots. Every widget listener writes straight into the one PortConfig.Cfg taken in the
 * constructor. An ancestor listener copies all widgets back into that Cfg when the panel is
 * removed from its window hierarchy. A Test button closes any open live connector and opens the
 * device with the on-screen settings for a terminal. It then closes the test port on a helper
 * thread and reconfigures the connector.
 */
package org.belbera.yaac.gui.io;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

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
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.text.PlainDocument;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.core.GuiIfc;
import org.belbera.yaac.gui.BeaconSelectTableModel;
import org.belbera.yaac.gui.CallsignDocumentFilter;
import org.belbera.yaac.gui.DigipeatAliasEnableModel;
import org.belbera.yaac.gui.help.HelpAdapter;
import org.belbera.yaac.gui.terminal.Terminal;
import org.belbera.yaac.io.CloseableWhileReadingSerialInputStream;
import org.belbera.yaac.io.PortConfig;
import org.belbera.yaac.io.PortConnector;
import org.belbera.yaac.io.PortManager;
import org.belbera.yaac.io.SerialTNCConnector;
import org.belbera.yaac.os.OSAdapter;

@SuppressWarnings("serial")
public class SerialTNCPortEditor extends JPanel {
    /**
     * Message-bundle key, not display text; callers look it up to label this port type.
     */
    public static final String TYPE_DISPLAY_NAME =
        "configure.tab.Ports.SerialTNC";
    
    final JComboBox cbSTNCDevName;
    final JComboBox cbSTNCBaudRate;
    final JTextField tfSTNCCallsign;
    final JComboBox cbSTNCTransmitEnabled;
    final JCheckBox cbSTNCFlowControlEnabled;
    final JTextField tfSTNCKissCmd;
    final JComboBox cbSTNCKissCmdChoice;
    /**
     * Alias set shared with tmAliases; the removal sweep copies it back into cfg only when the
     * model reports a change.
     */
    private final Set<String> sAliases;
    final DigipeatAliasEnableModel tmAliases;
    final JTable tAliases;
    final BeaconSelectTableModel tmBeacons;
    final JTable tBeacons;
    

    /**
     * Index 0 is the blank "no rate set" entry; the baud listener tests getSelectedIndex() > 0 to
     * tell it apart from a real rate.
     */
    private static final String[] BAUD_RATES = 
        { "", "300", "1200", "4800", "9600", "19200", "38400", "57600", "115200" };
    /**
     * Each entry is a label, a colon, one space, then the command text; parsing drops everything
     * up to and including ": ". So "KISS-only: " stands for an empty command.
     */
    private static final String[] KISS_CMD_CHOICES =
        { "KISS-only: ", "TNC2: KISS ON\\r\\wRESTART\\r", "KPC-3: INTFACE KISS\\r\\wRESET\\r" };
    /**
     * Used as the preferred viewport size of both the alias and beacon tables, not as a hard
     * minimum.
     */
    private static final Dimension ALIAS_MINIMUM_SIZE =
        new Dimension(150, 50);
    
     public SerialTNCPortEditor(final PortConfig config) {
        super(new GridBagLayout());
        HelpAdapter.setHelpTag(this, "configure.ports.SerialTNC");
        final ResourceBundle msgBundle = YAAC.getMsgBundle();
        // Every listener below captures this same Cfg, so edits reach the configuration at once
        // rather than on an explicit save.
        final PortConfig.Cfg cfg = config.specific("Serial_TNC");
        // An empty device name marks a port not yet set up, so it gets one default alias and 9600
        // baud before the widgets read cfg.
        if (cfg.deviceName.length() == 0) {
            cfg.digiAliases = new String[] { "TEMP1" };
            cfg.baudRate = 9600;
        }
        JLabel l;
        add(l = new JLabel(msgBundle.getString("configure.tab.Ports.DeviceName")),
            makeGBC(0, 0));
        add(cbSTNCDevName = new JComboBox(
            OSAdapter.getCachedSerialPortNames(cfg.deviceName)), makeGBC(1, 0));
        cbSTNCDevName.setEditable(true);
        // Editable so a device missing from the cached list can be typed in; the stored name is
        // shown even if not listed.
        cbSTNCDevName.setSelectedItem(cfg.deviceName);
        cbSTNCDevName.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cfg.deviceName = (String) cbSTNCDevName.getSelectedItem();
            }
        });
        l.setLabelFor(cbSTNCDevName);
        // Doubles as a flush routine: the Test button calls ancestorRemoved(null) directly, which
        // works because the event argument is never read.
        final AncestorListener ancestorListener = new AncestorListener() {
            public void ancestorAdded(AncestorEvent event) {
                // do nothing
            }
            public void ancestorMoved(AncestorEvent event) {
                // do nothing
            }
            public void ancestorRemoved(AncestorEvent event) {
                // the last chance to make sure model is in synch!
                cfg.deviceName = (String) cbSTNCDevName.getSelectedItem();
                // A blank baud entry leaves cfg.baudRate as it was, unlike the combo's own
                // listener, which stores 0 for blank.
                final String sBR =  (String) cbSTNCBaudRate.getSelectedItem();
                if (null != sBR && sBR.length() > 0) {
                    cfg.baudRate = Integer.parseInt(sBR);
                }
                cfg.callsign = tfSTNCCallsign.getText().trim();
                // Transmit needs both the enabled entry and a callsign. Example: index 1 with
                // callsign "" yields false.
                cfg.transmitAllowed = cbSTNCTransmitEnabled.getSelectedIndex() > 0 && cfg.callsign.length() > 0;
                cfg.flowControlled = cbSTNCFlowControlEnabled.isSelected();
                cfg.filter = tfSTNCKissCmd.getText();
                // Skipping unchanged tables keeps cfg.digiAliases in its stored order instead of
                // the HashSet's iteration order.
                if (tmAliases.isChanged()) {
                    cfg.digiAliases = sAliases.toArray(new String[sAliases.size()]);
                }
            }
        };
        final JButton bTest = new JButton(msgBundle.getString("configure.tab.Ports.TestPort"));
        add(bTest, makeGBC(2, 0));
        bTest.addActionListener(new ActionListener() {
            // Kept on the listener so the closer thread below can read the connector fetched on
            // this click.
            PortConnector conn = null;
            public void actionPerformed(ActionEvent e) {
                SerialPort testPort = null;
                try {
                    // The live connector must let go of the device before the test can open it, so
                    // it is closed first, then the widgets are flushed so the test uses the
                    // on-screen values.
                    conn = PortManager.getConnector(config);
                    if (null != conn && conn.isOpen()) conn.close();
                    ancestorListener.ancestorRemoved(null);
                    final CommPortIdentifier serialPortId =
                        SerialTNCConnector.getPortIdentifier(cfg.deviceName);
                    final SerialPort serialPort = 
                        (SerialPort) serialPortId.open("YAAC(SerialTNC,Test-Port,"+cfg.deviceName+')', 1000);
                    // Remembered outside the try so the catch block can close a port that opened
                    // before a later step failed.
                    testPort = serialPort;
                    final InputStream is = new CloseableWhileReadingSerialInputStream(serialPort);
                    final OutputStream os = SerialTNCConnector.getOutputStream(serialPort);
                    // A rate of 0 means none chosen, so the port's parameters are left as opened;
                    // otherwise 8 data bits, 1 stop bit, no parity.
                    if (0 != cfg.baudRate)
                        serialPort.setSerialPortParams(cfg.baudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                    // Checked turns on hardware RTS/CTS handshaking in both directions; unchecked
                    // turns flow control off.
                    if (cfg.flowControlled)
                        serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT);
                    else serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
                    System.out.println(new java.util.Date().toString()+": opening test port for Serial_TNC port " + cfg.deviceName);
                    Terminal.showTerminal(is, os, true, SerialTNCPortEditor.this, 
                        YAAC.getMsg("configure.tab.Ports.SerialTNC"), cfg.deviceName);
                    // ends the terminal's reader, which reads the device file itself, not the port
                    is.close();
                    // The port is closed on a separate daemon thread. This event thread waits 1.5
                    // s and then interrupts the closer if it is still running, so a slow close
                    // cannot hold the GUI indefinitely. A daemon thread does not keep the JVM
                    // alive.
                    final Runnable runnable = new Runnable() {
                        public void run() {
                            System.out.println(new java.util.Date().toString()+": closing test port for Serial_TNC port " + cfg.deviceName);
                            serialPort.close();
                            System.out.println(new java.util.Date().toString()+": we think we closed test port for Serial_TNC port " + cfg.deviceName);
                            // The live connector is restarted only if one existed and the port is
                            // enabled, so a disabled port stays down after a test.
                            if (null != conn && config.enabled) {
                                try {
                                    conn.configure(config);
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    };
                    final Thread t = new Thread(runnable,"Serial_TNC Port Test Closer");
                    t.setDaemon(true);
                    t.start();
                    try {
                        // gotta give it time to shut down before we kick it!
                        Thread.sleep(1500);
                    } catch (InterruptedException e1) {
                    }
                    // Interrupting asks the closer to stop waiting; the closer's own code has no
                    // interrupt check.
                    if (t.isAlive()) {
                        System.out.println(new java.util.Date().toString()+": kicking close thread for test port for Serial_TNC port " + cfg.deviceName);
                        t.interrupt();
                    }
                } catch (Exception e1) {
                    // Runs for any failure, including a missing device or a port already in use.
                    e1.printStackTrace();
                    // Failed after the port was opened: close it and restore the live connector,
                    // as the closer thread would have.
                    if (null != testPort) {
                        testPort.close();
                        if (null != conn && config.enabled) {
                            try {
                                conn.configure(config);
                            } catch (IOException e2) {
                                e2.printStackTrace();
                            }
                        }
                    }
                    // No dialog is shown when there is no GUI, only the stack trace.
                    final GuiIfc gui = YAAC.getGui();
                    if (null != gui) gui.showIOFailureDialog(config,"Unable to bring up Test-Port for Serial_TNC", null);
                }
            }
        });
        add(l = new JLabel(msgBundle.getString("configure.tab.Ports.BaudRate")),
                makeGBC(0, 2));
        add(cbSTNCBaudRate = new JComboBox(BAUD_RATES), makeGBC(1, 2));
        // A stored rate of zero or less (speed not set) displays the blank entry, which the final
        // sweep leaves unchanged, so cfg keeps it until the user picks an entry.
        if (cfg.baudRate > 0)
            cbSTNCBaudRate.setSelectedItem(Integer.toString(cfg.baudRate));
        else
            cbSTNCBaudRate.setSelectedItem("");
        // Index 0 is the blank entry and stores 0, which the Test button treats as "leave the rate
        // alone".
        cbSTNCBaudRate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (cbSTNCBaudRate.getSelectedIndex() > 0)
                    cfg.baudRate = Integer.parseInt((String) cbSTNCBaudRate.getSelectedItem());
                else cfg.baudRate = 0;
            }
        });
        l.setLabelFor(cbSTNCBaudRate);
        add(l = new JLabel(msgBundle.getString("configure.tab.Ports.Callsign")), 
                makeGBC(0, 3));
        // The document filter restricts what can be typed to callsign-with-SSID input before cfg
        // sees it.
        final PlainDocument callsignDoc = new PlainDocument();
        callsignDoc.setDocumentFilter(CallsignDocumentFilter.getCallsignSsidInstance());
        add(tfSTNCCallsign = new JTextField(callsignDoc, cfg.callsign, 9), makeGBC(1, 3, true));
        // Enter and loss of focus both store the trimmed text, so a value typed and tabbed away
        // from is kept.
        tfSTNCCallsign.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cfg.callsign = tfSTNCCallsign.getText().trim();
            }
        });
        tfSTNCCallsign.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                cfg.callsign = tfSTNCCallsign.getText().trim();
            }
        });
        l.setLabelFor(tfSTNCCallsign);
        add(l = new JLabel(msgBundle.getString("configure.tab.Ports.Xmit")), 
                makeGBC(0, 4));
        add(cbSTNCTransmitEnabled = new JComboBox(
            new String[] {
                msgBundle.getString("configure.tab.Ports.XmitDisabled"),
                msgBundle.getString("configure.tab.Ports.XmitEnabled") }), makeGBC(1, 4));
        // Index 0 is disabled and index 1 enabled; this listener does not check the callsign, but
        // the removal sweep does.
        cbSTNCTransmitEnabled.setSelectedIndex(cfg.transmitAllowed ? 1 : 0);
        cbSTNCTransmitEnabled.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cfg.transmitAllowed = cbSTNCTransmitEnabled.getSelectedIndex() > 0;
            }
        });
        l.setLabelFor(cbSTNCTransmitEnabled);
        add(l = new JLabel(msgBundle.getString("configure.tab.Ports.FlowControlEnabled")), 
                makeGBC(0, 5, true));
        add(cbSTNCFlowControlEnabled = new JCheckBox(), makeGBC(1, 5));
        cbSTNCFlowControlEnabled.setSelected(cfg.flowControlled);
        cbSTNCFlowControlEnabled.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cfg.flowControlled = cbSTNCFlowControlEnabled.isSelected();
            }
        });
        l.setLabelFor(cbSTNCFlowControlEnabled);
        add(l = new JLabel(msgBundle.getString("configure.tab.Ports.KISScmd")),
            makeGBC(0, 6, true));
        // This field is only read back by the removal sweep; typing here does not update
        // cfg.filter until then.
        add(tfSTNCKissCmd = new JTextField(cfg.filter, 30), makeGBC(1, 6, 2));
        l.setLabelFor(tfSTNCKissCmd);
        add(cbSTNCKissCmdChoice = new JComboBox(KISS_CMD_CHOICES),
            makeGBC(3, 6));
        cbSTNCKissCmdChoice.setEditable(true);
        boolean setToStd = false;
        // Finds a listed choice whose command part equals the stored command. Example: for "TNC2:
        // ..." the colon is at index 4, so the comparison uses substring(6). An empty filter
        // matches "KISS-only: ".
        for (String choice : KISS_CMD_CHOICES) {
            int delim = choice.indexOf(':');
            if (cfg.filter.equals(choice.substring(delim+2))) {
                cbSTNCKissCmdChoice.setSelectedItem(choice);
                setToStd = true;
                break;
            }
        }
        // A custom command has no listed match and appears as typed text in the editable combo.
        if (!setToStd) {
            cbSTNCKissCmdChoice.setSelectedItem(cfg.filter);
        }
        cbSTNCKissCmdChoice.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String selectedItem =
                    (String) cbSTNCKissCmdChoice.getSelectedItem();
                int delim = selectedItem.indexOf(':');
                // only the listed choices have a label in front; a typed command is taken as is
                cfg.filter = (cbSTNCKissCmdChoice.getSelectedIndex() >= 0) ? selectedItem.substring(delim+2) : selectedItem;
                tfSTNCKissCmd.setText(cfg.filter);
            }
        });
        add(l = new JLabel(msgBundle.getString("configure.tab.Ports.Digipeats")),
                makeGBC(0, 7));
        // A HashSet drops duplicate aliases from cfg.
        sAliases = new HashSet<String>();
        for (String r: cfg.digiAliases)
            sAliases.add(r);
        GridBagConstraints constraints = makeGBC(1, 7, 2);
        // Nonzero weighty lets the alias and beacon tables absorb the panel's extra height.
        constraints.weighty = 1.0;
        add(new JScrollPane(tAliases =
            new JTable(tmAliases = new DigipeatAliasEnableModel(sAliases)),
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER),
            constraints);
        tAliases.setPreferredScrollableViewportSize(ALIAS_MINIMUM_SIZE);
        l.setLabelFor(tAliases);
        constraints = makeGBC(3, 7, 1);
        constraints.weighty = 1.0;
        add(new JScrollPane(tBeacons =
            new JTable(tmBeacons = new BeaconSelectTableModel(config)),
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER),
            constraints);
        tBeacons.setPreferredScrollableViewportSize(ALIAS_MINIMUM_SIZE);
        // protocol checkboxes
        {
            JPanel p =
                new JPanel(new FlowLayout(FlowLayout.LEADING));
            p.add(new JLabel(msgBundle.getString("configure.tab.Ports.Protocols")));
            // Bits 0 to 2 give masks 1, 2 and 4; a checkbox appears only if the bundle has a label
            // for that bit. Example: with mask 5, checking bit 1 makes it 7.
            for (int bit = 0; bit <= 2; ++bit) {
                final int bitNum = 1 << bit;
                if (msgBundle.containsKey("configure.tab.Ports.Protocols."+bit)) {
                    final JCheckBox cb;
                    p.add(cb = new JCheckBox(msgBundle.getString("configure.tab.Ports.Protocols."+bit),
                        (cfg.acceptableProtocolsMask & bitNum) != 0));
                    cb.addItemListener(new ItemListener() {
                        public void itemStateChanged(ItemEvent e) {
                            if (cb.isSelected()) cfg.acceptableProtocolsMask |= bitNum;
                            else cfg.acceptableProtocolsMask &= ~bitNum;
                        }
                    });
                }
            }
            // The panel spans the rest of the row.
            add(p, makeGBC(0, 8, GridBagConstraints.REMAINDER));
        }

        // The timeslot editor gets the same Cfg and spans the full width of the last row.
        add(new TimeslotEditor(cfg), makeGBC(0, 9, GridBagConstraints.REMAINDER));
        // Registered last, after every widget it reads has been created.
        addAncestorListener(ancestorListener);
    }
    
    /**
     * Column 0 (labels) anchors north-west so a label stays at the top of a tall row; other
     * columns anchor west. There is no fill and no weight.
     */
    private static GridBagConstraints makeGBC(int x, int y) {
        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.anchor = (0 == x) ? GridBagConstraints.NORTHWEST : GridBagConstraints.WEST;
        return gbc;
    }
    
    /**
     * With fill the cell stretches horizontally but takes no extra width (weightx 0); without fill
     * it keeps its size but takes extra width (weightx 1).
     */
    private static GridBagConstraints makeGBC(int x, int y, boolean fill) {
        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = fill ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
        gbc.weightx = fill ? 0 : 1;
        return gbc;
    }
    
    /**
     * Spans w columns and fills both ways; weights stay 0 unless the caller sets them, as the
     * table rows do with weighty.
     */
    private static GridBagConstraints makeGBC(int x, int y, int w) {
        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = w;
        gbc.gridheight = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.BOTH;
        return gbc;
    }
}
