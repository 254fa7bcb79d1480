/*
 * Shows the GUI's shared message table model in a sortable table, with a Chat button that opens a
 * chat with the sender of the selected row. A double-click on a row triggers the same button, so
 * both paths share one action. Only one window exists at a time: it is kept in a static field and
 * built anew once the old one has been disposed.
 */
package org.belbera.yaac.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;

import org.belbera.yaac.YAAC;

/**
 * The window of the messages received for this station. Double-clicking a message (or Chat)
 * opens a chat with its sender.
 */
public class MessageFrame extends JFrame
{
    private static final long serialVersionUID = 1L;

    /**
     * The one open window, reused while it is displayable; it is disposed when closed, so
     * showMessageFrame then builds a new one.
     */
    private static MessageFrame frame = null;

    private MessageFrame()
    {
        super(YAAC.getMsg("MessageFrame.title"));
        final MessageTableModel model = ((MainGui)YAAC.getGui()).getMessageModel();
        final JTable table = new JTable(model);
        table.setAutoCreateRowSorter(true);
        table.getColumnModel().getColumn(2).setPreferredWidth(400);
        JPanel content = new JPanel(new BorderLayout());
        content.add(BorderLayout.CENTER, new JScrollPane(table));
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.CENTER));
        final JButton bChat = new JButton(YAAC.getMsg("MessageFrame.Chat"));
        bChat.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                int row = table.getSelectedRow();
                if (row >= 0)
                {
                    // The selected row is a row of the sorted view, so it is converted to the
                    // model's index before the message is looked up; with the table sorted by
                    // sender, view row 0 may be model row 3.
                    Chat.startChatSession(model.getMessageAt(table.convertRowIndexToModel(row)).originatingCallsign);
                }
            }
        });
        footer.add(bChat);
        content.add(BorderLayout.SOUTH, footer);
        table.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                if (e.getClickCount() == 2)
                {
                    // Reusing the button's action keeps the double-click and the Chat button
                    // acting on the selected row in the same way.
                    bChat.doClick();
                }
            }
        });
        setContentPane(content);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setIconImage(((MainGui)YAAC.getGui()).getIconImage());
        pack();
    }

    /**
     * Opens the message window, or brings it to the front if it is open. Must be called on the
     * GUI thread.
     */
    public static void showMessageFrame()
    {
        // DISPOSE_ON_CLOSE leaves a closed frame not displayable, which tells a closed window
        // apart from one that is still usable.
        if (frame == null || !frame.isDisplayable())
        {
            frame = new MessageFrame();
        }
        frame.setVisible(true);
        frame.toFront();
    }
}
