/*
 * Opens the health monitor window through its View menu action, adds two rows with its Add button
 * and fills them by editing cells through the table model. It then checks the "MonitoredStations"
 * preference node, where each callsign is a key and its type name is the value. Next it hears one
 * frame from W1MON and one from W3ORG digipeated by W1DIG-2, and reads columns 7 and 8. At the end
 * both rows are removed, and the node must be left with no keys.
 */
package org.belbera.yaac.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.nio.charset.StandardCharsets;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.belbera.ax25.AX25Callsign;
import org.belbera.ax25.AX25Frame;
import org.belbera.ax25.AX25Stack;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.healthmonitor.MonitoredStationList;
import org.junit.Assume;
import org.junit.Test;

/**
 * Needs a display: skipped when headless.
 */
public class MonitoredStationFrameTest
{
    /**
     * Assigned on the GUI thread in the first runnable and read again in the second.
     */
    private TableModel model;

    /**
     * Two stations added in View &gt; Station Health Monitor with their types are saved; a packet
     * heard from one fills its last-heard cell, one digipeated by the other counts its originator.
     */
    @Test
    public void addedStationsAreSavedAndFollowTraffic() throws Exception
    {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        SwingUtilities.invokeAndWait(new Runnable()
        {
            @Override
            public void run()
            {
                KenwoodRadioViewPaneTest.menuItem("menu.View.HealthMonitor").actionPerformed(null);
                // If no MonitoredStationFrame is open, model stays null and the later runnable
                // throws a NullPointerException.
                for (Frame w : Frame.getFrames())
                {
                    if (w instanceof MonitoredStationFrame)
                    {
                        // The content pane holds the table's scroll pane as child 0 and a button
                        // panel, with Add first, as child 1.
                        JPanel content = (JPanel)((MonitoredStationFrame)w).getContentPane();
                        model = ((JTable)((JScrollPane)content.getComponent(0)).getViewport().getView()).getModel();
                        JButton bAdd = (JButton)((JPanel)content.getComponent(1)).getComponent(0);
                        bAdd.doClick();
                        // Entered in lower case; the saved key and the displayed callsign are both
                        // upper case "W1MON".
                        model.setValueAt("w1mon", 0, 0);
                        // Column 1 gives the saved type APRS, and column 4 on the second row gives
                        // DIGIPEATER.
                        model.setValueAt(Boolean.TRUE, 0, 1);
                        bAdd.doClick();
                        model.setValueAt("W1DIG-2", 1, 0);
                        model.setValueAt(Boolean.TRUE, 1, 4);
                    }
                }
            }
        });
        Preferences saved = YAAC.getPreferences().node("MonitoredStations");
        assertEquals("APRS", saved.get("W1MON", null));
        assertEquals("DIGIPEATER", saved.get("W1DIG-2", null));

        hear("W1MON", null);
        // The trailing asterisk is the usual mark of a digipeater that has repeated the frame.
        hear("W3ORG", "W1DIG-2*");
        SwingUtilities.invokeAndWait(new Runnable()
        {
            @Override
            public void run()
            {
                assertEquals("W1MON", model.getValueAt(0, 0));
                // W1MON sent a frame itself, so its last-heard cell is filled, while its count in
                // column 8 stays 0.
                assertNotEquals("", model.getValueAt(0, 7));
                assertEquals(0, model.getValueAt(0, 8));
                // W1DIG-2 only passed on W3ORG's frame, so its last-heard cell stays empty and its
                // count becomes 1.
                assertEquals("", model.getValueAt(1, 7));
                assertEquals(1, model.getValueAt(1, 8));
                // Index 1 is removed first so that index 0 still names the first row.
                MonitoredStationList.getInstance().removeStation(1);
                MonitoredStationList.getInstance().removeStation(0);
            }
        });
        assertEquals(0, saved.keys().length);
    }

    private static void hear(String sender, String digipeater)
    {
        AX25Frame f = new AX25Frame();
        f.sender = new AX25Callsign(sender);
        f.dest = new AX25Callsign("APRS");
        // With no digipeater, the path is null rather than an empty array.
        f.digipeaters = null != digipeater ? new AX25Callsign[] { new AX25Callsign(digipeater) } : null;
        f.body = "!4237.14N/07120.83W-monitor".getBytes(StandardCharsets.UTF_8);
        f.rcptTime = System.currentTimeMillis();
        AX25Stack.getInstance().consumeFrame(f);
    }
}
