package org.belbera.yaac.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.EventObject;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.gui.table.PaintRenderer;
import org.belbera.yaac.srtm.SRTMTileManager;

/**
 * Table model/table cell editor to configure YAAC's TopoLayer
 */
@SuppressWarnings({ "JDialogRequiresDefaultButton" })
public class TopoLevelEditor extends JPanel implements TableModel, TableCellEditor {
	private static final Class[] COLUMN_CLASSES = { Integer.class, Color.class };
	private final String[] COLUMN_NAMES = new String[COLUMN_CLASSES.length];
	private final ChangeEvent changeEvent = new ChangeEvent(this);

	private final TopoLayer topoLayer;
	private final transient ArrayList<TableModelListener> listeners = new ArrayList<TableModelListener>();
	private final transient ArrayList<CellEditorListener> cellEditorListeners = new ArrayList<CellEditorListener>();
	private JPanel pColorChooser;
	private JColorChooser colorChooser;
	transient JDialog displayWindow = null;
	transient int rowBeingEdited = -1;
	// 3 arc-seconds expressed in degrees, the spacing of elevation cells
	private static final double ARCSEC_3 = 0.0008333333333333334;

	public TopoLevelEditor(TopoLayer topoLayer) {
		super(new GridBagLayout());
		this.topoLayer = topoLayer;

		COLUMN_NAMES[0] = YAAC.getMsg("TopoLevelEditor.0");
		COLUMN_NAMES[1] = YAAC.getMsg("TopoLevelEditor.1");

		final JTable table = new JTable(this);
		table.setDefaultRenderer(Color.class, new PaintRenderer());
		table.getColumnModel().getColumn(1).setCellEditor(this);
		table.setPreferredScrollableViewportSize(new Dimension(250, 200));
		add(new JScrollPane(table), makeGBC(0, 0));

		// set up color chooser for later use
		pColorChooser = new JPanel(new BorderLayout());
		pColorChooser.add("Center", colorChooser = new JColorChooser());
		JPanel footer = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JButton bSave;
		footer.add(bSave = new JButton(YAAC.getMsg("button.Save")));
		bSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stopCellEditing();
			}
		});
		JButton bCancel;
		footer.add(bCancel = new JButton(YAAC.getMsg("button.Cancel")));
		bCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelCellEditing();
			}
		});
		pColorChooser.add("South", footer);
		pColorChooser.setBorder(new LineBorder(Color.BLACK));

		JPanel p = new JPanel();
		p.setBorder(new TitledBorder(YAAC.getMsg("TopoLevelEditor.contourSpacing")));
		p.add(new JLabel(YAAC.getMsg("TopoLevelEditor.contourInterval")));
		final SpinnerNumberModel snm = new SpinnerNumberModel(topoLayer.getQuantizedScale(), 5, 1000, 10);
		p.add(new JSpinner(snm));
		snm.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				TopoLevelEditor.this.topoLayer.setQuantizedScale(snm.getNumber().intValue());
			}
		});
		add(p, makeGBC(0, 1));

		p = new JPanel();
		JButton bHiContrast = new JButton(YAAC.getMsg("TopoLevelEditor.hiContrast"));
		p.add(bHiContrast);
		bHiContrast.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				short minElevation = Short.MAX_VALUE;
				short maxElevation = Short.MIN_VALUE;
				double minLat = ((int)(topoLayer.getBottomLatitude() / ARCSEC_3)) * ARCSEC_3;
				double maxLat = ((int)(topoLayer.getTopLatitude() / ARCSEC_3)) * ARCSEC_3;
				double minLon = ((int)(topoLayer.getLeftLongitude() / ARCSEC_3)) * ARCSEC_3;
				double maxLon = ((int)(topoLayer.getRightLongitude() / ARCSEC_3)) * ARCSEC_3;
				if (maxLon < minLon) {
					maxLon += 360.0;
				}
				SRTMTileManager mgr = SRTMTileManager.getInstance();
				int numCells = 0;
				double lon;
				for (double unwrappedLon = minLon; unwrappedLon <= maxLon; unwrappedLon += ARCSEC_3) {
					if (unwrappedLon >= 180.0) {
						lon = unwrappedLon - 360.0;
					} else {
						lon = unwrappedLon;
					}
					for (double lat = minLat; lat <= maxLat; lat += ARCSEC_3) {
						short elev = mgr.getElevation(lat, lon);
						if (elev != Short.MIN_VALUE) {
							numCells++;
							if (elev < minElevation) {
								minElevation = elev;
							}
							if (elev > maxElevation) {
								maxElevation = elev;
							}
						}
					}
				}
				if (0 == numCells) return; // no elevation data in view
				TopoLayer.ElevationColor[] colors = topoLayer.getElevationColors();
				int stepSize = (maxElevation - minElevation) / (colors.length - 1);
				System.out.println("for (" + minLat + ',' + minLon + ")-(" + maxLat + ',' + maxLon + ") got elevation span " + minElevation + " to " + maxElevation + " across " + numCells + " cells");
				System.out.println("  step size=" + stepSize);
				for (int i = 0; i < colors.length; i++) {
					colors[i].elevation = minElevation + (i * stepSize);
				}
				int scaleStep = stepSize / 4;
				if (scaleStep < 10) {
					scaleStep = 10;
				} else {
					scaleStep = (scaleStep / 10) * 10;
				}
				topoLayer.setQuantizedScale(scaleStep);
				snm.setValue(scaleStep);
				fireTableModelEvent(new TableModelEvent(TopoLevelEditor.this, 0, getRowCount() - 1, 0, TableModelEvent.UPDATE));
				topoLayer.repaint();
			}
		});
		JButton bReset = new JButton(YAAC.getMsg("button.RestoreDefaults"));
		p.add(bReset);
		bReset.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				TopoLevelEditor.this.topoLayer.resetElevationColors();
				fireTableModelEvent(new TableModelEvent(TopoLevelEditor.this));
				snm.setValue(40);
				topoLayer.setQuantizedScale(40);
				topoLayer.repaint();
			}
		});
		JButton bClose = new JButton(YAAC.getMsg("button.Close"));
		p.add(bClose);
		bClose.addActionListener(new CloseWindowCommandListener(bClose));
		add(p, makeGBC(0, 2));
	}

	private static GridBagConstraints makeGBC(int x, int y) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = x;
		gbc.gridy = y;
		return gbc;
	}

	/**
	 * Returns the number of rows in the model. A <code>JTable</code> uses this method to determine how many rows it
	 * should display. This method should be quick, as it is called frequently during rendering.
	 *
	 * @return the number of rows in the model
	 * @see #getColumnCount
	 */
	public int getRowCount() {
		return topoLayer.getElevationColors().length;
	}

	/**
	 * Returns the number of columns in the model. A <code>JTable</code> uses this method to determine how many columns
	 * it should create and display by default.
	 *
	 * @return the number of columns in the model
	 * @see #getRowCount
	 */
	public int getColumnCount() {
		return COLUMN_CLASSES.length;
	}

	/**
	 * Returns the name of the column at <code>columnIndex</code>. This is used to initialize the table's column header
	 * name. Note: this name does not need to be unique; two columns in a table can have the same name.
	 *
	 * @param columnIndex the index of the column
	 * @return the name of the column
	 */
	public String getColumnName(int columnIndex) {
		return COLUMN_NAMES[columnIndex];
	}

	/**
	 * Returns the most specific superclass for all the cell values in the column. This is used by the
	 * <code>JTable</code> to set up a default renderer and editor for the column.
	 *
	 * @param columnIndex the index of the column
	 * @return the common ancestor class of the object values in the model.
	 */
	public Class<?> getColumnClass(int columnIndex) {
		return COLUMN_CLASSES[columnIndex];
	}

	/**
	 * Returns true if the cell at <code>rowIndex</code> and <code>columnIndex</code> is editable. Otherwise,
	 * <code>setValueAt</code> on the cell will not change the value of that cell.
	 *
	 * @param rowIndex    the row whose value to be queried
	 * @param columnIndex the column whose value to be queried
	 * @return true if the cell is editable
	 * @see #setValueAt
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return true;
	}

	/**
	 * Returns the value for the cell at <code>columnIndex</code> and <code>rowIndex</code>.
	 *
	 * @param rowIndex    the row whose value is to be queried
	 * @param columnIndex the column whose value is to be queried
	 * @return the value Object at the specified cell
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		TopoLayer.ElevationColor elevationColor = topoLayer.getElevationColors()[rowIndex];
		switch (columnIndex) {
			case 0:
				return elevationColor.elevation;
			case 1:
				return new Color(elevationColor.rgb);
		}
		throw new IndexOutOfBoundsException("columnIndex=" + columnIndex);
	}

	/**
	 * Sets the value in the cell at <code>columnIndex</code> and <code>rowIndex</code> to <code>aValue</code>.
	 *
	 * @param aValue      the new value
	 * @param rowIndex    the row whose value is to be changed
	 * @param columnIndex the column whose value is to be changed
	 */
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		switch (columnIndex) {
			case 0:
				topoLayer.setElevationColor(rowIndex, topoLayer.getElevationColors()[rowIndex].rgb, ((Integer)aValue).intValue());
				fireTableModelEvent(new TableModelEvent(this, rowIndex, rowIndex, 0, TableModelEvent.UPDATE));
				break;
			case 1:
				topoLayer.setElevationColor(rowIndex, ((Color)aValue).getRGB(), topoLayer.getElevationColors()[rowIndex].elevation);
				fireTableModelEvent(new TableModelEvent(this, rowIndex, rowIndex, 1, TableModelEvent.UPDATE));
				break;
			default:
				throw new IndexOutOfBoundsException("columnIndex=" + columnIndex);
		}
	}

	/**
	 * Adds a listener to the list that is notified each time a change to the data model occurs.
	 *
	 * @param l the TableModelListener
	 */
	public void addTableModelListener(TableModelListener l) {
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}

	/**
	 * Removes a listener from the list that is notified each time a change to the data model occurs.
	 *
	 * @param l the TableModelListener
	 */
	public void removeTableModelListener(TableModelListener l) {
		listeners.remove(l);
	}

	private void fireTableModelEvent(TableModelEvent evt) {
		for (TableModelListener l : listeners) {
			l.tableChanged(evt);
		}
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		colorChooser.setColor((Color)value);
		rowBeingEdited = row;
		return pColorChooser;
	}

	public Object getCellEditorValue() {
		return colorChooser.getColor();
	}

	public boolean isCellEditable(EventObject anEvent) {
		return true;
	}

	public boolean shouldSelectCell(EventObject anEvent) {
		return true;
	}

	public boolean stopCellEditing() {
		displayWindow.setVisible(false);
		displayWindow.dispose();
		setValueAt(colorChooser.getColor(), rowBeingEdited, 1);
		fireTableModelEvent(new TableModelEvent(this, rowBeingEdited, rowBeingEdited, 1, TableModelEvent.UPDATE));
		rowBeingEdited = -1;
		for (CellEditorListener l : new ArrayList<CellEditorListener>(cellEditorListeners)) {
			l.editingStopped(changeEvent);
		}
		return true;
	}

	public void cancelCellEditing() {
		if (displayWindow != null) {
			displayWindow.setVisible(false);
			displayWindow.dispose();
		}
		for (CellEditorListener l : new ArrayList<CellEditorListener>(cellEditorListeners)) {
			l.editingCanceled(changeEvent);
		}
		rowBeingEdited = -1;
	}

	public void addCellEditorListener(CellEditorListener l) {
		if (!cellEditorListeners.contains(l)) {
			cellEditorListeners.add(l);
		}
		if (displayWindow == null) {
			// Display the color chooser dialog
			displayWindow = new JDialog(SwingUtilities.getWindowAncestor(this), YAAC.getMsg("FillEditor.title"), Dialog.ModalityType.DOCUMENT_MODAL);
			displayWindow.setContentPane(pColorChooser);
			displayWindow.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			displayWindow.pack();
			displayWindow.addWindowListener(new WindowAdapter() {
				public void windowClosed(WindowEvent e) {
					cancelCellEditing();
					displayWindow = null;
				}
			});
			displayWindow.setVisible(true);
		}
	}

	public void removeCellEditorListener(CellEditorListener l) {
		cellEditorListeners.remove(l);
	}
}
