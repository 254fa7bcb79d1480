/*
 * Drives the View menu's unlabeled-ways action on the GUI thread for each state, on and then off.
 * After each firing it checks both the main map's live flag and the value stored under the "Map"
 * preference node.
 */
package org.belbera.yaac.gui;

import static org.junit.Assert.assertEquals;

import java.awt.GraphicsEnvironment;

import javax.swing.Action;
import javax.swing.SwingUtilities;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.pluginapi.AbstractMenuAction;
import org.junit.Assume;
import org.junit.Test;

/**
 * Needs a display: skipped when headless.
 */
public class GeographicalMapTest
{
    /**
     * View &gt; Show Unlabeled Ways switches the main map's setting on and off and saves it.
     */
    @Test
    public void unlabeledWaysItemSetsTheMapSetting() throws Exception
    {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        SwingUtilities.invokeAndWait(new Runnable()
        {
            @Override
            public void run()
            {
                AbstractMenuAction a = KenwoodRadioViewPaneTest.menuItem("menu.View.ShowUnlabeledWays");
                for (boolean on : new boolean[] { true, false })
                {
                    // The wanted state is put on the action before it fires, as a checked menu
                    // item would set it.
                    a.putValue(Action.SELECTED_KEY, on);
                    a.actionPerformed(null);
                    assertEquals(on, YAAC.getGui().getMainMap().isShowUnlabeledWays());
                    // The default passed in is the opposite of the expected value, so a missing
                    // key can never pass by accident.
                    assertEquals(on, YAAC.getPreferences().node("Map").getBoolean("ShowUnlabeledWays", !on));
                }
            }
        });
    }
}
