package org.belbera.yaac.gui.io;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.belbera.yaac.io.PortConfig;

/**
 * The row of a port editor choosing which protocols the port accepts (bits of the settings'
 * acceptableProtocolsMask).
 */
public final class ProtocolSelectionControls
{
    private ProtocolSelectionControls()
    {
    }

    /**
     * Build the row: a label, then a check box for each protocol bit 0..2 that the message bundle
     * names ("configure.tab.Ports.Protocols.N"). Each check box sets or clears its bit in the
     * settings as soon as it is clicked; bits without a check box keep their value.
     *
     * @param msgBundle the message bundle
     * @param cfg the port settings to edit
     * @return the row
     */
    public static Component createWidgets(ResourceBundle msgBundle, final PortConfig.Cfg cfg)
    {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEADING));
        p.add(new JLabel(msgBundle.getString("configure.tab.Ports.Protocols")));
        for (int bit = 0; bit <= 2; ++bit)
        {
            final int bitNum = 1 << bit;
            if (msgBundle.containsKey("configure.tab.Ports.Protocols." + bit))
            {
                final JCheckBox cb = new JCheckBox(msgBundle.getString("configure.tab.Ports.Protocols." + bit),
                    (cfg.acceptableProtocolsMask & bitNum) != 0);
                p.add(cb);
                cb.addItemListener(new ItemListener()
                {
                    @Override
                    public void itemStateChanged(ItemEvent e)
                    {
                        if (cb.isSelected())
                        {
                            cfg.acceptableProtocolsMask |= bitNum;
                        }
                        else
                        {
                            cfg.acceptableProtocolsMask &= ~bitNum;
                        }
                    }
                });
            }
        }
        return p;
    }
}
