package org.belbera.yaac.gui;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

/**
 * Closes the window a component is in, e.g. when its Close button is pressed.
 */
public class CloseWindowCommandListener implements ActionListener
{
    private final Component c;

    /**
     * @param c a component of the window to close
     */
    public CloseWindowCommandListener(Component c)
    {
        this.c = c;
    }

    /**
     * Hide and dispose of the window holding the component.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        Window w = SwingUtilities.getWindowAncestor(c);
        if (null != w)
        {
            w.setVisible(false);
            w.dispose();
        }
    }
}
