package org.belbera.yaac.gui;

import javax.swing.table.TableModel;

/**
 * add a few capabilities to TableModel to aid sizing columns.
 */
public interface ColumnSizingTableModel extends TableModel {

  /**
   * get pixel width for a specified column.
   *
   * @param columnIndex
   *          column index.
   * @return width in pixels.
   */
  int getColumnWidth(int columnIndex);

  /**
   * should the column resize to fit the data, or use fixed size.
   *
   * @param columnIndex
   *          column index.
   * @return true if width is determined by data.
   */
  boolean isSizeToFit(int columnIndex);

}
