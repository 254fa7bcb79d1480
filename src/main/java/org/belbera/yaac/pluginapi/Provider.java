/*
 * Base type for core, service and plugin providers: it holds four fixed descriptive strings, and
 * its overridable hooks default to empty arrays, null or no-ops, which subclasses replace with
 * their own filters, menu actions, port types, panels and startup code. findHelpSet builds a list
 * of code locations, starting with the application base directory and then each registered
 * provider's class location, whether a jar or a directory. It then searches them in order for a
 * JavaHelp ".hs" file whose locale suffix best fits the default locale. runInitializersBefore and
 * getInitFailureReason let the host check a provider's API compatibility and report why it failed.
 */
package org.belbera.yaac.pluginapi;

import java.io.File;
import java.io.FilenameFilter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.help.HelpSet;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.core.ErrorLogger;
import org.belbera.yaac.filter.Filter;
import org.belbera.yaac.io.PortConnector;
import org.belbera.yaac.util.Localizer;

/**
 * Core, service, and plugin providers can provide configuration Panels, Filters, Port Connectors, menu items,
 * and startup code hooks
 *
 *
 */
public abstract class Provider
{
    /**
     * Set once by the constructor and exposed only through the final getters, so subclasses cannot
     * change them.
     */
    private final String name;
    private final String version;
    private final String author;
    private final String info;
    
    /**
     * This return value must be incremented every time we change the core APIs used by plug-ins in a way that is not
     * backwards compatible.
     */
    public static final int PROVIDER_API_VERSION = 25;
    
    /// Standard resource messages for getInitFailureReason
    public static final String PLUGIN_UNKNOWN_INCOMPATIBILITY = "org.belbera.yaac.YAAC:plugin.unknownIncompatibility";
    /**
     * Localizer key returned by no default here; subclasses get its formatted text from
     * buildNewerYaacNeededMsg, while PLUGIN_UNKNOWN_INCOMPATIBILITY is the default
     * getInitFailureReason result.
     */
    public static final String PLUGIN_NEEDS_NEWER_YAAC_PROTOCOL =
        "org.belbera.yaac.YAAC:plugin.needsNewerYAACProtocol";
    
    /**
     * A null version throws NullPointerException at the contains check, and a version with a
     * space, such as "1.0 beta", throws AssertionError even with assertions disabled, because it
     * is thrown explicitly; "1.0-beta" passes.
     */
    protected Provider(String name, String version, String author, String info)
    {
        this.name = name;
        this.version = version;
        this.author = author;
        this.info = info;
        if (version.contains(" "))
        {
            throw new AssertionError("provider version string cannot contain spaces (for compatibility with APRS-IS)");
        }
    }
    
