package org.belbera.yaac.srtm;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.belbera.yaac.io.NonshareableBufferedInputStream;

/**
 * Elevations of one 1-degree by 1-degree SRTM tile, read from an .hgt grid (big-endian signed
 * 16-bit metres, 1201 x 1201 cells for 3 arc-seconds or 3601 x 3601 for 1 arc-second, rows from
 * north to south). A tile with no data has null zCells.
 */
public class SRTMTile {
	/**
	 * Elevations in metres, zCells[iy][ix] with iy = 0 the south edge and ix = 0 the west edge;
	 * Short.MIN_VALUE marks a void. Null if the tile has no data.
	 */
	public short[][] zCells = null;
	/** latitude of the south edge in degrees */
	public int minLat;
	/** longitude of the west edge in degrees */
	public int minLon;
	/** number of cells along each edge; there are numCellsPerAxis - 1 cells per degree */
	public int numCellsPerAxis = 0;

	/**
	 * Set the south-west corner of a tile that has no data.
	 *
	 * @param id the tile's corner
	 */
	public void setCoord(SRTMTileId id) {
		minLat = id.latitude;
		minLon = id.longitude;
	}

	/**
	 * Read the tile from a zip file holding one .hgt file.
	 *
	 * @param f      the zip file
	 * @param latDeg latitude of the south edge in degrees
	 * @param lonDeg longitude of the west edge in degrees
	 * @throws IOException if the file cannot be read or holds no .hgt grid
	 */
	public void loadZip(File f, int latDeg, int lonDeg) throws IOException {
		minLat = latDeg;
		minLon = lonDeg;
		ZipInputStream zin = new ZipInputStream(new NonshareableBufferedInputStream(new FileInputStream(f), 16384));
		try {
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				if (!entry.isDirectory() && entry.getName().toLowerCase().endsWith(".hgt")) {
					readHgt(zin);
					return;
				}
			}
			throw new IOException("no .hgt file in " + f);
		} finally {
			zin.close();
		}
	}

	/**
	 * Read the tile from a gzip-compressed .hgt file.
	 *
	 * @param f      the .hgt.gz file
	 * @param latDeg latitude of the south edge in degrees
	 * @param lonDeg longitude of the west edge in degrees
	 * @throws IOException if the file cannot be read or is not an .hgt grid
	 */
	public void loadGzip(File f, int latDeg, int lonDeg) throws IOException {
		minLat = latDeg;
		minLon = lonDeg;
		InputStream in = new GZIPInputStream(new NonshareableBufferedInputStream(new FileInputStream(f), 16384));
		try {
			readHgt(in);
		} finally {
			in.close();
		}
	}

	private void readHgt(InputStream in) throws IOException {
		byte[] data = in.readAllBytes();
		int n = (int) Math.round(Math.sqrt(data.length / 2));
		if (n < 2 || n * n * 2 != data.length) {
			throw new EOFException("not a square .hgt grid: " + data.length + " bytes");
		}
		short[][] cells = new short[n][n];
		int pos = 0;
		// the file runs from the north row down; row 0 of zCells is the south row
		for (int iy = n - 1; iy >= 0; iy--) {
			short[] row = cells[iy];
			for (int ix = 0; ix < n; ix++, pos += 2) {
				row[ix] = (short) ((data[pos] << 8) | (data[pos + 1] & 0xFF));
			}
		}
		numCellsPerAxis = n;
		zCells = cells;
	}

	/**
	 * @return approximate memory use of the tile in bytes
	 */
	public int getSize() {
		if (null == zCells) return 16;
		return numCellsPerAxis * (numCellsPerAxis * 2 + 16) + 16;
	}
}
