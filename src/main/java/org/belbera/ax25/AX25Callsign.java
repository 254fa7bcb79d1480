package org.belbera.ax25;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * An AX.25 address: a base callsign of up to 6 letters and digits, an SSID of 0 to 15,
 * and the H/C bit of its address-field byte.
 */
public class AX25Callsign implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** number of bytes one address takes in the AX.25 address field */
    static final int ADDRESS_LENGTH = 7;

    /** the callsign without SSID */
    private final String baseCallsign;

    /** the secondary station identifier, 0 to 15 */
    private final int ssid;

    /**
     * The H/C bit (bit 7 of the SSID byte): for a digipeater it is the has-been-repeated bit,
     * for the destination and source addresses it is the command/response bit.
     */
    public boolean h_c;

    /** the two reserved bits (0x60) of the SSID byte, kept so a decoded address is encoded back unchanged */
    private final int reservedBits;

    /**
     * Parse a callsign in the form CALL[-SSID], as typed by users or found in a monitor-format
     * path. Surrounding blanks are ignored; a trailing '*' marks the address as repeated.
     *
     * @param callsign text of the callsign
     * @throws IllegalArgumentException if the call is empty, longer than 6 characters, holds other than
     *         letters and digits, or the SSID is not a number from 0 to 15
     */
    public AX25Callsign(String callsign) throws IllegalArgumentException
    {
        String s = callsign.trim();
        if (s.endsWith("*"))
        {
            h_c = true;
            s = s.substring(0, s.length() - 1);
        }
        int dash = s.indexOf('-');
        String call = (dash >= 0) ? s.substring(0, dash) : s;
        int ssid = 0;
        if (dash >= 0)
        {
            String ssidText = s.substring(dash + 1);
            if (ssidText.length() < 1 || ssidText.length() > 2)
                throw new IllegalArgumentException("bad SSID in callsign \"" + callsign + '"');
            for (int i = 0; i < ssidText.length(); i++)
            {
                char ch = ssidText.charAt(i);
                if (ch < '0' || ch > '9')
                    throw new IllegalArgumentException("bad SSID in callsign \"" + callsign + '"');
                ssid = ssid * 10 + (ch - '0');
            }
            if (ssid > 15)
                throw new IllegalArgumentException("SSID over 15 in callsign \"" + callsign + '"');
        }
        if (call.length() < 1 || call.length() > 6)
            throw new IllegalArgumentException("callsign \"" + callsign + "\" not 1 to 6 characters long");
        for (int i = 0; i < call.length(); i++)
        {
            char ch = call.charAt(i);
            if (!((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9')))
                throw new IllegalArgumentException("invalid character in callsign \"" + callsign + '"');
        }
        this.baseCallsign = call;
        this.ssid = ssid;
        this.reservedBits = 0x60;
    }

    /**
     * Copy an address with its H/C bit cleared.
     *
     * @param other the address to copy
     */
    AX25Callsign(AX25Callsign other)
    {
        this.baseCallsign = other.baseCallsign;
        this.ssid = other.ssid;
        this.reservedBits = other.reservedBits;
    }

    /**
     * Decode one 7-byte address of an AX.25 address field.
     *
     * @param buf buffer holding the frame
     * @param off offset of the address in the buffer
     */
    AX25Callsign(byte[] buf, int off)
    {
        StringBuilder b = new StringBuilder(6);
        for (int i = 0; i < 6; i++)
            b.append((char) ((buf[off + i] & 0xFF) >>> 1));
        int end = b.length();
        while (end > 0 && b.charAt(end - 1) == ' ')
            end--;
        b.setLength(end);
        int ssidByte = buf[off + 6] & 0xFF;
        this.baseCallsign = b.toString();
        this.ssid = (ssidByte >>> 1) & 0x0F;
        this.h_c = (ssidByte & 0x80) != 0;
        this.reservedBits = ssidByte & 0x60;
    }

    /**
     * Write this address as the 7 bytes of an AX.25 address field: 6 characters shifted left by one
     * (blank padded), then the SSID byte.
     *
     * @param os stream to write to
     * @param last true if this is the last address of the address field (sets the extension bit)
     * @throws IOException if the stream fails
     */
    void write(OutputStream os, boolean last) throws IOException
    {
        for (int i = 0; i < 6; i++)
        {
            char ch = (i < baseCallsign.length()) ? baseCallsign.charAt(i) : ' ';
            os.write((ch << 1) & 0xFE);
        }
        os.write((h_c ? 0x80 : 0) | reservedBits | (ssid << 1) | (last ? 1 : 0));
    }

    /**
     * @return true if a digipeater has repeated the frame through this address (the H bit)
     */
    public boolean hasBeenRepeated()
    {
        return h_c;
    }

    /**
     * @return the SSID, 0 to 15
     */
    public int getSSID()
    {
        return ssid;
    }

    /**
     * @return the callsign without SSID
     */
    public String getBaseCallsign()
    {
        return baseCallsign;
    }

    /**
     * @return the callsign as CALL-SSID, or CALL alone when the SSID is 0
     */
    @Override
    public String toString()
    {
        return (0 == ssid) ? baseCallsign : baseCallsign + '-' + ssid;
    }

    /**
     * Two addresses are equal when callsign and SSID match; the H/C bit is not compared.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof AX25Callsign))
            return false;
        AX25Callsign other = (AX25Callsign) o;
        return ssid == other.ssid && baseCallsign.equals(other.baseCallsign);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode()
    {
        return baseCallsign.hashCode() * 31 + ssid;
    }
}
