package org.belbera.yaac.gui.table;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.table.TableCellEditor;

import org.belbera.yaac.gui.EnumListLocalizedRenderer;

/**
 * Cell editor for table cells holding an enum constant: a drop-down list of the enum's
 * constants, shown by their localized names.
 */
public class EnumCellEditor extends DefaultCellEditor
{
    private static final long serialVersionUID = 1L;

    private EnumCellEditor(JComboBox<?> comboBox)
    {
        super(comboBox);
    }

    /**
     * @param enumClass the enum whose constants are offered
     * @param allowNull true to offer an empty choice (null) before the constants
     * @return the cell editor
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static TableCellEditor createEnumEditor(Class<? extends Enum> enumClass, boolean allowNull)
    {
        ArrayList<Enum> choices = new ArrayList<Enum>();
        if (allowNull)
        {
            choices.add(null);
        }
        choices.addAll(Arrays.asList(enumClass.getEnumConstants()));
        JComboBox comboBox = new JComboBox(choices.toArray(new Enum[choices.size()]));
        comboBox.setEditable(false);
        final EnumListLocalizedRenderer<Enum> localizedRenderer = new EnumListLocalizedRenderer<Enum>();
        comboBox.setRenderer(new BasicComboBoxRenderer()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus)
            {
                if (value == null)
                {
                    // a blank line of normal height for the empty choice
                    return super.getListCellRendererComponent(list, " ", index, isSelected, cellHasFocus);
                }
                return localizedRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }
        });
        return new EnumCellEditor(comboBox);
    }
}
