package org.belbera.yaac.gui;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * A menu whose title and items take the user's "SansSerif" font category, bold like other
 * menus, and follow it when it changes.
 */
public class FontChangingMenu extends JMenu implements FontChangeListener
{
    private static final long serialVersionUID = 1L;

    /**
     * @param text title of the menu
     */
    public FontChangingMenu(String text)
    {
        super(text);
        FontCache fontCache = FontCache.getInstance();
        setFont(fontCache.getFont("SansSerif").deriveFont(Font.BOLD));
        fontCache.addFontChangeListener(this);
    }

    /**
     * Add an item, in this menu's font.
     */
    @Override
    public JMenuItem add(JMenuItem menuItem)
    {
        menuItem.setFont(getFont());
        return super.add(menuItem);
    }

    @Override
    public void fontChanged(String category, Font newFont)
    {
        if ("SansSerif".equals(category))
        {
            Font f = newFont.deriveFont(Font.BOLD);
            setFont(f);
            for (Component c : getMenuComponents())
            {
                c.setFont(f);
            }
            revalidate();
        }
    }
}
