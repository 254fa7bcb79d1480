/*
 * Builds a raw packet pane and the filter editor around the program's shared time filter, then
 * checks that changes to the filter reach the table's row count. Changes come through the editor's
 * combo box and through passall. Frames go straight into the sniffer data model without passing
 * through the stack, and the GUI thread is flushed after every change. The finally block restores
 * the old offset and clears the model on the GUI thread.
 */
package org.belbera.yaac.gui;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.belbera.ax25.AX25Callsign;
import org.belbera.ax25.AX25Frame;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.ax25.Age;
import org.belbera.yaac.core.SnifferDataModel;
import org.belbera.yaac.filter.RelativeTimeFilter;
import org.belbera.yaac.util.ClearableTableModel.ClearType;
import org.junit.Test;

public class RelativeTimeFilterEditorTest
{
    /**
     * A shorter age chosen in the filter window (made by name, as the window makes it) hides the
     * older rows of an open raw packet table at once; Clear All shows them again, the age box
     * follows it, and the cleared age is saved.
     */
    @Test
    public void filterChangesReachAnOpenRawPacketTable() throws Exception
    {
        RelativeTimeFilter filter = YAAC.getTimeFilter();
        long oldOffset = filter.getRelativeOffsetMsec();
        SnifferDataModel sdm = YAAC.getSnifferDataModel();
        // Only the first JTable found in a depth-first search of the pane is used.
        JTable table = find(new RawPacketPane(new RawPacketTableModel(sdm), new JLabel(), filter), JTable.class);
        JComboBox<?> box = find((Container)EditFilterDialog.createFilterUI(filter), JComboBox.class);
        try
        {
            // The window is three hours: frames 10 minutes (600000 msec) and 2 hours old are both
            // inside it, giving 2 rows.
            filter.setRelativeOffsetMsec(3L * 3600000L);
            hear(sdm, 600000L);
            hear(sdm, 2L * 3600000L);
            flushGuiThread();
            assertEquals(2, table.getRowCount());

            // Thirty minutes (1800000 msec): the 10-minute frame stays and the 2-hour frame is
            // hidden, leaving 1 row.
            box.setSelectedItem(new Age(1800000L));
            flushGuiThread();
            assertEquals(1, table.getRowCount());

            // Passall widens the window to seven days, so both frames show again; the box and the
            // stored "maxMsgAge" follow.
            YAAC.getFilter().setToPassall();
            flushGuiThread();
            assertEquals(2, table.getRowCount());
            assertEquals(new Age(7L * 24L * 3600000L), box.getSelectedItem());
            assertEquals(7L * 24L * 3600000L, YAAC.getPreferences().getLong("maxMsgAge", 0L));
        }
        finally
        {
            filter.setRelativeOffsetMsec(oldOffset);
            // on the GUI thread, as the Clear menu does it, where the table's own updates run
            SwingUtilities.invokeAndWait(() -> sdm.deleteAllRows(ClearType.ALL));
        }
    }

    private static void hear(SnifferDataModel sdm, long ageMsec)
    {
        AX25Frame f = new AX25Frame();
        f.sender = new AX25Callsign("W1AW");
        f.dest = new AX25Callsign("APRS");
        // The body is plain ASCII, so the platform default charset gives the same bytes.
        f.body = ">status".getBytes();
        f.rcptTime = System.currentTimeMillis() - ageMsec;
        sdm.consumeAX25Frame(f, null);
    }

    private static void flushGuiThread() throws Exception
    {
        // A second empty pass also runs events queued while the first pass was running, before the
        // table is read.
        for (int i = 0; i < 2; i++)
        {
            SwingUtilities.invokeAndWait(new Runnable()
            {
                @Override
                public void run()
                {
                }
            });
        }
    }

    /**
     * Pre-order, depth-first search that returns the first match, or null when the tree has none.
     */
    private static <T> T find(Container c, Class<T> type)
    {
        for (Component child : c.getComponents())
        {
            if (type.isInstance(child))
            {
                return type.cast(child);
            }
            if (child instanceof Container)
            {
                T found = find((Container)child, type);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }
}
