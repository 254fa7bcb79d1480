package org.belbera.yaac.gui;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;

/**
 * Action of a window's Close button: closes the window as its title-bar close box would, so
 * the window's own close handling (e.g. dispose on close) and its close listeners run.
 */
public class CloseWindowCommandAction extends AbstractAction
{
    private static final long serialVersionUID = 1L;

    private final transient Window window;

    /**
     * @param window the window to close
     * @param name the button text
     */
    public CloseWindowCommandAction(Window window, String name)
    {
        super(name);
        this.window = window;
    }

    /**
     * Close the window.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
    }
}
