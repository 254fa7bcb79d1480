/*
 * Builds a Swing panel that edits the serial settings of a Kenwood port record, a device name and
 * a baud rate, both stored in the shared cfg record from config.specific("Kenwood"). Combo-box
 * action listeners commit each selection into cfg, and an ancestor listener commits both again
 * when the panel is removed from its hierarchy. The test button first closes the live connector
 * for this config and flushes the combo values into cfg. It then opens the device directly as an
 * 8N1 serial port and shows a terminal on it. Afterwards it closes the port on a background thread
 * and reconfigures the connector if the port is enabled.
 */
package org.belbera.yaac.gui.io;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.gui.help.HelpAdapter;
import org.belbera.yaac.gui.terminal.Terminal;
import org.belbera.yaac.io.CloseableWhileReadingSerialInputStream;
import org.belbera.yaac.io.PortConfig;
import org.belbera.yaac.io.PortConnector;
import org.belbera.yaac.io.PortManager;
import org.belbera.yaac.io.SerialTNCConnector;
import org.belbera.yaac.os.OSAdapter;

/**
 * Configure the details of an I/O port.
 */
public class KenwoodPortEditor extends JPanel {
    /** The type of port this supports */
    public static final String TYPE_DISPLAY_NAME = "configure.tab.Ports.Kenwood";
    private final JComboBox cbSTNCDevName;
    private final JComboBox cbSTNCBaudRate;
    /**
     * The leading empty entry stands for no rate; both listeners skip it, so choosing it leaves
     * cfg.baudRate unchanged.
     */
    private static final String[] BAUD_RATES = {"", "300", "1200", "4800", "9600"
            , "19200", "38400", "57600", "115200"};

