package org.belbera.yaac.gui.help;

import java.awt.Window;
import java.util.Date;

import javax.help.BadIDException;
import javax.help.CSH;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.JComponent;
import javax.swing.RootPaneContainer;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.pluginapi.Provider;

/**
 * Joins the program to its JavaHelp help: components are tagged with help ids, and the help key
 * (F1) of a registered window opens the help page of the focused component's nearest tagged
 * ancestor. The help set is that of the first provider that has one, with the help sets of the
 * others merged into it.
 */
public final class HelpAdapter
{
    /** help id of the first page */
    private static final String TOP_ID = "top";

    private static HelpAdapter instance = null;

    /** the merged help set, or null if no provider has one */
    private final HelpSet helpSet;

    /** shows the help set, or null if there is none */
    private final HelpBroker helpBroker;

    private HelpAdapter()
    {
        HelpSet master = null;
        for (Provider p : YAAC.getProviderList())
        {
            HelpSet hs = p.getHelpSet();
            if (hs != null)
            {
                if (master == null)
                {
                    master = hs;
                }
                else
                {
                    master.add(hs);
                }
            }
        }
        helpSet = master;
        helpBroker = master != null ? master.createHelpBroker() : null;
        if (master == null)
        {
            System.out.println(new Date() + ": no help set found, help is not available");
        }
    }

    /**
     * @return the one help adapter; its help set is loaded on the first call
     */
    public static synchronized HelpAdapter getInstance()
    {
        if (instance == null)
        {
            instance = new HelpAdapter();
        }
        return instance;
    }

    /**
     * Tag a component with the id of the help page about it.
     *
     * @param comp the component
     * @param helpId help map id
     */
    public static void setHelpTag(JComponent comp, String helpId)
    {
        CSH.setHelpIDString(comp, helpId);
    }

    /**
     * Make the help key of a window open the help page of the focused component (or of its
     * nearest tagged ancestor, or the first page).
     *
     * @param w the window, a JFrame, JDialog or other RootPaneContainer
     */
    public static void registerWindowForHelpKeys(Window w)
    {
        HelpAdapter ha = getInstance();
        if (ha.helpBroker != null && w instanceof RootPaneContainer)
        {
            ha.helpBroker.enableHelpKey(((RootPaneContainer)w).getRootPane(), TOP_ID, ha.helpSet);
        }
    }

    /**
     * Open the help window at one page.
     *
     * @param helpId help map id of the page; an unknown id shows the first page
     */
    public void displayHelp(String helpId)
    {
        if (helpBroker == null)
        {
            return;
        }
        try
        {
            helpBroker.setCurrentID(helpId);
        }
        catch (BadIDException e)
        {
            System.out.println(new Date() + ": no help page for " + helpId);
            helpBroker.setCurrentID(TOP_ID);
        }
        helpBroker.setDisplayed(true);
    }
}
