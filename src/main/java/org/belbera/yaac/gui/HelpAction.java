package org.belbera.yaac.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.gui.help.HelpAdapter;

/**
 * Action showing one help topic.
 */
public class HelpAction extends AbstractAction
{
    private static final long serialVersionUID = 1L;

    private final String helpId;

    /**
     * @param helpId the help topic's id
     */
    public HelpAction(String helpId)
    {
        super(YAAC.getMsg("button.Help"));
        this.helpId = helpId;
    }

    /**
     * @param helpId the help topic's id
     * @return a "Help" button showing the topic
     */
    public static JButton createHelpButton(String helpId)
    {
        return new JButton(new HelpAction(helpId));
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        HelpAdapter.getInstance().displayHelp(helpId);
    }
}
