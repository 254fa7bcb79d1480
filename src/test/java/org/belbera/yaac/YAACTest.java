package org.belbera.yaac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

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
            return providerApiVersion == PROVIDER_API_VERSION + 1;
        }
    }

    @Test
    public void coreProviderFirstAndMessagesResolve()
    {
        assertSame(CoreProvider.getInstance(), YAAC.getProviderList().get(0));
        String plain = Localizer.getMsg("plugin.unknownIncompatibility");
        assertEquals(YAAC.getMsg("plugin.unknownIncompatibility"), plain);
        assertEquals(plain, Localizer.getMsg(Provider.PLUGIN_UNKNOWN_INCOMPATIBILITY));
        assertNull(Localizer.getMsg("no.such.key"));
    }

    @Test
    public void refusedPluginIsNotLoaded() throws Exception
    {
        File dir = Files.createTempDirectory("plugins").toFile();
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "p.jar"))))
        {
            jar.putNextEntry(new ZipEntry("META-INF/services/" + Provider.class.getName()));
            jar.write((AcceptingProvider.class.getName() + "\n" + RefusingProvider.class.getName() + "\n").getBytes("UTF-8"));
        }
        YAAC.loadPlugins(dir);
        boolean accepted = false;
        for (Provider p : YAAC.getProviderList())
        {
            accepted |= p instanceof AcceptingProvider;
            assertFalse(p instanceof RefusingProvider);
        }
        assertTrue(accepted);
    }
}
