package org.belbera.yaac.gui.osm;

import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.belbera.yaac.osm.AmenityType;
import org.belbera.yaac.osm.VisibleCtls;
import org.belbera.yaac.util.EnumNameLocalizer;

/**
 * Check boxes choosing which kinds of point of interest the OSM layer draws; the choices are kept
 * as keys "POI.NAME" of the given preference node.
 */
public class POIVisibilityPanel extends JPanel {
  private static final long serialVersionUID = 1L;

  /**
   * @param osmLayer the layer drawing the points of interest
   * @param visibleCtls the layer's visibility choices
   * @param wayTypeNode preference node WayTypeLayers
   */
  public POIVisibilityPanel(final OSMLayer osmLayer, final VisibleCtls visibleCtls, final Preferences wayTypeNode) {
    super(new java.awt.BorderLayout());
    final JPanel boxes = new JPanel(new GridLayout(0, 3));
    for (final AmenityType at : AmenityType.values()) {
      final JCheckBox cb = new JCheckBox(EnumNameLocalizer.getLocalizedName(at), visibleCtls.isVisible(at));
      cb.addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(final ItemEvent e) {
          final boolean visible = cb.isSelected();
          visibleCtls.setVisible(at, visible);
          wayTypeNode.putBoolean("POI." + at.name(), visible);
          osmLayer.regenerateAndRepaint();
        }
      });
      boxes.add(cb);
    }
    add("Center", new JScrollPane(boxes));
  }
}
