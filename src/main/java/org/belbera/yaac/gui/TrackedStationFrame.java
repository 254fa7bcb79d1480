package org.belbera.yaac.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.core.WatchedStationsTracker;

/**
 * The window listing the stations the user tracks, with their display options; Add asks for a
 * callsign to track, Remove stops tracking the selected station.
 */
public class TrackedStationFrame extends JFrame
{
    private static final long serialVersionUID = 1L;

    private static TrackedStationFrame frame = null;

    private TrackedStationFrame()
    {
        super(YAAC.getMsg("menu.View.TrackedStations"));
        final JTable table = new JTable(TrackedStationTableModel.getTrackedStationTableModel());
        JPanel content = new JPanel(new BorderLayout());
        content.add(BorderLayout.CENTER, new JScrollPane(table));
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.CENTER));
        JButton bAdd = new JButton(YAAC.getMsg("TrackedStations.Add"));
        bAdd.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                String callsign = JOptionPane.showInputDialog(TrackedStationFrame.this,
                    YAAC.getMsg("TrackedStations.callsign"));
                if (callsign != null && callsign.trim().length() > 0)
                {
                    WatchedStationsTracker.getInstance().addWatchedStation(callsign.trim().toUpperCase());
                }
            }
        });
        footer.add(bAdd);
        JButton bRemove = new JButton(YAAC.getMsg("TrackedStations.Remove"));
        bRemove.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                int row = table.getSelectedRow();
                if (row >= 0)
                {
                    WatchedStationsTracker.getInstance().removeWatchedStation(row);
                }
            }
        });
        footer.add(bRemove);
        content.add(BorderLayout.SOUTH, footer);
        setContentPane(content);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setIconImage(((MainGui)YAAC.getGui()).getIconImage());
        pack();
    }

    /**
     * Opens the tracked-stations window, or brings it to the front if it is open; the Make sounds
     * column is shown when sounds are on. Must be called on the GUI thread.
     */
    public static void showTrackedStationFrame()
    {
        TrackedStationTableModel.setShowSoundsColumn(null != YAAC.getSoundMaker());
        if (frame == null || !frame.isDisplayable())
        {
            frame = new TrackedStationFrame();
        }
        frame.setVisible(true);
        frame.toFront();
    }
}
