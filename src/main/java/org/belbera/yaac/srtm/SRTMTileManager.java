/*
 * Maps latitude/longitude points to SRTM elevation tiles, keeps recently used tiles in a bounded
 * memory cache, and downloads missing tile files in a background thread. getTile picks the tile
 * whose south-west corner is the floor of the coordinate, loads it from a .zip or .gz file under
 * the "osmtiledir" directory, and evicts the least recently used tile when a count or memory limit
 * is passed. File paths are built through two lookup arrays that flushFileCache clears along with
 * the tile cache. loadPrecompiledTiles walks every whole-degree cell around a centre point, calls
 * downloadTileFile for each cell, then flushes the caches and asks every map to redraw its
 * topography.
 */
package org.belbera.yaac.srtm;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.belbera.util.DistanceUnit;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.core.ErrorLogger;
import org.belbera.yaac.core.GeoMapIfc;
import org.belbera.yaac.core.GuiIfc;
import org.belbera.yaac.core.StatusListener;
import org.belbera.yaac.core.UserAbort;
import org.belbera.yaac.core.provider.CoreProvider;
import org.belbera.yaac.io.NonshareableBufferedDataOutputStream;
import org.belbera.yaac.io.NonshareableCountingBufferedDataInputStream;

public class SRTMTileManager {
	/**
	 * Single shared instance, created eagerly; its tile cache and file lookup arrays are plain
	 * fields with no locking.
	 */
	private static SRTMTileManager instance = new SRTMTileManager();
	
	public static SRTMTileManager getInstance() {
		return instance;
	}

	private static final int MAX_TILES = 64;

	/**
	 * Access-ordered map: each get moves the entry to the end, so the first entry in iteration
	 * order is always the least recently used tile.
	 */
	private final LinkedHashMap<SRTMTileId, SRTMTile> cache = new LinkedHashMap<SRTMTileId, SRTMTile>(MAX_TILES, 1.0f, true);

	/**
	 * Takes coordinates in millionths of a degree, so 45500000 becomes 45.5 before the lookup.
	 */
	public SRTMTile getTile(int latitude, int longitude) {
		return getTile(latitude * 1.0e-6, longitude * 1.0e-6);
	}

