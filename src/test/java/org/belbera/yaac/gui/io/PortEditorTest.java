package org.belbera.yaac.gui.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.event.AncestorListener;

import org.belbera.yaac.io.PortConfig;
import org.junit.Test;

public class PortEditorTest
{
    /** what an editor does when it is taken out of its window */
    private static void sweep(JComponent editor)
    {
        for (AncestorListener l : editor.getAncestorListeners())
        {
            l.ancestorRemoved(null);
        }
    }

    /**
     * An empty host becomes localhost and an unset port the standard one; a KISS port outside
     * 1024..65535 is refused; a non-numeric GPSD port leaves the port as it was.
     */
    @Test
    public void emptyHostAndBadPortKeepTheirChecks()
    {
        PortConfig kiss = new PortConfig("KISS-over-TCP");
        new KissOverTcpPortEditor(kiss);
        assertEquals("localhost", kiss.current().deviceName);
        assertEquals(8001, kiss.current().baudRate);
        assertArrayEquals(new String[] { "TEMP1" }, kiss.current().digiAliases);

        kiss.current().baudRate = 80;
        try
        {
            new KissOverTcpPortEditor(kiss);
            fail("port 80 accepted");
        }
        catch (IllegalArgumentException expected)
        {
        }

        PortConfig gpsd = new PortConfig("GPSD");
        GpsdPortEditor gpsdEditor = new GpsdPortEditor(gpsd);
        assertEquals("localhost", gpsd.current().deviceName);
        assertEquals(2947, gpsd.current().baudRate);
        try
        {
            // the port box's own listener refuses the text
            ((javax.swing.JComboBox<?>)gpsdEditor.getComponent(3)).setSelectedItem("abc");
        }
        catch (NumberFormatException expected)
        {
        }
        sweep(gpsdEditor);
        assertEquals(2947, gpsd.current().baudRate);
    }

    /**
     * Alias edits of the KISS-over-TCP editor reach the settings, and a typed Serial TNC KISS
     * command is kept whole.
     */
    @Test
    public void editsReachTheSettings()
    {
        PortConfig kiss = new PortConfig("KISS-over-TCP");
        KissOverTcpPortEditor kissEditor = new KissOverTcpPortEditor(kiss);
        for (int row = 0; row < kissEditor.tmAliases.getRowCount(); row++)
        {
            if ("WIDE1".equals(kissEditor.tmAliases.getValueAt(row, 1)))
            {
                kissEditor.tmAliases.setValueAt(Boolean.TRUE, row, 0);
            }
        }
        sweep(kissEditor);
        String[] aliases = kiss.current().digiAliases.clone();
        Arrays.sort(aliases);
        assertArrayEquals(new String[] { "TEMP1", "WIDE1" }, aliases);

        PortConfig tnc = new PortConfig("Serial_TNC");
        SerialTNCPortEditor tncEditor = new SerialTNCPortEditor(tnc);
        tncEditor.cbSTNCKissCmdChoice.setSelectedItem("TNC2: KISS ON\\r\\wRESTART\\r");
        assertEquals("KISS ON\\r\\wRESTART\\r", tnc.current().filter);
        tncEditor.cbSTNCKissCmdChoice.setSelectedItem("MYKISS\\r");
        assertEquals("MYKISS\\r", tnc.current().filter);
    }

    /**
     * Stored settings an editor is opened on survive it: a one-character GPS symbol does not stop
     * the Serial GPS editor, and an unset Serial TNC speed stays unset when the editor is closed.
     */
    @Test
    public void storedSettingsSurviveTheEditor()
    {
        PortConfig gps = new PortConfig("Serial_GPS");
        gps.current().deviceName = "/dev/ttyS0";
        gps.current().filter = "/";
        sweep(new SerialGpsPortEditor(gps));
        assertEquals("/", gps.current().filter);

        PortConfig tnc = new PortConfig("Serial_TNC");
        tnc.current().deviceName = "/dev/ttyS0";
        sweep(new SerialTNCPortEditor(tnc));
        assertEquals(0, tnc.current().baudRate);
    }
}
