package org.belbera.yaac.gui;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.prefs.Preferences;

import org.belbera.yaac.YAAC;

/**
 * Keeps the size and place of windows between runs: a registered window gets the bounds saved
 * under its key, and its bounds are saved again whenever it is moved or resized.
 */
public final class WindowPersister
{
    private static final WindowPersister instance = new WindowPersister();

    private WindowPersister()
    {
    }

    /**
     * @return the one window persister
     */
    public static WindowPersister getInstance()
    {
        return instance;
    }

    /**
     * @return the preferences node holding the window bounds
     */
    private static Preferences getNode()
    {
        return YAAC.getPreferences().node("Windows");
    }

    /**
     * Give a window its saved bounds (if any were saved under the key), and save them whenever
     * it moves or changes size.
     *
     * @param w the window, best registered after it was packed
     * @param key name to save the bounds under, e.g. the window's title
     */
    public void register(final Window w, final String key)
    {
        String saved = getNode().get(key, null);
        if (saved != null)
        {
            String[] parts = saved.split(",");
            if (parts.length == 4)
            {
                try
                {
                    w.setBounds(new Rectangle(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2]), Integer.parseInt(parts[3])));
                }
                catch (NumberFormatException e)
                {
                    System.out.println("ignoring bad saved bounds of window " + key + ": " + saved);
                }
            }
        }
        w.addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentMoved(ComponentEvent e)
            {
                save(w, key);
            }

            @Override
            public void componentResized(ComponentEvent e)
            {
                save(w, key);
            }
        });
    }

    private static void save(Window w, String key)
    {
        if (w.isShowing())
        {
            Rectangle r = w.getBounds();
            getNode().put(key, r.x + "," + r.y + ',' + r.width + ',' + r.height);
        }
    }
}
