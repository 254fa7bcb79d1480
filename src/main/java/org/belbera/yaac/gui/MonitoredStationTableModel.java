package org.belbera.yaac.gui;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.belbera.ax25.AX25Callsign;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.core.ErrorLogger;
import org.belbera.yaac.healthmonitor.MonitorType;
import org.belbera.yaac.healthmonitor.MonitoredStation;
import org.belbera.yaac.healthmonitor.MonitoredStationList;
import org.belbera.yaac.healthmonitor.MonitoredStationListener;
import org.belbera.yaac.util.EnumNameLocalizer;

/**
 * The table of the monitored stations, a row each in the order of the {@link MonitoredStationList}:
 * the callsign (typed once into a new row), a check box per {@link MonitorType}, when the station
 * was last heard and how many stations it has digipeated. Rows follow the list's events.
 */
public class MonitoredStationTableModel extends AbstractTableModel implements MonitoredStationListener
{
    private static final long serialVersionUID = 1L;

    private static final MonitorType[] TYPES = MonitorType.values();

    private final transient MonitoredStationList list = MonitoredStationList.getInstance();

    /** used on the GUI thread only */
    private final DateFormat lastHeardFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

    /**
     * Create the table, following the changes of the monitored station list.
     */
    public MonitoredStationTableModel()
    {
        list.addListener(this);
    }

    @Override
    public int getRowCount()
    {
        return list.getStationCount();
    }

    @Override
    public int getColumnCount()
    {
        return TYPES.length + 3;
    }

    @Override
    public String getColumnName(int column)
    {
        if (0 == column)
        {
            return YAAC.getMsg("HealthMonitor.Station");
        }
        if (column <= TYPES.length)
        {
            return EnumNameLocalizer.getLocalizedName(TYPES[column - 1]);
        }
        return YAAC.getMsg(column == TYPES.length + 1 ? "HealthMonitor.LastHeard" : "HealthMonitor.Digipeated");
    }

    @Override
    public Class<?> getColumnClass(int column)
    {
        if (column >= 1 && column <= TYPES.length)
        {
            return Boolean.class;
        }
        return column == TYPES.length + 2 ? Integer.class : String.class;
    }

    @Override
    public boolean isCellEditable(int row, int column)
    {
        return column > 0 ? column <= TYPES.length : null == list.getStation(row).getStationCallsign();
    }

    @Override
    public Object getValueAt(int row, int column)
    {
        MonitoredStation station = list.getStation(row);
        if (0 == column)
        {
            return null != station.getStationCallsign() ? station.getStationCallsign().toString() : "";
        }
        if (column <= TYPES.length)
        {
            return Boolean.valueOf(station.types.contains(TYPES[column - 1]));
        }
        if (column == TYPES.length + 1)
        {
            long now = System.currentTimeMillis();
            return null != station.state ? lastHeardFormat.format(new Date(now - station.state.getAge(now))) : "";
        }
        return Integer.valueOf(null != station.digipeatedStations ? station.digipeatedStations.size() : 0);
    }

    /**
     * Sets the callsign of a new row, or ticks or unticks a type; a callsign that is not one, or is
     * already monitored, is reported and left unset, an empty one is left unset.
     */
    @Override
    public void setValueAt(Object value, int row, int column)
    {
        MonitoredStation station = list.getStation(row);
        if (0 == column)
        {
            String callsign = value.toString().trim().toUpperCase(Locale.ENGLISH);
            if (callsign.length() == 0)
            {
                return;
            }
            try
            {
                station.setStationCallsign(new AX25Callsign(callsign));
            }
            catch (IllegalArgumentException e)
            {
                ErrorLogger.reportError(null, MessageFormat.format(YAAC.getMsg("HealthMonitor.badCallsign"), callsign));
            }
            return;
        }
        if (Boolean.TRUE.equals(value))
        {
            station.types.add(TYPES[column - 1]);
        }
        else
        {
            station.types.remove(TYPES[column - 1]);
        }
        if (null != station.getStationCallsign())
        {
            station.writeToPreferences();
        }
        list.fireMonitoredStationUpdated(row);
    }

    /** Told on the GUI thread, by the window's Add button. */
    @Override
    public void stationAdded(int index, MonitoredStation station)
    {
        fireTableRowsInserted(index, index);
    }

    /** Told on the GUI thread, by the window's Remove button. */
    @Override
    public void stationRemoved(int index, MonitoredStation station)
    {
        fireTableRowsDeleted(index, index);
    }

    /** Told on any thread, also by the station tracker as packets are heard. */
    @Override
    public void stationUpdated(final int index, MonitoredStation station)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                if (index < getRowCount())
                {
                    fireTableRowsUpdated(index, index);
                }
            }
        });
    }
}