    /**
     * helpBaseName is the helpset file name without locale suffix or ".hs"; filePathString is the
     * subdirectory searched under directory locations only, while jar entries match at any depth.
     * It returns null when nothing matches or when any exception occurs, after logging it.
     */
    protected HelpSet findHelpSet(final String helpBaseName, String filePathString)
    {
        try
        {
            // The base directory comes first, so a helpset found there wins over any provider's.
            ArrayList<String> classPath = new ArrayList<String>();
            classPath.add(YAAC.getBaseDir().toURI().toString());
            for (Provider p : YAAC.getProviderList())
            {
                // Resource name of the provider's own class file, such as
                // "org/example/MyProvider.class", used to find where that class was loaded from.
                String locatingClassName = p.getClass().getName().replace('.', '/') + ".class";
                String urlText = p.getClass().getClassLoader().getResource(locatingClassName).toExternalForm();
                if (urlText.endsWith(locatingClassName))
                {
                    // A jar class URL such as
                    // "jar:file:/opt/x/plugin.jar!/org/example/MyProvider.class" becomes
                    // "jar:file:/opt/x/plugin.jar!/", and a directory URL keeps its trailing "/".
                    urlText = urlText.substring(0, urlText.length() - locatingClassName.length());
                }
                if (urlText.startsWith("jar:"))
                {
                    int endPos = urlText.indexOf("!/");
                    if (endPos < 0)
                    {
                        endPos = urlText.length();
                    }
                    // Continuing the example, the text between "jar:" and "!/" is
                    // "file:/opt/x/plugin.jar".
                    urlText = urlText.substring(4, endPos);
                    int delim;
                    // A colon that is missing or lies past position 10 is not taken as a scheme
                    // separator.
                    if ((delim = urlText.indexOf(':')) < 0 || delim > 10)
                    {
                        // no URL scheme in front, so treat it as a file path
                        urlText = "file:" + urlText;
                    }
                }
                // Only file: locations are collected; locations with other schemes are dropped
                // here.
                if (urlText.startsWith("file:"))
                {
                    classPath.add(urlText);
                }
            }
            Locale locale = Locale.getDefault();
            ResourceBundle.Control control = ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_DEFAULT);
            // Candidate locales run from most to least specific and end with the root locale; for
            // fr_CA that is fr_CA, fr, root. A lower index ranks better.
            List<Locale> localeList = control.getCandidateLocales(helpBaseName, locale);
            // Starting at the list size means no helpset has been found yet, so any candidate
            // index beats it.
            int localeRank = localeList.size();

            URL hsUrl = null;
            for (String classPathEntry : classPath)
            {
                // Entries with another scheme are reported by their scheme and skipped.
                if (!classPathEntry.startsWith("file:"))
                {
                    System.out.println("unsupported protocol " + classPathEntry.substring(0,
                            classPathEntry.indexOf(':')));
                    continue;
                }
                // Strips "file:" and percent-decodes, so "%20" becomes a space. A '+' is a plus
                // sign in a path, so it is kept from URLDecoder's form decoding.
                String path = classPathEntry.substring(5);
                try
                {
                    path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    // will never be thrown; UTF-8 exists by definition
                    e.printStackTrace(System.out);
                }
                if (path.contains("/jre/"))
                {
                    // skip the Java runtime's own jars
                    continue;
                }
                // Directory URLs end with "/", so a location without one is opened as a jar.
                if (!path.endsWith("/"))
                {
                    // it is a jar file
                    JarFile jarFile = null;
                    try
                    {
                        // If the jar cannot be opened, the IOException reaches the outer catch and
                        // ends the whole search with null.
                        jarFile = new JarFile(path);
                        String helpsetPath = null;
                        Enumeration<JarEntry> entries = jarFile.entries();
                        // Within a jar, every .hs entry is checked, and the one whose locale
                        // ranks best is kept, as in a directory.
                        while (entries.hasMoreElements())
                        {
                            JarEntry entry = entries.nextElement();
                            String jarPath = entry.getName();
                            if (!entry.isDirectory() && jarPath.endsWith(".hs"))
                            {
                                int pos = jarPath.lastIndexOf('/');
                                // Base name of the entry; when the entry has no "/", pos is -1 and
                                // the whole name is kept.
                                String name = jarPath.substring(pos + 1);
                                // take the first helpset whose locale suffix ranks better than any found so far
                                for (int i = 0; i < localeList.size(); i++)
                                {
                                    String localeName = localeList.get(i).toString();
                                    // With helpBaseName "YAACHelp" and locales de_DE, de, root,
                                    // the wanted names are "YAACHelp_de_DE.hs", "YAACHelp_de.hs"
                                    // and "YAACHelp.hs", since the root locale's string is empty.
                                    // i < localeRank lets only a better-ranked file replace the
                                    // current pick.
                                    if (i < localeRank && name.equals(helpBaseName +
                                            (localeName.length() > 0 ? "_" + localeName : "") + ".hs"))
                                    {
                                        helpsetPath = jarPath;
                                        localeRank = i;
                                        break;
                                    }
                                }
                            }
                        }
                        if (helpsetPath != null)
                        {
                            // path is already percent-decoded, so it is placed raw into the jar
                            // URL.
                            hsUrl = new URL("jar:file:" + path + "!/" + helpsetPath);
                            // The first location with any match ends the search, even if a later
                            // location has a better-ranked locale.
                            break;
                        }
                    }
                    finally
                    {
                        if (jarFile != null)
                        {
                            // Runs on a match and on an exception alike, so the jar is never left
                            // open.
                            jarFile.close();
                        }
                    }
                }
                else
                {
                    // it is a directory
                    File helpsetFile = null;
                    File searchDir = new File(path, filePathString);
                    if (!searchDir.exists())
                    {
                        continue;
                    }
                    // listFiles returns null when the directory cannot be read, which the null
                    // check turns into no match.
                    File files[] = searchDir.listFiles(new HelpSetFileFilter());
                    if (files != null)
                    {
                        for (File possibleHelpSet : files)
                        {
                            String fileName = possibleHelpSet.getName();
                            // prefer the helpset whose locale suffix ranks best among the candidate locales
                            for (int i = 0; i < localeList.size(); i++)
                            {
                                String localeName = localeList.get(i).toString();
                                if (i < localeRank && fileName.equals(helpBaseName +
                                        (localeName.length() > 0 ? "_" + localeName : "") + ".hs"))
                                {
                                    helpsetFile = possibleHelpSet;
                                    localeRank = i;
                                    break;
                                }
                            }
                        }
                    }
                    if (helpsetFile != null)
                    {
                        // The canonical path resolves "." and ".." segments and links before the
                        // URL is built.
                        hsUrl = new URL("file:" + helpsetFile.getCanonicalPath());
                        break;
                    }
                }
            }
            
            if (hsUrl != null)
            {
                // The HelpSet uses this provider's class loader, even when the file came from
                // another provider's location.
                return new HelpSet(this.getClass().getClassLoader(), hsUrl);
            }
        }
        catch (Exception e)
        {
            // Any failure, including a missing class resource or a malformed URL, is logged and
            // ends in null.
            ErrorLogger.reportError(null, e, "unable to find core HelpSet");
        }
        return null;
    }
    
    /**
     * getName/getVersion/getAuthor/getInfo can not be overridden, instead provide values from the constructor
     */
    public final String getName()
    {
        return name;
    }
    
    public final String getVersion()
    {
        return version;
    }
    
    public final String getAuthor()
    {
        return author;
    }
    
    public final String getInfo()
    {
        return info;
    }
    
    /**
     * @param providerApiVersion the provider API version to check against
     * @return true if this provider is compatible with the given API version
     */
    public boolean runInitializersBefore(int providerApiVersion)
    {
        // Default compatibility demands an exact API version match; a subclass may override this
        // to accept other versions.
        return providerApiVersion == PROVIDER_API_VERSION;
    }
    
    public String getInitFailureReason()
    {
        return PLUGIN_UNKNOWN_INCOMPATIBILITY;
    }
    
    protected final static String buildNewerYaacNeededMsg(int minVersion)
    {
        // The core provider version is passed as format argument 0 and minVersion as argument 1 to
        // the localized pattern.
        return MessageFormat.format(Localizer.getMsg(PLUGIN_NEEDS_NEWER_YAAC_PROTOCOL), YAAC.getCoreProviderVersion(),
            minVersion);
    }
    
    /**
     * Null means the provider supplies no icon.
     */
    public String getImageIconPath()
    {
        return null;
    }
    
    /**
     * Immutable pair of port type name and connector class; it keeps Object's equals and hashCode,
     * so two entries with the same contents are not equal.
     */
    public static final class PortEntry implements Map.Entry<String, Class<? extends PortConnector>>
    {
        private final String typeName;
        private final Class<? extends PortConnector> pcClazz;
        
        public PortEntry(String typeName, Class<? extends PortConnector> pcClazz)
        {
            this.typeName = typeName;
            this.pcClazz = pcClazz;
        }

        @Override
        public String getKey()
        {
            return typeName;
        }

        @Override
        public Class<? extends PortConnector> getValue()
        {
            return pcClazz;
        }

        @Override
        public Class<? extends PortConnector> setValue(Class<? extends PortConnector> value)
        {
            // Entries are fixed at construction, so any change is refused.
            throw new UnsupportedOperationException("can't change initial definition for typeName=" + typeName);
        }
    }
    
    /**
     * return an array of "port type name"->PortConnector class entries, empty for no port connectors
     */
    public PortEntry[] getPortConnectorTypes()
    {
        // Returns an empty array rather than null, so callers can iterate without a check.
        return new PortEntry[0];
    }
    
    /**
     * Unlike the array hooks, the default here is null rather than empty.
     */
    public Map<String, String> getConfigurationPanels()
    {
        return null;
    }
    
    public Filter[] getFilters()
    {
        return new Filter[0];
    }
    
    public AbstractMenuAction[] getMenuItems()
    {
        return new AbstractMenuAction[0];
    }
    
    /**
     * return a String[] of attributions to send to About dialog
     */
    public String[] getAboutAttributions()
    {
        return new String[0];
    }
    
    /**
     * Null means no help; a subclass can return the result of findHelpSet.
     */
    public HelpSet getHelpSet()
    {
        return null;
    }

    /**
     * Default no-op hook, run after initialization.
     */
    public void runInitializersAfter()
    {
    }
    
    /**
     * Default null return for every preference entry.
     */
    public String[] consumeXMLPreferenceData(String nodeName, String lastNodeName, String key, String value)
    {
        return null;
    }
    
    private static class HelpSetFileFilter implements FilenameFilter
    {
        @Override
        public boolean accept(File dir, String name)
        {
            // Only the suffix is checked, and case-sensitively, so "HELP.HS" is not accepted.
            return name.endsWith(".hs");
        }
    }
}
