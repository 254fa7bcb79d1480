package org.belbera.yaac.gui.terminal;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultCaret;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.gui.CloseWindowCommandAction;

/**
 * A plain text terminal on a pair of streams, used to test a port: what arrives on the input
 * stream is shown, and each line the user types is sent with CR LF.
 */
public final class Terminal
{
    private Terminal()
    {
    }

    /**
     * Show a terminal window on the streams. The streams are left open: the caller closes them
     * (which also ends the thread reading the input stream).
     *
     * @param in what the port receives
     * @param out where typed lines go
     * @param modal true to block until the user closes the terminal
     * @param parent component the window is placed over
     * @param title window title
     * @param subtitle what the terminal is connected to, e.g. host:port
     */
    public static void showTerminal(final InputStream in, final OutputStream out, boolean modal, Component parent,
            String title, String subtitle)
    {
        Window owner = parent instanceof Window ? (Window)parent
            : (parent != null ? SwingUtilities.getWindowAncestor(parent) : null);
        final JDialog dialog = new JDialog(owner, title + ": " + subtitle,
            modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        final JTextArea taReceived = new JTextArea(24, 80);
        taReceived.setEditable(false);
        taReceived.setFont(new Font(Font.MONOSPACED, Font.PLAIN, taReceived.getFont().getSize()));
        ((DefaultCaret)taReceived.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        final JTextField tfSend = new JTextField(80);
        tfSend.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    out.write((tfSend.getText() + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    tfSend.setText("");
                }
                catch (IOException ex)
                {
                    taReceived.append("\n*** " + ex + '\n');
                }
            }
        });
        JPanel content = new JPanel(new BorderLayout());
        content.add(new JScrollPane(taReceived), BorderLayout.CENTER);
        JPanel south = new JPanel(new BorderLayout());
        south.add(tfSend, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttons.add(new JButton(new CloseWindowCommandAction(dialog, YAAC.getMsg("button.Close"))));
        south.add(buttons, BorderLayout.SOUTH);
        content.add(south, BorderLayout.SOUTH);
        dialog.setContentPane(content);

        Thread reader = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                byte[] buf = new byte[1024];
                boolean lastWasCR = false;
                try
                {
                    int n;
                    while ((n = in.read(buf)) > 0)
                    {
                        final StringBuilder b = new StringBuilder(n);
                        for (int i = 0; i < n; i++)
                        {
                            char c = (char)(buf[i] & 0xFF);
                            if (c == '\r')
                            {
                                b.append('\n');
                            }
                            else if (c == '\n')
                            {
                                if (!lastWasCR)
                                {
                                    b.append('\n');
                                }
                            }
                            else if (c < ' ' && c != '\t')
                            {
                                b.append('.');
                            }
                            else
                            {
                                b.append(c);
                            }
                            lastWasCR = c == '\r';
                        }
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                taReceived.append(b.toString());
                            }
                        });
                    }
                }
                catch (IOException e)
                {
                    System.out.println(new Date() + ": terminal input ended: " + e);
                }
            }
        }, "Terminal reader for " + subtitle);
        reader.setDaemon(true);
        reader.start();

        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
    }
}
