package org.belbera.yaac.gui.osm;

import java.util.prefs.Preferences;

import javax.swing.table.AbstractTableModel;

import org.belbera.util.DistanceUnit;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.gui.GeographicalMap;
import org.belbera.yaac.osm.Place;
import org.belbera.yaac.util.EnumNameLocalizer;

/**
 * Table of the kinds of place with the zoom level up to which their names are drawn, shown like
 * the way zoom levels of the layer selector and kept as keys "Place.NAME" of preference node
 * WayTypeLayers.
 */
public class PlaceTableModel extends AbstractTableModel {
  private static final long serialVersionUID = 1L;
  private static final Place[] PLACES = Place.values();
  private final transient GeographicalMap map;

  /**
   * @param map the map whose OSM layer labels the places
   */
  public PlaceTableModel(final GeographicalMap map) {
    this.map = map;
  }

  @Override
  public int getRowCount() {
    return PLACES.length;
  }

  @Override
  public int getColumnCount() {
    return 2;
  }

  @Override
  public String getColumnName(final int column) {
    return YAAC.getMsg(0 == column ? "LayerSelection.placeType" : "LayerSelection.labelZoomLevel");
  }

  @Override
  public Class<?> getColumnClass(final int column) {
    return 0 == column ? String.class : Float.class;
  }

  @Override
  public boolean isCellEditable(final int row, final int column) {
    return 1 == column;
  }

  @Override
  public Object getValueAt(final int row, final int column) {
    if (0 == column) {
      return EnumNameLocalizer.getLocalizedName(PLACES[row]);
    }
    return 0.05F * YAAC.getDistanceUnit().from(DistanceUnit.METER) * map.getOSMLayer().getPlaceZoomLevel(PLACES[row]);
  }

  @Override
  public void setValueAt(final Object value, final int row, final int column) {
    if (1 != column) {
      return;
    }
    final Preferences node = YAAC.getPreferences().node("WayTypeLayers");
    if (null == value) {
      node.remove("Place." + PLACES[row].name());
    } else {
      node.putFloat("Place." + PLACES[row].name(), ((Float) value) * 20 * DistanceUnit.METER.from(YAAC.getDistanceUnit()));
    }
    final OSMLayer osmLayer = map.getOSMLayer();
    osmLayer.initializePlaceZoomLevels();
    osmLayer.startRegenerate();
    fireTableRowsUpdated(row, row);
  }
}
