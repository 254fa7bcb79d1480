package org.belbera.yaac.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.healthmonitor.MonitorType;
import org.belbera.yaac.healthmonitor.MonitoredStation;
import org.belbera.yaac.healthmonitor.MonitoredStationList;

/**
 * The station health monitor window: the monitored stations, kept up to date as they are heard;
 * Add puts a new row to type the callsign into, Remove stops monitoring the selected station.
 * Closing it only hides it, so its one table model keeps following the list.
 */
public class MonitoredStationFrame extends JFrame
{
    private static final long serialVersionUID = 1L;

    private static MonitoredStationFrame frame = null;

    private MonitoredStationFrame()
    {
        super(YAAC.getMsg("menu.View.HealthMonitor"));
        final JTable table = new JTable(new MonitoredStationTableModel());
        table.setPreferredScrollableViewportSize(new Dimension(900, 200));
        // the last-heard column, after the callsign and the types, holds a date and time
        table.getColumnModel().getColumn(MonitorType.values().length + 1).setPreferredWidth(200);
        JPanel content = new JPanel(new BorderLayout());
        content.add(BorderLayout.CENTER, new JScrollPane(table));
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.CENTER));
        JButton bAdd = new JButton(YAAC.getMsg("HealthMonitor.Add"));
        bAdd.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                int row = MonitoredStationList.getInstance().addStation(new MonitoredStation());
                table.scrollRectToVisible(table.getCellRect(row, 0, true));
                table.editCellAt(row, 0);
                table.requestFocusInWindow();
            }
        });
        footer.add(bAdd);
        JButton bRemove = new JButton(YAAC.getMsg("HealthMonitor.Remove"));
        bRemove.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                int row = table.getSelectedRow();
                if (row >= 0)
                {
                    if (table.isEditing())
                    {
                        table.getCellEditor().cancelCellEditing();
                    }
                    MonitoredStationList.getInstance().removeStation(row);
                }
            }
        });
        footer.add(bRemove);
        content.add(BorderLayout.SOUTH, footer);
        setContentPane(content);
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        setIconImage(((MainGui)YAAC.getGui()).getIconImage());
        pack();
    }

    /**
     * Opens the health monitor window, or brings it to the front. Must be called on the GUI thread.
     */
    public static void showMonitoredStationFrame()
    {
        if (frame == null)
        {
            frame = new MonitoredStationFrame();
        }
        frame.setVisible(true);
        frame.toFront();
    }
}
