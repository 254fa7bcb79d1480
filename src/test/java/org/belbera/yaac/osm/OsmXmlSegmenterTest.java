/*
 * Exercises the OSM tile builder end to end. A small OSM XML document is bzip2-compressed in
 * memory and imported into a temporary folder, and the resulting tile file is read back record by
 * record. The same XML without compression must be refused. A local HTTP server plays the tile
 * server for the download path. A proxy main window is put into the static YAAC.gui field so the
 * import can refresh maps. The @After method puts null back there and clears osm.tile.port,
 * because both are global state.
 */
package org.belbera.yaac.osm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.core.GeoMapIfc;
import org.belbera.yaac.core.GuiIfc;
import org.belbera.yaac.io.NonshareableCountingBufferedDataInputStream;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * A bzip2 OSM file is split into tiles, a tile is fetched from a tile server, and input that is
 * not bzip2 is refused.
 */
public class OsmXmlSegmenterTest
{
    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** number of map refreshes the stand-in main window saw */
    private int refreshes;

    /**
     * The document holds a residential street (nodes 1 to 3), a closed way tagged water (4, 5, 6,
     * 4) and a multipolygon relation over two untagged outer ways, 12 and 13. Every node lies
     * between 40.1 and 40.8 north and between 74.1 and 74.9 west. For example, 40.5 floors to 40
     * and -74.5 floors to -75, so all of them fall in the one tile N40/W75.
     */
    private static final String OSM = "<?xml version='1.0' encoding='UTF-8'?>\n"
        + "<osm version='0.6' timestamp='2024-05-01T00:00:00Z'>\n"
        + " <node id='1' lat='40.1' lon='-74.9'/><node id='2' lat='40.2' lon='-74.8'/>"
        + " <node id='3' lat='40.3' lon='-74.7'/><node id='4' lat='40.5' lon='-74.5'/>"
        + " <node id='5' lat='40.5' lon='-74.4'/><node id='6' lat='40.6' lon='-74.4'/>"
        + " <node id='7' lat='40.7' lon='-74.2'/><node id='8' lat='40.7' lon='-74.1'/>"
        + " <node id='9' lat='40.8' lon='-74.1'/><node id='10' lat='40.8' lon='-74.2'/>\n"
        + " <way id='10'><nd ref='1'/><nd ref='2'/><nd ref='3'/>"
        + "<tag k='highway' v='residential'/><tag k='name' v='Main Street'/></way>\n"
        + " <way id='11'><nd ref='4'/><nd ref='5'/><nd ref='6'/><nd ref='4'/>"
        + "<tag k='natural' v='water'/><tag k='name' v='Mill Pond'/></way>\n"
        + " <way id='12'><nd ref='7'/><nd ref='8'/><nd ref='9'/></way>\n"
        + " <way id='13'><nd ref='9'/><nd ref='10'/><nd ref='7'/></way>\n"
        + " <relation id='20'><member type='way' ref='12' role='outer'/><member type='way' ref='13' role='outer'/>"
        + "<tag k='type' v='multipolygon'/><tag k='landuse' v='forest'/><tag k='name' v='Oak Wood'/></relation>\n"
        + "</osm>\n";

