/*
 * Serves the sniffer's frames as table rows without copying them: the row count and each cell are
 * read from the SnifferDataModel on demand, so rows are indexed exactly as in the sniffer. The
 * sniffer's insert and delete callbacks are passed on as table events, and a change of the global
 * time filter is posted to the GUI thread as a full data change, so every table on this model
 * selects its rows again. The display mode only decides how the packet column is rendered;
 * changing it marks all rows as updated.
 */
package org.belbera.yaac.gui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

import org.belbera.ax25.AX25Frame;
import org.belbera.ax25.Connector;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.core.SnifferDataListener;
import org.belbera.yaac.core.SnifferDataModel;
import org.belbera.yaac.gui.table.FastComparableTableModel;
import org.belbera.yaac.io.PortConnector;

/**
 * The table of raw packets: one row per frame of the sniffer, with its time, port and contents,
 * the contents shown as text, as hex bytes or decoded by AX.25 frame type and layer 3 protocol
 * ({@link RawPacketDisplayMode}). Shared by every raw packet window.
 */
public class RawPacketTableModel extends AbstractTableModel implements SnifferDataListener, FastComparableTableModel
{
    private static final long serialVersionUID = 1L;

    private static final String[] COLUMN_KEYS = { "RawPacket.Time", "RawPacket.Port", "RawPacket.Packet" };

    /**
     * Digits indexed by a nibble value 0..15, used for the hex bytes and for the PID.
     */
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private final transient SnifferDataModel sdm;

