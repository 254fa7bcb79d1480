package org.belbera.yaac.core.provider;

import java.awt.event.WindowEvent;
import java.awt.Window;
import java.text.MessageFormat;

import javax.swing.JOptionPane;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.pluginapi.AbstractMenuAction;
import org.belbera.yaac.pluginapi.Provider;

/**
 * The provider of the program's own ports, configuration panels, filters and menu items. It is
 * always first in the provider list.
 */
public class CoreProvider extends Provider
{
    /** menu position of an item placed directly on a menu bar */
    public static final String[] TOP_MENU = new String[0];
    private static final String[] FILE_MENU = { "File" };
    private static final String[] HELP_MENU = { "Help" };

    private static final CoreProvider instance = new CoreProvider();

    private CoreProvider()
    {
        super("Core", "1.0", "belbera.org", "core ports, screens and services");
    }

    /**
     * @return the one core provider
     */
    public static CoreProvider getInstance()
    {
        return instance;
    }

    /**
     * @return true if the user has restricted networking to IPv4 addresses
     */
    public static boolean isIPv4Forced()
    {
        return YAAC.getPreferences().getBoolean("ForceIPv4", false);
    }

    /**
     * @return the HTTP User-Agent the program identifies itself with
     */
    public String getUserAgent()
    {
        return getName() + '/' + getVersion();
    }

    @Override
    public AbstractMenuAction[] getMenuItems()
    {
        return new AbstractMenuAction[] {
            new AbstractMenuAction("menu.File.Exit", FILE_MENU, 1000)
            {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(Object e)
                {
                    Window w = (Window)YAAC.getGui();
                    w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
                }
            },
            new AbstractMenuAction("menu.Help.About", HELP_MENU)
            {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(Object e)
                {
                    StringBuilder b = new StringBuilder();
                    for (Provider p : YAAC.getProviderList())
                    {
                        b.append(MessageFormat.format(YAAC.getMsg("dialog.About.provider"), p.getName(),
                            p.getVersion(), p.getAuthor(), p.getInfo())).append('\n');
                        for (String attribution : p.getAboutAttributions())
                        {
                            b.append("    ").append(attribution).append('\n');
                        }
                    }
                    JOptionPane.showMessageDialog((Window)YAAC.getGui(), b.toString(),
                        YAAC.getMsg("menu.Help.About"), JOptionPane.INFORMATION_MESSAGE);
                }
            },
            // @@ add menu items above this line @@
        };
    }
    // @@ add members above this line @@
}
