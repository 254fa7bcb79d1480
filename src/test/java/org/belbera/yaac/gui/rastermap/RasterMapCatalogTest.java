/*
 * Serves a blank 40 by 20 GIF and a six-line world file from a loopback HTTP server on a free
 * port, then has RasterMapCatalog.loadReloadableWebMap fetch the map for a RasterMapEntry. The
 * test checks that the entry is enabled, that the returned expiry is twelve minutes after the
 * served Last-Modified time, and that all four image corners map to the latitude and longitude the
 * world file gives. The server is stopped in a finally block whether or not the load succeeds.
 */
package org.belbera.yaac.gui.rastermap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * A web raster map and its world file, fetched from a local server, are pinned at the right
 * corners.
 */
public class RasterMapCatalogTest {
	@Test
	public void webMapIsPlacedByItsWorldFile() throws Exception {
		final ByteArrayOutputStream gif = new ByteArrayOutputStream();
		// The image content is never checked; the corners tested below use its 40 by 20 size.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_BYTE_INDEXED), "gif", gif);
		// half a degree per column, a quarter per row, with both rotation terms
		final byte[] gfw = "0.5\n0.01\n0.02\n-0.25\n-100\n50\n".getBytes(StandardCharsets.US_ASCII);
		// Truncated to whole seconds because the RFC 1123 Last-Modified header carries only
		// seconds, so the expiry can be compared exactly.
		final long made = (System.currentTimeMillis() / 1000 - 60) * 1000;
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/radar/", ex -> {
			// A path ending in .gfw gets the world file and every other path under /radar/ gets
			// the GIF, so the world file's exact name need not be known here.
			final byte[] body = ex.getRequestURI().getPath().endsWith(".gfw") ? gfw : gif.toByteArray();
			ex.getResponseHeaders().add("Last-Modified",
					DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(made).atZone(ZoneOffset.UTC)));
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		final RasterMapEntry rme = new RasterMapEntry();
		rme.pathname = "http://127.0.0.1:" + server.getAddress().getPort() + "/radar/latest_radaronly.gif";
		final long now = System.currentTimeMillis();
		final Date expires;
		try {
			expires = RasterMapCatalog.loadReloadableWebMap(rme, now);
		} finally {
			server.stop(0);
		}
		assertTrue(rme.enabled);
		// The expiry is counted from the Last-Modified time, not from now: made + 720000 ms.
		assertEquals(made + 720000, expires.getTime());
		final double eps = 1e-9;
		assertArrayEquals(new double[] { 50, -100 }, rme.pixelToLatLon(0, 0), eps);
		// Column 40, row 0: latitude 0.01*40 + 50 = 50.4, longitude 0.5*40 - 100 = -80.
		assertArrayEquals(new double[] { 50.4, -80 }, rme.pixelToLatLon(40, 0), eps);
		assertArrayEquals(new double[] { 45, -99.6 }, rme.pixelToLatLon(0, 20), eps);
		// Both rotation terms add up at the far corner: latitude 0.4 - 5 + 50 = 45.4, longitude 20
		// + 0.4 - 100 = -79.6.
		assertArrayEquals(new double[] { 45.4, -79.6 }, rme.pixelToLatLon(40, 20), eps);
	}
}
