package org.belbera.yaac.gui.table;

import javax.swing.table.DefaultTableCellRenderer;

import org.belbera.yaac.util.EnumNameLocalizer;

/**
 * Renderer for table cells holding an enum constant, shown by its localized name (an empty
 * cell for null).
 */
public class EnumCellRenderer extends DefaultTableCellRenderer
{
    private static final long serialVersionUID = 1L;

    @Override
    protected void setValue(Object value)
    {
        setText(value instanceof Enum ? EnumNameLocalizer.getLocalizedName((Enum<?>)value)
            : (value == null ? "" : value.toString()));
    }
}