    /**
     * One formatter serves every row; SimpleDateFormat keeps state while formatting, so it must
     * not be used from two threads at once.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private RawPacketDisplayMode mode = RawPacketDisplayMode.RAW_TEXT;

    /**
     * @param sdm the sniffer whose frames are shown
     */
    public RawPacketTableModel(SnifferDataModel sdm)
    {
        this.sdm = sdm;
        sdm.addSnifferDataListener(this);
        // the windows select their rows anew when the age of the traffic shown changes
        YAAC.getTimeFilter().addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                // The change is posted to the GUI thread rather than fired here, so the tables
                // only get the event there.
                scheduleToGuiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        fireTableDataChanged();
                    }
                });
            }
        });
    }

    /**
     * @param mode how the frames are shown from now on
     */
    public void setMode(RawPacketDisplayMode mode)
    {
        this.mode = mode;
        // An empty table has no row range to update, so nothing is fired; otherwise every row from
        // 0 to the last is redrawn in the new mode.
        if (getRowCount() > 0)
        {
            fireTableRowsUpdated(0, getRowCount() - 1);
        }
    }

    /**
     * @return how the frames are shown
     */
    public RawPacketDisplayMode getMode()
    {
        return mode;
    }

    /**
     * @param modelRow a row of the model
     * @return the frame of that row
     */
    public AX25Frame getMessage(int modelRow)
    {
        return sdm.getMessage(modelRow);
    }

    @Override
    public int getRowCount()
    {
        return sdm.getRowCount();
    }

    @Override
    public int getColumnCount()
    {
        return COLUMN_KEYS.length;
    }

    @Override
    public String getColumnName(int column)
    {
        return YAAC.getMsg(COLUMN_KEYS[column]);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
        return String.class;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        // The row index is the sniffer's own, so a sorted or filtered view must convert its row to
        // the model's index before calling this.
        AX25Frame f = sdm.getMessage(rowIndex);
        switch (columnIndex)
        {
        case 0:
            return timeFormat.format(new Date(f.rcptTime));
        case 1:
            return getPortName(f.sourcePort);
        default:
            switch (mode)
            {
            case RAW_HEX:
                return toHex(f);
            case LVL3_PROTOCOL:
                return toProtocolText(f);
            default:
                return f.toString();
            }
        }
    }

    /**
     * A frame without a port shows a blank, playback frames a fixed label, port connectors that
     * have a configuration show it, and any other connector its own text.
     */
    private static String getPortName(Connector port)
    {
        if (null == port)
        {
            return "";
        }
        if (SnifferDataModel.LOGFILE_PLAYBACK_CONNECTOR == port)
        {
            return YAAC.getMsg("RawPacket.playback");
        }
        if (port instanceof PortConnector && null != ((PortConnector) port).portConfig)
        {
            return ((PortConnector) port).portConfig.toString();
        }
        return port.toString();
    }

    /**
     * @param f a frame
     * @return the frame's bytes (addresses, control, PID, body) in hex, separated by blanks
     */
    static String toHex(AX25Frame f)
    {
        // The size 64 is only a starting capacity, since the stream grows as needed; a write that
        // fails puts the exception's text into the cell instead of bytes.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(64);
        try
        {
            f.write(baos);
        }
        catch (IOException | RuntimeException e)
        {
            return e.toString();
        }
        byte[] bytes = baos.toByteArray();
        StringBuilder b = new StringBuilder(bytes.length * 3);
        for (byte x : bytes)
        {
            if (b.length() > 0)
            {
                b.append(' ');
            }
            // Each byte becomes two digits, high nibble first; masking after the shift drops the
            // sign bits, so byte 0xC3 (-61) gives C then 3.
            b.append(HEX[(x >> 4) & 0xF]).append(HEX[x & 0xF]);
        }
        return b.toString();
    }

    /**
     * @param f a frame
     * @return the addresses, the decoded control field and PID, then the parsed message or the body
     */
    static String toProtocolText(AX25Frame f)
    {
        StringBuilder b = new StringBuilder(80 + f.body.length);
        b.append(f.sender).append('>').append(f.dest);
        if (null != f.digipeaters)
        {
            for (int i = 0; i < f.digipeaters.length; i++)
            {
                b.append(',').append(f.digipeaters[i]);
                if (f.digipeaters[i].hasBeenRepeated())
                {
                    b.append('*');
                }
            }
        }
        b.append(" <");
        int ctl = f.ctl;
        // In modulo-128 mode frame types other than 3 use a two-byte control field, with P/F at
        // bit 8 and N(R) at bits 9..15; modulo-8 frames and type 3 frames have P/F at bit 4 and
        // N(R) at bits 5..7. For ctl 0x31 in modulo 8, P/F = (0x31>>4)&1 = 1 and N(R) =
        // (0x31>>5)&7 = 1.
        int pollFinal = (f.mod128 && f.getFrameType() != 3) ? (ctl >> 8) & 1 : (ctl >> 4) & 1;
        int nr = f.mod128 ? (ctl >> 9) & 0x7F : (ctl >> 5) & 7;
        boolean hasPid = false;
        switch (f.getFrameType())
        {
        case 0:
            // N(S) starts at bit 1, with 7 bits in modulo 128 and 3 in modulo 8; only this type
            // and UI set hasPid, so only they print a PID.
            b.append("I S").append(f.mod128 ? (ctl >> 1) & 0x7F : (ctl >> 1) & 7).append(" R").append(nr);
            hasPid = true;
            break;
        case 1:
            // Bits 2..3 pick the name: ctl 0x09 gives (0x09>>2)&3 = 2, which is REJ.
            b.append(new String[] { "RR", "RNR", "REJ", "SREJ" }[(ctl >> 2) & 3]).append(" R").append(nr);
            break;
        default:
            switch (f.getUType())
            {
            case 0x00:
                b.append("UI");
                hasPid = true;
                break;
            case 0x2C:
                b.append("SABM");
                break;
            case 0x6C:
                b.append("SABME");
                break;
            case 0x40:
                b.append("DISC");
                break;
            case 0x60:
                b.append("UA");
                break;
            case 0x0C:
                b.append("DM");
                break;
            case 0x84:
                b.append("FRMR");
                break;
            case 0xAC:
                b.append("XID");
                break;
            case 0xE0:
                b.append("TEST");
                break;
            // Values not listed are shown in lowercase hex, so 0x8C prints as "U 0x8c".
            default:
                b.append("U 0x").append(Integer.toHexString(f.getUType()));
                break;
            }
            break;
        }
        if (0 != pollFinal)
        {
            b.append(" P/F");
        }
        if (hasPid)
        {
            // The PID prints as two hex digits, and the switch masks it with 0xFF, so a PID that
            // carries sign bits, such as -16, still matches 0xF0.
            b.append(" pid=").append(HEX[(f.pid >> 4) & 0xF]).append(HEX[f.pid & 0xF]);
            switch (f.pid & 0xFF)
            {
            case 0xF0:
                b.append(" (no layer 3)");
                break;
            case 0xCC:
                b.append(" (IP)");
                break;
            case 0xCD:
                b.append(" (ARP)");
                break;
            case 0xCF:
                b.append(" (NET/ROM)");
                break;
            case 0x08:
                b.append(" (segment)");
                break;
            case 0x01:
                b.append(" (X.25 PLP)");
                break;
            case 0x77:
                b.append(" (OpenTRAC)");
                break;
            default:
                break;
            }
        }
        b.append(" len=").append(f.body.length).append(">: ");
        // A parsed message, when the frame has one, is shown in place of the raw body, which is
        // otherwise read as UTF-8.
        if (null != f.parsedAX25Msg)
        {
            b.append(f.parsedAX25Msg);
        }
        else
        {
            b.append(new String(f.body, StandardCharsets.UTF_8));
        }
        return b.toString();
    }

    @Override
    public void scheduleToGuiThread(Runnable r)
    {
        SwingUtilities.invokeLater(r);
    }

    @Override
    public void messagesInserted(int firstRow, int lastRow)
    {
        // An empty range, where lastRow is below firstRow, fires no event.
        if (lastRow >= firstRow)
        {
            fireTableRowsInserted(firstRow, lastRow);
        }
    }

    @Override
    public void messagesDeleted(int firstRow, int lastRow)
    {
        if (lastRow >= firstRow)
        {
            fireTableRowsDeleted(firstRow, lastRow);
        }
    }
}
