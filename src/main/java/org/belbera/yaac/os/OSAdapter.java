package org.belbera.yaac.os;

import java.awt.Desktop;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

import gnu.io.CommPortIdentifier;

/**
 * Helpers whose work depends on the operating system.
 */
public final class OSAdapter
{
    /** names of the serial ports, once enumerated */
    private static String[] serialPortNames = null;

    private OSAdapter()
    {
    }

    /**
     * List the serial ports. They are enumerated on the first call only, as enumerating them is
     * slow; later calls return the same names.
     *
     * @param currentName the port name a setting holds now, or ""; it is always in the list,
     *        even if no such port exists at the moment
     * @return the serial port names, sorted, with currentName added at the end if it was missing
     */
    public static synchronized String[] getCachedSerialPortNames(String currentName)
    {
        if (serialPortNames == null)
        {
            ArrayList<String> names = new ArrayList<String>();
            try
            {
                Enumeration<?> ids = CommPortIdentifier.getPortIdentifiers();
                while (ids.hasMoreElements())
                {
                    CommPortIdentifier id = (CommPortIdentifier)ids.nextElement();
                    if (id.getPortType() == CommPortIdentifier.PORT_SERIAL)
                    {
                        names.add(id.getName());
                    }
                }
            }
            catch (LinkageError e)
            {
                // the RXTX native library is not installed
                System.out.println(new Date() + ": unable to list serial ports: " + e);
            }
            Collections.sort(names);
            serialPortNames = names.toArray(new String[names.size()]);
        }
        ArrayList<String> answer = new ArrayList<String>();
        Collections.addAll(answer, serialPortNames);
        if (currentName != null && currentName.length() > 0 && !answer.contains(currentName))
        {
            answer.add(currentName);
        }
        return answer.toArray(new String[answer.size()]);
    }

    /**
     * Open a web page in the desktop's browser, on a thread of its own so the caller does not
     * wait for the browser.
     *
     * @param url address of the page
     */
    public static void openURL(final String url)
    {
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
                    {
                        Desktop.getDesktop().browse(new URI(url));
                    }
                    else
                    {
                        new ProcessBuilder("xdg-open", url).inheritIO().start();
                    }
                }
                catch (Exception e)
                {
                    System.out.println(new Date() + ": unable to open " + url + ": " + e);
                }
            }
        }, "open URL");
        t.setDaemon(true);
        t.start();
    }

    /**
     * @param purpose what the directory is for, e.g. "filter"
     * @return the directory last used for that purpose (kept in the preferences), or null if none
     */
    public static java.io.File getDirectoryFromCache(String purpose)
    {
        String path = org.belbera.yaac.YAAC.getPreferences().node("DirectoryCache").get(purpose, null);
        return (path != null) ? new java.io.File(path) : null;
    }

    /**
     * @param purpose what the directory is for, e.g. "filter"
     * @param dir the directory just used for that purpose
     */
    public static void putDirectoryToCache(String purpose, java.io.File dir)
    {
        if (dir != null)
        {
            org.belbera.yaac.YAAC.getPreferences().node("DirectoryCache").put(purpose, dir.getAbsolutePath());
        }
    }
}
