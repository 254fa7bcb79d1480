/*
 * The program's main window, and the GUI side of the interface the core code calls. The
 * constructor fills the menu bar from the registered menu actions through buildMenus, then shows
 * the window. It holds the message, raw packet and radio-view list models that other windows
 * share. Callbacks that may arrive on worker threads pass their Swing work to the event dispatch
 * thread: with invokeLater when the caller needn't wait, with invokeAndWait when it needs an
 * answer or a window back. Two nested classes provide the port failure dialog and the cancellable
 * progress window.
 */
package org.belbera.yaac.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.security.GeneralSecurityException;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.auth.YAACKeyManager;
import org.belbera.yaac.ax25.StationTracker;
import org.belbera.yaac.core.GeoMapIfc;
import org.belbera.yaac.core.GuiIfc;
import org.belbera.yaac.core.QueryResponder;
import org.belbera.yaac.core.StatusListener;
import org.belbera.yaac.core.UserAbort;
import org.belbera.yaac.gui.help.HelpAdapter;
import org.belbera.yaac.gui.pluginadapter.MenuAction;
import org.belbera.yaac.gui.table.PrintableTable;
import org.belbera.yaac.io.PortConfig;
import org.belbera.yaac.io.PortFailureReportListener;
import org.belbera.yaac.io.PortFailureReporterIfc;
import org.belbera.yaac.pluginapi.AbstractMenuAction;
import org.belbera.yaac.util.Localizer;

/**
 * The program's main window. Its menu bar is built from every provider's menu items; closing it
 * ends the program.
 */
public class MainGui extends GeographicalMap implements GuiIfc
{
    private static final long serialVersionUID = 1L;

    /** the received messages not yet read, shown in the message window */
    private final MessageTableModel messageModel = new MessageTableModel();

    /** the raw packets shown by every raw packet window */
    private final RawPacketTableModel rawPacketTableModel = new RawPacketTableModel(YAAC.getSnifferDataModel());

    /** the message list of the radio-style view */
    private final KenwoodMessageListTableModel kenwoodMessageListTableModel = new KenwoodMessageListTableModel();

