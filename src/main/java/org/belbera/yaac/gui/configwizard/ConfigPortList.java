/*
 * Builds the quick-start wizard's first card, a short intro label above a ConfigurePorts panel,
 * and opens the wizard with it. The card allows Next and Finish but not Back, and Next leads to a
 * ConfigBeacon card.
 */
package org.belbera.yaac.gui.configwizard;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.gui.config.ConfigurePorts;
import org.belbera.yaac.gui.genericwizard.AbstractWizardCard;
import org.belbera.yaac.gui.genericwizard.WizardDialog;

/**
 * First card of the quick-start wizard: the ports the station talks through, added and edited as
 * on the Ports tab of the configuration.
 */
public class ConfigPortList extends AbstractWizardCard
{
    private static final long serialVersionUID = 1L;

    /**
     * Build the card.
     */
    public ConfigPortList()
    {
        super(new BorderLayout());
        JLabel lIntro = new JLabel(YAAC.getMsg("ConfigWizard.ConfigPortList.intro"));
        // The larger bottom gap of 8 pixels separates the intro text from the ports panel below
        // it.
        lIntro.setBorder(BorderFactory.createEmptyBorder(4, 4, 8, 4));
        add(lIntro, BorderLayout.NORTH);
        add(new ConfigurePorts(), BorderLayout.CENTER);
    }

    /**
     * Show the quick-start wizard, starting with this card (on the GUI thread).
     */
    public static void showQuickStartWizard()
    {
        // Swing components must be built on the event dispatch thread, so the dialog is created
        // there whichever thread calls this method.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // The main GUI becomes the owner only when it is a Window; otherwise the owner is
                // null and WizardDialog centres itself on the screen.
                Window owner = YAAC.getGui() instanceof Window ? (Window)YAAC.getGui() : null;
                new WizardDialog(owner, "ConfigWizard.title", new ConfigPortList()).setVisible(true);
            }
        });
    }

    @Override
    public boolean allowsBack()
    {
        // This is the first card, so Back stays disabled; getPreviousCard returns null to match.
        return false;
    }

    @Override
    public boolean allowsNext()
    {
        return true;
    }

    @Override
    public boolean allowsFinish()
    {
        return true;
    }

    @Override
    public String getHelpTag()
    {
        return "quickstart.ports";
    }

    @Override
    public String getTitleTag()
    {
        return "ConfigWizard.title.ConfigPortList";
    }

    @Override
    public AbstractWizardCard getPreviousCard()
    {
        return null;
    }

    @Override
    public AbstractWizardCard getNextCard()
    {
        // Each call builds a new ConfigBeacon instance, so every Next shows a freshly constructed
        // card.
        return new ConfigBeacon();
    }
}
