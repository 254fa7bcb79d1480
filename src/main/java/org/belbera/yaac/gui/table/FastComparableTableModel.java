package org.belbera.yaac.gui.table;

import javax.swing.table.TableModel;

/**
 * A table model whose cell values are each Comparable with every other value of the same column
 * (or null), so that a {@link FastTableRowSorter} can sort it by comparing the values directly,
 * without turning them into text.
 */
public interface FastComparableTableModel extends TableModel
{
}
