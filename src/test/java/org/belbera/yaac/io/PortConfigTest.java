package org.belbera.yaac.io;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.prefs.Preferences;

import org.junit.Test;

public class PortConfigTest
{
    /**
     * An AGWPE user name and password (joined by the editor with U+001E) survive the settings
     * file: written, exported as the settings store does, re-imported and read back unchanged,
     * with the other ports.
     */
    @Test
    public void passcodeWithControlCharacterSurvivesTheSettingsFile() throws Exception
    {
        String path = "org/belbera/yaac/test/PortConfigTest" + System.nanoTime();
        Preferences node = Preferences.userRoot().node(path);
        try
        {
            PortConfig agwpe = new PortConfig(AGWPEConnector.TYPE_NAME);
            agwpe.current().passcode = "op\u001epw";
            PortConfig file = new PortConfig(FileTNCConnector.TYPE_NAME);
            file.current().passcode = "12345";
            PortConfig.writeAll(node, Arrays.asList(agwpe, file));
            ByteArrayOutputStream saved = new ByteArrayOutputStream();
            node.exportSubtree(saved);
            node.removeNode();

            Preferences.importPreferences(new ByteArrayInputStream(saved.toByteArray()));
            java.util.List<PortConfig> read = PortConfig.readAll(Preferences.userRoot().node(path));
            assertEquals(2, read.size());
            assertEquals("op\u001epw", read.get(0).current().passcode);
            assertEquals("12345", read.get(1).current().passcode);
        }
        finally
        {
            Preferences.userRoot().node(path).removeNode();
        }
    }
}
