package org.belbera.yaac.gui;

import java.util.ArrayList;
import java.util.Date;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.belbera.aprs.AprsMessageListener;
import org.belbera.aprs.Message;
import org.belbera.aprs.MessageMessage;
import org.belbera.ax25.AX25Message;
import org.belbera.ax25.AX25Stack;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.aprs.MessageGroupCatalog;
import org.belbera.yaac.core.SnifferDataModel;

/**
 * The text messages received for this station or a message group it listens to, and not yet
 * read in a chat: one row per message, oldest first, with its time, sender and text.
 * Acknowledgements, rejections and queries are left out, and so are the repeats of a numbered
 * message. Rows change on the GUI thread only.
 */
public class MessageTableModel extends AbstractTableModel implements AprsMessageContainingModel, AprsMessageListener
{
    private static final long serialVersionUID = 1L;

    private static final Class<?>[] COLUMN_CLASSES = { Date.class, String.class, String.class };
    private static final String[] COLUMN_KEYS = { "MessageFrame.Time", "MessageFrame.From", "MessageFrame.Text" };

    private final ArrayList<MessageMessage> messages = new ArrayList<MessageMessage>();

    /**
     * Builds an empty model that takes every message heard from now on.
     */
    public MessageTableModel()
    {
        AX25Stack.getInstance().addAprsMessageListener(this);
    }

    @Override
    public void aprsMessageReceived(Message msg)
    {
        if (msg instanceof MessageMessage && (AX25Stack.isLocalDest(((MessageMessage)msg).getAddressee())
                || MessageGroupCatalog.getInstance().getLocalDestination(((MessageMessage)msg).getAddressee()) != null)
            && (msg.getAx25Frame() == null
                || msg.getAx25Frame().sourcePort != SnifferDataModel.LOGFILE_PLAYBACK_CONNECTOR))
        {
            final MessageMessage mm = (MessageMessage)msg;
            String text = mm.getComment();
            if (mm.getQuery() != null || ((text.startsWith("ack") || text.startsWith("rej")) && text.length() <= 8))
            {
                return;
            }
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    addMessage(mm);
                }
            });
        }
    }

    private void addMessage(MessageMessage mm)
    {
        if (mm.serialNumber != null && mm.serialNumber.length() > 0)
        {
            for (MessageMessage other : messages)
            {
                if (mm.serialNumber.equals(other.serialNumber) && mm.originatingCallsign.equals(other.originatingCallsign)
                    && mm.getComment().equals(other.getComment()))
                {
                    return;
                }
            }
        }
        messages.add(mm);
        fireTableRowsInserted(messages.size() - 1, messages.size() - 1);
    }

    /**
     * Drops a message that has been read (shown in a chat).
     *
     * @param mm the message
     */
    public void messageRemoved(MessageMessage mm)
    {
        int row = messages.indexOf(mm);
        if (row >= 0)
        {
            messages.remove(row);
            fireTableRowsDeleted(row, row);
        }
    }

    @Override
    public AX25Message getMessageAt(int modelRow)
    {
        return messages.get(modelRow);
    }

    @Override
    public int getRowCount()
    {
        return messages.size();
    }

    @Override
    public int getColumnCount()
    {
        return COLUMN_CLASSES.length;
    }

    @Override
    public String getColumnName(int column)
    {
        return YAAC.getMsg(COLUMN_KEYS[column]);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
        return COLUMN_CLASSES[columnIndex];
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        MessageMessage mm = messages.get(rowIndex);
        switch (columnIndex)
        {
        case 0:
            return new Date(mm.rcptTime);
        case 1:
            return mm.originatingCallsign;
        case 2:
            return mm.getComment();
        default:
            throw new IndexOutOfBoundsException("column " + columnIndex + " not between 0 and 2");
        }
    }
}
