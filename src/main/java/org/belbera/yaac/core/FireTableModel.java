package org.belbera.yaac.core;

/**
 * A table model that can be told to refresh all its rows (as an AbstractTableModel can).
 */
public interface FireTableModel
{
    /**
     * Tells the model's listeners that every row may have changed.
     */
    void fireTableDataChanged();
}
