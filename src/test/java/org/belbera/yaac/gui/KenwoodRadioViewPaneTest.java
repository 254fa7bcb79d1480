/*
 * Tests the radio view pane by handing APRS frames to the AX.25 stack through hear, then reading
 * the pane's private labels and border by reflection on the GUI thread. Each GUI test first
 * installs a MainGui into the program's static gui field, builds the pane on the event thread and
 * closes it in a finally block. Values are copied out of invokeAndWait runnables into arrays and
 * asserted afterwards. A failed assertion inside a runnable comes back wrapped in an
 * InvocationTargetException. Other tests in the package also use hear, installMainGui and
 * menuItem; one test here needs no display and checks that an unreadable image gives no icon.
 */
package org.belbera.yaac.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.belbera.ax25.AX25Callsign;
import org.belbera.ax25.AX25Frame;
import org.belbera.ax25.AX25Stack;
import org.belbera.ax25.Connector;
import org.belbera.util.EnumWithImageName;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.ax25.StationTracker;
import org.belbera.yaac.core.provider.CoreProvider;
import org.belbera.yaac.gui.util.EnumImageLoader;
import org.belbera.yaac.io.PortManager;
import org.belbera.yaac.pluginapi.AbstractMenuAction;
import org.junit.Assume;
import org.junit.Test;

/**
 * Needs a display (the radio view lives in the main window's world): skipped when headless.
 */
public class KenwoodRadioViewPaneTest
{
    /**
     * Set on the GUI thread and read from the test thread once invokeAndWait has returned.
     */
    private KenwoodRadioViewPane pane;

