package org.belbera.yaac.gui;

import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.aprs.LocalDestinationRecord;
import org.belbera.yaac.aprs.MessageGroupCatalog;
import org.belbera.yaac.ax25.MsgEventType;

/**
 * Table of the message groups the station listens to: the group name and the kind of event a
 * message to it is. Every edit is saved in the catalog at once.
 */
public class MessageGroupCatalogTM extends AbstractTableModel
{
    private static final long serialVersionUID = 1L;

    /** the catalog's groups */
    private final transient List<LocalDestinationRecord> records = MessageGroupCatalog.getInstance().getRecords();

    /**
     * Append an empty group, for the user to fill in.
     */
    public void addRow()
    {
        int row;
        synchronized (MessageGroupCatalog.getInstance())
        {
            records.add(new LocalDestinationRecord("", null));
            row = records.size() - 1;
        }
        fireTableRowsInserted(row, row);
    }

    /**
     * Remove a group from the catalog.
     *
     * @param row the group's row
     */
    public void deleteRow(int row)
    {
        synchronized (MessageGroupCatalog.getInstance())
        {
            records.remove(row);
        }
        MessageGroupCatalog.getInstance().save();
        fireTableRowsDeleted(row, row);
    }

    @Override
    public int getRowCount()
    {
        return records.size();
    }

    @Override
    public int getColumnCount()
    {
        return 2;
    }

    @Override
    public String getColumnName(int column)
    {
        return YAAC.getMsg(column == 0 ? "configure.tab.General.MessageGroups.Name"
            : "configure.tab.General.MessageGroups.EventType");
    }

    @Override
    public Class<?> getColumnClass(int column)
    {
        return column == 0 ? String.class : MsgEventType.class;
    }

    @Override
    public boolean isCellEditable(int row, int column)
    {
        return true;
    }

    @Override
    public Object getValueAt(int row, int column)
    {
        LocalDestinationRecord ldr = records.get(row);
        return column == 0 ? ldr.destination : ldr.eventType;
    }

    @Override
    public void setValueAt(Object value, int row, int column)
    {
        LocalDestinationRecord ldr = records.get(row);
        synchronized (MessageGroupCatalog.getInstance())
        {
            if (column == 0)
            {
                ldr.destination = value != null ? value.toString().trim() : "";
            }
            else
            {
                ldr.eventType = (MsgEventType)value;
            }
        }
        MessageGroupCatalog.getInstance().save();
        fireTableCellUpdated(row, column);
    }
}
