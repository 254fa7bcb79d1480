/*
 * Mirrors the station tracker as a two-column table, kept sorted by identifier: the station's
 * identifier and the text of its message at index 0. The constructor subscribes to the tracker
 * first, then copies its current stations and sorts them. Each tracker callback, on whatever
 * thread it arrives, hands its work to SwingUtilities.invokeLater, so list changes and table
 * events happen on the GUI thread. Added stations go to their sorted place, deleted ones are found
 * by indexOf, and other changes only fire an update for the matching row.
 */
package org.belbera.yaac.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.belbera.ax25.AX25Message;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.ax25.StationState;
import org.belbera.yaac.ax25.StationTracker;
import org.belbera.yaac.ax25.TrackerListener;

/**
 * The table of the stations the station tracker holds, sorted by identifier: the identifier and
 * the station's newest message. Rows change on the GUI thread only.
 */
public class StationListTableModel extends AbstractTableModel implements TrackerListener
{
    private static final long serialVersionUID = 1L;

    private static final String[] COLUMN_KEYS = { "StationList.Station", "StationList.LastMessage" };

    /**
     * Orders rows with String.compareTo, so case matters. The binary search in stationAdded relies
     * on the list staying in this order.
     */
    private static final Comparator<StationState> BY_IDENTIFIER = new Comparator<StationState>()
    {
        @Override
        public int compare(StationState a, StationState b)
        {
            return a.identifier.compareTo(b.identifier);
        }
    };

    /** the stations, sorted by identifier */
    private final ArrayList<StationState> stations = new ArrayList<StationState>();

    /**
     * Create the table of the stations tracked now, and follow the tracker's changes.
     */
    public StationListTableModel()
    {
        StationTracker tracker = StationTracker.getInstance();
        // Subscribing before copying means a station added during the copy is also reported later.
        // stationAdded then finds it already listed and skips it, so it is not listed twice.
        tracker.addTrackerListener(this);
        for (StationState ss : tracker)
        {
            stations.add(ss);
        }
        Collections.sort(stations, BY_IDENTIFIER);
    }

    /**
     * @param modelRow a row of the model
     * @return the station of that row
     */
    public StationState getSortedRow(int modelRow)
    {
        return stations.get(modelRow);
    }

    @Override
    public int getRowCount()
    {
        return stations.size();
    }

    @Override
    public int getColumnCount()
    {
        return COLUMN_KEYS.length;
    }

    @Override
    public String getColumnName(int column)
    {
        return YAAC.getMsg(COLUMN_KEYS[column]);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
        return String.class;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        StationState ss = stations.get(rowIndex);
        if (0 == columnIndex)
        {
            return ss.identifier;
        }
        // Column 1 is the message at index 0 as text, or an empty string when the station holds no
        // message.
        AX25Message msg = (ss.size() > 0) ? ss.get(0) : null;
        return (null != msg) ? msg.toString() : "";
    }

    @Override
    public void stationAdded(final StationState ss, int index)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // The tracker's index is ignored, since rows follow identifier order. With rows A
                // and C, adding B makes binarySearch return -2, so row becomes 1 and B lands
                // between them. A non-negative result means the station is already listed, and
                // nothing changes.
                int row = Collections.binarySearch(stations, ss, BY_IDENTIFIER);
                if (row < 0)
                {
                    row = -row - 1;
                    stations.add(row, ss);
                    fireTableRowsInserted(row, row);
                }
            }
        });
    }

    @Override
    public void stationDeleted(final StationState ss, int index)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // indexOf finds the station by equals. A station not in the list is ignored, so a
                // repeated delete fires no event.
                int row = stations.indexOf(ss);
                if (row >= 0)
                {
                    stations.remove(row);
                    fireTableRowsDeleted(row, row);
                }
            }
        });
    }

    @Override
    public void stationUpdated(StationState ss)
    {
        rowChanged(ss);
    }

    @Override
    public void messageAdded(StationState ss, int index, AX25Message msg)
    {
        rowChanged(ss);
    }

    @Override
    public void messageDeleted(StationState ss, int index, AX25Message msg)
    {
        rowChanged(ss);
    }

    private void rowChanged(final StationState ss)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // A station not in the list gets no update event.
                int row = stations.indexOf(ss);
                if (row >= 0)
                {
                    fireTableRowsUpdated(row, row);
                }
            }
        });
    }
}
