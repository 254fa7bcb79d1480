/*
 * Adds CLUB to the catalog as a listened group, creates the message table model, and then hears
 * one message to another group and one to CLUB through the stack. An empty invokeAndWait drains
 * work already queued on the GUI thread, so the model's rows have settled before they are counted.
 * The model must exist before the frames are heard so that it sees them arrive.
 */
package org.belbera.yaac.gui;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import javax.swing.SwingUtilities;

import org.belbera.ax25.AX25Callsign;
import org.belbera.ax25.AX25Frame;
import org.belbera.ax25.AX25Stack;
import org.belbera.yaac.aprs.LocalDestinationRecord;
import org.belbera.yaac.aprs.MessageGroupCatalog;
import org.belbera.yaac.ax25.MsgEventType;
import org.junit.Test;

public class MessageTableModelTest
{
    private static void hear(String body)
    {
        AX25Frame f = new AX25Frame();
        f.sender = new AX25Callsign("W1AW");
        f.dest = new AX25Callsign("APRS");
        f.body = body.getBytes(StandardCharsets.UTF_8);
        f.rcptTime = System.currentTimeMillis();
        AX25Stack.getInstance().consumeFrame(f);
    }

    /** A message to a group the station listens to is listed; one to another group is not. */
    @Test
    public void messageToListenedGroupIsListed() throws Exception
    {
        // The record is added straight to the catalog's live list.
        MessageGroupCatalog.getInstance().getRecords().add(new LocalDestinationRecord("CLUB", MsgEventType.MESSAGE_CQ));
        MessageTableModel model = new MessageTableModel();
        hear(":OTHERGRP :not for us");
        // The group name is padded to nine characters; the trailing "{3" is a message number,
        // which the list shows stripped off ("net tonight").
        hear(":CLUB     :net tonight{3");
        // The runnable does nothing; it only waits until GUI-thread events queued by the two
        // frames have run.
        SwingUtilities.invokeAndWait(new Runnable()
        {
            @Override
            public void run()
            {
            }
        });
        assertEquals(1, model.getRowCount());
        // Column 2 holds the message text and column 1 the sender.
        assertEquals("net tonight", model.getValueAt(0, 2));
        assertEquals("W1AW", model.getValueAt(0, 1));
    }
}
