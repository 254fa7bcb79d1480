package org.belbera.yaac.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.prefs.BackingStoreException;

import javax.swing.table.AbstractTableModel;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.io.PortConfig;

/**
 * Table of the station's saved beacons, each with a check box choosing whether it is sent on one
 * port. The choice is written at once into the port settings of the port's current type (their
 * beaconNames).
 */
public class BeaconSelectTableModel extends AbstractTableModel
{
    private static final long serialVersionUID = 1L;

    /** the port settings being edited */
    private final transient PortConfig.Cfg cfg;

    /** names of the saved beacons, one per row */
    private final ArrayList<String> names = new ArrayList<String>();

    /**
     * @param config the port whose beacons are chosen
     */
    public BeaconSelectTableModel(PortConfig config)
    {
        cfg = config.current();
        try
        {
            Collections.addAll(names, YAAC.getPreferences().node("Beacon").childrenNames());
        }
        catch (BackingStoreException e)
        {
            e.printStackTrace(System.out);
        }
        for (String name : cfg.beaconNames)
        {
            if (!names.contains(name))
            {
                names.add(name);
            }
        }
        Collections.sort(names);
    }

    @Override
    public int getRowCount()
    {
        return names.size();
    }

    @Override
    public int getColumnCount()
    {
        return 2;
    }

    @Override
    public String getColumnName(int column)
    {
        return YAAC.getMsg(column == 0 ? "configure.tab.Ports.Beacons.Send" : "configure.tab.Ports.Beacons.Name");
    }

    @Override
    public Class<?> getColumnClass(int column)
    {
        return column == 0 ? Boolean.class : String.class;
    }

    @Override
    public boolean isCellEditable(int row, int column)
    {
        return column == 0;
    }

    @Override
    public Object getValueAt(int row, int column)
    {
        String name = names.get(row);
        return column == 0 ? Boolean.valueOf(Arrays.asList(cfg.beaconNames).contains(name)) : name;
    }

    @Override
    public void setValueAt(Object value, int row, int column)
    {
        if (column == 0)
        {
            String name = names.get(row);
            ArrayList<String> chosen = new ArrayList<String>(Arrays.asList(cfg.beaconNames));
            chosen.remove(name);
            if (Boolean.TRUE.equals(value))
            {
                chosen.add(name);
            }
            cfg.beaconNames = chosen.toArray(new String[chosen.size()]);
            fireTableCellUpdated(row, column);
        }
    }
}
