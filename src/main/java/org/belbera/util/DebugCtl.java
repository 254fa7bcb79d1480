package org.belbera.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Switches for debug logging by category. The categories to log are named, comma-separated,
 * in the system property "debug" (for example <code>-Ddebug=ax25,gps</code>); it is read once
 * at start-up.
 */
public class DebugCtl
{
    private static final Set<String> CATEGORIES = readCategories(System.getProperty("debug", ""));

    private DebugCtl()
    {
    }

    private static Set<String> readCategories(String property)
    {
        HashSet<String> set = new HashSet<String>();
        for (String s : property.split(","))
        {
            s = s.trim();
            if (s.length() > 0)
            {
                set.add(s.toLowerCase(Locale.ENGLISH));
            }
        }
        return Collections.unmodifiableSet(set);
    }

    /**
     * Test whether debug logging is on for a category.
     *
     * @param category category name, such as "ax25" or "gps" (case is ignored)
     * @return true if debug output for the category should be written
     */
    public static boolean isDebug(String category)
    {
        return !CATEGORIES.isEmpty() && CATEGORIES.contains(category.toLowerCase(Locale.ENGLISH));
    }
}
