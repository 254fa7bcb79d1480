package org.belbera.yaac.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.swing.JComboBox;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.ax25.Age;
import org.belbera.yaac.filter.RelativeTimeFilter;
import org.junit.Test;

public class RelativeTimeFilterEditorTest
{
    /**
     * The editor of the filter window (made by name, as the window makes it) saves the filter,
     * and the saved file loads back into it; a file without a valid age is refused.
     */
    @Test
    public void savedFilterLoadsBack() throws Exception
    {
        long oldPref = YAAC.getPreferences().getLong("maxMsgAge", 3600000L);
        RelativeTimeFilter filter = new RelativeTimeFilter(3L * 3600000L);
        RelativeTimeFilterEditor editor = (RelativeTimeFilterEditor)EditFilterDialog.createFilterUI(filter);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        editor.saveFilterToFile(out);
        filter.setRelativeOffsetMsec(1800000L);
        editor.loadFilterFromFile(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(3L * 3600000L, filter.getRelativeOffsetMsec());
        try
        {
            editor.loadFilterFromFile(new ByteArrayInputStream("maxMsgAge=soon".getBytes(StandardCharsets.ISO_8859_1)));
            fail("a filter file without a valid age was loaded");
        }
        catch (IOException expected)
        {
            assertEquals(3L * 3600000L, filter.getRelativeOffsetMsec());
        }
        finally
        {
            YAAC.getPreferences().putLong("maxMsgAge", oldPref);
        }
    }

    /**
     * The age box shows the filter also after the filter changed elsewhere (the filter window's
     * Clear All), and a choice in it sets the filter.
     */
    @Test
    public void ageBoxFollowsTheFilter() throws Exception
    {
        long oldPref = YAAC.getPreferences().getLong("maxMsgAge", 3600000L);
        RelativeTimeFilter filter = new RelativeTimeFilter(3600000L);
        RelativeTimeFilterEditor editor = (RelativeTimeFilterEditor)EditFilterDialog.createFilterUI(filter);
        JComboBox<?> box = null;
        for (Component c : editor.getComponents())
        {
            if (c instanceof JComboBox)
            {
                box = (JComboBox<?>)c;
            }
        }
        try
        {
            filter.setToPassall();
            assertEquals(new Age(7L * 24L * 3600000L), box.getSelectedItem());
            box.setSelectedItem(new Age(1800000L));
            assertEquals(1800000L, filter.getRelativeOffsetMsec());
        }
        finally
        {
            YAAC.getPreferences().putLong("maxMsgAge", oldPref);
        }
    }
}
