/*
 * Presents the stations that the WatchedStationsTracker singleton tracks as a table: a callsign
 * column plus boolean flag columns. Cells are read from, and written straight back to, the
 * tracker's WatchedStation objects. There is only one shared instance. It registers with the
 * tracker only while it has at least one listener, and the last column, for sounds, is hidden
 * unless setShowSoundsColumn enables it.
 */
package org.belbera.yaac.gui;

import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.core.FireTableModel;
import org.belbera.yaac.core.WatchedStationsTracker;

/**
 * TableModel for displaying the list of currently tracked stations.
 */
public class TrackedStationTableModel extends AbstractTableModel implements FireTableModel {
	/**
	 * The order here must match the case numbers in getValueAt and setValueAt; the sounds column
	 * is last so getColumnCount can hide it by dropping the final index.
	 */
	private static final Class[] COLUMN_CLASSES = {
		String.class,
		Boolean.class,
		Boolean.class,
		Boolean.class,
		Boolean.class,
		Boolean.class
	};
	/**
	 * Filled with localized headers by the private constructor, one per entry of COLUMN_CLASSES.
	 */
	private final String[] COLUMN_NAMES = new String[COLUMN_CLASSES.length];

	private final static WatchedStationsTracker wst = WatchedStationsTracker.getInstance();
	/**
	 * Static and shared by the one instance; while false, getColumnCount reports 5 columns instead
	 * of 6.
	 */
	private static boolean showSoundsColumn = false;

	private TrackedStationTableModel() {
		COLUMN_NAMES[0] = YAAC.getMsg("menu.View.TrackedStations.TrackedStation");
		COLUMN_NAMES[1] = YAAC.getMsg("menu.View.TrackedStations.DrawTrackStripe");
		COLUMN_NAMES[2] = YAAC.getMsg("menu.View.TrackedStations.KeepOnMap");
		COLUMN_NAMES[3] = YAAC.getMsg("menu.View.TrackedStations.DrawDoubleSized");
		COLUMN_NAMES[4] = YAAC.getMsg("menu.View.TrackedStations.HideLabel");
		COLUMN_NAMES[5] = YAAC.getMsg("menu.View.TrackedStations.MakeSounds");
	}

	/**
	 * Declared after the other static fields, so they are already initialized when the sole
	 * instance is built.
	 */
	private static final TrackedStationTableModel instance = new TrackedStationTableModel();

	@Override
	public int getRowCount() {
		// Rows are not cached; the count is asked from the tracker on each call, so it follows
		// additions and removals there.
		return wst.getSpecificallyTrackedCount();
	}

	@Override
	public int getColumnCount() {
		return showSoundsColumn ? COLUMN_CLASSES.length : COLUMN_CLASSES.length - 1;
	}

	@Override
	public Object getValueAt(int rowIndex, @SuppressWarnings({"NullableProblems"}) int columnIndex) {
		// Out-of-range rows throw instead of returning null, and the tracker is consulted again
		// rather than trusting getRowCount.
		if (rowIndex >= 0 && rowIndex < wst.getSpecificallyTrackedCount()) {
			WatchedStationsTracker.WatchedStation ws = wst.getWatchedStation(rowIndex);
			switch (columnIndex)
			{
				case 0:
					return ws.callsign;
				case 1:
					return Boolean.valueOf(ws.drawTrackStripe);
				case 2:
					return Boolean.valueOf(ws.keepOnMap);
				case 3:
					return Boolean.valueOf(ws.isDoubleSizeIcon);
				case 4:
					return Boolean.valueOf(ws.hideLabel);
				case 5:
					return Boolean.valueOf(ws.makeSounds);
				default:
					throw new IndexOutOfBoundsException("column " + columnIndex + " not between 0 and " +
							(COLUMN_CLASSES.length - 1));
			}
		} else {
			throw new IndexOutOfBoundsException();
		}
	}

	@Override
	public String getColumnName(int column) {
		return COLUMN_NAMES[column];
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return COLUMN_CLASSES[columnIndex];
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Column 0, the callsign, is read-only; every flag column can be toggled.
		return (columnIndex >= 1);
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		if (rowIndex >= 0 && rowIndex < wst.getSpecificallyTrackedCount()) {
			WatchedStationsTracker.WatchedStation ws = wst.getWatchedStation(rowIndex);
			boolean b;
			switch (columnIndex)
			{
				case 1:
					b = ((Boolean)aValue).booleanValue();
					// Only a real change fires an update and checkpoints the station; setting
					// drawTrackStripe to true when it is already true does neither.
					if (ws.drawTrackStripe != b) {
						ws.drawTrackStripe = b;
						fireTableCellUpdated(rowIndex, columnIndex);
						WatchedStationsTracker.checkpointWatchedStationChanges(ws);
					}
					break;
				case 2:
					b = ((Boolean)aValue).booleanValue();
					if (ws.keepOnMap != b) {
						ws.keepOnMap = b;
						fireTableCellUpdated(rowIndex, columnIndex);
						WatchedStationsTracker.checkpointWatchedStationChanges(ws);
					}
					break;
				case 3:
					b = ((Boolean)aValue).booleanValue();
					if (ws.isDoubleSizeIcon != b) {
						ws.isDoubleSizeIcon = b;
						fireTableCellUpdated(rowIndex, columnIndex);
						WatchedStationsTracker.checkpointWatchedStationChanges(ws);
					}
					break;
				case 4:
					b = ((Boolean)aValue).booleanValue();
					if (ws.hideLabel != b) {
						ws.hideLabel = b;
						fireTableCellUpdated(rowIndex, columnIndex);
						WatchedStationsTracker.checkpointWatchedStationChanges(ws);
					}
					break;
				case 5:
					b = ((Boolean)aValue).booleanValue();
					if (ws.makeSounds != b) {
						ws.makeSounds = b;
						fireTableCellUpdated(rowIndex, columnIndex);
						WatchedStationsTracker.checkpointWatchedStationChanges(ws);
					}
					break;
				default:
					throw new IndexOutOfBoundsException("column " + columnIndex + " not between 0 and " +
							(COLUMN_CLASSES.length - 1));
			}
		} else {
			throw new IndexOutOfBoundsException("row " + rowIndex + " not between 0 and " +
					(wst.getSpecificallyTrackedCount() - 1));
		}
	}

	@Override
	public void addTableModelListener(TableModelListener l) {
		// Checked before super adds the listener, so a length of 0 means this is the first
		// listener and the model starts receiving tracker refreshes.
		if (getTableModelListeners().length == 0) {
			wst.addFireTableModel(this);
		}
		super.addTableModelListener(l);
	}

	@Override
	public void removeTableModelListener(TableModelListener l) {
		super.removeTableModelListener(l);
		// Checked after super removes the listener, so 0 means the last one just left and the
		// tracker stops notifying this model.
		if (getTableModelListeners().length == 0) {
			wst.removeFireTableModel(this);
		}
	}

	public static TableModel getTrackedStationTableModel() {
		return instance;
	}

	public static void setShowSoundsColumn(boolean showSoundsColumn) {
		if (TrackedStationTableModel.showSoundsColumn != showSoundsColumn) {
			TrackedStationTableModel.showSoundsColumn = showSoundsColumn;
			// A structure change makes the table rebuild its columns, showing or dropping the
			// sounds column; unchanged values fire nothing.
			instance.fireTableStructureChanged();
		}
	}
}
