package org.belbera.yaac.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.belbera.ax25.AX25Callsign;
import org.belbera.ax25.AX25Frame;

/**
 * The monitor (TNC-2) text form of a UI frame, SOURCE&gt;DEST,DIGI1*,DIGI2:body, in which APRS-IS
 * servers, text-mode TNCs and APRS data files carry packets. Lines are handled as ISO-8859-1 text,
 * so each character stands for one byte and the body keeps its bytes unchanged.
 */
final class MonitorFormat
{
    private MonitorFormat()
    {
    }

    /**
     * Turn a line in monitor form into a UI frame with PID 0xF0. A '*' after a digipeater marks it
     * and all before it as repeated. Path entries that are not AX.25 addresses (such as an APRS-IS
     * server name of more than 6 characters) are left out.
     *
     * @param line the line, without line end, one character per byte
     * @return the frame
     * @throws IllegalArgumentException if the line is not in monitor form, or its source or
     *         destination is not an AX.25 address
     */
    static AX25Frame parse(String line) throws IllegalArgumentException
    {
        int gt = line.indexOf('>');
        int colon = line.indexOf(':');
        if (gt <= 0 || colon < gt)
        {
            throw new IllegalArgumentException("not a packet in monitor form: " + line);
        }
        String[] addrs = line.substring(gt + 1, colon).split(",");
        AX25Frame f = new AX25Frame();
        f.sender = new AX25Callsign(line.substring(0, gt));
        f.dest = new AX25Callsign(addrs[0]);
        ArrayList<AX25Callsign> digis = new ArrayList<AX25Callsign>();
        int lastRepeated = -1;
        for (int i = 1; i < addrs.length; i++)
        {
            try
            {
                AX25Callsign digi = new AX25Callsign(addrs[i]);
                digis.add(digi);
                if (digi.h_c)
                {
                    lastRepeated = digis.size() - 1;
                }
            }
            catch (IllegalArgumentException e)
            {
                // not an AX.25 address, left out of the path
            }
        }
        for (int i = 0; i < lastRepeated; i++)
        {
            digis.get(i).h_c = true;
        }
        f.digipeaters = digis.isEmpty() ? null : digis.toArray(new AX25Callsign[digis.size()]);
        f.body = line.substring(colon + 1).getBytes(StandardCharsets.ISO_8859_1);
        return f;
    }

    /**
     * Write a frame as one line in monitor form, ending in CR LF; the body's bytes are written
     * unchanged.
     *
     * @param frame the frame; its sender must be set
     * @param os stream to write to
     * @throws IOException if the stream fails
     */
    static void writeLine(AX25Frame frame, OutputStream os) throws IOException
    {
        StringBuilder b = new StringBuilder(80);
        b.append(frame.sender).append('>').append(frame.dest);
        if (frame.digipeaters != null)
        {
            for (int i = 0; i < frame.digipeaters.length; i++)
            {
                b.append(',').append(frame.digipeaters[i]);
                if (frame.digipeaters[i].hasBeenRepeated()
                    && (i == frame.digipeaters.length - 1 || !frame.digipeaters[i + 1].hasBeenRepeated()))
                {
                    b.append('*');
                }
            }
        }
        b.append(':');
        os.write(b.toString().getBytes(StandardCharsets.ISO_8859_1));
        os.write(frame.body);
        os.write('\r');
        os.write('\n');
    }
}
