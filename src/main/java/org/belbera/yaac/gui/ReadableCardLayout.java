package org.belbera.yaac.gui;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;

/**
 * A CardLayout that tells which card is showing.
 */
public class ReadableCardLayout extends CardLayout
{
    private static final long serialVersionUID = 1L;

    private transient Component currentCard = null;

    /**
     * @return the card now showing, or null if the container has not been laid out yet
     */
    public Component getCurrentCard()
    {
        return currentCard;
    }

    @Override
    public void layoutContainer(Container parent)
    {
        super.layoutContainer(parent);
        findVisibleCard(parent);
    }

    @Override
    public void show(Container parent, String name)
    {
        super.show(parent, name);
        findVisibleCard(parent);
    }

    private void findVisibleCard(Container parent)
    {
        synchronized (parent.getTreeLock())
        {
            for (Component c : parent.getComponents())
            {
                if (c.isVisible())
                {
                    currentCard = c;
                    return;
                }
            }
        }
    }
}
