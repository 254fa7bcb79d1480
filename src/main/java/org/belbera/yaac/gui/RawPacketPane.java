package org.belbera.yaac.gui;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.text.MessageFormat;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.filter.RelativeTimeFilter;
import org.belbera.yaac.gui.table.FastTableRowSorter;
import org.belbera.yaac.gui.table.StringCellRenderer;

/**
 * The table of a raw packet window. It shows the frames the packet filter passes, greys those
 * that have grown older than the time filter allows, follows new frames when scrolled to the
 * end, and keeps a status label of how many frames it shows.
 */
public class RawPacketPane extends JPanel implements TableModelListener
{
    private static final long serialVersionUID = 1L;

    private final RawPacketTableModel model;

    private final JLabel statusLabel;

    private final transient RelativeTimeFilter filter;

    private final JTable table;

    /**
     * @param model the raw packets
     * @param statusLabel label to keep up to date with the number of packets shown
     * @param filter the time filter of the window
     */
    public RawPacketPane(RawPacketTableModel model, JLabel statusLabel, RelativeTimeFilter filter)
    {
        super(new BorderLayout());
        this.model = model;
        this.statusLabel = statusLabel;
        this.filter = filter;
        table = new JTable(model);
        FastTableRowSorter<RawPacketTableModel> sorter = new FastTableRowSorter<RawPacketTableModel>(model);
        sorter.setRowFilter(new RowFilter<RawPacketTableModel, Integer>()
        {
            @Override
            public boolean include(Entry<? extends RawPacketTableModel, ? extends Integer> entry)
            {
                return YAAC.getFilter().acceptAX25Frame(entry.getModel().getMessage(entry.getIdentifier())) >= 2;
            }
        });
        table.setRowSorter(sorter);
        table.setDefaultRenderer(String.class, new StringCellRenderer(filter));
        table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        table.getColumnModel().getColumn(0).setPreferredWidth(150);
        table.getColumnModel().getColumn(1).setPreferredWidth(160);
        table.getColumnModel().getColumn(2).setPreferredWidth(600);
        add(new JScrollPane(table), BorderLayout.CENTER);
        model.addTableModelListener(this);
    }

    /**
     * Show the number of packets shown and held, and the time filter's age.
     */
    public void updateStatusLabel()
    {
        statusLabel.setText(MessageFormat.format(YAAC.getMsg("RawPacket.status"), Integer.valueOf(table.getRowCount()),
            Integer.valueOf(model.getRowCount()), Long.valueOf(filter.getRelativeOffsetMsec() / 60000L)));
    }

    /**
     * Update the status label, and keep the newest frame in view if the end of the table was in
     * view.
     */
    @Override
    public void tableChanged(TableModelEvent e)
    {
        final boolean followEnd;
        Rectangle visible = table.getVisibleRect();
        followEnd = TableModelEvent.INSERT == e.getType() && visible.y + visible.height >= table.getHeight() - 2 * table.getRowHeight();
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                updateStatusLabel();
                int rows = table.getRowCount();
                if (followEnd && rows > 0)
                {
                    table.scrollRectToVisible(table.getCellRect(rows - 1, 0, true));
                }
            }
        });
    }

    /**
     * Stop following the shared model when the window goes away.
     */
    @Override
    public void removeNotify()
    {
        super.removeNotify();
        model.removeTableModelListener(this);
        model.removeTableModelListener(table);
    }
}
