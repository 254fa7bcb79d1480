package org.belbera.yaac.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import javax.swing.ImageIcon;

import org.belbera.aprs.Symbols;

/**
 * Icons of the APRS station symbols, drawn by the program: a disc in the colour of the symbol's
 * table (blue for the primary table, green for the alternate table) with the symbol code on it,
 * and the overlay character, if any, in its corner. Icons are made once and cached.
 */
public final class GuiSymbols
{
    private static final int SIZE = 16;

    private static final Color PRIMARY_COLOR = new Color(0, 80, 200);

    private static final Color ALTERNATE_COLOR = new Color(0, 140, 60);

    private static final HashMap<String, ImageIcon> iconCache = new HashMap<String, ImageIcon>();

    private static final ImageIcon EMPTY_DBL_ICON = new ImageIcon(new BufferedImage(2 * SIZE, 2 * SIZE,
        BufferedImage.TYPE_INT_ARGB));

    private GuiSymbols()
    {
    }

    /**
     * @param symbolTable symbol table identifier or overlay character
     * @param symbolCode symbol code
     * @return the symbol's icon, or null if there is no such symbol
     */
    public static ImageIcon getStationIcon(char symbolTable, char symbolCode)
    {
        return getIcon(symbolTable, symbolCode, SIZE);
    }

    /**
     * @param symTableId symbol table identifier or overlay character
     * @param symbolCode symbol code
     * @return the symbol's icon at double size, or null if there is no such symbol
     */
    public static ImageIcon getDblStationIcon(char symTableId, char symbolCode)
    {
        return getIcon(symTableId, symbolCode, 2 * SIZE);
    }

    /**
     * @return a blank icon of the double symbol size
     */
    public static ImageIcon getEmptyDblIcon()
    {
        return EMPTY_DBL_ICON;
    }

    private static synchronized ImageIcon getIcon(char table, char code, int size)
    {
        Symbols.SymbolAttr sa = Symbols.getSymbolAttr(table, code);
        if (null == sa)
        {
            return null;
        }
        String key = new StringBuilder(4).append(table).append(code).append(size).toString();
        ImageIcon icon = iconCache.get(key);
        if (null == icon)
        {
            BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor('/' == sa.aprsSymTableId ? PRIMARY_COLOR : ALTERNATE_COLOR);
            g.fillOval(0, 0, size - 1, size - 1);
            g.setColor(Color.WHITE);
            g.setFont(new Font("SansSerif", Font.BOLD, size * 3 / 4));
            FontMetrics fm = g.getFontMetrics();
            String s = String.valueOf(code);
            g.drawString(s, (size - fm.stringWidth(s)) / 2, (size - fm.getHeight()) / 2 + fm.getAscent());
            if (table != sa.aprsSymTableId)
            {
                g.setColor(Color.YELLOW);
                g.setFont(new Font("SansSerif", Font.BOLD, size / 2));
                g.drawString(String.valueOf(table), 0, g.getFontMetrics().getAscent());
            }
            g.dispose();
            icon = new ImageIcon(img);
            iconCache.put(key, icon);
        }
        return icon;
    }
}
