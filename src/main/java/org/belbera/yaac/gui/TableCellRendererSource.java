package org.belbera.yaac.gui;

import javax.swing.table.TableCellRenderer;

/**
 * A table model that supplies its own cell renderers, column by column.
 */
public interface TableCellRendererSource
{
    /**
     * @param modelColumn column index in the model
     * @return the renderer of that column, or null for the table's default
     */
    TableCellRenderer getRenderer(int modelColumn);
}
