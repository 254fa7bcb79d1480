package org.belbera.yaac.gui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows a SelectableSymbol in a list or combo box as its icon, followed by its name or by its
 * two-character code.
 */
public class SSRenderer extends DefaultListCellRenderer
{
    private static final long serialVersionUID = 1L;

    /** true to show the symbol's name, false its two-character code */
    private final boolean showTypeName;

    /**
     * Renderer showing the icon and the two-character code.
     */
    public SSRenderer()
    {
        this(false);
    }

    /**
     * @param showTypeName true to show the icon and the symbol's name, false the icon and its
     *        two-character code
     */
    public SSRenderer(boolean showTypeName)
    {
        this.showTypeName = showTypeName;
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
            boolean cellHasFocus)
    {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value instanceof SelectableSymbol)
        {
            SelectableSymbol ss = (SelectableSymbol)value;
            setIcon(GuiSymbols.getStationIcon(ss.getSymbolTable(), ss.getSymbolCode()));
            setText(showTypeName ? ss.getTypeName() : ss.toString());
        }
        return this;
    }
}
