package org.belbera.yaac.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.belbera.yaac.YAAC;

/**
 * Keeps the column order, column widths and sorting of tables between runs: a registered table
 * gets the layout saved under its key, and its layout is saved again whenever the user moves or
 * resizes a column or sorts the table.
 */
public final class TablePersister
{
    private static final TablePersister instance = new TablePersister();

    private TablePersister()
    {
    }

    /**
     * @return the one table persister
     */
    public static TablePersister getInstance()
    {
        return instance;
    }

    /**
     * @return the preferences node holding the table layouts
     */
    private static Preferences getNode()
    {
        return YAAC.getPreferences().node("Tables");
    }

    /**
     * Give a table its saved layout (if one was saved under the key for the same number of
     * columns), and save the layout whenever the user changes it.
     *
     * @param table the table, with its model and (if any) row sorter already set
     * @param key name to save the layout under
     */
    public void register(final JTable table, final String key)
    {
        restore(table, key);
        table.getColumnModel().addColumnModelListener(new TableColumnModelListener()
        {
            @Override
            public void columnMoved(TableColumnModelEvent e)
            {
                if (e.getFromIndex() != e.getToIndex())
                {
                    save(table, key);
                }
            }

            @Override
            public void columnMarginChanged(ChangeEvent e)
            {
                save(table, key);
            }

            @Override
            public void columnAdded(TableColumnModelEvent e)
            {
            }

            @Override
            public void columnRemoved(TableColumnModelEvent e)
            {
            }

            @Override
            public void columnSelectionChanged(ListSelectionEvent e)
            {
            }
        });
        if (table.getRowSorter() != null)
        {
            table.getRowSorter().addRowSorterListener(new RowSorterListener()
            {
                @Override
                public void sorterChanged(RowSorterEvent e)
                {
                    if (e.getType() == RowSorterEvent.Type.SORT_ORDER_CHANGED)
                    {
                        save(table, key);
                    }
                }
            });
        }
    }

    /**
     * The layout is saved as "modelColumn:width" for each column in view order, then (if the
     * table is sorted) "|modelColumn:ORDER" for each sort key.
     */
    private static void save(JTable table, String key)
    {
        StringBuilder b = new StringBuilder();
        TableColumnModel tcm = table.getColumnModel();
        for (int i = 0; i < tcm.getColumnCount(); i++)
        {
            TableColumn tc = tcm.getColumn(i);
            b.append(i > 0 ? "," : "").append(tc.getModelIndex()).append(':').append(tc.getWidth());
        }
        if (table.getRowSorter() != null)
        {
            for (RowSorter.SortKey sk : table.getRowSorter().getSortKeys())
            {
                b.append('|').append(sk.getColumn()).append(':').append(sk.getSortOrder().name());
            }
        }
        getNode().put(key, b.toString());
    }

    private static void restore(JTable table, String key)
    {
        String saved = getNode().get(key, null);
        if (saved == null)
        {
            return;
        }
        String[] parts = saved.split("\\|");
        String[] columns = parts[0].split(",");
        TableColumnModel tcm = table.getColumnModel();
        if (columns.length != tcm.getColumnCount())
        {
            return;
        }
        try
        {
            for (int viewIndex = 0; viewIndex < columns.length; viewIndex++)
            {
                String[] c = columns[viewIndex].split(":");
                int modelIndex = Integer.parseInt(c[0]);
                int width = Integer.parseInt(c[1]);
                for (int j = viewIndex; j < tcm.getColumnCount(); j++)
                {
                    if (tcm.getColumn(j).getModelIndex() == modelIndex)
                    {
                        tcm.moveColumn(j, viewIndex);
                        tcm.getColumn(viewIndex).setPreferredWidth(width);
                        break;
                    }
                }
            }
            if (parts.length > 1 && table.getRowSorter() != null)
            {
                List<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>();
                for (int i = 1; i < parts.length; i++)
                {
                    String[] s = parts[i].split(":");
                    sortKeys.add(new RowSorter.SortKey(Integer.parseInt(s[0]), SortOrder.valueOf(s[1])));
                }
                table.getRowSorter().setSortKeys(sortKeys);
            }
        }
        catch (RuntimeException e)
        {
            System.out.println("ignoring bad saved layout of table " + key + ": " + saved);
        }
    }
}
