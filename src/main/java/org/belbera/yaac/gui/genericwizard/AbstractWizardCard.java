package org.belbera.yaac.gui.genericwizard;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * One page ("card") of a wizard shown by a WizardDialog. The card says which of the Back, Next
 * and Finish buttons apply to it and gives the cards before and after it; the settings on a card
 * take effect as the user makes them.
 */
public abstract class AbstractWizardCard extends JPanel
{
    private static final long serialVersionUID = 1L;

    /**
     * @param layout layout of the card's contents
     */
    protected AbstractWizardCard(LayoutManager layout)
    {
        super(layout);
    }

    /**
     * @return true if the Back button applies to this card
     */
    public abstract boolean allowsBack();

    /**
     * @return true if the Next button applies to this card
     */
    public abstract boolean allowsNext();

    /**
     * @return true if the Finish button applies to this card
     */
    public abstract boolean allowsFinish();

    /**
     * @return the help id of the page about this card
     */
    public abstract String getHelpTag();

    /**
     * @return message key of the card's title
     */
    public abstract String getTitleTag();

    /**
     * @return a new card to show on Back, or null if there is none
     */
    public abstract AbstractWizardCard getPreviousCard();

    /**
     * @return a new card to show on Next, or null if there is none
     */
    public AbstractWizardCard getNextCard()
    {
        return null;
    }

    /**
     * Constraints for a cell of a card laid out with a GridBagLayout: one cell, left-aligned,
     * with a small gap around it.
     *
     * @param x column
     * @param y row
     * @return the constraints
     */
    protected GridBagConstraints makeGBC(int x, int y)
    {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(2, 4, 2, 4);
        return gbc;
    }
}
