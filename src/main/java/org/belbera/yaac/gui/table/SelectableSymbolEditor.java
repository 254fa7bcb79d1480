package org.belbera.yaac.gui.table;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

import org.belbera.yaac.gui.SSRenderer;
import org.belbera.yaac.gui.SelectableSymbol;

/**
 * cell editor for table cells containing SelectableSymbols
 *
 */
public class SelectableSymbolEditor extends DefaultCellEditor {
  /**
   * create a SelectableSymbolEditor
   *
   * @return SelectableSymbolEditor
   */
  public static SelectableSymbolEditor createSelectableSymbolEditor() {
    // create the combo box for the cells
    JComboBox editorWidget = new JComboBox<>(SelectableSymbol.getTypeCodes(true));
    // the combo box is not editable
    editorWidget.setEditable(false);
    // use our custom renderer to show the SelectableSymbol codes
    editorWidget.setRenderer(new SSRenderer());
    // create the actual cell editor
    return new SelectableSymbolEditor(editorWidget);
  }

  /**
   * Constructor
   *
   * @param editorWidget the combo box that does the work
   */
  private SelectableSymbolEditor(JComboBox editorWidget) {
    super(editorWidget);
  }

}
