/*
 * Draws a sample of each table row's line style. The table first asks for the renderer, which
 * records the model row. Painting then fills the background and draws a horizontal line with that
 * row's WayParams stroke and paint.
 */
package org.belbera.yaac.gui.osm;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

class LineRenderer extends JComponent implements TableCellRenderer {

      private final WayParams[] wayParams;
      /**
       * Set just before painting. A single instance serves every cell, so it holds only the last
       * row asked for.
       */
      private transient int rowIndex;

      public LineRenderer(final WayParams[] wayParams) {
        this.wayParams = wayParams;
        final Dimension d = new Dimension(25, 10);
        setMinimumSize(d);
        setPreferredSize(d);
      }

      @Override
      public Component getTableCellRendererComponent(final JTable table,
          final Object value, final boolean isSelected, final boolean hasFocus,
          final int row, final int column) {
        // Converting to the model index keeps each cell on the right WayParams entry when the view
        // is sorted or filtered.
        rowIndex = table.convertRowIndexToModel(row);
        return this;
      }

      @Override
      protected void paintComponent(final Graphics g) {
        final WayParams wayParams = this.wayParams[rowIndex];
        final Graphics2D g2 = (Graphics2D) g;
        final Dimension d = getSize();
        g.setColor(getBackground());
        g.fillRect(0, 0, d.width, d.height);
        final Paint paint = wayParams.getRenderColor();
        final Stroke stroke = wayParams.getRenderStroke();
        // When either the stroke or the paint is null, only the background is drawn.
        if (stroke != null && paint != null) {
          g2.setPaint(paint);
          g2.setStroke(stroke);
          g2.drawLine(0, d.height / 2, d.width, d.height / 2);
        }
      }

    }
