/*
 * Shows a wizard in a modeless dialog: a bold title, the current card in the centre, and Help,
 * Back, Next and Finish buttons below. The card field is the only navigation state. Back and Next
 * ask the current card for its neighbour, and showCard swaps that card in, retitles the dialog and
 * enables each button as the new card allows. Finish only disposes the dialog; nothing is
 * collected from the cards.
 */
package org.belbera.yaac.gui.genericwizard;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.gui.help.HelpAdapter;

/**
 * The window of a wizard: the title of the current card, the card, and the Help, Back, Next and
 * Finish buttons, each enabled as the card allows.
 */
public class WizardDialog extends JDialog
{
    private static final long serialVersionUID = 1L;

    /**
     * A single space gives the label its text height before the first card sets a title.
     */
    private final JLabel lTitle = new JLabel(" ");
    private final JPanel cardHolder = new JPanel(new BorderLayout());
    private final JButton bBack;
    private final JButton bNext;
    private final JButton bFinish;

    /** the card shown */
    private AbstractWizardCard card = null;

    /**
     * @param owner window the wizard belongs to, or null
     * @param titleKey message key of the window title
     * @param firstCard the card to show first
     */
    public WizardDialog(Window owner, String titleKey, AbstractWizardCard firstCard)
    {
        // Modeless, so the rest of the application can still be used while the wizard is open.
        super(owner, YAAC.getMsg(titleKey), Dialog.ModalityType.MODELESS);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Bold title at 1.25 times the label's default size; for example, a 12 point font becomes
        // 15 points.
        lTitle.setFont(lTitle.getFont().deriveFont(Font.BOLD, lTitle.getFont().getSize2D() * 1.25f));
        lTitle.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        JButton bHelp = new JButton(YAAC.getMsg("button.Help"));
        bBack = new JButton(YAAC.getMsg("ConfigWizard.button.Back"));
        bNext = new JButton(YAAC.getMsg("ConfigWizard.button.Next"));
        bFinish = new JButton(YAAC.getMsg("ConfigWizard.button.Finish"));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttons.add(bHelp);
        buttons.add(bBack);
        buttons.add(bNext);
        buttons.add(bFinish);

        JPanel content = new JPanel(new BorderLayout());
        content.add(lTitle, BorderLayout.NORTH);
        content.add(cardHolder, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);

        bHelp.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Reads the help tag of the card shown at the moment of the click.
                HelpAdapter.getInstance().displayHelp(card.getHelpTag());
            }
        });
        bBack.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // A null neighbour is ignored by showCard, so the current card stays.
                showCard(card.getPreviousCard());
            }
        });
        bNext.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                showCard(card.getNextCard());
            }
        });
        bFinish.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                dispose();
            }
        });
        HelpAdapter.registerWindowForHelpKeys(this);
        // The first card must be shown after the buttons exist, because showCard sets their
        // enabled state, and before centring, because its pack call fixes the size used for
        // placement.
        showCard(firstCard);
        setLocationRelativeTo(owner);
    }

    /**
     * Replace the card shown.
     *
     * @param newCard the card to show; null leaves the current card
     */
    private void showCard(AbstractWizardCard newCard)
    {
        if (newCard == null)
        {
            return;
        }
        // card is null only on the first call, from the constructor.
        if (card != null)
        {
            cardHolder.remove(card);
        }
        card = newCard;
        // Tags the card itself, so the help key pressed inside the card opens that card's page.
        HelpAdapter.setHelpTag(card, card.getHelpTag());
        cardHolder.add(card, BorderLayout.CENTER);
        lTitle.setText(YAAC.getMsg(card.getTitleTag()));
        bBack.setEnabled(card.allowsBack());
        bNext.setEnabled(card.allowsNext());
        bFinish.setEnabled(card.allowsFinish());
        // After the holder's children change, revalidate and repaint refresh the layout, and pack
        // resizes the dialog to fit the new card, so the window may grow or shrink between cards.
        cardHolder.revalidate();
        cardHolder.repaint();
        pack();
    }
}