    /** Puts a stand-in main window in place, whose one map counts refreshes. */
    private void useStandInGui(boolean present) throws Exception
    {
        // Refresh calls bump the counter. Methods returning primitive boolean get FALSE, because a
        // null return there would fail when unboxed. Every other method returns null.
        final GeoMapIfc map = (GeoMapIfc)Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { GeoMapIfc.class }, (p, m, a) -> {
                if ("refresh".equals(m.getName()))
                {
                    refreshes++;
                }
                return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
            });
        final GuiIfc gui = (GuiIfc)Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { GuiIfc.class }, (p, m, a) -> {
                if ("iterateOverAllMaps".equals(m.getName()))
                {
                    ((GuiIfc.MapFunctor)a[0]).applyToMap(map);
                }
                return null;
            });
        // gui is a static field, so set() takes a null target once access is opened.
        final Field f = YAAC.class.getDeclaredField("gui");
        f.setAccessible(true);
        f.set(null, present ? gui : null);
    }

    @After
    public void noGui() throws Exception
    {
        useStandInGui(false);
        System.clearProperty("osm.tile.port");
    }

    /**
     * Wraps the bytes in the counting stream parseXml reads from, with a 4096-byte buffer.
     */
    private static NonshareableCountingBufferedDataInputStream stream(byte[] b)
    {
        return new NonshareableCountingBufferedDataInputStream(new ByteArrayInputStream(b), 4096);
    }

    /** name to way type of every Way in a tile file */
    private static Map<String, WayType> ways(File f) throws IOException
    {
        // Keyed by name, so a duplicate name overwrites the earlier entry. A Way with no name
        // would make put throw, since TreeMap rejects null keys, so every Way in the tile must be
        // named.
        final Map<String, WayType> m = new TreeMap<String, WayType>();
        try (DataInputStream in = new DataInputStream(new FileInputStream(f)))
        {
            // Way.read is called until it throws EOFException at the end of the file, which is the
            // only way out of the loop; any other IOException propagates.
            while (true)
            {
                final Way w = Way.read(in);
                m.put((String)w.decodedtagArray[OSMLayerEnum.NAME.ordinal()],
                    (WayType)w.decodedtagArray[OSMLayerEnum.WAY_TYPE.ordinal()]);
            }
        }
        catch (EOFException end)
        {
            return m;
        }
    }

    @Test
    public void importSplitsWaysAndRelationIntoTiles() throws Exception
    {
        useStandInGui(true);
        final ByteArrayOutputStream bz = new ByteArrayOutputStream();
        try (BZip2CompressorOutputStream out = new BZip2CompressorOutputStream(bz))
        {
            out.write(OSM.getBytes(StandardCharsets.UTF_8));
        }
        final File root = tmp.newFolder("tiles");
        // no progress listener: the import must run without one
        new OsmXmlSegmenter().parseXml(stream(bz.toByteArray()), bz.size(), "test.osm.bz2", root.getPath(),
            -180, 180, 90, -90, false, null);

        // The relation's name appears as a Way typed as forest landuse. The size check of 3 shows
        // that the untagged member ways 12 and 13 add no record of their own.
        final Map<String, WayType> tile = ways(new File(root, "N40/W75.ways"));
        assertEquals(WayType.HWY_RESIDENTIAL, tile.get("Main Street"));
        assertEquals(WayType.WWY_LAKE, tile.get("Mill Pond"));
        assertEquals(WayType.BDY_LANDUSE_FOREST, tile.get("Oak Wood"));
        assertEquals(3, tile.size());
        assertTrue(new File(root, "changeset").exists());
        // No .tmp file may remain beside the finished tile once the import returns.
        assertFalse(new File(root, "N40/W75.ways.tmp").exists());
        assertEquals(1, refreshes);
    }

    @Test
    public void inputThatIsNotBzip2IsRefused() throws Exception
    {
        // The same XML without bzip2 compression must fail with an IOException whose message
        // contains "BZip2".
        final byte[] plain = OSM.getBytes(StandardCharsets.UTF_8);
        try
        {
            new OsmXmlSegmenter().parseXml(stream(plain), plain.length, "plain.osm", tmp.newFolder("t").getPath(),
                -180, 180, 90, -90, false, null);
            fail("plain XML accepted as bzip2");
        }
        catch (IOException expected)
        {
            assertTrue(expected.getMessage(), expected.getMessage().contains("BZip2"));
        }
    }

    @Test
    public void downloadStoresTileAndDropsOneTheServerNoLongerHas() throws Exception
    {
        // This record, gzip-compressed, is what the server sends, and the downloaded file must
        // equal it uncompressed.
        final Way way = new Way();
        way.addLatLon(40500000, -74500000);
        way.addLatLon(40600000, -74400000);
        way.ensureElementHasTagArray();
        way.decodedtagArray[OSMLayerEnum.WAY_TYPE.ordinal()] = WayType.HWY_RESIDENTIAL;
        final ByteArrayOutputStream record = new ByteArrayOutputStream();
        way.write(new DataOutputStream(record));
        final ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz))
        {
            out.write(record.toByteArray());
        }
        // Port 0 lets the system pick a free port, which is handed to the downloader through the
        // osm.tile.port property.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/osm/tiledir/", ex -> {
            // Only the .ways.gz path of tile N40/W75 exists. Any other path gets 404 with length
            // -1, which sends no body.
            final boolean known = ex.getRequestURI().getPath().equals("/osm/tiledir/N40/W75.ways.gz");
            ex.sendResponseHeaders(known ? 200 : 404, known ? gz.size() : -1);
            if (known)
            {
                ex.getResponseBody().write(gz.toByteArray());
            }
            ex.close();
        });
        server.start();
        System.setProperty("osm.tile.port", Integer.toString(server.getAddress().getPort()));
        final File root = tmp.newFolder("dl");
        // A stale .nodes file is made beforehand so the test can see the 404 remove it.
        final File stale = new File(root, "N40/W75.nodes");
        stale.getParentFile().mkdirs();
        Files.write(stale.toPath(), new byte[] { 1 });
        try
        {
            final OsmXmlSegmenter.TileDownloadStatistics stats = new OsmXmlSegmenter.TileDownloadStatistics();
            // True for the served tile, false for the 404; one statistics object is shared by both
            // calls.
            assertTrue(OsmXmlSegmenter.downloadTileFile("127.0.0.1", root, 40, -75, ".ways", null, stats, false, null));
            assertFalse(OsmXmlSegmenter.downloadTileFile("127.0.0.1", root, 40, -75, ".nodes", null, stats, false, null));
        }
        finally
        {
            server.stop(0);
        }
        // The stored .ways file must equal the uncompressed record, so the downloader has
        // gunzipped it.
        assertArrayEquals(record.toByteArray(), Files.readAllBytes(new File(root, "N40/W75.ways").toPath()));
        assertFalse(stale.exists());
    }
}
