/*
 * Builds the wizard card that edits the beacon settings object obtained from YAAC.getBeaconData().
 * Every control starts from that object's current values. Each listener writes its change straight
 * back into the object and then persists the whole object through saveBeaconToPreferences, so
 * there is no separate apply step. Rows for GPS position, weather and PHG appear only when
 * PortManager reports a preferred connector for the matching capability code. The enable checkbox
 * also starts or cancels beacon transmission.
 */
package org.belbera.yaac.gui.configwizard;

import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.prefs.BackingStoreException;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.core.ErrorLogger;
import org.belbera.yaac.gui.genericwizard.AbstractWizardCard;
import org.belbera.yaac.io.BeaconData;
import org.belbera.yaac.io.PortManager;

/**
 * Set up the data for the beacon transmission
 */
public class ConfigBeacon extends AbstractWizardCard {
    /**
     * The PHG labels and selectors are fields rather than locals because the PHG checkbox listener
     * toggles all eight together. They stay null when the PHG row is not built.
     */
    private JLabel lPower;
    private JComboBox cbPower;
    private JLabel lHeight;
    private JComboBox cbHeight;
    private JLabel lGain;
    private JComboBox cbGain;
    private JLabel lDirectionality;
    private JComboBox cbDirectionality;
    
    /**
     * The settings object that every listener below mutates and that saveBeaconToPreferences
     * writes out.
     */
    private BeaconData beaconData;
    
