package org.belbera.yaac.gui.table;

import java.util.Comparator;

import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Row sorter that sorts a {@link FastComparableTableModel} by comparing its cell values in their
 * natural order (nulls first), instead of comparing their texts with a Collator. Other models
 * are sorted as by a TableRowSorter.
 *
 * @param <M> type of the model
 */
public class FastTableRowSorter<M extends TableModel> extends TableRowSorter<M>
{
    /** natural order of Comparable values, nulls first */
    private static final Comparator<Object> NATURAL_ORDER = new Comparator<Object>()
    {
        @SuppressWarnings({ "unchecked", "rawtypes" })
        @Override
        public int compare(Object a, Object b)
        {
            if (a == null)
            {
                return (b == null) ? 0 : -1;
            }
            if (b == null)
            {
                return 1;
            }
            return ((Comparable)a).compareTo(b);
        }
    };

    /**
     * @param model the model to sort
     */
    public FastTableRowSorter(M model)
    {
        super(model);
    }

    @Override
    public Comparator<?> getComparator(int column)
    {
        if (getModel() instanceof FastComparableTableModel)
        {
            return NATURAL_ORDER;
        }
        return super.getComparator(column);
    }

    @Override
    protected boolean useToString(int column)
    {
        if (getModel() instanceof FastComparableTableModel)
        {
            return false;
        }
        return super.useToString(column);
    }
}
