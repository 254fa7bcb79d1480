package org.belbera.yaac.gui;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

/**
 * A menu bar whose menus take the user's "SansSerif" font category, bold like other menus, and
 * follow it when it changes.
 */
public class FontChangingMenuBar extends JMenuBar implements FontChangeListener
{
    private static final long serialVersionUID = 1L;

    /**
     * Create an empty menu bar.
     */
    public FontChangingMenuBar()
    {
        FontCache fontCache = FontCache.getInstance();
        setFont(fontCache.getFont("SansSerif").deriveFont(Font.BOLD));
        fontCache.addFontChangeListener(this);
    }

    /**
     * Add a menu, in this bar's font.
     */
    @Override
    public JMenu add(JMenu c)
    {
        c.setFont(getFont());
        return super.add(c);
    }

    @Override
    public void fontChanged(String category, Font newFont)
    {
        if ("SansSerif".equals(category))
        {
            Font f = newFont.deriveFont(Font.BOLD);
            setFont(f);
            for (Component c : getComponents())
            {
                c.setFont(f);
            }
            revalidate();
        }
    }
}
