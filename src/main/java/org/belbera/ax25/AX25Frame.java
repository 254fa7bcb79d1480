package org.belbera.ax25;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One AX.25 frame, in the form KISS and AGWPE carry it: the address field, control, PID and
 * information field, without flags or FCS.
 */
public class AX25Frame implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** destination address */
    public AX25Callsign dest;

    /** source address; may be null on a frame to be sent, the port fills it in */
    public AX25Callsign sender;

    /** digipeater path, null when there is none */
    public AX25Callsign[] digipeaters;

    /** control field; both bytes (first byte in the low 8 bits) when {@link #mod128} is set and this is not a U frame */
    public int ctl = 3;

    /** true if I and S frames use the 2-byte modulo-128 control field */
    public boolean mod128;

    /** protocol identifier, only present on I and UI frames: 0xF0 (-16) means no layer 3 (APRS), 0x77 OpenTRAC */
    public byte pid = (byte) 0xF0;

    /** the information field, never null */
    public byte[] body = new byte[0];

    /** time the frame was received, in milliseconds since the epoch */
    public long rcptTime;

    /** the port the frame arrived on, or null */
    public transient Connector sourcePort;

    /** the message parsed from the information field, or null if not decoded */
    public transient AX25Message parsedAX25Msg;

    /**
     * Create an empty UI frame with PID 0xF0 and an empty body.
     */
    public AX25Frame()
    {
    }

    /**
     * @return the frame type from the control field: 0 = I frame, 1 = S frame, 3 = U frame
     */
    public int getFrameType()
    {
        return ((ctl & 0x01) == 0) ? 0 : (ctl & 0x03);
    }

    /**
     * @return the modifier bits of a U frame without the poll/final bit: 0x00 = UI, 0x2C = SABM, 0x6C = SABME,
     *         0x40 = DISC, 0x60 = UA, 0x0C = DM, 0x84 = FRMR, 0xAC = XID, 0xE0 = TEST
     */
    public int getUType()
    {
        return ctl & 0xEC;
    }

    /**
     * @return true if this frame has a PID byte (I and UI frames)
     */
    private boolean hasPid()
    {
        return (ctl & 0x01) == 0 || (ctl & 0xEF) == 0x03;
    }

    /**
     * Decode an AX.25 frame (no flags, no FCS). The control field is taken as one byte (modulo 8).
     *
     * @param buf buffer holding the frame
     * @param off offset of the first byte of the destination address
     * @param len number of bytes in the frame
     * @return the decoded frame
     * @throws IllegalArgumentException if the frame is too short to hold its address field, control and PID
     */
    public static AX25Frame decodeFrame(byte[] buf, int off, int len) throws IllegalArgumentException
    {
        int end = off + len;
        if (len < 2 * AX25Callsign.ADDRESS_LENGTH + 1)
            throw new IllegalArgumentException("AX.25 frame too short: " + len + " bytes");
        AX25Frame f = new AX25Frame();
        f.dest = new AX25Callsign(buf, off);
        f.sender = new AX25Callsign(buf, off + AX25Callsign.ADDRESS_LENGTH);
        int pos = off + 2 * AX25Callsign.ADDRESS_LENGTH;
        if ((buf[pos - 1] & 0x01) == 0)
        {
            // count the digipeaters up to the address with the extension bit set
            int numDigis = 0;
            int p = pos;
            do
            {
                if (p + AX25Callsign.ADDRESS_LENGTH > end)
                    throw new IllegalArgumentException("AX.25 address field not terminated in " + len + "-byte frame");
                numDigis++;
                p += AX25Callsign.ADDRESS_LENGTH;
            } while ((buf[p - 1] & 0x01) == 0);
            f.digipeaters = new AX25Callsign[numDigis];
            for (int i = 0; i < numDigis; i++, pos += AX25Callsign.ADDRESS_LENGTH)
                f.digipeaters[i] = new AX25Callsign(buf, pos);
        }
        if (pos >= end)
            throw new IllegalArgumentException("AX.25 frame has no control field");
        f.ctl = buf[pos++] & 0xFF;
        if (f.hasPid())
        {
            if (pos >= end)
                throw new IllegalArgumentException("AX.25 frame has no PID");
            f.pid = buf[pos++];
        }
        else
            f.pid = 0;
        f.body = Arrays.copyOfRange(buf, pos, end);
        return f;
    }

    /**
     * Write the frame as raw AX.25 bytes (no flags, no FCS): destination, source, digipeaters,
     * control (2 bytes for modulo-128 I and S frames), PID (I and UI frames only) and body.
     *
     * @param os stream to write to
     * @throws IOException if the stream fails
     */
    public void write(OutputStream os) throws IOException
    {
        boolean noDigis = (null == digipeaters || 0 == digipeaters.length);
        dest.write(os, false);
        sender.write(os, noDigis);
        if (!noDigis)
            for (int i = 0; i < digipeaters.length; i++)
                digipeaters[i].write(os, i == digipeaters.length - 1);
        os.write(ctl & 0xFF);
        if (mod128 && (ctl & 0x03) != 0x03)
            os.write((ctl >>> 8) & 0xFF);
        if (hasPid())
            os.write(pid);
        os.write(body);
    }

    /**
     * @return the frame in monitor form, SOURCE>DEST,DIGI1*,DIGI2:body, with '*' after the last digipeater used
     */
    @Override
    public String toString()
    {
        StringBuilder b = new StringBuilder(40 + body.length);
        b.append(sender).append('>').append(dest);
        if (null != digipeaters)
            for (int i = 0; i < digipeaters.length; i++)
            {
                b.append(',').append(digipeaters[i]);
                if (digipeaters[i].hasBeenRepeated() && (i == digipeaters.length - 1 || !digipeaters[i + 1].hasBeenRepeated()))
                    b.append('*');
            }
        b.append(':');
        if ((ctl & 0xEF) != 0x03)
            b.append("<ctl=0x").append(Integer.toHexString(ctl)).append('>');
        b.append(new String(body, StandardCharsets.UTF_8));
        return b.toString();
    }

    /**
     * Frames are equal when their addresses, control, PID and body are equal.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof AX25Frame))
            return false;
        AX25Frame other = (AX25Frame) o;
        return ctl == other.ctl && pid == other.pid
            && (null == dest ? null == other.dest : dest.equals(other.dest))
            && (null == sender ? null == other.sender : sender.equals(other.sender))
            && Arrays.equals(digipeaters, other.digipeaters)
            && Arrays.equals(body, other.body);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode()
    {
        return ((null == dest ? 0 : dest.hashCode()) * 31 + (null == sender ? 0 : sender.hashCode())) * 31
            + Arrays.hashCode(body);
    }
}
