package org.belbera.yaac.gui;

import java.util.Map;

import javax.swing.table.AbstractTableModel;

import org.belbera.ax25.AX25Callsign;
import org.belbera.ax25.AX25Stack;
import org.belbera.ax25.ConnState;
import org.belbera.yaac.YAAC;

/**
 * model for a table containing active stream connections.
 */
public class ConnectionModel extends AbstractTableModel implements ColumnSizingTableModel {

  // <editor-fold defaultstate="collapsed" desc="constants">
  private static final Class<?>[] COLUMN_CLASSES = {
      // 0 source
      AX25Callsign.class,
      // 1 destination
      AX25Callsign.class,
      // 2 state
      String.class
  };
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="private fields">
  /** localized column names. */
  private final String[] COLUMN_NAMES = new String[COLUMN_CLASSES.length];
  /** source address mapped to destination mapped to connection state. */
  private transient Map<AX25Callsign, Map<AX25Callsign, ConnState>> connMap;
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="constructors and initialization">

  /**
   * create the model.
   */
  public ConnectionModel() {
    this.connMap = AX25Stack.getInstance().getConnectionMap();
    for (int i = 0; i < COLUMN_CLASSES.length; i++) {
      COLUMN_NAMES[i] = YAAC.getMsg("Connections." + i);
    }
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="implementation of TableModel interface">

  /** {@inheritDoc} */
  @Override
  public int getColumnCount() {
    return COLUMN_CLASSES.length;
  }

  /** {@inheritDoc} */
  @Override
  public Class<?> getColumnClass(final int columnIndex) {
    return COLUMN_CLASSES[columnIndex];
  }

  /** {@inheritDoc} */
  @Override
  public String getColumnName(final int column) {
    return COLUMN_NAMES[column];
  }

  /** {@inheritDoc} */
  @Override
  public int getRowCount() {
    int count = 0;
    for (final Map<AX25Callsign, ConnState> dstMap : connMap.values()) {
      count += dstMap.size();
    }
    return count;
  }

  /** {@inheritDoc} */
  @Override
  public Object getValueAt(final int rowIndex, final int columnIndex) {
    // walk the nested maps in order to find the requested row
    int count = -1;
    for (final Map.Entry<AX25Callsign, Map<AX25Callsign, ConnState>> srcMapEntry : connMap.entrySet()) {
      for (final Map.Entry<AX25Callsign, ConnState> dstMapEntry : srcMapEntry.getValue().entrySet()) {
        count++;
        if (count == rowIndex) {
          switch (columnIndex) {
            case 0:
              return srcMapEntry.getKey();
            case 1:
              return dstMapEntry.getKey();
            case 2:
              return dstMapEntry.getValue().toString();
            default:
              throw new IndexOutOfBoundsException("columnIndex=" + columnIndex + " not between 0 and " + (COLUMN_CLASSES.length - 1));
          }
        }
      }
    }
    throw new IndexOutOfBoundsException("invalid rowIndex=" + rowIndex + ", not between 0 and " + (getRowCount() - 1));
  }

  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="implementation of ColumnSizingTableModel interface">

  /** {@inheritDoc} */
  @Override
  public int getColumnWidth(final int columnIndex) {
    return 140;
  }

  /** {@inheritDoc} */
  @Override
  public boolean isSizeToFit(final int columnIndex) {
    return false;
  }


  // </editor-fold>
}
