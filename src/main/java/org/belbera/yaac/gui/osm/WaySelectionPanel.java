/*
 * Puts the layer selector's table model in a scrolling JTable and installs a renderer and an
 * editor for each of two column classes. Stroke cells are drawn by LineRenderer and edited with a
 * combo box of StrokeEnum constants, each drawn as a sample line by StrokeListRenderer. Paint
 * cells are drawn by PaintRenderer and edited by PaintCellEditor. That editor opens a popup
 * offering a colour chooser or an image file chooser, then commits the choice with stopCellEditing
 * or leaves the cell unchanged with cancelCellEditing.
 */
package org.belbera.yaac.gui.osm;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.AbstractCellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.TableCellEditor;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.gui.table.PaintRenderer;
import org.belbera.yaac.os.OSAdapter;

/**
 * The Ways tab of the layer selector: the table of way types, with a line-style chooser for the
 * stroke column and a colour or texture chooser for the paint column.
 */
public class WaySelectionPanel extends JPanel {
  private static final long serialVersionUID = 1L;
  private final JTable table;

  /**
   * @param model the layer selector's table model
   * @param osmLayer the layer whose way types are shown
   */
  public WaySelectionPanel(final LayerSelectorTool model, final OSMLayer osmLayer) {
    super(new BorderLayout());
    table = new JTable(model);
    // Rows are at least 18 pixels high so the line and paint samples fit, and a larger default
    // height is kept.
    table.setRowHeight(Math.max(table.getRowHeight(), 18));
    table.setDefaultRenderer(Stroke.class, new LineRenderer(OSMLayer.WAY_PARAMS));
    final JComboBox<GuiOsmConstants.StrokeEnum> cbStroke = new JComboBox<GuiOsmConstants.StrokeEnum>(
        GuiOsmConstants.StrokeEnum.values());
    cbStroke.setRenderer(new StrokeListRenderer());
    // A combo box editor commits its selected item, so the value passed back to the model is a
    // StrokeEnum constant, not a Stroke.
    table.setDefaultEditor(Stroke.class, new DefaultCellEditor(cbStroke));
    table.setDefaultRenderer(Paint.class, new PaintRenderer());
    table.setDefaultEditor(Paint.class, new PaintCellEditor());
    add("Center", new JScrollPane(table));
  }

  /**
   * @return the table of way types
   */
  public JTable getTable() {
    return table;
  }

  /**
   * Shows a line style as a line drawn with it.
   */
  private static final class StrokeListRenderer extends JComponent
      implements ListCellRenderer<GuiOsmConstants.StrokeEnum> {
    private static final long serialVersionUID = 1L;
    /**
     * This single component is reused for every list row, so it holds only the stroke of the row
     * most recently passed in.
     */
    private transient Stroke stroke;

    StrokeListRenderer() {
      setPreferredSize(new Dimension(60, 14));
    }

    @Override
    public Component getListCellRendererComponent(final JList<? extends GuiOsmConstants.StrokeEnum> list,
        final GuiOsmConstants.StrokeEnum value, final int index, final boolean isSelected, final boolean hasFocus) {
      // A null value, as for an empty combo selection, leaves only the background to be painted.
      stroke = (null == value) ? null : value.getStroke();
      setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
      return this;
    }

    @Override
    protected void paintComponent(final Graphics g) {
      g.setColor(getBackground());
      // The background is filled first so that the selected row shows the list's selection colour.
      g.fillRect(0, 0, getWidth(), getHeight());
      if (null != stroke) {
        final Graphics2D g2 = (Graphics2D) g;
        g2.setColor(Color.BLACK);
        g2.setStroke(stroke);
        // At the preferred 60 by 14 size, the line runs from x=2 to x=58 along y=7.
        g2.drawLine(2, getHeight() / 2, getWidth() - 2, getHeight() / 2);
      }
    }
  }

  /**
   * Edits a paint cell: a click offers a colour chooser or an image file to tile; the value is a
   * Color or the image file's path.
   */
  private final class PaintCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
    private static final long serialVersionUID = 1L;
    private final JButton button = new JButton();
    /**
     * Holds the cell's current value from the start of editing until a chooser replaces it;
     * getCellEditorValue returns whatever it holds when editing stops.
     */
    private transient Object value;

    PaintCellEditor() {
      // The button has no text or border and only serves to catch the click that opens the popup
      // menu.
      button.setBorderPainted(false);
      button.addActionListener(this);
    }

    @Override
    public Component getTableCellEditorComponent(final JTable t, final Object v, final boolean isSelected,
        final int row, final int column) {
      value = v;
      return button;
    }

    @Override
    public Object getCellEditorValue() {
      return value;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
      final JPopupMenu menu = new JPopupMenu();
      final JMenuItem miColor = new JMenuItem(YAAC.getMsg("LayerSelection.chooseColor"));
      miColor.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(final ActionEvent ev) {
          final Color c = JColorChooser.showDialog(table, YAAC.getMsg("LayerSelection.chooseColor"),
              (value instanceof Color) ? (Color) value : Color.BLACK);
          if (null != c) {
            value = c;
            stopCellEditing();
          } else {
            // A null colour means the dialog was dismissed, so editing is cancelled and the old
            // value stays.
            cancelCellEditing();
          }
        }
      });
      menu.add(miColor);
      final JMenuItem miTexture = new JMenuItem(YAAC.getMsg("LayerSelection.chooseTexture"));
      miTexture.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(final ActionEvent ev) {
          // The dialog starts in the directory cached under "map", or in the user's home directory
          // if none is cached.
          File dir = OSAdapter.getDirectoryFromCache("map");
          if (null == dir) {
            dir = new File(System.getProperty("user.home"));
          }
          final JFileChooser chooser = new JFileChooser(dir);
          // The filter accepts the file suffixes of every format ImageIO can read.
          final String[] suffixes = ImageIO.getReaderFileSuffixes();
          Arrays.sort(suffixes);
          chooser.setFileFilter(new FileNameExtensionFilter(YAAC.getMsg("RasterMap.ImageFiles"), suffixes));
          if (JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(table)) {
            OSAdapter.putDirectoryToCache("map", chooser.getCurrentDirectory());
            // After this choice the cell holds a path String, so a paint value is either a Color
            // or a String.
            value = chooser.getSelectedFile().getAbsolutePath();
            stopCellEditing();
          } else {
            cancelCellEditing();
          }
        }
      });
      menu.add(miTexture);
      // The popup opens directly below the button.
      menu.show(button, 0, button.getHeight());
    }
  }
}
