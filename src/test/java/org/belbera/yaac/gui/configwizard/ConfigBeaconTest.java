package org.belbera.yaac.gui.configwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.io.BeaconData;
import org.junit.Test;

public class ConfigBeaconTest
{
    /**
     * The beacon card writes the station's beacon: enabling it and its comment reach the
     * BeaconData in use and are saved under "MYCALL".
     */
    @Test
    public void beaconCardWritesBeaconData() throws Exception
    {
        BeaconData beacon = YAAC.getBeaconData();
        boolean oldEnabled = beacon.enabled;
        String oldText = beacon.freeText;
        ConfigBeacon card = new ConfigBeacon();
        List<Component> widgets = new ArrayList<Component>();
        collect(card, widgets);
        JCheckBox cbEnable = (JCheckBox)widgets.get(0);
        JTextField tfFreeText = (JTextField)widgets.get(widgets.size() - 1);
        try
        {
            cbEnable.setSelected(!oldEnabled);
            tfFreeText.setText("test comment");
            for (FocusListener l : tfFreeText.getFocusListeners())
            {
                l.focusLost(new FocusEvent(tfFreeText, FocusEvent.FOCUS_LOST));
            }
            assertEquals(!oldEnabled, beacon.enabled);
            assertEquals("test comment", beacon.freeText);
            BeaconData saved = BeaconData.readFromPreferences(YAAC.getPreferences(), "MYCALL");
            assertEquals(!oldEnabled, saved.enabled);
            assertEquals("test comment", saved.freeText);
            assertTrue(card.allowsFinish() && card.getPreviousCard() instanceof ConfigPortList);
        }
        finally
        {
            cbEnable.setSelected(oldEnabled);
            beacon.freeText = oldText;
            beacon.writeToPreferences(YAAC.getPreferences(), "MYCALL");
        }
    }

    /** the check boxes and text fields of a panel, in the order they were added */
    private static void collect(Container c, List<Component> found)
    {
        for (Component child : c.getComponents())
        {
            if (child instanceof JCheckBox || child instanceof JTextField)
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
