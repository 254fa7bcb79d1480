/*
 * Shows one GPS source as caption/value rows above a satellite table. The two listener methods may
 * be called off the Swing event thread, so each only queues a Runnable with invokeLater; showFix,
 * the date format and the table model are then touched only on the event thread. For the local GPS
 * (no source name) the constructor also shows the distributor's current fix at once, if it has a
 * timestamp, so the labels aren't empty until the next update. Every caption and column header is
 * looked up in the message bundle passed to the constructor.
 */
package org.belbera.yaac.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.belbera.gps.GpsFix;
import org.belbera.gps.SatelliteCatalog;
import org.belbera.yaac.gps.GPSDistributor;
import org.belbera.yaac.gps.GpsDataListener;
import org.belbera.yaac.util.LatLonFormatter;

/**
 * Shows the state of one GPS source: its latest fix (quality, position, altitude, speed, course,
 * time and the local clock's offset from GPS time) and a table of the satellites in view. The
 * updates may come from any thread; they are shown on the GUI thread.
 */
public class GPSStatusPane extends JPanel implements GpsDataListener
{
    private static final long serialVersionUID = 1L;

    /**
     * Resource keys of the column headers, in column order; getColumnCount uses this length, and
     * index 4 (Used) is the one Boolean column in getColumnClass and getValueAt.
     */
    private static final String[] COLUMN_KEYS = { "GPSStatus.PRN", "GPSStatus.Elevation", "GPSStatus.Azimuth",
        "GPSStatus.SNR", "GPSStatus.Used" };

    private final ResourceBundle msgBundle;
    private final JLabel lQuality, lLatitude, lLongitude, lAltitude, lSpeed, lCourse, lTime, lClockOffset;
    private final SatelliteTableModel satModel = new SatelliteTableModel();
    private final LatLonFormatter latFormatter = new LatLonFormatter(true, true, LatLonFormatter.Format.DDMM_MM);
    private final LatLonFormatter lonFormatter = new LatLonFormatter(false, true, LatLonFormatter.Format.DDMM_MM);
    /** used on the GUI thread only */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS 'UTC'", Locale.ENGLISH);

    /**
     * The satellites in view, one row each.
     */
    private class SatelliteTableModel extends AbstractTableModel
    {
        private static final long serialVersionUID = 1L;

        /**
         * Starts empty so the table has no rows before the first satellite update; setSatellites
         * replaces the whole list.
         */
        private List<SatelliteCatalog.Satellite> satellites = new ArrayList<SatelliteCatalog.Satellite>();

        void setSatellites(List<SatelliteCatalog.Satellite> satellites)
        {
            this.satellites = satellites;
            // Makes the JTable re-read the row count and every cell, since the new list may have a
            // different length.
            fireTableDataChanged();
        }

        @Override
        public int getRowCount()
        {
            return satellites.size();
        }

        @Override
        public int getColumnCount()
        {
            return COLUMN_KEYS.length;
        }

        @Override
        public String getColumnName(int column)
        {
            // The header text is fetched from the bundle each time the table asks, by the key at
            // that column index.
            return msgBundle.getString(COLUMN_KEYS[column]);
        }

        @Override
        public Class<?> getColumnClass(int column)
        {
            // A Boolean column class makes JTable draw column 4 as a check box; the others are
            // shown as numbers.
            return column == 4 ? Boolean.class : Integer.class;
        }

        @Override
        public Object getValueAt(int row, int column)
        {
            // row is below getRowCount, so it indexes the current list.
            SatelliteCatalog.Satellite sat = satellites.get(row);
            switch (column)
            {
                case 0:
                    return Integer.valueOf(sat.prn);
                case 1:
                    return Integer.valueOf(sat.elevation);
                case 2:
                    return Integer.valueOf(sat.azimuth);
                // A null SNR value is drawn by JTable as an empty cell.
                case 3:
                    // not tracked: no SNR
                    return sat.snr < 0 ? null : Integer.valueOf(sat.snr);
                // Columns 0 to 3 are handled above, so this branch is column 4, the Used flag.
                default:
                    return Boolean.valueOf(sat.used);
            }
        }
    }

