/*
 * Builds and shows a non-modal dialog that controls how the frame's OSM layer is drawn, and acts
 * as the table model behind its way-type table. showLayerSelectorTool creates the model and
 * assembles the dialog's parts: checkboxes for map and highway-sign display, a background colour
 * button, tabs for ways, points of interest and places, and buttons to load, save and close. The
 * table methods read and write the layer's WAY_PARAMS array directly, with the row number used as
 * the array index. Columns 1 to 4 call regenerateAndRepaint after each edit. The background
 * colour, the place reset, the POI panel, and loading and saving all share the "WayTypeLayers"
 * preferences node.
 */
package org.belbera.yaac.gui.osm;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ResourceBundle;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;

import org.belbera.util.DistanceUnit;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.core.ErrorLogger;
import org.belbera.yaac.gui.GeographicalMap;
import org.belbera.yaac.gui.IconLoader;
import org.belbera.yaac.gui.TablePersister;
import org.belbera.yaac.gui.WindowPersister;
import org.belbera.yaac.io.NonshareableBufferedInputStream;
import org.belbera.yaac.io.NonshareableBufferedOutputStream;
import org.belbera.yaac.os.OSAdapter;
import org.belbera.yaac.osm.VisibleCtls;

public class LayerSelectorTool extends AbstractTableModel {

  /**
   * Column types let JTable pick renderers and editors per column. Their order must match the
   * indices used in getValueAt and setValueAt: 0 name, 1 stroke, 2 paint, 3 line zoom, 4 label
   * zoom, 5 enabled.
   */
  private static final Class[] COLUMN_CLASSES = new Class[] { String.class,
      Stroke.class, Paint.class, Float.class, Float.class, Boolean.class };
  /**
   * Static array shared by every instance and filled in by each constructor, so the most recently
   * built tool's bundle decides the headers. Until the first construction every entry is null.
   */
  private static final String[] COLUMN_NAMES = new String[COLUMN_CLASSES.length];

  private final ResourceBundle msgBundle;
  private final GeographicalMap frame;

  /**
   * Private, so instances come only from showLayerSelectorTool.
   */
  private LayerSelectorTool(ResourceBundle msgBundle,
      final GeographicalMap frame) {
    this.msgBundle = msgBundle;
    this.frame = frame;
    COLUMN_NAMES[0] = msgBundle.getString("LayerSelection.typeName");
    COLUMN_NAMES[1] = msgBundle.getString("LayerSelection.lineStyle");
    COLUMN_NAMES[2] = msgBundle.getString("LayerSelection.color");
    COLUMN_NAMES[3] = msgBundle.getString("LayerSelection.zoomLevel");
    COLUMN_NAMES[4] = msgBundle.getString("LayerSelection.labelZoomLevel");
    COLUMN_NAMES[5] = msgBundle.getString("LayerSelection.enable");
  }

