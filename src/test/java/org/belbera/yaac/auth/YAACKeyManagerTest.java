/*
 * Tests the key manager from end to end. A message is signed with a newly created secret key,
 * decoded as if received, and verified against the key associated with its sender. In the GUI, bad
 * secret-key text in the import dialog must produce an error dialog while the import dialog stays
 * open. user.home is redirected to a temporary directory for the whole class, because the key
 * store lives there. The helpers poll for a dialog by title, collect components recursively and
 * decode a body as received from W1AW-7.
 */
package org.belbera.yaac.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.belbera.aprs.APRSStack;
import org.belbera.aprs.MessageMessage;
import org.belbera.ax25.AX25Callsign;
import org.belbera.ax25.AX25Frame;
import org.belbera.ax25.SignableMessage.SignatureState;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.gui.KeyPane;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

public class YAACKeyManagerTest
{
    /**
     * This holds the real user.home so restoreHome can put it back.
     */
    private static String home;

    @BeforeClass
    public static void useTemporaryHome() throws Exception
    {
        // the key store lives under the user's home directory
        home = System.getProperty("user.home");
        System.setProperty("user.home", Files.createTempDirectory("keys").toString());
    }

    @AfterClass
    public static void restoreHome()
    {
        System.setProperty("user.home", home);
    }

    /**
     * A message signed with a secret key verifies, once received, with the key associated with its
     * sender; the same signature on a changed text does not.
     */
    @Test
    public void signedMessageVerifiesWithSendersKeyAndFailsWhenChanged() throws Exception
    {
        YAACKeyManager km = YAACKeyManager.getInstance();
        // The store is opened with a passphrase before any key is created in it.
        km.open("pass".toCharArray());
        km.createSecretKey("test-w1aw");
        // W1AW-7 is the sender that received() puts on the frame, so verify picks this key.
        km.setAssociations("test-w1aw", new String[] { "W1AW-7" });
        try
        {
            MessageMessage out = new MessageMessage("N0CALL", "meet at 5", "C0001");
            out.setKeyAlias("test-w1aw");
            // NEEDS_SIGNATURE makes getBody sign with the alias's key.
            out.signatureState = SignatureState.NEEDS_SIGNATURE;
            // The body is kept as text and re-decoded by received(), so verification runs on a
            // parsed copy, not on the signed object.
            String body = new String(out.getBody(true, (byte)0xF0, new AX25Frame()), StandardCharsets.UTF_8);

            assertEquals(SignatureState.VALID_SIGNATURE, km.verify(received(body)));
            // The signature is unchanged but the text differs, so it must not verify.
            assertEquals(SignatureState.INVALID_SIGNATURE, km.verify(received(body.replace("at 5", "at 6"))));
        }
        finally
        {
            // The key is deleted even if an assertion fails, so the alias does not stay in the
            // store.
            km.deleteKey("test-w1aw");
        }
    }

    /**
     * Secret-key text that is not Ascii85 is reported to the user (not thrown on the GUI thread),
     * and the import dialog stays open with nothing imported.
     */
    @Test
    public void badSecretKeyTextIsReported() throws Exception
    {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final JFrame owner = new JFrame();
        // The dialog is built on the event thread with invokeLater, which leaves the test thread
        // free to poll for it.
        SwingUtilities.invokeLater(() -> KeyPane.createKeyImportDialog(owner.getContentPane(), null, true, false));
        final Window d = waitForDialog(YAAC.getMsg("KeyManager.importKey"));
        final List<JTextField> fields = find(d, JTextField.class, new ArrayList<JTextField>());
        // The test relies on component order: the first field is the alias, the second is the key
        // text, and the first button imports.
        final JButton bImport = find(d, JButton.class, new ArrayList<JButton>()).get(0);
        SwingUtilities.invokeAndWait(() ->
        {
            fields.get(0).setText("test-bad");
            fields.get(1).setText("<~not Ascii85~>");
            // doClick runs the import on the event thread, so any failure surfaces there rather
            // than in the test.
            bImport.doClick();
        });
        final Window error = waitForDialog(YAAC.getMsg("dialog.Error"));
        assertTrue(d.isShowing());
        // Nothing was stored under the alias.
        assertEquals(null, YAACKeyManager.getInstance().getKeyType("test-bad"));
        SwingUtilities.invokeAndWait(() ->
        {
            error.dispose();
            d.dispose();
            owner.dispose();
        });
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 s, for a showing Dialog with exactly this title,
     * then fails with an AssertionError.
     */
    private static Window waitForDialog(String title) throws InterruptedException
    {
        for (int i = 0; i < 200; i++)
        {
            for (Window w : Window.getWindows())
            {
                if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog)w).getTitle()))
                {
                    return w;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog " + title);
    }

    /**
     * Walks depth-first, adding a matching child before its descendants, and returns the same list
     * it was given. Every Swing component is a Container, so the walk reaches nested panels.
     */
    private static <T> List<T> find(Container c, Class<T> type, List<T> found)
    {
        for (Component child : c.getComponents())
        {
            if (type.isInstance(child))
            {
                found.add(type.cast(child));
            }
            if (child instanceof Container)
            {
                find((Container)child, type, found);
            }
        }
        return found;
    }

    private static MessageMessage received(String body)
    {
        AX25Frame f = new AX25Frame();
        f.sender = new AX25Callsign("W1AW-7");
        f.dest = new AX25Callsign("APRS");
        f.body = body.getBytes(StandardCharsets.UTF_8);
        // The cast assumes the body decodes as an APRS message.
        return (MessageMessage)APRSStack.decodeAPRS(f);
    }
}