    /**
     * Build the pane.
     *
     * @param msgBundle the message bundle for the labels
     * @param sourceName name of the remote source shown, or null for the local GPS
     */
    public GPSStatusPane(ResourceBundle msgBundle, String sourceName)
    {
        super(new BorderLayout());
        this.msgBundle = msgBundle;
        // Without this SimpleDateFormat would use the default zone, and the text would not match
        // its literal 'UTC' suffix.
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        JPanel p = new JPanel(new GridBagLayout());
        addRow(p, 0, "GPSStatus.Source", new JLabel(null == sourceName ? msgBundle.getString("GPSDialog.localGPS") : sourceName));
        addRow(p, 1, "GPSStatus.Quality", lQuality = new JLabel());
        addRow(p, 2, "GPSStatus.Latitude", lLatitude = new JLabel());
        addRow(p, 3, "GPSStatus.Longitude", lLongitude = new JLabel());
        addRow(p, 4, "GPSStatus.Altitude", lAltitude = new JLabel());
        addRow(p, 5, "GPSStatus.Speed", lSpeed = new JLabel());
        addRow(p, 6, "GPSStatus.Course", lCourse = new JLabel());
        addRow(p, 7, "GPSStatus.Time", lTime = new JLabel());
        addRow(p, 8, "GPSStatus.ClockOffset", lClockOffset = new JLabel());
        add(p, BorderLayout.NORTH);
        JTable table = new JTable(satModel);
        // About 16 rows high; e.g. with a row height of 16 px the viewport is 360 by 256 px.
        table.setPreferredScrollableViewportSize(new Dimension(360, 16 * table.getRowHeight()));
        add(new JScrollPane(table), BorderLayout.CENTER);
        if (null == sourceName)
        {
            GpsFix fix = GPSDistributor.getInstance().getCurrentFix();
            // A timestamp of 0 or less means no fix yet; the labels then stay empty.
            if (fix.timestamp > 0)
            {
                showFix(fix);
            }
        }
    }

    /**
     * Puts the caption right-aligned in column 0 and the value left-aligned in column 1; weightx
     * 1.0 gives all spare width to the value column, so the captions line up against the values.
     */
    private void addRow(JPanel p, int row, String key, JLabel value)
    {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets = new Insets(1, 5, 1, 5);
        JLabel l = new JLabel(msgBundle.getString(key));
        l.setLabelFor(value);
        p.add(l, gbc);
        // The clone keeps gridy and insets while the column and anchor change for the value.
        gbc = (GridBagConstraints)gbc.clone();
        gbc.gridx = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 1.0;
        p.add(value, gbc);
    }

    private void showFix(GpsFix fix)
    {
        // The key is built from the enum constant's name, e.g. a constant X gives
        // "GPSStatus.quality.X"; a constant without a key makes getString throw
        // MissingResourceException.
        lQuality.setText(msgBundle.getString("GPSStatus.quality." + fix.quality.name()));
        // Locale.ENGLISH keeps a decimal point whatever the user's locale; e.g. 48.5 shows as
        // "48.500000°" followed by the formatted text in parentheses.
        lLatitude.setText(String.format(Locale.ENGLISH, "%.6f\u00b0 (%s)", fix.latitude, latFormatter.format(fix.latitude)));
        lLongitude.setText(String.format(Locale.ENGLISH, "%.6f\u00b0 (%s)", fix.longitude, lonFormatter.format(fix.longitude)));
        lAltitude.setText(String.format(Locale.ENGLISH, "%.1f m", fix.amslM));
        // A negative speed marks speed and course as unknown, so both labels show "-".
        lSpeed.setText(fix.speed < 0 ? "-" : String.format(Locale.ENGLISH, "%.1f kt", fix.speed));
        lCourse.setText(fix.speed < 0 ? "-" : String.format(Locale.ENGLISH, "%.0f\u00b0", fix.bearing));
        lTime.setText(fix.timestamp > 0 ? timeFormat.format(new Date(fix.timestamp)) : "-");
        // The difference is in milliseconds; e.g. -1250 shows as "-1.250 s", and the sign is
        // always printed.
        lClockOffset.setText(fix.timestamp > 0 ? String.format(Locale.ENGLISH, "%+.3f s", fix.localToGpsClockDiff / 1000.0) : "-");
    }

    /**
     * Show a new fix of this pane's source.
     *
     * @see org.belbera.yaac.gps.GpsDataListener#gpsDataUpdated(org.belbera.yaac.gps.GPSDistributor, org.belbera.gps.GpsFix, boolean, java.lang.String)
     */
    @Override
    public void gpsDataUpdated(GPSDistributor distributor, final GpsFix currentFix, boolean isLocal, String source)
    {
        // The distributor, isLocal and source are ignored, so the pane shows every fix it is sent,
        // whatever its source.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                showFix(currentFix);
            }
        });
    }

    /**
     * Show the satellites this pane's source sees.
     *
     * @see org.belbera.yaac.gps.GpsDataListener#satDataUpdated(org.belbera.yaac.gps.GPSDistributor, org.belbera.gps.SatelliteCatalog, boolean, java.lang.String)
     */
    @Override
    public void satDataUpdated(GPSDistributor distributor, final SatelliteCatalog satCatalog, boolean isLocal, String source)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // getSatellites is called when the Runnable runs on the event thread, not when the
                // update arrives.
                satModel.setSatellites(satCatalog.getSatellites());
            }
        });
    }
}