    /**
     * Creates and shows the main window. Must be called on the GUI thread.
     */
    public MainGui()
    {
        super(YAAC.getMsg("app.title"));
        // the saved fonts apply from the start, before any table paints
        FontCache.getInstance();
        // getResource returns null when the image isn't on the class path; the window then keeps
        // the default icon instead of failing.
        URL iconUrl = MainGui.class.getResource("/images/yaac.png");
        if (iconUrl != null)
        {
            setIconImage(new ImageIcon(iconUrl).getImage());
        }
        JMenuBar menuBar = new JMenuBar();
        // The bar is set before pack, so the frame's packed size allows for the menu bar's height.
        buildMenus(YAAC.getMenuBarActionList(), menuBar, this);
        setJMenuBar(menuBar);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // The constructor shows the window itself, which is why it must run on the GUI thread.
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
        // Sorting a copy leaves the caller's list in its own order; Collections.sort is stable, so
        // actions with equal priority keep their list order.
        ArrayList<AbstractMenuAction> sorted = new ArrayList<AbstractMenuAction>(actions);
        Collections.sort(sorted, new Comparator<AbstractMenuAction>()
        {
            @Override
            public int compare(AbstractMenuAction a, AbstractMenuAction b)
            {
                // Integer.compare puts lower priority values first and cannot overflow the way
                // subtracting two ints could.
                return Integer.compare(a.getPriority(), b.getPriority());
            }
        });
        // Menus are keyed by their full path, so a "Maps" submenu under "View" and one under
        // "File" are different menus. Button groups are keyed by group name alone, so radio items
        // sharing a group name are exclusive even when they sit in different menus.
        HashMap<String, JMenu> menus = new HashMap<String, JMenu>();
        HashMap<String, ButtonGroup> groups = new HashMap<String, ButtonGroup>();
        for (AbstractMenuAction ama : sorted)
        {
            JMenuItem item;
            // A group name takes precedence over isSelectable: such an action always becomes a
            // radio item, never a check box.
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
            // For position names ["View", "Maps"] the loop looks up "menu.View" and then
            // "menu.View.Maps", creating each menu on first use.
            String path = "menu";
            JMenu parent = null;
            for (String name : ama.getMenuPositionNames())
            {
                path = path + '.' + name;
                JMenu menu = menus.get(path);
                if (menu == null)
                {
                    // When the localizer has no text for the path, the menu falls back to the bare
                    // position name.
                    String label = Localizer.getMsg(path);
                    menus.put(path, menu = new JMenu(label != null ? label : name));
                    // A menu is created when the first item reaches it, so menus appear on the bar
                    // in the priority order of their first items.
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
            // An action with no position names is placed directly on the menu bar.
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
        // Returns at once; r runs later on the event dispatch thread.
        SwingUtilities.invokeLater(r);
    }

    @Override
    public void showIOFailureDialog(final PortConfig config, final String detail,
            final PortFailureReportListener listener)
    {
        // Callers may be I/O threads, so the dialog is built on the event dispatch thread and the
        // caller does not wait for it.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // No reference is kept here: the dialog shows itself and hands itself to the
                // listener.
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
        /**
         * Kept so setMessage can replace the text after the dialog is shown.
         */
        private final JLabel messageLabel;

        PortFailureDialog(JFrame owner, PortConfig config, String detail, final PortFailureReportListener listener)
        {
            // The last argument makes the dialog non-modal; the port config fills the title
            // pattern's first placeholder.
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
            // Both the Close button and the window's close box dispose the dialog, and disposal
            // fires windowClosed, so the listener hears of the dismissal either way.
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
                // The listener gets the dialog before it is shown, so it can later call setMessage
                // or dispose from its own thread.
                listener.failureGuiCreated(this);
            }
            pack();
            setLocationRelativeTo(owner);
            setVisible(true);
        }

        @Override
        public void dispose()
        {
            // The listener may call dispose from another thread; such calls are queued to the GUI
            // thread.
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
                        // The qualified super call reaches JDialog.dispose; a plain dispose() here
                        // would call this override again.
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
                    // Packing after the new text lets the dialog grow to fit a longer message.
                    messageLabel.setText(detail);
                    pack();
                }
            });
        }
    }

    /**
     * @return the received messages not yet read
     */
    public MessageTableModel getMessageModel()
    {
        return messageModel;
    }

    @Override
    public int getMessageCount()
    {
        return messageModel.getRowCount();
    }

    @Override
    public boolean ensureKeystoreIsOpen(final boolean isBackgroundRequest)
    {
        final YAACKeyManager keyManager = YAACKeyManager.getInstance();
        // When the key store is already open, no dialog appears, whatever the thread.
        if (keyManager.isOpen())
        {
            return true;
        }
        // Off the GUI thread, the whole method reruns on the GUI thread while this thread waits.
        // The one-element array carries the answer out of the anonymous class; if waiting is
        // interrupted or the call fails, it stays false.
        if (!SwingUtilities.isEventDispatchThread())
        {
            final boolean[] answer = new boolean[1];
            try
            {
                SwingUtilities.invokeAndWait(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        answer[0] = ensureKeystoreIsOpen(isBackgroundRequest);
                    }
                });
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            catch (InvocationTargetException e)
            {
                e.printStackTrace(System.out);
            }
            return answer[0];
        }
        // The prompt asks for the existing password, or asks the user to choose one when no key
        // store exists yet.
        String prompt = YAAC.getMsg(keyManager.keystoreExists() ? "KeyManager.enterKeystorePassword"
            : "KeyManager.chooseKeystorePassword");
        if (isBackgroundRequest)
        {
            // A background request puts a notice that a signed message arrived before the prompt,
            // since the user did not ask for this dialog.
            prompt = YAAC.getMsg("KeyManager.signedMessageArrived") + ' ' + prompt;
        }
        // The loop ends only when the store opens or the user declines; a failed open shows an
        // error and asks again. A fresh password field is built on each pass, so an earlier
        // attempt's characters are not shown.
        while (true)
        {
            JPasswordField pwField = new JPasswordField(20);
            JPanel panel = new JPanel(new BorderLayout(0, 4));
            panel.add(new JLabel(prompt), BorderLayout.NORTH);
            panel.add(pwField, BorderLayout.CENTER);
            int result = JOptionPane.showConfirmDialog(this, panel, YAAC.getMsg("KeyManager.keystore"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            // Cancel and closing the dialog both give false.
            if (result != JOptionPane.OK_OPTION)
            {
                return false;
            }
            try
            {
                // Either exception from open is reported as a wrong password.
                keyManager.open(pwField.getPassword());
                return true;
            }
            catch (IOException | GeneralSecurityException e)
            {
                JOptionPane.showMessageDialog(this, YAAC.getMsg("KeyManager.wrongPassword"),
                    YAAC.getMsg("KeyManager.keystore"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    @Override
    public void approveTacticalSender(final String callsign, final String body)
    {
        // The caller does not wait for the decision; the approval and any processing of the
        // message happen later on the GUI thread.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                int result = JOptionPane.showConfirmDialog(MainGui.this,
                    MessageFormat.format(YAAC.getMsg("Tactical.approveSender"), callsign, body),
                    YAAC.getMsg("Tactical.title"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (result == JOptionPane.CLOSED_OPTION)
                {
                    // undecided: ask again at the sender's next TACTICAL message
                    return;
                }
                // Yes or No is stored as a Boolean attachment on the station record returned by
                // addNewStationIfNeeded, so No is remembered as well as Yes.
                boolean approved = result == JOptionPane.YES_OPTION;
                StationTracker.getInstance().addNewStationIfNeeded(callsign)
                    .putAttachment(QueryResponder.TACTICAL_AUTHORIZATION, Boolean.valueOf(approved));
                if (approved)
                {
                    // Only an approved sender's message is acted on now.
                    QueryResponder.processTactical(callsign, body);
                }
            }
        });
    }

    @Override
    public int selectOneOf(String prompt, String[] choices)
    {
        // showInputDialog returns the chosen object, or null on cancel; the loop maps it back to
        // its index. With choices {"A", "B"} and "B" picked, the result is 1; cancel gives -1. An
        // empty array gives no default choice.
        Object choice = JOptionPane.showInputDialog(this, prompt, getTitle(), JOptionPane.QUESTION_MESSAGE, null,
            choices, choices.length > 0 ? choices[0] : null);
        for (int i = 0; i < choices.length; i++)
        {
            if (choices[i].equals(choice))
            {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int showGenericQuestionDialog(String titleKey, String text)
    {
        // The result is JOptionPane's YES_OPTION, NO_OPTION or CLOSED_OPTION.
        return JOptionPane.showConfirmDialog(this, text, YAAC.getMsg(titleKey), JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE);
    }

    /**
     * @return the raw packets shown by every raw packet window
     */
    public RawPacketTableModel getRawPacketTableModel()
    {
        return rawPacketTableModel;
    }

    /**
     * @return the message list of the radio-style view, newest first
     */
    public KenwoodMessageListTableModel getKenwoodMessageListTableModel()
    {
        return kenwoodMessageListTableModel;
    }

    /**
     * @return true if the radio-style view shows only traffic heard on radio ports (preference
     *         "RadioViewOnlyRF")
     */
    public boolean isShowOnlyRFOnRadioView()
    {
        // Unset means false. The radio-view message list reads this for each frame it is given.
        return YAAC.getPreferences().getBoolean("RadioViewOnlyRF", false);
    }

    /**
     * @param onlyRF true to show only traffic heard on radio ports in the radio-style view
     */
    public void setShowOnlyRFOnRadioView(boolean onlyRF)
    {
        // The change applies to frames heard afterwards; rows already in the radio-view list stay.
        YAAC.getPreferences().putBoolean("RadioViewOnlyRF", onlyRF);
    }

    /**
     * @return true if the radio-style view opens when the program starts (preference
     *         "RadioViewAtStartup")
     */
    public boolean isShowRadioViewOnStartup()
    {
        return YAAC.getPreferences().getBoolean("RadioViewAtStartup", false);
    }

    /**
     * @param atStartup true to open the radio-style view when the program starts
     */
    public void setShowRadioViewOnStartup(boolean atStartup)
    {
        YAAC.getPreferences().putBoolean("RadioViewAtStartup", atStartup);
    }

    /**
     * Opens a window of the radio-style view following live traffic. Call on the GUI thread.
     */
    public void showRadioView()
    {
        final JFrame frame = new JFrame(YAAC.getMsg("menu.View.RadioView"));
        final KenwoodRadioViewPane pane = new KenwoodRadioViewPane(null);
        frame.setContentPane(pane);
        frame.setIconImage(getIconImage());
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // DISPOSE_ON_CLOSE is what makes windowClosed fire, so the pane is closed when its window
        // is.
        frame.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosed(WindowEvent e)
            {
                pane.close();
            }
        });
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * Opens a window listing the connected-mode AX.25 links heard, refreshed every second. Call
     * on the GUI thread.
     */
    public void showConnections()
    {
        final JFrame frame = new JFrame(YAAC.getMsg("menu.View.Connections"));
        final ConnectionModel model = new ConnectionModel();
        javax.swing.JTable table = new javax.swing.JTable(model);
        for (int col = 0; col < model.getColumnCount(); col++)
        {
            // Each column starts at the width the model gives for it.
            table.getColumnModel().getColumn(col).setPreferredWidth(model.getColumnWidth(col));
        }
        // The table's visible area starts at 420 by 200 pixels.
        table.setPreferredScrollableViewportSize(new Dimension(3 * 140, 200));
        frame.setContentPane(new javax.swing.JScrollPane(table));
        // A Swing timer fires on the GUI thread, so the model may notify its table there; each
        // tick makes the table reread every row.
        final javax.swing.Timer refresher = new javax.swing.Timer(1000, new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                model.fireTableDataChanged();
            }
        });
        frame.setIconImage(getIconImage());
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosed(WindowEvent e)
            {
                // Stopping the timer on close keeps it from firing for a window that is gone.
                refresher.stop();
            }
        });
        refresher.start();
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * @return the window that has the focus, else the active window, else the main window
     */
    public static Window getCurrentlyFocusedWindow()
    {
        KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        // The focused window is null while the program has no focus, so the active window and then
        // the main window are tried. The result can still be null when the GUI is not a Window.
        Window w = kfm.getFocusedWindow();
        if (null == w)
        {
            w = kfm.getActiveWindow();
        }
        if (null == w && YAAC.getGui() instanceof Window)
        {
            w = (Window)YAAC.getGui();
        }
        return w;
    }

    /**
     * Looks for a printable table among the visible components in and under a component.
     *
     * @param c where to look
     * @param depth how many levels of children to look through
     * @return the first printable table found, or null if there is none
     */
    public static PrintableTable findPrintableView(Component c, int depth)
    {
        // A hidden component is skipped with all its children, so a table that isn't showing is
        // not picked.
        if (null == c || !c.isVisible())
        {
            return null;
        }
        if (c instanceof PrintableTable)
        {
            return (PrintableTable)c;
        }
        // The search is depth-first in getComponents order; depth 0 checks only c itself.
        if (depth > 0 && c instanceof java.awt.Container)
        {
            for (Component child : ((java.awt.Container)c).getComponents())
            {
                PrintableTable pt = findPrintableView(child, depth - 1);
                if (null != pt)
                {
                    return pt;
                }
            }
        }
        return null;
    }

    @Override
    public void printWindow()
    {
        // The search goes at most twelve levels below the window.
        PrintableTable pt = findPrintableView(getCurrentlyFocusedWindow(), 12);
        // Without a printable table in the focused window, nothing happens.
        if (null != pt)
        {
            try
            {
                pt.print();
            }
            catch (java.awt.print.PrinterException e)
            {
                // A printer failure is reported against the table being printed.
                org.belbera.yaac.core.ErrorLogger.reportError(pt, e, YAAC.getMsg("filter.menu.Print.error"));
            }
        }
    }

    @Override
    public void displayAttentionAlert(final double lat, final double lon,
            final org.belbera.ax25.AX25Message.Precedence precedence)
    {
        // Runs on the GUI thread, since the caller may be a worker thread; the alert is built
        // there and no reference is kept.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                java.awt.Color color;
                switch (precedence)
                {
                case EMERGENCY:
                    color = java.awt.Color.RED;
                    break;
                case PRIORITY:
                    color = java.awt.Color.ORANGE;
                    break;
                default:
                    color = java.awt.Color.MAGENTA;
                    break;
                }
                new AttentionAlert(lat, lon, color);
            }
        });
    }

    @Override
    public GeoMapIfc getMainMap()
    {
        // The main window is the only map, so iterateOverAllMaps applies the functor exactly once.
        return this;
    }

    @Override
    public void displayHelp(String helpTag, Window parent)
    {
        // The parent window is not used; help is shown through HelpAdapter whatever the caller.
        HelpAdapter.getInstance().displayHelp(helpTag);
    }
    @Override
    public void iterateOverAllMaps(MapFunctor f)
    {
        f.applyToMap(getMainMap());
    }

    @Override
    public StatusListener createProgressReporter(final String title, final boolean modal)
    {
        // On the GUI thread the window is built directly; elsewhere it is built there while the
        // caller waits.
        if (SwingUtilities.isEventDispatchThread())
        {
            return new ProgressWindow(this, title, modal);
        }
        final ProgressWindow[] window = new ProgressWindow[1];
        try
        {
            SwingUtilities.invokeAndWait(new Runnable()
            {
                @Override
                public void run()
                {
                    window[0] = new ProgressWindow(MainGui.this, title, modal);
                }
            });
        }
        catch (InterruptedException e)
        {
            // An interrupted wait is reported as a user abort, with the thread's interrupt flag
            // set again first.
            Thread.currentThread().interrupt();
            throw new UserAbort();
        }
        catch (InvocationTargetException e)
        {
            // An exception from the ProgressWindow constructor is rethrown as an
            // IllegalStateException carrying its cause.
            throw new IllegalStateException(e.getCause());
        }
        return window[0];
    }

    /**
     * A progress window: a message, a progress bar and a Cancel button. Its listener methods may
     * be called from any thread; after Cancel (or closing the window) each update throws
     * UserAbort. The listener is not itself a window, so an error reported against it is shown
     * over the main window and stays when the progress window closes.
     */
    private static class ProgressWindow implements StatusListener
    {
        private final JDialog dialog;
        private final JLabel messageLabel = new JLabel(" ");
        private final JProgressBar progressBar = new JProgressBar(0, 100);
        private final JButton cancelButton = new JButton(YAAC.getMsg("button.Cancel"));
        /**
         * Volatile because Cancel sets it on the GUI thread while the worker thread reads it in
         * checkCancel.
         */
        private volatile boolean cancelled = false;

        /**
         * Build the window on the GUI thread; it is shown by a later GUI event, so a modal window
         * does not block its creator.
         */
        ProgressWindow(JFrame owner, String title, boolean modal)
        {
            dialog = new JDialog(owner, title, modal);
            // The label's width is fixed at 450 so the window doesn't resize as messages change;
            // the initial single space gives the label a height to take.
            messageLabel.setPreferredSize(new Dimension(450, messageLabel.getPreferredSize().height));
            messageLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
            // The bar shows its percentage as text.
            progressBar.setStringPainted(true);
            dialog.getContentPane().add(messageLabel, BorderLayout.NORTH);
            JPanel barPanel = new JPanel(new BorderLayout());
            barPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
            barPanel.add(progressBar, BorderLayout.CENTER);
            dialog.getContentPane().add(barPanel, BorderLayout.CENTER);
            JPanel buttons = new JPanel();
            buttons.add(cancelButton);
            dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
            cancelButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    cancel();
                }
            });
            // Closing the window acts like Cancel instead of closing it; the window stays until
            // setOperationComplete.
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            dialog.addWindowListener(new WindowAdapter()
            {
                @Override
                public void windowClosing(WindowEvent e)
                {
                    cancel();
                }
            });
            dialog.pack();
            dialog.setLocationRelativeTo(owner);
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    dialog.setVisible(true);
                }
            });
        }

        private void cancel()
        {
            cancelled = true;
            // Runs on the GUI thread; the disabled button shows that the cancel was taken.
            cancelButton.setEnabled(false);
        }

        private void checkCancel()
        {
            if (cancelled)
            {
                // Thrown in the worker's thread on its next update, so its operation unwinds
                // there.
                throw new UserAbort();
            }
        }

        @Override
        public void updateMessage(final String text)
        {
            // Checked before queuing, so nothing new is shown after Cancel.
            checkCancel();
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    messageLabel.setText(text);
                }
            });
        }

        @Override
        public void updateProgress(final double percent)
        {
            checkCancel();
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    // The percentage is rounded to the bar's whole-number range: 42.6 shows as 43,
                    // and a value above 100 is held at 100 by the bar's model.
                    progressBar.setValue((int)Math.round(percent));
                }
            });
        }

        @Override
        public void updateStatus(String text, double percent)
        {
            // The message update checks for cancel first, so after Cancel neither update is made.
            updateMessage(text);
            updateProgress(percent);
        }

        @Override
        public void setOperationComplete()
        {
            // Doesn't check for cancel, so a worker can still close the window after its
            // UserAbort.
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    dialog.dispose();
                }
            });
        }
    }

    @Override
    public int showGenericConfirmDialog(final String titleKey, final String message)
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            // As in ensureKeystoreIsOpen, the call reruns on the GUI thread; if waiting is
            // interrupted or the call fails, -1 is returned.
            final int[] answer = { -1 };
            try
            {
                SwingUtilities.invokeAndWait(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        answer[0] = showGenericConfirmDialog(titleKey, message);
                    }
                });
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            catch (InvocationTargetException e)
            {
                e.printStackTrace(System.out);
            }
            return answer[0];
        }
        Object[] options = { YAAC.getMsg("button.Abandon"), YAAC.getMsg("button.Continue") };
        // The result is the index of the chosen button, 0 for Abandon and 1 for Continue, or -1
        // when the dialog is closed; Continue is the default button.
        return JOptionPane.showOptionDialog(this, message, YAAC.getMsg(titleKey), JOptionPane.DEFAULT_OPTION,
            JOptionPane.WARNING_MESSAGE, null, options, options[1]);
    }
}
