package org.belbera.yaac.gui;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.belbera.ax25.AX25Frame;
import org.belbera.ax25.AX25Message;
import org.belbera.ax25.Connector;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.ax25.Digipeater;
import org.belbera.yaac.ax25.DuplicateCheckedAX25Listener;
import org.belbera.yaac.ax25.StationState;
import org.belbera.yaac.core.SnifferDataModel;

/**
 * The list of the radio-style view: every message heard (duplicates left out), newest first,
 * with its time, sender and text. Messages older than the station purge age are dropped, except
 * those replayed from a packet log. Rows change on the GUI thread only.
 */
public class KenwoodMessageListTableModel extends AbstractTableModel
    implements ColumnSizingTableModel, DuplicateCheckedAX25Listener
{
    private static final long serialVersionUID = 1L;

    private static final int[] COLUMN_WIDTHS = { 50, 90, 400 };

    /** the messages, newest first */
    private final ArrayList<AX25Message> messages = new ArrayList<AX25Message>();

    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    /**
     * Create an empty list that takes every message heard from now on.
     */
    public KenwoodMessageListTableModel()
    {
        Digipeater.getInstance().addDuplicateCheckedAX25Listener(this);
    }

    @Override
    public void consumeAX25Frame(final AX25Message msg, AX25Frame frame, Connector connector, boolean isDuplicate)
    {
        // as the rest of the radio view: with "only radio ports", traffic from other ports is left out
        if (null != msg && !isDuplicate && ((null != connector && connector.hasCapability(128))
            || !((MainGui)YAAC.getGui()).isShowOnlyRFOnRadioView()))
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    addMessage(msg);
                }
            });
        }
    }

    private void addMessage(AX25Message msg)
    {
        messages.add(0, msg);
        fireTableRowsInserted(0, 0);
        long purgeThresholdSecs = StationState.getPurgeThresholdSecs();
        if (purgeThresholdSecs > 0)
        {
            long oldestAllowed = System.currentTimeMillis() - purgeThresholdSecs * 1000L;
            for (int row = messages.size() - 1; row > 0; row--)
            {
                AX25Message m = messages.get(row);
                AX25Frame f = m.getAx25Frame();
                if (m.rcptTime < oldestAllowed && (null == f || f.sourcePort != SnifferDataModel.LOGFILE_PLAYBACK_CONNECTOR))
                {
                    messages.remove(row);
                    fireTableRowsDeleted(row, row);
                }
            }
        }
    }

    /**
     * @param viewRow row of the list, 0 being the newest message
     * @return the message of that row
     */
    public AX25Message getSortedRow(int viewRow)
    {
        return messages.get(viewRow);
    }

    @Override
    public int getRowCount()
    {
        return messages.size();
    }

    @Override
    public int getColumnCount()
    {
        return COLUMN_WIDTHS.length;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        AX25Message msg = messages.get(rowIndex);
        switch (columnIndex)
        {
        case 0:
            return timeFormat.format(new Date(msg.rcptTime));
        case 1:
            return msg.originatingCallsign;
        default:
            AX25Frame f = msg.getAx25Frame();
            return (null != f) ? new String(f.body, StandardCharsets.UTF_8) : msg.toString();
        }
    }

    @Override
    public int getColumnWidth(int col)
    {
        return COLUMN_WIDTHS[col];
    }

    @Override
    public boolean isSizeToFit(int col)
    {
        return false;
    }
}
