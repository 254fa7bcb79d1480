package org.belbera.yaac.gui.config;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.UIManager;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.gui.FontCache;
import org.junit.Test;

public class ConfigureFontsTest
{
    /**
     * Picking a style in the SansSerif row sets that category's font, the menus' font, and the
     * saved setting that is read back at the next start.
     */
    @Test
    public void pickedFontIsAppliedAndKept() throws Exception
    {
        Preferences fontPrefs = YAAC.getPreferences().node("Fonts");
        ConfigureFonts panel = new ConfigureFonts();
        ArrayList<JComboBox<?>> combos = new ArrayList<JComboBox<?>>();
        for (Component c : panel.getComponents())
        {
            if (c instanceof JComboBox)
            {
                combos.add((JComboBox<?>)c);
            }
        }
        try
        {
            // rows Dialog, SansSerif, Monospaced; each has a family and a style combo
            combos.get(3).setSelectedIndex(Font.BOLD | Font.ITALIC);
            Font picked = FontCache.getInstance().getFont("SansSerif");
            assertEquals(Font.BOLD | Font.ITALIC, picked.getStyle());
            assertEquals(picked.getSize(), UIManager.getFont("Menu.font").getSize());
            assertEquals(picked.getFamily(), UIManager.getFont("Menu.font").getFamily());
            assertEquals(picked, Font.decode(fontPrefs.get("SansSerif", null)));
        }
        finally
        {
            fontPrefs.remove("SansSerif");
        }
    }
}
