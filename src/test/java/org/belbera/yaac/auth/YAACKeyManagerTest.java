package org.belbera.yaac.auth;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.belbera.aprs.APRSStack;
import org.belbera.aprs.MessageMessage;
import org.belbera.ax25.AX25Callsign;
import org.belbera.ax25.AX25Frame;
import org.belbera.ax25.SignableMessage.SignatureState;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class YAACKeyManagerTest
{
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
        km.open("pass".toCharArray());
        km.createSecretKey("test-w1aw");
        km.setAssociations("test-w1aw", new String[] { "W1AW-7" });
        try
        {
            MessageMessage out = new MessageMessage("N0CALL", "meet at 5", "C0001");
            out.setKeyAlias("test-w1aw");
            out.signatureState = SignatureState.NEEDS_SIGNATURE;
            String body = new String(out.getBody(true, (byte)0xF0, new AX25Frame()), StandardCharsets.UTF_8);

            assertEquals(SignatureState.VALID_SIGNATURE, km.verify(received(body)));
            assertEquals(SignatureState.INVALID_SIGNATURE, km.verify(received(body.replace("at 5", "at 6"))));
        }
        finally
        {
            km.deleteKey("test-w1aw");
        }
    }

    private static MessageMessage received(String body)
    {
        AX25Frame f = new AX25Frame();
        f.sender = new AX25Callsign("W1AW-7");
        f.dest = new AX25Callsign("APRS");
        f.body = body.getBytes(StandardCharsets.UTF_8);
        return (MessageMessage)APRSStack.decodeAPRS(f);
    }
}
