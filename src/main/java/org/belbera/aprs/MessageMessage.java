package org.belbera.aprs;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.belbera.ax25.AX25Frame;
import org.belbera.ax25.SendableMessage;
import org.belbera.ax25.SignableMessage;
import org.belbera.yaac.auth.YAACKeyManager;
import org.belbera.yaac.io.PortManager;

/**
 * An APRS text message ':ADDRESSEE:text{NNNNN', including acknowledgements ("ackNNNNN"),
 * rejections ("rejNNNNN"), bulletins and directed queries ("?APRSP" ...). A message may be
 * signed with a secret key shared with the addressee: the signature follows the text after a
 * '|' (a character APRS message text may not contain), as the first 9 bytes of an HMAC-SHA256
 * in Base64.
 */
public class MessageMessage extends Message implements SendableMessage, SignableMessage
{
    /** number of signature bytes sent */
    private static final int SIGNATURE_LENGTH = 9;

    /** the addressee, without padding blanks */
    public String addressee;

    /** the message number, "" if the message has none (and so needs no acknowledgement) */
    public String serialNumber = "";

    /** true once the message has been acknowledged */
    public boolean acked;

    /** state of the signature, or null for an unsigned message */
    public SignableMessage.SignatureState signatureState;

    /** the received signature, or null */
    private byte[] signature;

    /** the key an outgoing message is signed with, or null */
    private transient Key signingKey;

    /**
     * Create an outgoing message without message number.
     *
     * @param addressee the station or group addressed
     * @param text the message text
     */
    public MessageMessage(String addressee, String text)
    {
        this(addressee, text, "");
    }

    /**
     * Create an outgoing message from this station.
     *
     * @param addressee the station or group addressed
     * @param text the message text
     * @param msgId the message number, "" for none
     */
    public MessageMessage(String addressee, String text, String msgId)
    {
        super(':', System.currentTimeMillis());
        this.addressee = addressee.trim();
        this.comment = text;
        this.serialNumber = msgId;
        this.originatingCallsign = PortManager.getCallsign();
    }

    /**
     * Parse a received message.
     *
     * @param infoField the information field, starting with ':'
     * @param rcptTime when the packet was received, in milliseconds since the epoch
     * @throws IllegalArgumentException if the addressee is not followed by ':' after 9 characters
     */
    MessageMessage(String infoField, long rcptTime)
    {
        super(':', rcptTime);
        if (infoField.length() < 11 || ':' != infoField.charAt(10))
        {
            throw new IllegalArgumentException("bad message addressee");
        }
        addressee = infoField.substring(1, 10).trim();
        String text = infoField.substring(11);
        int brace = text.indexOf('{');
        if (brace >= 0)
        {
            serialNumber = text.substring(brace + 1).trim();
            int replyAck = serialNumber.indexOf('}');
            if (replyAck >= 0)
            {
                serialNumber = serialNumber.substring(0, replyAck);
            }
            text = text.substring(0, brace);
        }
        int bar = text.lastIndexOf('|');
        if (bar >= 0 && text.length() - bar - 1 == (SIGNATURE_LENGTH * 4 + 2) / 3)
        {
            try
            {
                signature = Base64.getDecoder().decode(text.substring(bar + 1));
                text = text.substring(0, bar);
            }
            catch (IllegalArgumentException e)
            {
                // not a signature: leave it in the text
            }
        }
        comment = text;
    }

    /**
     * @return the addressee, without padding blanks
     */
    public String getAddressee()
    {
        return addressee;
    }

    /**
     * Get the text of a directed query, such as "?APRSP".
     *
     * @return the text including the leading '?', or null if the message is not a query
     */
    public String getQuery()
    {
        return comment.startsWith("?") ? comment : null;
    }

    /**
     * Choose the secret key an outgoing message is signed with.
     *
     * @param alias alias of the secret key in the program's keystore
     * @throws KeyException if the keystore has no key of that alias
     */
    public void setKeyAlias(String alias) throws KeyException
    {
        Key key = YAACKeyManager.getInstance().getKey(alias);
        if (null == key)
        {
            throw new KeyException("no key " + alias);
        }
        signingKey = key;
    }

    /**
     * @return the signature the received message carries, or null if it is unsigned
     */
    public byte[] getSignature()
    {
        return signature;
    }

    /**
     * Compute the signature of this message (addressee, text and message number) with a secret
     * key. A received message's signature is valid if it equals this.
     *
     * @param key the shared secret key
     * @return the signature bytes
     * @throws GeneralSecurityException if the key cannot be used
     */
    public byte[] computeSignature(Key key) throws GeneralSecurityException
    {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getEncoded(), "HmacSHA256"));
        byte[] hmac = mac.doFinal((addressee + ':' + comment + '{' + serialNumber).getBytes(UTF8));
        return Arrays.copyOf(hmac, SIGNATURE_LENGTH);
    }

    /**
     * @return the state of the signature, or null for an unsigned message
     */
    @Override
    public SignableMessage.SignatureState getSignatureState()
    {
        return signatureState;
    }

    /**
     * Build the information field ':ADDRESSEE:text{NNNNN', the addressee padded to 9
     * characters, with the signature if the message needs one and a key was chosen.
     *
     * @param sign true to sign a message that needs a signature
     * @param pid protocol identifier of the frame, 0xF0 for APRS
     * @param frame the frame the information field is for
     * @return the information field
     */
    @Override
    public byte[] getBody(boolean sign, byte pid, AX25Frame frame)
    {
        StringBuilder b = new StringBuilder(80).append(':').append(addressee);
        while (b.length() < 10)
        {
            b.append(' ');
        }
        b.append(':').append(comment);
        if (sign && SignatureState.NEEDS_SIGNATURE == signatureState && null != signingKey)
        {
            try
            {
                b.append('|').append(Base64.getEncoder().encodeToString(computeSignature(signingKey)));
            }
            catch (GeneralSecurityException e)
            {
                e.printStackTrace(System.out);
            }
        }
        if (null != serialNumber && serialNumber.length() > 0)
        {
            b.append('{').append(serialNumber);
        }
        return b.toString().getBytes(UTF8);
    }

    /**
     * @return the message in monitor form, "SENDER: addressee text {number}"
     */
    @Override
    public String toString()
    {
        return originatingCallsign + ">" + addressee + ": " + comment
            + ((null != serialNumber && serialNumber.length() > 0) ? " {" + serialNumber + '}' : "");
    }
}