    /**
     * A position heard shows in the station display; the F3 key opens the list; MSG there works
     * also with no message under the cursor.
     */
    @Test
    public void stationDisplayShowsReceivedPosition() throws Exception
    {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        // Touches the tracker singleton before any frame is heard; the returned instance is not
        // used.
        StationTracker.getInstance();
        SwingUtilities.invokeAndWait(new Runnable()
        {
            @Override
            public void run()
            {
                installMainGui();
                pane = new KenwoodRadioViewPane(null);
            }
        });
        try
        {
            // Capabilities 2 | 128 are the ones the station layer test uses for an RF port.
            hear("W1KEN-9", "!4237.14N/07120.83W>moving", System.currentTimeMillis(), 2 | 128);
            final String[] shown = new String[3];
            SwingUtilities.invokeAndWait(new Runnable()
            {
                @Override
                public void run()
                {
                    shown[0] = label("lLastSender").getText();
                    shown[1] = label("lLat").getText();
                    shown[2] = label("lLon").getText();
                    KeyStroke f3 = KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0, true);
                    JButton list = null;
                    // The pane's third child is taken as the button row; every child is cast to
                    // JButton, so any other kind of component there throws ClassCastException.
                    for (java.awt.Component c : ((java.awt.Container)pane.getComponent(2)).getComponents())
                    {
                        JButton b = (JButton)c;
                        // The key stroke is built for key release, so only a button bound to
                        // exactly that release stroke matches.
                        Object key = b.getInputMap(JButton.WHEN_IN_FOCUSED_WINDOW).get(f3);
                        if (null != key)
                        {
                            list = b;
                            // The bound action is fired directly, so no focus or real key event is
                            // needed.
                            b.getActionMap().get(key).actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, ""));
                        }
                    }
                    // If no button had the binding, list stays null and getText throws a
                    // NullPointerException instead of an assertion error.
                    assertEquals("LIST", list.getText());
                }
            });
            assertEquals("W1KEN-9", shown[0]);
            assertEquals("4237.14N", shown[1]);
            assertEquals("07120.83W", shown[2]);
            // The table sits in a scroll pane's viewport, so its grandparent is the scroll pane
            // that must now be the shown card.
            assertSame(pane.tMsgList.getParent().getParent(), pane.clCardBody.getCurrentCard());
            // MSG on the list whose cursor is past the last row (as when opened on an empty list)
            SwingUtilities.invokeAndWait(new Runnable()
            {
                @Override
                public void run()
                {
                    // An index equal to the row count is one past the last row; the test passes if
                    // clicking the third button throws nothing.
                    int past = pane.tMsgList.getRowCount();
                    pane.tMsgList.getSelectionModel().setSelectionInterval(past, past);
                    ((JButton)((java.awt.Container)pane.getComponent(2)).getComponent(2)).doClick();
                }
            });
        }
        finally
        {
            // Closing in finally releases the pane even when an assertion above has failed.
            SwingUtilities.invokeAndWait(new Runnable()
            {
                @Override
                public void run()
                {
                    pane.close();
                }
            });
        }
    }

    /**
     * A third-party packet whose header has no path after the tocall shows its sender, the
     * maker the inner tocall names, and its position.
     */
    @Test
    public void thirdPartyHeaderWithoutPathIsShown() throws Exception
    {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        StationTracker.getInstance();
        SwingUtilities.invokeAndWait(new Runnable()
        {
            @Override
            public void run()
            {
                installMainGui();
                pane = new KenwoodRadioViewPane(null);
            }
        });
        try
        {
            // The body starts with "}" and carries an inner header with no path between the tocall
            // and the colon.
            hear("N0DIG", "}W1TP>APDW16:!4238.00N/07119.00W-third party", System.currentTimeMillis(), 2 | 128);
            final String[] shown = new String[2];
            SwingUtilities.invokeAndWait(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // The sender is shown only as the title of a private TitledBorder, so it
                        // is read by reflection and trimmed.
                        Field f = KenwoodRadioViewPane.class.getDeclaredField("bSender");
                        f.setAccessible(true);
                        shown[0] = ((javax.swing.border.TitledBorder)f.get(pane)).getTitle().trim();
                    }
                    catch (ReflectiveOperationException e)
                    {
                        throw new IllegalStateException(e);
                    }
                    shown[1] = label("lLat").getText();
                }
            });
            // The title must start with the inner sender and a space, and end with the maker text
            // the test expects for tocall APDW16.
            assertTrue(shown[0], shown[0].startsWith("W1TP ") && shown[0].endsWith(" WB2OSZ Dire Wolf"));
            assertEquals("4238.00N", shown[1]);
        }
        finally
        {
            SwingUtilities.invokeAndWait(new Runnable()
            {
                @Override
                public void run()
                {
                    pane.close();
                }
            });
        }
    }

    /**
     * Opened after two messages to the station, the view shows 2 in the message count, and a
     * third makes it 3; with "only radio ports", the list leaves out traffic heard on other ports.
     */
    @Test
    public void messageCountAndListFollowTheRadioPorts() throws Exception
    {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        // The station callsign is changed so the messages below are addressed to it; the finally
        // block restores the old callsign.
        String oldCallsign = PortManager.getCallsign();
        PortManager.setCallsign("N0KEN");
        final String[] shown = new String[3];
        SwingUtilities.invokeAndWait(new Runnable()
        {
            @Override
            public void run()
            {
                installMainGui();
                ((MainGui)YAAC.getGui()).setShowOnlyRFOnRadioView(true);
            }
        });
        try
        {
            // Counts are checked relative to this baseline, so messages left over from earlier
            // tests do not matter.
            int before = YAAC.getGui().getMessageCount();
            for (int i = 1; i <= 3; i++)
            {
                // The addressee is padded to nine characters between colons, and "{" plus i gives
                // each message its own number, e.g. ":N0KEN    :hello 2{2".
                hear("W1KEN", ":N0KEN    :hello " + i + "{" + i, System.currentTimeMillis(), 2 | 128);
                // The pane is opened only after the second message, so its first count must
                // already include the two heard before it (before + 2).
                if (i == 2)
                {
                    SwingUtilities.invokeAndWait(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            pane = new KenwoodRadioViewPane(null);
                            shown[2] = label("lMsgCount").getText();
                        }
                    });
                }
            }
            // Capabilities 2 alone stand for a port other than the radio ports, so this frame must
            // stay out of the list.
            hear("W2NET", ">heard on the net", System.currentTimeMillis(), 2);
            SwingUtilities.invokeAndWait(new Runnable()
            {
                @Override
                public void run()
                {
                    shown[0] = label("lMsgCount").getText();
                    // The first sorted row must still come from W1KEN, showing that the W2NET
                    // frame was left out.
                    shown[1] = pane.tmMsgList.getSortedRow(0).originatingCallsign;
                }
            });
            assertEquals(Integer.toString(before + 2), shown[2]);
            assertEquals(Integer.toString(before + 3), shown[0]);
            assertEquals("W1KEN", shown[1]);
        }
        finally
        {
            PortManager.setCallsign(oldCallsign);
            SwingUtilities.invokeAndWait(new Runnable()
            {
                @Override
                public void run()
                {
                    ((MainGui)YAAC.getGui()).setShowOnlyRFOnRadioView(false);
                    pane.close();
                }
            });
        }
    }

    /** readings whose one image file is in no format an image reader takes */
    enum TextImage implements EnumWithImageName
    {
        /**
         * The single constant points to a text file, not an image.
         */
        TEXT;

        @Override
        public String getImagePath()
        {
            return "textimage.txt";
        }
    }

    /**
     * A reading's image that no image reader can read gives no icon, as a missing one does.
     */
    @Test
    public void unreadableImageGivesNoIcon() throws Exception
    {
        // Needs no display; the file goes into the program's base directory and is deleted in
        // finally.
        File f = new File(YAAC.getBaseDir(), "textimage.txt");
        Files.write(f.toPath(), "not an image".getBytes(StandardCharsets.US_ASCII));
        try
        {
            assertNull(EnumImageLoader.getImageIcon(TextImage.TEXT));
        }
        finally
        {
            f.delete();
        }
    }

    /**
     * Hand an APRS frame to the stack, as if heard on a port of these capabilities.
     */
    public static void hear(String sender, String body, long rcptTime, final int capabilities)
    {
        AX25Frame f = new AX25Frame();
        f.sender = new AX25Callsign(sender);
        f.dest = new AX25Callsign("APRS");
        f.body = body.getBytes(StandardCharsets.UTF_8);
        f.rcptTime = rcptTime;
        // The anonymous connector always reports itself open and hands back the captured
        // capabilities.
        f.sourcePort = new Connector()
        {
            @Override
            public boolean isOpen()
            {
                return true;
            }

            @Override
            public int getCapabilities()
            {
                return capabilities;
            }
        };
        AX25Stack.getInstance().consumeFrame(f);
    }

    /**
     * Make a main window the program's GUI, if it has none yet. Call on the GUI thread.
     */
    static void installMainGui()
    {
        try
        {
            // Only replaces a gui that is not a MainGui, so repeated calls across tests keep
            // reusing the same window.
            if (!(YAAC.getGui() instanceof MainGui))
            {
                // The field is private and static, hence the reflection and the null target in
                // set.
                Field gui = YAAC.class.getDeclaredField("gui");
                gui.setAccessible(true);
                gui.set(null, new MainGui());
            }
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return with the main window in place, the core's menu item of that name tag
     */
    static AbstractMenuAction menuItem(String nameTag)
    {
        // Callers run this inside invokeAndWait, because installMainGui must be called on the GUI
        // thread.
        installMainGui();
        for (AbstractMenuAction a : CoreProvider.getInstance().getMenuItems())
        {
            if (nameTag.equals(a.getNameTag()))
            {
                return a;
            }
        }
        // Thrown as an AssertionError, so a missing tag shows up as a test failure.
        throw new AssertionError("no menu item " + nameTag);
    }

    private JLabel label(String name)
    {
        try
        {
            // Looks up the pane's private label field by name and casts it; a missing field is
            // rethrown unchecked.
            Field f = KenwoodRadioViewPane.class.getDeclaredField(name);
            f.setAccessible(true);
            return (JLabel)f.get(pane);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
