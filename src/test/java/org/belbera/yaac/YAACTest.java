/*
 * Tests how plug-in providers are handled: the core provider heads the provider list, a message
 * key resolves the same way through Localizer and YAAC, a plug-in jar's service file yields only
 * the providers that accept this program's API version, and a plug-in's help set for the user's
 * locale wins over the unsuffixed one. The three nested providers are fixtures for these tests.
 * The tests change the shared provider list and the default locale; the help test puts both back
 * in its finally block.
 */
package org.belbera.yaac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Locale;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.help.HelpSet;

import org.belbera.yaac.core.provider.CoreProvider;
import org.belbera.yaac.pluginapi.Provider;
import org.belbera.yaac.util.Localizer;
import org.junit.Test;

public class YAACTest
{
    /** a plug-in provider that takes this program's API version */
    public static class AcceptingProvider extends Provider
    {
        public AcceptingProvider()
        {
            // It does not override runInitializersBefore, so it keeps Provider's default, which
            // refusedPluginIsNotLoaded expects to let it load.
            super("accepting", "1", "test", "test");
        }
    }

    /** a plug-in provider written for another API version */
    public static class RefusingProvider extends Provider
    {
        public RefusingProvider()
        {
            super("refusing", "1", "test", "test");
        }

        @Override
        public boolean runInitializersBefore(int providerApiVersion)
        {
            // This is true only for an API version one above PROVIDER_API_VERSION, so it is false
            // for this program's own version. The test expects such a provider to be kept out of
            // the list.
            return providerApiVersion == PROVIDER_API_VERSION + 1;
        }
    }

    /** a plug-in provider whose help set is in its own jar */
    public static class HelpProvider extends Provider
    {
        public HelpProvider()
        {
            super("help", "1", "test", "test");
        }

        @Override
        public HelpSet getHelpSet()
        {
            // The help test's jar holds help/h.hs and help/h_en.hs for these arguments, and the
            // locale-suffixed one is expected back.
            return findHelpSet("h", "help");
        }
    }

    @Test
    public void coreProviderFirstAndMessagesResolve()
    {
        assertSame(CoreProvider.getInstance(), YAAC.getProviderList().get(0));
        String plain = Localizer.getMsg("plugin.unknownIncompatibility");
        assertEquals(YAAC.getMsg("plugin.unknownIncompatibility"), plain);
        // Provider's constant is expected to give the same text as the literal key.
        assertEquals(plain, Localizer.getMsg(Provider.PLUGIN_UNKNOWN_INCOMPATIBILITY));
        // An unknown key yields null, not the key itself.
        assertNull(Localizer.getMsg("no.such.key"));
    }

    @Test
    public void refusedPluginIsNotLoaded() throws Exception
    {
        File dir = Files.createTempDirectory("plugins").toFile();
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "p.jar"))))
        {
            // The service entry is named after Provider and lists both classes one per line. The
            // jar holds no classes, so they are found on the test classpath.
            jar.putNextEntry(new ZipEntry("META-INF/services/" + Provider.class.getName()));
            jar.write((AcceptingProvider.class.getName() + "\n" + RefusingProvider.class.getName() + "\n").getBytes("UTF-8"));
        }
        YAAC.loadPlugins(dir);
        boolean accepted = false;
        for (Provider p : YAAC.getProviderList())
        {
            // The flag is ORed over every entry, so the accepting provider may sit anywhere in the
            // list.
            accepted |= p instanceof AcceptingProvider;
            assertFalse(p instanceof RefusingProvider);
        }
        assertTrue(accepted);
    }

    @Test
    public void pluginHelpSetOfTheUsersLocaleWins() throws Exception
    {
        Locale saved = Locale.getDefault();
        // English makes h_en the locale match. The saved locale is restored in finally.
        Locale.setDefault(Locale.ENGLISH);
        File jar = File.createTempFile("help", ".jar");
        final String cls = HelpProvider.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
            InputStream in = getClass().getResourceAsStream("/" + cls))
        {
            out.putNextEntry(new ZipEntry(cls));
            // The class bytes are copied from the test classpath into the jar.
            out.write(in.readAllBytes());
            // the unsuffixed help set comes first in the jar
            for (String name : new String[] { "h", "h_en" })
            {
                out.putNextEntry(new ZipEntry("help/" + name + ".hs"));
                out.write(("<helpset version=\"2.0\"><title>" + name + "</title></helpset>").getBytes("UTF-8"));
            }
        }
        // the provider class is the jar's, as a plug-in's is
        ClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, getClass().getClassLoader())
        {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
            {
                // Only HelpProvider is loaded child-first: findClass defines it from the jar, so
                // its loader is this URLClassLoader. Every other class, Provider included, comes
                // from the parent, which is what lets the cast below succeed.
                return name.equals(HelpProvider.class.getName()) ? findClass(name) : super.loadClass(name, resolve);
            }

            @Override
            public URL getResource(String name)
            {
                // The class file's own resource resolves to the jar copy, so the class appears to
                // come from the jar and not from the test classpath.
                return name.equals(cls) ? findResource(name) : super.getResource(name);
            }
        };
        Provider p = (Provider)loader.loadClass(HelpProvider.class.getName()).getConstructor().newInstance();
        YAAC.getProviderList().add(p);
        try
        {
            // The title is the text written into the h_en file.
            assertEquals("h_en", p.getHelpSet().getTitle());
        }
        finally
        {
            YAAC.getProviderList().remove(p);
            Locale.setDefault(saved);
            jar.delete();
        }
    }
}
