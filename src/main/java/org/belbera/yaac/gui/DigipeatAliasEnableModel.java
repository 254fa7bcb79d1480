package org.belbera.yaac.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

import org.belbera.yaac.YAAC;

/**
 * Table of the digipeat aliases a port can answer to, each with a check box that enables it. The
 * rows are the usual aliases plus any other alias in the set given; checking or unchecking a row
 * adds the alias to or removes it from that same set.
 */
public class DigipeatAliasEnableModel extends AbstractTableModel
{
    private static final long serialVersionUID = 1L;

    /** aliases offered even when the port does not answer to them yet */
    private static final String[] STANDARD_ALIASES = { "WIDE1", "WIDE2", "TEMP1", "TEMP2" };

    /** the enabled aliases, edited in place */
    private final Set<String> aliases;

    /** the aliases shown, one per row */
    private final ArrayList<String> rows = new ArrayList<String>();

    /** true once the user has changed a row */
    private boolean changed = false;

    /**
     * @param aliases the enabled aliases; the model adds to and removes from this set
     */
    public DigipeatAliasEnableModel(Set<String> aliases)
    {
        this.aliases = aliases;
        Collections.addAll(rows, STANDARD_ALIASES);
        ArrayList<String> others = new ArrayList<String>();
        for (String alias : aliases)
        {
            if (!rows.contains(alias))
            {
                others.add(alias);
            }
        }
        Collections.sort(others);
        rows.addAll(others);
    }

    /**
     * @return true if the user has enabled or disabled an alias
     */
    public boolean isChanged()
    {
        return changed;
    }

    @Override
    public int getRowCount()
    {
        return rows.size();
    }

    @Override
    public int getColumnCount()
    {
        return 2;
    }

    @Override
    public String getColumnName(int column)
    {
        return YAAC.getMsg(column == 0 ? "configure.tab.Ports.Digipeats.Enabled" : "configure.tab.Ports.Digipeats.Alias");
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
        String alias = rows.get(row);
        return column == 0 ? Boolean.valueOf(aliases.contains(alias)) : alias;
    }

    @Override
    public void setValueAt(Object value, int row, int column)
    {
        if (column == 0)
        {
            String alias = rows.get(row);
            if (Boolean.TRUE.equals(value))
            {
                aliases.add(alias);
            }
            else
            {
                aliases.remove(alias);
            }
            changed = true;
            fireTableCellUpdated(row, column);
        }
    }
}