  /**
   * Each call builds a fresh model and dialog. Because the dialog is non-modal, the method returns
   * as soon as it is shown, and all later work happens in the listeners below.
   */
  public static void showLayerSelectorTool(final GeographicalMap frame) {
    final ResourceBundle msgBundle = YAAC.getMsgBundle();
    final LayerSelectorTool tool = new LayerSelectorTool(msgBundle, frame);
    final VisibleCtls visibleCtls = frame.getOSMLayer().getVisibleCtls();

    final JDialog dialog = new JDialog(frame, msgBundle.getString("LayerSelection.title"), false);
    dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    final Container contentPane = dialog.getContentPane();
    contentPane.setLayout(new BorderLayout());

    JPanel top, topBanner;

    // Two-row grid: the visibility checkboxes go in the first row, the background colour button in
    // the second.
    topBanner = new JPanel(new GridLayout(2, 1));

    top = new JPanel(new FlowLayout());
    final JCheckBox cbShowHighwaySigns = new JCheckBox(msgBundle.getString("LayerSelection.showHighwaySigns"), frame.getOSMLayer().isShowHighwaySigns());
    cbShowHighwaySigns.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(final ItemEvent e) {
        final boolean showHighwaySigns = cbShowHighwaySigns.isSelected();
        frame.getOSMLayer().setShowHighwaySigns(showHighwaySigns);
      }
    });
    // The highway-sign checkbox starts enabled only while the map is shown, and the map checkbox's
    // listener keeps it in step afterwards.
    cbShowHighwaySigns.setEnabled(frame.getOSMLayer().isShowMap());
    final JCheckBox cbShowMap = new JCheckBox(msgBundle.getString("LayerSelection.showMap"), frame.getOSMLayer().isShowMap());
    cbShowMap.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(final ItemEvent e) {
        final boolean showMap = cbShowMap.isSelected();
        frame.getOSMLayer().setShowMap(showMap);
        cbShowHighwaySigns.setEnabled(showMap);
      }
    });
    top.add(cbShowMap);
    top.add(cbShowHighwaySigns);
    topBanner.add(top);

    top = new JPanel(new FlowLayout(FlowLayout.CENTER));
    final JButton bSetBackgroundColor = new JButton(msgBundle.getString("LayerSelection.SetBackgroundColor"));
    top.add(bSetBackgroundColor);
    bSetBackgroundColor.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        // showDialog returns null when cancelled, and nothing changes then. A chosen colour is
        // applied at once and stored as a packed ARGB int under "background", the key the load
        // handler reads back.
        Color newColor = JColorChooser.showDialog(dialog, msgBundle.getString("LayerSelection.SetBackgroundColor"),
            frame.getMapBean().getBackground());
        if (null != newColor) {
          frame.getMapBean().setBackground(newColor);
          YAAC.getPreferences().node("WayTypeLayers").putInt("background", newColor.getRGB());
        }
      }
    });
    topBanner.add(top);

    contentPane.add("North", topBanner);

    JTabbedPane tabbedPane = new JTabbedPane();

    // The ways tab gets this model together with the layer, and its table's layout is persisted
    // under the key "LayerSelection".
    final WaySelectionPanel pWay = new WaySelectionPanel(tool, frame.getOSMLayer());
    tabbedPane.addTab(YAAC.getMsg("LayerSelection.Ways"), pWay);
    TablePersister.getInstance().register(pWay.getTable(), "LayerSelection");

    // Same node the background button writes, the place reset prunes, and load and save import and
    // export, so all of these act on one set of keys.
    final Preferences wayTypeNode = YAAC.getPreferences().node("WayTypeLayers");
    tabbedPane.addTab(YAAC.getMsg("LayerSelection.POI"), new POIVisibilityPanel(frame.getOSMLayer(), visibleCtls,
        wayTypeNode));

    final JPanel pPlace = new JPanel(new BorderLayout(2,2));
    pPlace.add("Center", new JScrollPane(new JTable(new PlaceTableModel(frame))));
    JPanel pPlaceFooter = new JPanel(new FlowLayout(FlowLayout.CENTER));
    final JButton bResetToDefault = new JButton(YAAC.getMsg("button.RestoreDefaults"));
    pPlaceFooter.add(bResetToDefault);
    bResetToDefault.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        boolean changed = false;
        try {
          // Removes every key beginning with "Place.". The place zoom levels are reinitialised and
          // the map regenerated only if at least one key went. If a BackingStoreException
          // interrupts the loop, only its trace is printed and no regeneration happens, even when
          // some keys were already removed.
          for (String key : wayTypeNode.keys()) {
            if (key.startsWith("Place.")) {
              wayTypeNode.remove(key);
              changed = true;
            }
          }
          if (changed) {
            frame.getOSMLayer().initializePlaceZoomLevels();
            frame.getOSMLayer().startRegenerate();
          }
        } catch (BackingStoreException ex) {
          ex.printStackTrace(System.out);
        }
      }
    });
    pPlace.add("South", pPlaceFooter);
    tabbedPane.addTab(YAAC.getMsg("LayerSelection.Place"), pPlace);

    contentPane.add("Center", tabbedPane);

    final JPanel bottom = new JPanel(new FlowLayout(FlowLayout.CENTER));
    final JButton bLoadMapSettings = new JButton(msgBundle.getString("LayerSelection.LoadMapSettings"));
    bLoadMapSettings.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        // The last chosen directory is cached under "map"; when nothing is cached the chooser
        // opens in the user's home directory.
        File mapDir = OSAdapter.getDirectoryFromCache("map");
        if (mapDir == null) {
          mapDir = new File(System.getProperty("user.home"));
        }
        final JFileChooser chooser = new JFileChooser(mapDir);
        final FileNameExtensionFilter filter = new FileNameExtensionFilter("YAAC Map Settings file", "yaacmapset");
        chooser.setFileFilter(filter);
        final int retVal = chooser.showOpenDialog(dialog);
        if (JFileChooser.APPROVE_OPTION == retVal) {
          OSAdapter.putDirectoryToCache("map", chooser.getCurrentDirectory());
          InputStream in = null;
          try {
            final File selectedFile = chooser.getSelectedFile();
            in = new NonshareableBufferedInputStream(new FileInputStream(selectedFile), 4096);
            // The node is cleared first so keys absent from the file do not survive the import.
            // Preferences.importPreferences places the data at the node path recorded in the file.
            // The layer then reloads its settings, the table is told every row changed, and the
            // background is read with the current colour as fallback.
            wayTypeNode.clear();
            Preferences.importPreferences(in);
            frame.getOSMLayer().loadSettings();
            tool.fireTableDataChanged();
            frame.getMapBean().setBackground(new Color(wayTypeNode.getInt("background", frame.getMapBean().getBackground().getRGB())));
          } catch (Exception ex) {
            ErrorLogger.reportError(
                YAAC.getGui(),
                ex,
                YAAC.getMsgBundle().getString("LayerSelection.Load.Error"));
          }
          finally {
            // The stream is closed in finally so it is released on both success and failure; a
            // close error is reported with the same load message.
            if (null != in) {
              try {
                in.close();
              } catch (IOException ex) {
                ErrorLogger.reportError(
                    YAAC.getGui(),
                    ex,
                    YAAC.getMsgBundle().getString("LayerSelection.Load.Error"));
              }
            }
          }
        }
      }
    });
    bottom.add(bLoadMapSettings);

    final JButton bSaveMapSettings = new JButton(msgBundle.getString("LayerSelection.SaveMapSettings"));
    bSaveMapSettings.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        File mapDir = OSAdapter.getDirectoryFromCache("map");
        if (mapDir == null) {
          mapDir = new File(System.getProperty("user.home"));
        }
        final JFileChooser chooser = new JFileChooser(mapDir);
        final FileNameExtensionFilter filter = new FileNameExtensionFilter("YAAC Map Settings file", "yaacmapset");
        chooser.setFileFilter(filter);
        final int retVal = chooser.showSaveDialog(dialog);
        if (JFileChooser.APPROVE_OPTION == retVal) {
          OSAdapter.putDirectoryToCache("map", chooser.getCurrentDirectory());
          OutputStream out = null;
          try {
            File selectedFile = chooser.getSelectedFile();
            String name = selectedFile.getName();
            // append the default extension only when the user gave none
            if (!name.endsWith(".yaacmapset") && name.indexOf('.') == -1) {
              selectedFile = new File(selectedFile.getParentFile(), name + ".yaacmapset");
            }
            out = new NonshareableBufferedOutputStream(new FileOutputStream(selectedFile), 4096);
            // exportNode writes this node's keys, not its children's, in the standard Preferences
            // XML format that the load handler's importPreferences reads.
            wayTypeNode.exportNode(out);
          } catch (Exception ex) {
            ErrorLogger.reportError(
                YAAC.getGui(),
                ex,
                YAAC.getMsgBundle().getString("LayerSelection.Save.Error"));
          }
          finally {
            if (null != out) {
              try {
                out.close();
              } catch (IOException ex) {
                ErrorLogger.reportError(
                    YAAC.getGui(),
                    ex,
                    YAAC.getMsgBundle().getString("LayerSelection.Save.Error"));
              }
            }
          }
        }
      }
    });
    bottom.add(bSaveMapSettings);

    final JButton close = new JButton(msgBundle.getString("button.Close"));
    close.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        // Hiding and then disposing releases the dialog's native resources. DISPOSE_ON_CLOSE
        // covers the window's own close control the same way.
        dialog.setVisible(false);
        dialog.dispose();
      }
    });
    bottom.add(close);

    contentPane.add("South", bottom);
    dialog.pack();

    // Registered under "OSMLayerControl" after pack and before the dialog becomes visible.
    WindowPersister.getInstance().register(dialog, "OSMLayerControl");
    dialog.setVisible(true);
  }

  @Override
  public int getColumnCount() {
    return (COLUMN_CLASSES.length);
  }

  @Override
  public Class<?> getColumnClass(final int columnIndex) {
    return (COLUMN_CLASSES[columnIndex]);
  }

  @Override
  public String getColumnName(final int column) {
    return (COLUMN_NAMES[column]);
  }

  /**
   * Only the name column is read-only. An index outside 0 to 5 returns false here, where
   * getValueAt and setValueAt throw.
   */
  @Override
  public boolean isCellEditable(final int rowIndex, final int columnIndex) {
    switch (columnIndex) {
    case 0:
      return false;
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
      return true;
    }
    return false;
  }

  @Override
  public int getRowCount() {
    // One row per entry of the layer's WAY_PARAMS array.
    return frame.getOSMLayer().WAY_PARAMS.length;
  }

  @Override
  public Object getValueAt(final int rowIndex, final int columnIndex) {
    switch (columnIndex) {
    case 0:
      // The way type's name is turned into a bundle key, so each type needs a "WayType." entry in
      // the bundle.
      return msgBundle.getString("WayType." + frame.getOSMLayer().WAY_PARAMS[rowIndex].getWayType().toString());
    case 1:
      return frame.getOSMLayer().WAY_PARAMS[rowIndex].getRenderStroke();
    case 2:
      return frame.getOSMLayer().WAY_PARAMS[rowIndex].getRenderColor();
    case 3:
      // Float.MAX_VALUE means no limit and shows as an empty cell. Otherwise the shown value is
      // 0.05 times the metres-to-user-unit factor times the stored value. For example, a stored
      // 1000 with the user unit in metres shows as 50, and setValueAt multiplies by 20 and the
      // reverse factor to store 1000 again.
      if (frame.getOSMLayer().WAY_PARAMS[rowIndex].getMaxLineZoom() != Float.MAX_VALUE) {
        return (0.05F * YAAC.getDistanceUnit().from(DistanceUnit.METER)
            * frame.getOSMLayer().WAY_PARAMS[rowIndex].getMaxLineZoom());
      } else {
        return null;
      }
    case 4:
      if (frame.getOSMLayer().WAY_PARAMS[rowIndex].getMaxLabelZoom() != Float.MAX_VALUE) {
        return (0.05F * YAAC.getDistanceUnit().from(DistanceUnit.METER)
            * frame.getOSMLayer().WAY_PARAMS[rowIndex].getMaxLabelZoom());
      } else {
        return null;
      }
    case 5:
      // Enabled state comes from the layer itself, not from the WayParams entry.
      return frame.getOSMLayer().isShowLayer(rowIndex);
    default:
      throw new IndexOutOfBoundsException("columnIndex not between 0 and " + (COLUMN_CLASSES.length - 1)
          + ", but " + columnIndex);
    }
  }

  @Override
  public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
    OSMLayer osmLayer = frame.getOSMLayer();
    switch (columnIndex) {
    case 0:
      // the type name column is read-only
      return;
    case 1:
      // A Stroke is stored as given; a StrokeEnum contributes the Stroke it wraps.
      if (aValue instanceof Stroke) {
        osmLayer.WAY_PARAMS[rowIndex].setRenderStroke((Stroke) aValue);
      } else if (aValue instanceof GuiOsmConstants.StrokeEnum) {
        osmLayer.WAY_PARAMS[rowIndex].setRenderStroke(((GuiOsmConstants.StrokeEnum) aValue).getStroke());
      } else {
        throw new IllegalArgumentException("unsupported value class=" + aValue.getClass().getName() + " for ("
            + rowIndex + ',' + columnIndex + ')');
      }
      osmLayer.regenerateAndRepaint();
      return;
    case 2:
      if (aValue instanceof Paint) {
        osmLayer.WAY_PARAMS[rowIndex].setRenderColor((Paint) aValue);
      } else if (aValue instanceof String) {
        final String patternPath = (String) aValue;
        final BufferedImage img = IconLoader.loadImage(patternPath);
        osmLayer.WAY_PARAMS[rowIndex].setRenderColor(new GuiOsmConstants.FileTexturePaint(img,
            patternPath));
      } else {
        throw new IllegalArgumentException("unsupported value class=" + aValue.getClass().getName() + " for ("
            + rowIndex + ',' + columnIndex + ')');
      }
      osmLayer.regenerateAndRepaint();
      return;
    case 3:
      // A null value restores Float.MAX_VALUE, the no-limit marker that getValueAt shows as an
      // empty cell. Any other value is cast to Float.
      if (null != aValue)
        osmLayer.WAY_PARAMS[rowIndex].setMaxLineZoom(((Float) aValue) * 20 * DistanceUnit.METER.from(YAAC.getDistanceUnit()));
      else
        osmLayer.WAY_PARAMS[rowIndex].setMaxLineZoom(Float.MAX_VALUE);
      osmLayer.regenerateAndRepaint();
      return;
    case 4:
      if (null != aValue)
        osmLayer.WAY_PARAMS[rowIndex].setMaxLabelZoom(((Float) aValue) * 20 * DistanceUnit.METER.from(YAAC.getDistanceUnit()));
      else
        osmLayer.WAY_PARAMS[rowIndex].setMaxLabelZoom(Float.MAX_VALUE);
      osmLayer.regenerateAndRepaint();
      return;
    case 5:
      // Visibility is handed to the layer with the row index, the same source getValueAt reads for
      // column 5.
      final Boolean isVisible = (Boolean) aValue;
      osmLayer.setShowLayer(isVisible, rowIndex);
      return;
    default:
      throw new IndexOutOfBoundsException("columnIndex not between 0 and " + (COLUMN_CLASSES.length - 1)
          + ", but " + columnIndex);
    }
  }

}