    /**
     * Constructor
     */
    public ConfigBeacon() {
        super(new GridBagLayout());
        
        ResourceBundle msgBundle = YAAC.getMsgBundle();
        
        beaconData = YAAC.getBeaconData();
        
        final JCheckBox cbEnableBeacon = new JCheckBox(msgBundle.getString("configure.tab.Beacon.Enable"), beaconData.enabled);
        add(cbEnableBeacon, makeGBC(0, 0));
        cbEnableBeacon.addItemListener(
                new ItemListener() {

                    public void itemStateChanged(ItemEvent e) {
                        // The flag is stored first. Enabling then resets the transmit counter and
                        // queues a transmission, while disabling cancels a pending one.
                        beaconData.enabled = cbEnableBeacon.isSelected();
                        saveBeaconToPreferences();
                        if (beaconData.enabled) {
                            beaconData.resetTransmitCount();
                            beaconData.queueForTransmission();
                        } else beaconData.cancelTransmission();
                    }
                }
        );
        
        // the "use GPS data for position" checkbox is only offered when a GPS-capable connector is configured
        if (null != PortManager.getPreferredConnector(8)) {
            final JCheckBox cbUseGps = new JCheckBox(msgBundle.getString("configure.tab.Beacon.UseGPS"), beaconData.useGpsForPosition);
            add(cbUseGps, makeGBC(0, 1));
            cbUseGps.addItemListener(
                    new ItemListener() {

                        public void itemStateChanged(ItemEvent e) {
                            beaconData.useGpsForPosition = cbUseGps.isSelected();
                            saveBeaconToPreferences();
                        }
                    }
            );
        }
        
        // weather capability must be configured!
        if (null != PortManager.getPreferredConnector(64)) {
            final JCheckBox cbReportWeather = new JCheckBox(msgBundle.getString("configure.tab.Beacon.ReportWeather"), beaconData.useWeather);
            add(cbReportWeather, makeGBC(0, 2));
            cbReportWeather.addItemListener(
                    new ItemListener() {
                        
                        public void itemStateChanged(ItemEvent e) {
                            beaconData.useWeather = cbReportWeather.isSelected();
                            saveBeaconToPreferences();
                        }
                    }
            );
        }
        
        // PHG settings are only offered when a connector with the matching capability is configured
        if (PortManager.getPreferredConnector(129) != null) {
            final JPanel pRow = new JPanel(new FlowLayout(FlowLayout.LEADING, 4, 0));
            // add checkbox that tells us to include antenna descriptor in beacon
            final JCheckBox cbShowPHG = new JCheckBox(msgBundle.getString("configure.tab.Beacon.PHG"), beaconData.showPHG);
            pRow.add(cbShowPHG);
            cbShowPHG.addItemListener(
                    new ItemListener() {
                        
                        public void itemStateChanged(ItemEvent e) {
                            beaconData.showPHG = cbShowPHG.isSelected();
                            // The fields read here are assigned further down in this constructor.
                            // That is enough because this listener can only fire after
                            // construction has finished and the row is on screen.
                            lPower.setEnabled(beaconData.showPHG);
                            lHeight.setEnabled(beaconData.showPHG);
                            lGain.setEnabled(beaconData.showPHG);
                            lDirectionality.setEnabled(beaconData.showPHG);
                            cbPower.setEnabled(beaconData.showPHG);
                            cbHeight.setEnabled(beaconData.showPHG);
                            cbGain.setEnabled(beaconData.showPHG);
                            cbDirectionality.setEnabled(beaconData.showPHG);
                            saveBeaconToPreferences();
                        }
                    }
            );
            
            // --POWER
            pRow.add(lPower = new JLabel(msgBundle.getString("configure.tab.Beacon.Power")));
            Vector<String> powerVec = new Vector<String>();
            powerVec.add("QRP");
            // The index maps to the shown value: index 0 is QRP and index i shows i squared. So
            // index 3 shows 9 and the last entry, index 15, shows 225. Only the index is stored in
            // beaconData.power, never the shown number.
            for (int i = 1; i < 16; ++i) powerVec.add(Integer.toString(i*i));
            pRow.add(cbPower = new JComboBox(powerVec));
            lPower.setLabelFor(cbPower);
            cbPower.setEditable(false);
            cbPower.setEnabled(beaconData.showPHG);
            // The selection is set before the listener is attached, so loading the stored value
            // does not trigger a save. A stored index outside 0..15 makes JComboBox throw
            // IllegalArgumentException.
            cbPower.setSelectedIndex(beaconData.power);
            cbPower.addItemListener(
                    new ItemListener() {
                        public void itemStateChanged(ItemEvent e) {
                            // JComboBox reports both the deselected and the newly selected item,
                            // so this runs twice per change, each time storing the same current
                            // index.
                            beaconData.power = (byte)cbPower.getSelectedIndex();
                            saveBeaconToPreferences();
                        }
                    }
            );
            
            // --HEIGHT
            pRow.add(lHeight = new JLabel(msgBundle.getString("configure.tab.Beacon.Height")));
            Vector<Integer> heightVec = new Vector<Integer>();
            // Heights double from 10: index 0 shows 10, index 3 shows 80 and index 9 shows 5120.
            // As with power, only the index is kept.
            for (int i = 0; i < 10; ++i) heightVec.add(10 * (1<<i));
            pRow.add(cbHeight = new JComboBox(heightVec));
            lHeight.setLabelFor(cbHeight);
            cbHeight.setEditable(false);
            cbHeight.setEnabled(beaconData.showPHG);
            // As with power, the selection is set before the listener so that loading does not
            // save. The stored height must lie in 0..9.
            cbHeight.setSelectedIndex(beaconData.height);
            cbHeight.addItemListener(
                    new ItemListener() {
                        public void itemStateChanged(ItemEvent e) {
                            beaconData.height = (byte)cbHeight.getSelectedIndex();
                            saveBeaconToPreferences();
                        }
                    }
            );

            // --GAIN
            pRow.add(lGain = new JLabel(msgBundle.getString("configure.tab.Beacon.Gain")));
            Vector<Integer> gainVec = new Vector<Integer>();
            // Here the index and the shown value coincide, 0 through 9, so the stored gain reads
            // the same either way.
            for (int i = 0; i < 10; ++i) gainVec.add(i);
            pRow.add(cbGain = new JComboBox(gainVec));
            lGain.setLabelFor(cbGain);
            cbGain.setEditable(false);
            cbGain.setEnabled(beaconData.showPHG);
            cbGain.setSelectedIndex(beaconData.gain);
            cbGain.addItemListener(
                    new ItemListener() {
                        public void itemStateChanged(ItemEvent e) {
                            beaconData.gain = (byte)cbGain.getSelectedIndex();
                            saveBeaconToPreferences();
                        }
                    }
            );

            // --DIRECTIONALITY
            pRow.add(lDirectionality = new JLabel(msgBundle.getString("configure.tab.Beacon.Direction")));
            // The choices come from BeaconData.DIRECTIVITY, and the stored value is the index into
            // that array. The saved index therefore must stay within that array's length.
            pRow.add(cbDirectionality = new JComboBox(BeaconData.DIRECTIVITY));
            lDirectionality.setLabelFor(cbDirectionality);
            cbDirectionality.setEditable(false);
            cbDirectionality.setEnabled(beaconData.showPHG);
            cbDirectionality.setSelectedIndex(beaconData.directionality);
            cbDirectionality.addItemListener(
                    new ItemListener() {
                        public void itemStateChanged(ItemEvent e) {
                            beaconData.directionality = (byte)cbDirectionality.getSelectedIndex();
                            saveBeaconToPreferences();
                        }
                    }
            );
            
            // The PHG row occupies grid row 3. The fixed row numbers keep the rows in order
            // whether or not the optional ones above are present.
            add(pRow, makeGBC(0, 3));
        }

        // fixed position in decimal degrees (north and east positive), sent when no GPS position is
        // used; a value that is not a number or out of range puts back the stored position
        final JPanel pPosition = new JPanel(new FlowLayout(FlowLayout.LEADING));
        // Double.toString yields text such as 45.5 or 1.0E-4, which Double.parseDouble in the
        // focus listener accepts back unchanged.
        final JTextField tfLatitude = new JTextField(Double.toString(beaconData.latitude), 10);
        final JTextField tfLongitude = new JTextField(Double.toString(beaconData.longitude), 10);
        pPosition.add(new JLabel(msgBundle.getString("configure.tab.Beacon.Latitude")));
        pPosition.add(tfLatitude);
        pPosition.add(new JLabel(msgBundle.getString("configure.tab.Beacon.Longitude")));
        pPosition.add(tfLongitude);
        add(pPosition, makeGBC(0, 4));
        // One listener serves both fields and re-reads both on every focus loss, so leaving either
        // field commits the pair together. For example, latitude 45.5 with longitude -73.6 passes
        // and is saved. Latitude 91 fails the range test, and both fields are reset to the stored
        // values, which discards a valid longitude edit as well. NaN fails the comparison and is
        // rejected too, and empty text fails through NumberFormatException.
        FocusAdapter positionSaver = new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                try {
                    double lat = Double.parseDouble(tfLatitude.getText().trim());
                    double lon = Double.parseDouble(tfLongitude.getText().trim());
                    if (Math.abs(lat) <= 90.0 && Math.abs(lon) <= 180.0) {
                        beaconData.latitude = lat;
                        beaconData.longitude = lon;
                        saveBeaconToPreferences();
                        // Returning here skips the reset below, which runs only after a parse
                        // failure or a range failure.
                        return;
                    }
                } catch (NumberFormatException ex) {
                    // falls through to put back the stored position
                }
                tfLatitude.setText(Double.toString(beaconData.latitude));
                tfLongitude.setText(Double.toString(beaconData.longitude));
            }
        };
        tfLatitude.addFocusListener(positionSaver);
        tfLongitude.addFocusListener(positionSaver);

        // This row is a separate panel from the PHG row of the same name, which exists only inside
        // the block above.
        final JPanel pRow = new JPanel(new FlowLayout(FlowLayout.LEADING));
        JLabel l;
        pRow.add(l = new JLabel(msgBundle.getString("configure.tab.Beacon.FreeText")));
        final JTextField tfFreeText = new JTextField(beaconData.freeText, 50);
        l.setLabelFor(tfFreeText);
        pRow.add(tfFreeText);
        add(pRow, makeGBC(0, 9));
        tfFreeText.addFocusListener(
                new FocusAdapter() {

                    public void focusLost(FocusEvent e) {
                        // The free text is taken exactly as typed, with no trimming or length
                        // check, and is saved only when the field loses focus.
                        beaconData.freeText = tfFreeText.getText();
                        saveBeaconToPreferences();
                    }
                }
        );
    }

    void saveBeaconToPreferences() {
        try {
                // Writes the whole beacon settings object to the application preferences under the
                // name MYCALL. A BackingStoreException is reported through ErrorLogger, and the
                // in-memory values keep the user's edit even though they were not stored.
                beaconData.writeToPreferences(YAAC.getPreferences(), "MYCALL");
        } catch (BackingStoreException e1) {
                ErrorLogger.reportError(this, e1, YAAC.getMsg("configure.tab.Beacon.SaveError"));
        }
    }
    
    /* (non-Javadoc)
     * @see org.belbera.yaac.gui.genericwizard.AbstractWizardCard#allowsBack()
     */
    public boolean allowsBack() {
        // The card sits after the port list, so Back is always offered.
        return true;
    }
    
    /* (non-Javadoc)
     * @see org.belbera.yaac.gui.genericwizard.AbstractWizardCard#allowsNext()
     */
    public boolean allowsNext() {
        // This is the last card: Next is refused, and Finish is allowed below.
        return false;
    }
    
    /* (non-Javadoc)
     * @see org.belbera.yaac.gui.genericwizard.AbstractWizardCard#allowsFinish()
     */
    public boolean allowsFinish() {
        return true;
    }
    
    /* (non-Javadoc)
     * @see org.belbera.yaac.gui.genericwizard.AbstractWizardCard#getHelpTag()
     */
    public String getHelpTag() {
        return "quickstart.beacon";
    }
    
    /* (non-Javadoc)
     * @see org.belbera.yaac.gui.genericwizard.AbstractWizardCard#getPreviousCard()
     */
    public AbstractWizardCard getPreviousCard() {
        // A new ConfigPortList is built on each call rather than reusing an earlier instance.
        return new ConfigPortList();
    }
    
    /* (non-Javadoc)
     * @see org.belbera.yaac.gui.genericwizard.AbstractWizardCard#getTitleTag()
     */
    public String getTitleTag() {
        // A resource key for the card title, not the displayed text itself.
        return "ConfigWizard.title.ConfigBeacon";
    }
}
