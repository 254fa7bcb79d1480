/*
 * Opens a window showing raw packet traffic through a RawPacketPane that shares the main GUI's
 * RawPacketTableModel, with a combo box above it that selects the model's display mode. The frame
 * joins the font cache as a listener, builds the standard menus, registers with the window
 * persister and help key handling, and shows itself from the constructor. Font changes apply to
 * the root pane only for the "Dialog" category.
 */
package org.belbera.yaac.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.filter.RelativeTimeFilter;
import org.belbera.yaac.gui.help.HelpAdapter;

/**
 * Window for seeing the raw packet traffic
 */
public class RawPacketFrame extends JFrame implements FontChangeListener
{
    /**
     * Constructor
     * 
     * @param filter the time filter to be used by this RawPacketFrame instance
     */
    public RawPacketFrame(RelativeTimeFilter filter)
    {
        super(YAAC.getMsgBundle().getString("RawPacket.title"));
        setIconImage(((MainGui)YAAC.getGui()).getIconImage());
        JMenuBar jMenuBar = new FontChangingMenuBar();
        setJMenuBar(jMenuBar);
        FontCache.setupJFrameForMenuFonts(this);
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        getRootPane().setFont(FontCache.getInstance().getFont("Dialog"));
        FontCache.getInstance().addFontChangeListener(this);
        JPanel northPanel = new JPanel(new BorderLayout());
        final JLabel statusLabel = new JLabel();
        northPanel.add("West", statusLabel);
        final RawPacketTableModel stm = ((MainGui)YAAC.getGui()).getRawPacketTableModel();
        final JComboBox cbModeSelector = new JComboBox(RawPacketDisplayMode.values());
        // The combo box starts at the model's current mode, and each selection change calls
        // setMode on the model obtained from the main GUI.
        cbModeSelector.setSelectedItem(stm.getMode());
        cbModeSelector.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e)
            {
                stm.setMode((RawPacketDisplayMode)cbModeSelector.getSelectedItem());
            } });
        northPanel.add("East", cbModeSelector);
        contentPane.add("North", northPanel);
        RawPacketPane rawPacketPane = new RawPacketPane(stm, statusLabel, filter);
        contentPane.add("Center", rawPacketPane);
        // The status label is filled once here, after the pane exists.
        rawPacketPane.updateStatusLabel();
        MainGui.buildMenus(YAAC.getMenuBarActionList(), jMenuBar, this);
        pack();
        // The fixed 800 by 400 size replaces the size computed by pack.
        setSize(800, 400);
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // Window geometry is persisted under the frame's title.
        WindowPersister.getInstance().register(this, getTitle());
        HelpAdapter.getInstance().registerWindowForHelpKeys(this);
        setVisible(true);
    }

    @Override
    public void fontChanged(String category, Font newFont)
    {
        if ("Dialog".equals(category))
        {
            getRootPane().setFont(newFont);
        }
    }
}
