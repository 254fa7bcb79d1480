package org.belbera.yaac.gui;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.gui.table.StringCellRenderer;

/**
 * The window listing the stations heard, kept up to date as stations are heard. Closing it only
 * hides it, so its one table model keeps following the station tracker.
 */
public class StationListFrame extends JFrame
{
    private static final long serialVersionUID = 1L;

    private static StationListFrame frame = null;

    private StationListFrame()
    {
        super(YAAC.getMsg("menu.View.Stations"));
        JTable table = new JTable(new StationListTableModel());
        table.setDefaultRenderer(String.class, new StringCellRenderer(YAAC.getTimeFilter()));
        table.getColumnModel().getColumn(1).setPreferredWidth(500);
        setContentPane(new JScrollPane(table));
        // load the font settings before the first paint: loading them updates every window's UI
        getRootPane().setFont(FontCache.getInstance().getFont("Dialog"));
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        setIconImage(((MainGui)YAAC.getGui()).getIconImage());
        pack();
    }

    /**
     * Opens the station list window, or brings it to the front. Must be called on the GUI thread.
     */
    public static void showStationListFrame()
    {
        if (frame == null)
        {
            frame = new StationListFrame();
        }
        frame.setVisible(true);
        frame.toFront();
    }
}
