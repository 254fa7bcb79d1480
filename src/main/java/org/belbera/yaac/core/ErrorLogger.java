package org.belbera.yaac.core;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.belbera.yaac.YAAC;

/**
 * Reports errors to the user and to standard output.
 */
public final class ErrorLogger
{
    private ErrorLogger()
    {
    }

    /**
     * Logs the error and shows it to the user.
     *
     * @param parent the window, GUI or progress reporter the error belongs to; may be null
     * @param msg text for the user
     */
    public static void reportError(Object parent, String msg)
    {
        reportError(parent, null, msg);
    }

    /**
     * Logs the error with its stack trace and shows it to the user. Safe to call from any thread.
     *
     * @param parent the window, GUI or progress reporter the error belongs to; may be null
     * @param t the cause, or null
     * @param msg text for the user
     */
    public static void reportError(Object parent, Throwable t, String msg)
    {
        System.out.println(new Date() + ": " + msg);
        if (t != null)
        {
            t.printStackTrace(System.out);
        }
        if (GraphicsEnvironment.isHeadless())
        {
            return;
        }
        final Component dialogParent = parent instanceof Component ? (Component)parent :
            (YAAC.getGui() instanceof Component ? (Component)YAAC.getGui() : null);
        final String text = t != null ? msg + "\n" + t : msg;
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                JOptionPane.showMessageDialog(dialogParent, text, YAAC.getMsg("dialog.Error"),
                    JOptionPane.ERROR_MESSAGE);
            }
        });
    }
}