    /**
     * Build the visual elements.
     * @param config the port configuration record
     */
    public KenwoodPortEditor(final PortConfig config) {
        super(new GridBagLayout());
        HelpAdapter.setHelpTag(this, "configure.ports.Kenwood");
        final ResourceBundle msgBundle = YAAC.getMsgBundle();
        final PortConfig.Cfg cfg = config.specific("Kenwood");
        this.add(new JLabel(msgBundle.getString("configure.tab.Ports.KenwoodConstraint")),
                makeGBC(0, 0, 3));
        this.add(new JLabel(msgBundle.getString("configure.tab.Ports.DeviceName")),
                makeGBC(0, 1));
        // OSAdapter is handed the saved device name when building the list, and setSelectedItem
        // next selects that name.
        this.add(cbSTNCDevName = new JComboBox(OSAdapter.getCachedSerialPortNames(cfg.deviceName)),
                makeGBC(1, 1));
        cbSTNCDevName.setSelectedItem(cfg.deviceName);
        cbSTNCDevName.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                cfg.deviceName = (String)cbSTNCDevName.getSelectedItem();
            }
        });
        this.add(new JLabel(msgBundle.getString("configure.tab.Ports.BaudRate")),
                makeGBC(0, 2));
        // Zero means unset, so a fresh record defaults to 9600, which is one of the BAUD_RATES
        // entries the combo can select as "9600".
        if (cfg.baudRate == 0) {
            cfg.baudRate = 9600;
        }
        this.add(cbSTNCBaudRate = new JComboBox(BAUD_RATES), makeGBC(1, 2));
        cbSTNCBaudRate.setSelectedItem(Integer.toString(cfg.baudRate));
        cbSTNCBaudRate.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                // This combo is not editable, so any non-empty selection is one of the numeric
                // BAUD_RATES strings and parses.
                String sBR = (String)cbSTNCBaudRate.getSelectedItem();
                if (null != sBR && sBR.length() > 0) {
                    cfg.baudRate = Integer.parseInt(sBR);
                }
            }
        });
        // Kept in a local so the test button can call it directly to commit the current combo
        // values before opening the port.
        final AncestorListener ancestorListener = new AncestorListener() {
            public void ancestorAdded(AncestorEvent event) {
                // noop
            }
            public void ancestorMoved(AncestorEvent event) {
                // noop
            }
            // Runs when the panel is removed or hidden, and also straight from the test button
            // with a null event, which is never read here.
            public void ancestorRemoved(AncestorEvent event) {
                cfg.deviceName = (String)cbSTNCDevName.getSelectedItem();
                String sBR = (String)cbSTNCBaudRate.getSelectedItem();
                if (null != sBR && sBR.length() > 0) {
                    cfg.baudRate = Integer.parseInt(sBR);
                }
            }
        };
        this.addAncestorListener(ancestorListener);
        JButton bTest = new JButton(msgBundle.getString("configure.tab.Ports.TestPort"));
        // Sits in column 2 of the device-name row; the constraint label in row 0 spans three
        // columns to cover it.
        this.add(bTest, makeGBC(2, 1));
        bTest.addActionListener(new ActionListener() {
            // A field of the listener rather than a local, so the closer thread's Runnable can
            // read the connector found on the latest click.
            PortConnector conn = null;
            public void actionPerformed(final ActionEvent e) {
                SerialPort testPort = null;
                try {
                    // The live connector is closed so the test can open the same device, and kept
                    // in conn so it can be reconfigured afterwards.
                    conn = PortManager.getConnector(config);
                    if (null != conn && conn.isOpen()) {
                        conn.close();
                    }
                    // Flushes the combo selections into cfg so the port is opened with the name
                    // and rate currently shown.
                    ancestorListener.ancestorRemoved(null);
                    CommPortIdentifier serialPortId = SerialTNCConnector.getPortIdentifier(cfg.deviceName);
                    // Waits up to 1000 ms to gain ownership of the device.
                    final SerialPort serialPort = (SerialPort)serialPortId.open("YAAC(Kenwood-TestPort,"+cfg.deviceName+')', 1000);
                    // Held outside the inner final variable so the catch block can close a port
                    // that opened before a later step failed.
                    testPort = serialPort;
                    final InputStream is = new CloseableWhileReadingSerialInputStream(serialPort);
                    OutputStream os = SerialTNCConnector.getOutputStream(serialPort);
                    // Framing is fixed at 8 data bits, 1 stop bit and no parity; only the rate
                    // comes from the config.
                    serialPort.setSerialPortParams(cfg.baudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                    System.out.println(new Date().toString()+": opening test port for Kenwood port "+cfg.deviceName);
                    Terminal.showTerminal(is, os, true, KenwoodPortEditor.this, YAAC.getMsg("configure.tab.Ports.Kenwood"), cfg.deviceName);
                    // ends the terminal's reader, which reads the device file itself, not the port
                    is.close();
                    // Closing the port and restarting the connector run on this thread, so the
                    // click handler waits at most about 1.5 s rather than on the close itself.
                    final Thread t = new Thread(new Runnable() {
                        public void run() {
                            System.out.println(new Date().toString()+": closing test port for Kenwood port "+cfg.deviceName);
                            serialPort.close();
                            System.out.println(new Date().toString()+": we think we closed test port for Kenwood port "+cfg.deviceName);
                            // The live connector is restarted only if one existed and this port is
                            // enabled in the config.
                            if (null != conn && config.enabled) {
                                try {
                                    conn.configure(config);
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    }, "Kenwood Port Test Closer");
                    // Daemon, so a close that never returns cannot keep the JVM running.
                    t.setDaemon(true);
                    t.start();
                    try {
                        // give the closer thread time to finish before interrupting it
                        Thread.sleep(1500L);
                    } catch (InterruptedException e1) {
                        // don't care
                    }
                    // A closer still running after the 1.5 s wait is interrupted; the handler
                    // returns either way without joining it.
                    if (t.isAlive()) {
                        System.out.println(new Date().toString()+": kicking close thread for test port for Kenwood port "+cfg.deviceName);
                        t.interrupt();
                    }
                } catch (Exception e1) {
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
                }
            }
        });
    }

    /**
     * Single-cell, left-aligned constraints; the three-argument form below differs only in taking
     * the column span as w.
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

    private static GridBagConstraints makeGBC(final int x, final int y, final int w) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = w;
        gbc.gridheight = 1;
        gbc.anchor = GridBagConstraints.WEST;
        return gbc;
    }
}
