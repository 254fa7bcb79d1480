package org.belbera.yaac.gui.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.AncestorListener;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.io.PortConfig;
import org.belbera.yaac.io.PortConnector;
import org.belbera.yaac.io.PortManager;
import org.junit.Test;

public class ConfigurePortsTest
{
    /**
     * A port added through the Ports tab's model, with the values its editor wrote, is stored,
     * read back the same by PortConfig and opened; removing it closes it and drops it from the
     * stored list.
     */
    @Test
    public void addedPortIsSavedRestoredAndOpened() throws Exception
    {
        File kissFile = File.createTempFile("filetnc", ".kiss");
        kissFile.deleteOnExit();
        PortTableModel model = new PortTableModel();
        PortConfig config = new PortConfig("File_TNC");
        JComponent editor = PortTableModel.createEditor(config);
        List<Component> fields = new ArrayList<Component>();
        collect(editor, fields);
        ((JTextField)fields.get(0)).setText(kissFile.getPath());
        ((JTextField)fields.get(1)).setText("n0call-7");
        ((JComboBox<?>)fields.get(2)).setSelectedIndex(1);
        // what the editor does when it is taken out of its window
        for (AncestorListener l : editor.getAncestorListeners())
        {
            l.ancestorRemoved(null);
        }
        int rowsBefore = model.getRowCount();
        model.savePort(config, true, false).join(5000);
        try
        {
            assertEquals(rowsBefore + 1, model.getRowCount());
            List<PortConfig> stored = PortConfig.readAll(YAAC.getPreferences().node("Ports"));
            PortConfig restored = stored.get(stored.size() - 1);
            assertEquals("File_TNC", restored.portType);
            assertTrue(restored.enabled);
            assertEquals(kissFile.getPath(), restored.current().deviceName);
            assertEquals("N0CALL-7", restored.current().callsign);
            assertTrue(restored.current().transmitAllowed);
            PortConnector connector = PortManager.getConnector(config);
            assertTrue(connector.isOpen());

            model.removePort(rowsBefore);
            for (int i = 0; i < 50 && connector.isOpen(); i++)
            {
                Thread.sleep(100);
            }
            assertFalse(connector.isOpen());
            assertEquals(rowsBefore, PortConfig.readAll(YAAC.getPreferences().node("Ports")).size());
        }
        finally
        {
            if (PortManager.getPortConfigs().remove(config))
            {
                PortManager.savePortConfigs();
            }
        }
    }

    /**
     * The station callsign typed on the Ports tab (also the wizard's first card) becomes
     * PortManager's callsign and is saved; an emptied field keeps it.
     */
    @Test
    public void stationCallsignIsSaved() throws Exception
    {
        String oldPref = YAAC.getPreferences().get("Callsign", null);
        String oldCallsign = PortManager.getCallsign();
        List<Component> fields = new ArrayList<Component>();
        collect(new ConfigurePorts(), fields);
        JTextField tfCallsign = (JTextField)fields.get(0);
        try
        {
            tfCallsign.setText("n0test-9");
            tfCallsign.postActionEvent();
            assertEquals("N0TEST-9", PortManager.getCallsign());
            assertEquals("N0TEST-9", YAAC.getPreferences().get("Callsign", null));

            tfCallsign.setText("");
            tfCallsign.postActionEvent();
            assertEquals("N0TEST-9", PortManager.getCallsign());
            assertEquals("N0TEST-9", tfCallsign.getText());
        }
        finally
        {
            PortManager.setCallsign(oldCallsign);
            if (oldPref == null)
            {
                YAAC.getPreferences().remove("Callsign");
            }
        }
    }

    /** the text fields and combo boxes of a panel, in the order they were added */
    private static void collect(Container c, List<Component> found)
    {
        for (Component child : c.getComponents())
        {
            if (child instanceof JTextField || child instanceof JComboBox)
            {
                found.add(child);
            }
            else if (child instanceof Container)
            {
                collect((Container)child, found);
            }
        }
    }
}
