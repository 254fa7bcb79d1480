package org.belbera.yaac.gui.config;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.gui.FontCache;

/**
 * The "Fonts" configuration tab: a row for each font category the widgets use, its name shown in
 * its current font, with the family, style and size of that font to pick. Each change is applied
 * to every window at once and kept in the preferences by the {@link FontCache}.
 */
public class ConfigureFonts extends JPanel
{
    private static final long serialVersionUID = 1L;

    /** the font categories of the widgets */
    private static final String[] CATEGORIES = { "Dialog", "SansSerif", "Monospaced" };

    /**
     * Build the tab.
     */
    public ConfigureFonts()
    {
        super(new GridBagLayout());
        String[] families = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        // the index of a style is its java.awt.Font style value
        String[] styles = { YAAC.getMsg("configure.tab.Fonts.Plain"), YAAC.getMsg("configure.tab.Fonts.Bold"),
            YAAC.getMsg("configure.tab.Fonts.Italic"), YAAC.getMsg("configure.tab.Fonts.BoldItalic") };
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(2, 2, 2, 2);
        for (final String category : CATEGORIES)
        {
            Font f = FontCache.getInstance().getFont(category);
            final JLabel label = new JLabel(YAAC.getMsg("configure.tab.Fonts." + category));
            label.setFont(f);
            final JComboBox<String> cbFamily = new JComboBox<String>(families);
            cbFamily.setSelectedItem(f.getFamily());
            final JComboBox<String> cbStyle = new JComboBox<String>(styles);
            cbStyle.setSelectedIndex(f.getStyle());
            final JSpinner spSize = new JSpinner(new SpinnerNumberModel(f.getSize(), 6, 72, 1));
            gbc.gridy++;
            add(label, gbc);
            add(cbFamily, gbc);
            add(cbStyle, gbc);
            add(spSize, gbc);

            class FontPicker implements ActionListener, ChangeListener
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    Font picked = new Font((String)cbFamily.getSelectedItem(), cbStyle.getSelectedIndex(),
                        ((Number)spSize.getValue()).intValue());
                    label.setFont(picked);
                    FontCache.getInstance().setFont(category, picked);
                }

                @Override
                public void stateChanged(ChangeEvent e)
                {
                    actionPerformed(null);
                }
            }
            FontPicker picker = new FontPicker();
            cbFamily.addActionListener(picker);
            cbStyle.addActionListener(picker);
            spSize.addChangeListener(picker);
        }
    }
}