	public SRTMTile getTile(double latitude, double longitude) {
		// Flooring names each tile by its south-west corner: latitude -33.9 gives tile -34, and
		// 45.5 gives tile 45.
		int iLat = (int) Math.floor(latitude);
		int iLon = (int) Math.floor(longitude);
		SRTMTileId id = new SRTMTileId(iLat, iLon);
		SRTMTile tile = cache.get(id);
		if (null == tile) {
			// Makes room before loading when the cache holds more than MAX_TILES entries or its
			// estimated bytes exceed a tenth of the JVM's maximum heap; removing the iterator's
			// first value drops the least recently used tile.
			if (cache.size() > MAX_TILES || getEstimatedCacheSize() > (Runtime.getRuntime().maxMemory() / 10)) {
				// clean up oldest tile
				Iterator<SRTMTile> it = cache.values().iterator();
				it.next();
				it.remove();
			}
			// The root directory is read lazily from the "osmtiledir" property, so after
			// flushFileCache the next lookup picks up a changed setting.
			if (null == tileRootDirectory) tileRootDirectory = new File(YAAC.getProps().getProperty("osmtiledir"));
			// A .zip tile is preferred; the .gz file is only checked when no .zip exists.
			File zTileFile = getLongitudeFile(iLat, iLon, ".zip");
			if (zTileFile.exists()) {
				tile = new SRTMTile();
				try {
					tile.loadZip(zTileFile, id.latitude, id.longitude);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The tile is cached even if loading threw, so the same file is not read again
				// until it is evicted or the cache is flushed.
				cache.put(id, tile);
			}else {
				zTileFile = getLongitudeFile(iLat, iLon, ".gz");
				if (zTileFile.exists()) {
					tile = new SRTMTile();
					try {
						tile.loadGzip(zTileFile, id.latitude, id.longitude);
					} catch (IOException e) {
						e.printStackTrace();
					}
					cache.put(id, tile);
				}else {
					// use default of zeros
					cache.put(id,  tile = new SRTMTile());
					tile.setCoord(id);
				}
			}
			// Checked again after insertion because the newly loaded tile may itself push the
			// count or the memory estimate over the limit.
			if (cache.size() > MAX_TILES || getEstimatedCacheSize() > (Runtime.getRuntime().maxMemory() / 10)) {
				// clean up oldest tile
				Iterator<SRTMTile> it = cache.values().iterator();
				it.next();
				it.remove();
			}
		}
		return tile;
	}

	private File tileRootDirectory;
	private final File[] latitudeDirectoryCache = new File[180];  // S90 to S01, N00 to N89
	/**
	 * Rows of 360 entries are allocated only when a latitude is first used, indexed by longitude +
	 * 180.
	 */
	private final File[][] longitudeFileCache = new File[180][]; // S90 to S01, N00 to N89 by each longitude W180 to W01, E00 to E179
	/**
	 * Get the latitude subdirectory of the tile root.
	 * @param latitude  the latitude of the subdirectory (minlat, -90 to 89)
	 * @return File of subdirectory in which tiles are found
	 */
	File getLatitudeDirectory(int latitude) {
		// Index is latitude + 90, clamped so it never exceeds the last slot; latitude -33 gives
		// index 57 and directory "S33".
		int dirIdx = Math.min(latitude + 90, latitudeDirectoryCache.length - 1);
		if (null == latitudeDirectoryCache[dirIdx]) {
			if (latitude < 0) latitudeDirectoryCache[dirIdx] = new File(tileRootDirectory, "S" + (-latitude));
			else latitudeDirectoryCache[dirIdx] = new File(tileRootDirectory, "N" + latitude);
		}
		return latitudeDirectoryCache[dirIdx];
	}

	/**
	 * Get the tile file within the latitude subdirectory of the tile root.
	 * @param latitude  the latitude of the tile (minlat, -90 to 89)
	 * @param longitude the longitude of the tile (min long, -180 to 179)
	 * @param suffix - ".gz" or ".zip" depending upon compression format
	 * @return File of the tile
	 */
	File getLongitudeFile(int latitude, int longitude, String suffix) {
		int latIdx = Math.min(latitude + 90, longitudeFileCache.length - 1);
		// Longitude maps to 0..359 by adding 180, with the same upper clamp.
		int lonIdx = Math.min(longitude + 180, 359);
		if (longitudeFileCache[latIdx] == null) longitudeFileCache[latIdx] = new File[360];
		// One File is stored per cell, so asking for a different suffix than the one cached
		// rebuilds the entry; for example, 45 and -122 with ".zip" give N45/W122.hgt.zip with no
		// zero padding.
		if (longitudeFileCache[latIdx][lonIdx] == null || !longitudeFileCache[latIdx][lonIdx].getName().endsWith(suffix)) {
			if (longitude < 0) longitudeFileCache[latIdx][lonIdx] = new File(getLatitudeDirectory(latitude), "W" + (-longitude) + ".hgt" + suffix);
			else longitudeFileCache[latIdx][lonIdx] = new File(getLatitudeDirectory(latitude), "E" + longitude + ".hgt" + suffix);
		}
		return longitudeFileCache[latIdx][lonIdx];
	}
	
	/**
	 * Get the elevation at a specified latitude and longitude from the
	 * nearest cell of the SRTM tile data.
	 * @param latitude - latitude in degrees.
	 * @param longitude - longitude in degrees.
	 * @return elevation nearest to the specified lat/lon with Short.MIN_VALUE meaning unknown
	 */
	public short getElevation(double latitude, double longitude) {
		SRTMTile tile = getTile(latitude, longitude);
		// A tile without cell data reports Short.MIN_VALUE rather than a height.
		if (null == tile.zCells) return Short.MIN_VALUE;
		// Rounds to the nearest cell: the fractional offset in the tile times (cells per axis - 1)
		// plus 0.5, then truncated; with 1201 cells per axis, an offset of 0.5 degrees gives index
		// 600.
		int ix = (int) ((longitude - tile.minLon) * (tile.numCellsPerAxis - 1) + 0.5);
		int iy = (int) ((latitude - tile.minLat) * (tile.numCellsPerAxis - 1) + 0.5);
		return tile.zCells[iy][ix];
	}
	
	/**
	 * Reset the file caches in case they changed
	 */
	public void flushFileCache() {
		// Clearing the root forces getTile to re-read the "osmtiledir" property on its next miss.
		tileRootDirectory = null;
		for (int i = 0; i < latitudeDirectoryCache.length; ++i) {
			latitudeDirectoryCache[i] = null;
			File[] lonFile = longitudeFileCache[i];
			if (null != lonFile) {
				for (int j = 0; j < lonFile.length; ++j) {
					lonFile[j] = null;
				}
				longitudeFileCache[i] = null;
			}
		}
		// flush memory cache as well
		cache.clear();
	}

	public int getEstimatedCacheSize() {
		int totalSize = 0;
		for (SRTMTile tile : cache.values()) {
			// Adds 32 bytes per entry to the tile's own size; the total is kept in an int.
			totalSize += tile.getSize() + 32; // add fudge factor for id's which are negligibly small
		}
		return totalSize;
	}

	/**
	 * A latitude/longitude box in whole degrees naming a server directory that may hold tiles for
	 * cells inside it.
	 */
	static class DirectoryBoundingBox {
		int minLat;
		int maxLat;
		int minLon;
		int maxLon;
		String name;

		DirectoryBoundingBox(String name, int minLat, int maxLat, int minLon, int maxLon) {
			this.name = name;
			this.minLat = minLat;
			this.maxLat = maxLat;
			this.minLon = minLon;
			this.maxLon = maxLon;
		}

		public boolean intersects(int lat, int lon) {
			// Latitude bounds are inclusive and never wrap.
			if (lat < minLat || lat > maxLat) return false;
			if (minLon < maxLon) return lon >= minLon && lon <= maxLon;
			// When minLon is not below maxLon the box crosses the 180th meridian, so it matches
			// either end; for 172 to -129, longitude 175 and -150 both match but 0 does not.
			return lon <= maxLon || lon >= minLon;
		}
	}

	private static final DirectoryBoundingBox NORTH_AMERICA = new DirectoryBoundingBox("SRTM3/North_America", 10, 60, -174, -43);
	private static final DirectoryBoundingBox SOUTH_AMERICA = new DirectoryBoundingBox("SRTM3/South_America", -56, 14, -93, -33);
	private static final DirectoryBoundingBox AFRICA = new DirectoryBoundingBox("SRTM3/Africa", -35, 39, -32, 59);
	private static final DirectoryBoundingBox AUSTRALIA = new DirectoryBoundingBox("SRTM3/Australia", -44, -11, 113, -110);
	private static final DirectoryBoundingBox EURASIA = new DirectoryBoundingBox("SRTM3/Eurasia", -13, 60, -10, -158);
	private static final DirectoryBoundingBox ISLANDS = new DirectoryBoundingBox("SRTM3/Islands", -56, 28, -179, 179);
	private static final DirectoryBoundingBox[] SRTM3_DIRECTORIES = {NORTH_AMERICA, SOUTH_AMERICA, AFRICA, AUSTRALIA, EURASIA, ISLANDS};
	/**
	 * High-resolution lookups try the one-second regions first, then fall back to the same
	 * 3-second directories, in the same order as SRTM3_DIRECTORIES.
	 */
	private static final DirectoryBoundingBox[] SRTM1_DIRECTORIES = {
		// the one-second regions
		new DirectoryBoundingBox("SRTM1/Region_01", 38, 50, -126, -111),
		new DirectoryBoundingBox("SRTM1/Region_02", 38, 50, -111, -97),
		new DirectoryBoundingBox("SRTM1/Region_03", 38, 50, -97, -83),
		new DirectoryBoundingBox("SRTM1/Region_04", 28, 38, -123, -100),
		new DirectoryBoundingBox("SRTM1/Region_05", 25, 38, -100, -83),
		new DirectoryBoundingBox("SRTM1/Region_06", 17, 48, -83, -64),
		new DirectoryBoundingBox("SRTM1/Region_07", -15, 60, 172, -129), // across the Pacific
		// SRTM 3-second
		NORTH_AMERICA, SOUTH_AMERICA, AFRICA, AUSTRALIA, EURASIA, ISLANDS
	};

	/**
	 * Returns true once a tile is saved or the server answered 503, false when no directory had
	 * it; the two one-element arrays carry running byte and millisecond totals across calls.
	 */
	static boolean downloadTileFile(String hostIpAddress, File tileDir, int bLat, int bLon, boolean hiRes, String suffix, StatusListener pd, long[] numBytesTransferred, long[] totalTransferTime) throws IOException {
		// Server names are zero padded: latitude -33, longitude 151 and suffix ".hgt" give
		// "S33E151.hgt.zip", while suffix "hgt" gives "S33E151hgt.zip".
		final String inputFileName = String.format("%s%02d%s%03d", (bLat<0?"S":"N"), Math.abs(bLat), (bLon<0?"W":"E"), Math.abs(bLon)) + suffix + ".zip";
		// Bytes divided by milliseconds is roughly kilobytes per second; the caller starts the
		// time total at 1 so the first message does not divide by zero.
		pd.updateMessage(inputFileName + " (" + ((float) numBytesTransferred[0] / (float) totalTransferTime[0]) + "Kb/sec)");
		int numOverloadTimes = 0;

		boolean notFound = true;
		File latDir = new File(tileDir, bLat<0?"S"+(-bLat):"N"+bLat);
		File lonFile = new File(latDir, (bLon<0?"W"+(-bLon):"E"+bLon) + ".hgt.zip");
		// An existing local tile is only replaced when high resolution is requested.
		if (hiRes || !lonFile.exists()) {
			DirectoryBoundingBox[] dirList = hiRes ? SRTM1_DIRECTORIES : SRTM3_DIRECTORIES;
			dirLoop:
			for (int dbbIdx = 0; dbbIdx < dirList.length; ++dbbIdx) {
				DirectoryBoundingBox dbb = dirList[dbbIdx];
				if (dbb.intersects(bLat, bLon)) {
					File oldLonFile = new File(latDir, (bLon<0?"W"+(-bLon):"E"+bLon) + '.' + suffix + ".gz");
					if (oldLonFile.exists()) oldLonFile.delete();
					// The "srtm.url" system property, when set, replaces the whole base URL before
					// the directory and file name are appended.
					URL serverURL = new URL(System.getProperty("srtm.url", "https://" + hostIpAddress + "/srtm/version2_1/") + dbb.name + '/' + inputFileName);
					// redirections are resolved manually here
					for (;;) {
						long startTime = System.currentTimeMillis();
						HttpURLConnection conn = (HttpURLConnection) serverURL.openConnection();
						try {
							conn.setRequestProperty("User-Agent", CoreProvider.getInstance().getUserAgent());
							int responseCode = conn.getResponseCode();
							String responseMsg = conn.getResponseMessage();
							if (null == responseMsg) responseMsg = "";
							if (responseCode == HttpURLConnection.HTTP_OK) {
								if (!latDir.exists() && !latDir.mkdirs())
									throw new IOException("unable to create tile latitude subdirectory " + latDir.getAbsolutePath());
								NonshareableCountingBufferedDataInputStream cin = null; // input from tile zip file
								NonshareableBufferedDataOutputStream bos = null;
								long expectedSize = -1l;
								String sizeStr = conn.getHeaderField("Content-Length");
								// Content-Length, when present, is kept so a stream that ends
								// early can be detected.
								if (null != sizeStr && sizeStr.trim().length() > 0) expectedSize = Long.parseLong(sizeStr.trim());
								long endTime; 
								boolean complete = false;
								try {
									try {
										cin = new NonshareableCountingBufferedDataInputStream(conn.getInputStream(), 16384);
										bos = new NonshareableBufferedDataOutputStream(new FileOutputStream(lonFile, false), 16384);
										int b;
										while ((b = cin.read()) > -1) bos.write(b);
									}catch (EOFException eof) {
										// end of stream is acceptable
									} finally {
										endTime = System.currentTimeMillis();
										if (null != cin) cin.close();
									}
									// a connection dropped partway ends the stream early
									if (null != cin && expectedSize >= 0 && cin.getByteCount() < expectedSize)
										throw new IOException(inputFileName + " ended after " + cin.getByteCount() + " of " + expectedSize + " bytes");
									// Reached only when the whole body arrived, so the finally
									// block below keeps the file; otherwise the partial file is
									// deleted.
									complete = true;
								}finally {
									if (null != bos) bos.close();
									// a partial tile is not kept, so a later download fetches it again
									if (!complete && null != bos) lonFile.delete();
								}
								if (null != cin) {
									long actualSize = cin.getByteCount();
									numBytesTransferred[0] += actualSize;
									totalTransferTime[0] += (endTime - startTime);
									try {
										// pause between requests to the server
										Thread.sleep(1500l); // 1.5sec
									}catch (InterruptedException ex) {}
									// A tile counts as found only after its bytes were copied,
									// followed by a pause before the next request.
									notFound = false;
								}
								// A successful copy stops the search through directories for this
								// cell.
								break dirLoop; // return to next longitude
							}else if (HttpURLConnection.HTTP_MOVED_PERM == responseCode || HttpURLConnection.HTTP_MOVED_TEMP == responseCode) {
								// Pick up the location header to process
								String newUrl = conn.getHeaderField("Location");
								System.out.println(inputFileName + " moved to " + newUrl);
								System.out.println("Cookie: " + conn.getHeaderField("Cookie"));
								// Index just past "://" in the redirect target; the host ends at
								// the next '/' or, if it comes first, at a port colon.
								int startOfHost = newUrl.indexOf("://") + 3;
								if (startOfHost < 2) throw new IOException("redirect with incomplete URL: " + newUrl);
								int endOfHost = newUrl.indexOf('/', startOfHost + 1);
								int altEndOfHost = newUrl.indexOf(':', startOfHost + 1);
								if (altEndOfHost > startOfHost && altEndOfHost < endOfHost) endOfHost = altEndOfHost;
								boolean looksLikeHostName = false;
								for (int i = startOfHost; i < endOfHost; ++i) {
									if (Character.isLetter(newUrl.charAt(i))) {
										looksLikeHostName = true;
										break;
									}
								}
								// A host part with no letters is treated as a numeric address and
								// replaced with the named server, keeping the path after it.
								if (!looksLikeHostName) {
									newUrl = newUrl.substring(0, startOfHost) + "dds.cr.usgs.gov" + newUrl.substring(endOfHost);
								    System.out.println("   changed URL to " + newUrl);
								}
								serverURL = new URL(newUrl);
								// retry with less-ambiguous server URL
							}else if (HttpURLConnection.HTTP_NOT_FOUND == responseCode) {
								try {
									// pause between requests to the server
									Thread.sleep(1500l); // 1.5sec
								}catch (InterruptedException ex) {}
								// Not found in this directory; the pause precedes trying the next
								// matching box.
								break; // next possibility
							}else if (HttpURLConnection.HTTP_UNAVAILABLE == responseCode) {
								// Server overloaded, try again
								try {
									// pause longer with each overload
									Thread.sleep(1500l * (1+numOverloadTimes)); // 1.5sec
								}catch (InterruptedException ex) {}
								// Decrementing the index makes the outer loop's increment land on
								// the same box, so it is retried; the sleep grows 1.5 s, 3 s, 4.5
								// s and so on, and errors are reported from the second overload
								// onward.
								--dbbIdx; // Try again
								if (numOverloadTimes > 0) ErrorLogger.reportError(pd, MessageFormat.format(YAAC.getMsg("menu.File.Topo.DownloadTiles.downloadError"), responseCode, dbb.name + '/' + inputFileName, responseMsg));
								++numOverloadTimes;
								// Marking the cell found after an overload keeps the caller from
								// repeating the request with the other suffix.
								notFound = false;
								break;
							}else {
								ErrorLogger.reportError(pd, MessageFormat.format(YAAC.getMsg("menu.File.Topo.DownloadTiles.downloadError"), responseCode, dbb.name + '/' + inputFileName, responseMsg));
								break; // next possibility
							}
						} catch (IOException e) {
							e.printStackTrace(System.out);
							ErrorLogger.reportError(YAAC.getGui(), e, YAAC.getMsg("menu.File.Topo.DownloadTiles.downloadException"));
							// Any I/O failure, including a short download, is reported and
							// abandons this cell without trying other directories.
							break dirLoop;  // next longitude
						}finally {
							if (null != conn) conn.disconnect();
						}
					} // end while loop trying to resolve redirection
				}
			}
		}
		return !notFound;
	}

	public static void loadPrecompiledTiles(double radius, double lat, double lon, boolean hiRes) {
		final StatusListener pd = YAAC.getGui().createProgressReporter(YAAC.getMsg("menu.File.Topo.DownloadTiles.downloading"), false);
		// Converts the radius in kilometres to degrees of latitude.
		double deltaLat = DistanceUnit.DEG_LAT.from(DistanceUnit.KM) * radius;
		// a degree of longitude shrinks with the cosine of the latitude
		double deltaLon = deltaLat / Math.cos(Math.toRadians(lat));
		final int minLat, maxLat, maxLon, minLon;
		// Bounds are floored and ceiled to whole-degree tile edges and clamped to the globe; with
		// latitude 45.5 and a 0.9 degree span, cells 44, 45 and 46 are visited since maxLat is
		// exclusive.
		minLat = (int) Math.max(Math.floor(lat - deltaLat), -90);
		maxLat = (int) Math.min(Math.ceil(lat + deltaLat), 90);
		minLon = (int) Math.max(Math.floor(lon - deltaLon), -180);
		maxLon = (int) Math.min(Math.ceil(lon + deltaLon), 180);
		final Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String rootTilePath = YAAC.getProps().getProperty("osmtiledir");
					File tileDir = new File(rootTilePath);
					// Each cell adds an equal share so the progress ends near 100 after the last
					// cell.
					double tileStep = 100d / ((maxLat - minLat) * (maxLon - minLon));
					double progress = 0d;
					long[] numBytesTransferred = new long[1]; // use arrays because Java doesn't pass by reference
					long[] totalTransferTime = new long[1];
					totalTransferTime[0] = 1l;
					for (int bLat = minLat; bLat < maxLat; ++bLat) {
						for (int bLon = minLon; bLon < maxLon; ++bLon) {
							try {
								// Names ending ".hgt.zip" are tried first; only when nothing was
								// found is the "hgt.zip" form requested.
								if (!downloadTileFile("dds.cr.usgs.gov", tileDir, bLat, bLon, hiRes, ".hgt", pd, numBytesTransferred, totalTransferTime)) {
									downloadTileFile("dds.cr.usgs.gov", tileDir, bLat, bLon, hiRes, "hgt", pd, numBytesTransferred, totalTransferTime);
								}
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							pd.updateProgress(progress);
							progress += tileStep;
						}
					}
				} catch (UserAbort e) {
					ErrorLogger.reportError(pd, YAAC.getMsg("menu.File.Topo.DownloadTiles.abort"));
				} catch (Throwable e) {
					ErrorLogger.reportError(pd, e, YAAC.getMsg("menu.File.Topo.DownloadTiles.downloadException"));
				}
				// Runs after success, abort or error so newly saved files are seen and topography
				// is redrawn on every map.
				instance.flushFileCache();
				YAAC.getGui().iterateOverAllMaps(new GuiIfc.MapFunctor() {
					@Override
					public void applyToMap(GeoMapIfc map) {
						map.regenerateTopo();
					}});
				pd.setOperationComplete();
			} // end run method of runnable
		}, "SRTM Tile Copier"); // end new thread
		// As a daemon the copier thread does not keep the JVM running if the application exits
		// mid-download.
		t.setDaemon(true);
		t.start();
	}
}
