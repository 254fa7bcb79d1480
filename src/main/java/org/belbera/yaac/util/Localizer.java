package org.belbera.yaac.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.belbera.yaac.YAAC;

/**
 * Looks up localized message text, either in the program's own message bundle or, for keys of the
 * form "bundle base name:key", in the named bundle.
 */
public final class Localizer
{
    private Localizer()
    {
    }

    /**
     * @param key a message key, or "bundle base name:key"
     * @return the localized text, or null if there is no such bundle or key
     */
    public static String getMsg(String key)
    {
        try
        {
            int colonPos = key.indexOf(':');
            if (colonPos < 0)
            {
                return YAAC.getMsgBundle().getString(key);
            }
            return ResourceBundle.getBundle(key.substring(0, colonPos), java.util.Locale.getDefault(),
                    YAAC.getLastClassLoader()).getString(key.substring(colonPos + 1));
        }
        catch (MissingResourceException e)
        {
            return null;
        }
    }
}
