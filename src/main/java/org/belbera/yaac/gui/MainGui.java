package org.belbera.yaac.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.core.GuiIfc;
import org.belbera.yaac.gui.pluginadapter.MenuAction;
import org.belbera.yaac.io.PortConfig;
import org.belbera.yaac.io.PortFailureReportListener;
import org.belbera.yaac.io.PortFailureReporterIfc;
import org.belbera.yaac.pluginapi.AbstractMenuAction;
import org.belbera.yaac.util.Localizer;

/**
 * The program's main window. Its menu bar is built from every provider's menu items; closing it
 * ends the program.
 */
public class MainGui extends JFrame implements GuiIfc
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates and shows the main window. Must be called on the GUI thread.
     */
    public MainGui()
    {
        super(YAAC.getMsg("app.title"));
        URL iconUrl = MainGui.class.getResource("/images/yaac.png");
        if (iconUrl != null)
        {
            setIconImage(new ImageIcon(iconUrl).getImage());
        }
        JMenuBar menuBar = new JMenuBar();
        buildMenus(YAAC.getMenuBarActionList(), menuBar, this);
        setJMenuBar(menuBar);
        JPanel content = new JPanel();
        content.setPreferredSize(new Dimension(800, 600));
        setContentPane(content);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        pack();
        setVisible(true);
    }

    /**
     * Fills a menu bar with menu actions, each in the menu its position names give, sorted by
     * priority. Menus are labelled with the message "menu.NAME" (nested: "menu.OUTER.INNER").
     *
     * @param actions the menu actions
     * @param menuBar the bar to fill
     * @param frame the window that owns the bar
     */
    public static void buildMenus(List<AbstractMenuAction> actions, JMenuBar menuBar, JFrame frame)
    {
        ArrayList<AbstractMenuAction> sorted = new ArrayList<AbstractMenuAction>(actions);
        Collections.sort(sorted, new Comparator<AbstractMenuAction>()
        {
            @Override
            public int compare(AbstractMenuAction a, AbstractMenuAction b)
            {
                return Integer.compare(a.getPriority(), b.getPriority());
            }
        });
        HashMap<String, JMenu> menus = new HashMap<String, JMenu>();
        HashMap<String, ButtonGroup> groups = new HashMap<String, ButtonGroup>();
        for (AbstractMenuAction ama : sorted)
        {
            JMenuItem item;
            if (ama.getButtonGroupName() != null)
            {
                item = new JRadioButtonMenuItem(new MenuAction(ama));
                ButtonGroup group = groups.get(ama.getButtonGroupName());
                if (group == null)
                {
                    groups.put(ama.getButtonGroupName(), group = new ButtonGroup());
                }
                group.add(item);
            }
            else if (ama.isSelectable())
            {
                item = new JCheckBoxMenuItem(new MenuAction(ama));
            }
            else
            {
                item = new JMenuItem(new MenuAction(ama));
            }
            String path = "menu";
            JMenu parent = null;
            for (String name : ama.getMenuPositionNames())
            {
                path = path + '.' + name;
                JMenu menu = menus.get(path);
                if (menu == null)
                {
                    String label = Localizer.getMsg(path);
                    menus.put(path, menu = new JMenu(label != null ? label : name));
                    if (parent == null)
                    {
                        menuBar.add(menu);
                    }
                    else
                    {
                        parent.add(menu);
                    }
                }
                parent = menu;
            }
            if (parent == null)
            {
                menuBar.add(item);
            }
            else
            {
                parent.add(item);
            }
        }
    }

    @Override
    public void scheduleToGuiThread(Runnable r)
    {
        SwingUtilities.invokeLater(r);
    }

    @Override
    public void showIOFailureDialog(final PortConfig config, final String detail,
            final PortFailureReportListener listener)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                new PortFailureDialog(MainGui.this, config, detail, listener);
            }
        });
    }

    /**
     * A window that does not block, telling the user a port has failed.
     */
    private static class PortFailureDialog extends JDialog implements PortFailureReporterIfc
    {
        private static final long serialVersionUID = 1L;
        private final JLabel messageLabel;

        PortFailureDialog(JFrame owner, PortConfig config, String detail, final PortFailureReportListener listener)
        {
            super(owner, MessageFormat.format(YAAC.getMsg("dialog.IOError.title"), config), false);
            messageLabel = new JLabel(detail);
            messageLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            getContentPane().add(messageLabel, BorderLayout.CENTER);
            JButton ok = new JButton(YAAC.getMsg("button.Close"));
            ok.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    dispose();
                }
            });
            JPanel buttons = new JPanel();
            buttons.add(ok);
            getContentPane().add(buttons, BorderLayout.SOUTH);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            if (listener != null)
            {
                addWindowListener(new WindowAdapter()
                {
                    @Override
                    public void windowClosed(WindowEvent e)
                    {
                        listener.failureGuiDismissed();
                    }
                });
                listener.failureGuiCreated(this);
            }
            pack();
            setLocationRelativeTo(owner);
            setVisible(true);
        }

        @Override
        public void dispose()
        {
            if (SwingUtilities.isEventDispatchThread())
            {
                super.dispose();
            }
            else
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        PortFailureDialog.super.dispose();
                    }
                });
            }
        }

        @Override
        public void setMessage(final String detail)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    messageLabel.setText(detail);
                    pack();
                }
            });
        }
    }
    // @@ add members above this line @@
}
