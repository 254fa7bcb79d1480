/*
 * Draws a table cell's Paint as a swatch: getTableCellRendererComponent stores the value (null if
 * not a Paint) and the selection-aware background in this reused component, then paintComponent
 * fills the background and the inset swatch.
 */
package org.belbera.yaac.gui.table;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * renderer for table cells holding a Color or other Paint, shown as a filled swatch
 *
 */
public class PaintRenderer extends JComponent implements TableCellRenderer {
  private transient Paint paint;

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
      boolean hasFocus, int row, int column) {
    paint = (value instanceof Paint) ? (Paint) value : null;
    setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
    return this;
  }

  @Override
  protected void paintComponent(Graphics g) {
    g.setColor(getBackground());
    g.fillRect(0, 0, getWidth(), getHeight());
    if (null != paint) {
      ((Graphics2D) g).setPaint(paint);
      // A 2-pixel border of background stays around the swatch; a 60x16 cell gets a 56x12 swatch
      // at (2,2).
      g.fillRect(2, 2, getWidth() - 4, getHeight() - 4);
    }
  }
}
