package org.belbera.yaac.gui.table;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.TableCellEditor;

/**
 * cell editor for Integer table cells, using a spinner bounded to a range
 *
 */
public class JSpinnerCellEditor extends AbstractCellEditor implements TableCellEditor {
  private final SpinnerNumberModel model;
  private final JSpinner spinner;

  /**
   * Constructor
   *
   * @param min the smallest value allowed
   * @param max the largest value allowed
   */
  public JSpinnerCellEditor(int min, int max) {
    model = new SpinnerNumberModel(min, min, max, 1);
    spinner = new JSpinner(model);
  }

  @Override
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
      int column) {
    int v = (value instanceof Number) ? ((Number) value).intValue() : (Integer) model.getMinimum();
    v = Math.max((Integer) model.getMinimum(), Math.min((Integer) model.getMaximum(), v));
    model.setValue(v);
    return spinner;
  }

  @Override
  public Object getCellEditorValue() {
    return model.getNumber().intValue();
  }

  @Override
  public boolean stopCellEditing() {
    try {
      // take a number typed into the spinner's text field
      spinner.commitEdit();
    } catch (java.text.ParseException e) {
      // keep the last valid value
    }
    return super.stopCellEditing();
  }
}
