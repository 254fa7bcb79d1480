/*
 * Runs SRTMTileManager against tiles built in memory. A zip holding a 3 x 3 .hgt grid is served by
 * a local HTTP server whose base URL goes into the srtm.url property. A gzip copy of the grid is
 * written by hand as the tile one degree north. Elevations are then read from both through the
 * singleton manager. A second test uses a raw socket that cuts the body short, so the download
 * must fail and leave no file. srtm.url is global and is cleared in finally.
 */
package org.belbera.yaac.srtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.core.StatusListener;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * An SRTM tile is downloaded from a local server into the tile directory, and elevations are read
 * from it and from a gzip tile.
 */
public class SRTMTileManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** a progress listener that shows nothing */
	private static final StatusListener QUIET = new StatusListener() {
		public void updateMessage(final String text) {}
		public void updateProgress(final double percent) {}
		public void updateStatus(final String text, final double percent) {}
		public void setOperationComplete() {}
	};

	/** a 3 x 3 .hgt grid, rows from north to south: 300.. in the north row, 100.. in the south row */
	private static byte[] hgt() {
		// 9 samples of 2 bytes each make 18 bytes; ByteBuffer writes big-endian, so each sample
		// goes high byte first.
		final ByteBuffer b = ByteBuffer.allocate(18);
		for (final int row : new int[] { 300, 200, 100 }) {
			for (int col = 0; col < 3; col++) {
				b.putShort((short) (row + col));
			}
		}
		return b.array();
	}

	@Test
	public void downloadedTileGivesElevations() throws Exception {
		final File root = tmp.getRoot();
		YAAC.getProps().setProperty("osmtiledir", root.getPath());
		final ByteArrayOutputStream zip = new ByteArrayOutputStream();
		final ZipOutputStream zout = new ZipOutputStream(zip);
		// The zip entry is named N42W072.hgt, while the stored tile is expected at N42/W72.hgt.zip
		// under the root.
		zout.putNextEntry(new ZipEntry("N42W072.hgt"));
		zout.write(hgt());
		zout.close();
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/srtm/SRTM3/North_America/N42W072.hgt.zip", ex -> {
			ex.sendResponseHeaders(200, zip.size());
			ex.getResponseBody().write(zip.toByteArray());
			ex.close();
		});
		server.start();
		// Points the download at the local server in place of the host named in the call.
		System.setProperty("srtm.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/srtm/");
		try {
			assertTrue(SRTMTileManager.downloadTileFile("dds.cr.usgs.gov", root, 42, -72, false, ".hgt", QUIET,
					new long[1], new long[] { 1 }));
		} finally {
			server.stop(0);
			System.clearProperty("srtm.url");
		}
		assertTrue(new File(root, "N42/W72.hgt.zip").exists());
		// The tile north of the downloaded one is written as .hgt.gz, so the manager also has to
		// read gzip.
		tmp.newFolder("N43");
		final OutputStream gz = new GZIPOutputStream(new FileOutputStream(new File(root, "N43/W72.hgt.gz")));
		gz.write(hgt());
		gz.close();

		final SRTMTileManager mgr = SRTMTileManager.getInstance();
		// Drops tiles the singleton may have cached from earlier tests.
		mgr.flushFileCache();
		// Worked values. The south-west corner 42.0, -72.0 is the south row's first sample, 100.
		// The centre 42.5, -71.5 is 201. Near the north-east corner, 42.99, -71.01 gives 302. In
		// the N43 tile, 43.9, -71.9 is nearest the north row's first sample, 300. A point with no
		// tile gives Short.MIN_VALUE.
		assertEquals(100, mgr.getElevation(42.0, -72.0));
		assertEquals(201, mgr.getElevation(42.5, -71.5));
		assertEquals(302, mgr.getElevation(42.99, -71.01));
		assertEquals(300, mgr.getElevation(43.9, -71.9));
		assertEquals(Short.MIN_VALUE, mgr.getElevation(10.5, 10.5));
	}

	@Test
	public void droppedDownloadLeavesNoTile() throws Exception {
		final File root = tmp.getRoot();
		// the server announces 1000 bytes, sends 300 and closes the connection
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		final Thread t = new Thread(() -> {
			try (Socket s = server.accept()) {
				// The request is read once and ignored. The reply announces 1000 bytes, sends 300
				// and closes when the try block ends.
				s.getInputStream().read(new byte[4096]);
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				s.getOutputStream().write(new byte[300]);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		});
		t.start();
		System.setProperty("srtm.url", "http://127.0.0.1:" + server.getLocalPort() + "/srtm/");
		try {
			assertFalse(SRTMTileManager.downloadTileFile("dds.cr.usgs.gov", root, 42, -72, false, ".hgt", QUIET,
					new long[1], new long[] { 1 }));
		} finally {
			// The join waits for the server thread to finish before the socket is closed.
			t.join();
			server.close();
			System.clearProperty("srtm.url");
		}
		// A cut-off download must leave no file under the tile's name.
		assertFalse(new File(root, "N42/W72.hgt.zip").exists());
	}
}
