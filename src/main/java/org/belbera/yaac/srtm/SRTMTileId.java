package org.belbera.yaac.srtm;

/**
 * Key of one 1-degree SRTM tile: the integer latitude and longitude of its south-west corner.
 */
public class SRTMTileId {
	/** latitude of the south edge in degrees (-90 to 89) */
	public final int latitude;
	/** longitude of the west edge in degrees (-180 to 179) */
	public final int longitude;

	/**
	 * @param latitude  latitude of the south edge in degrees
	 * @param longitude longitude of the west edge in degrees
	 */
	public SRTMTileId(int latitude, int longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SRTMTileId)) return false;
		SRTMTileId other = (SRTMTileId) o;
		return latitude == other.latitude && longitude == other.longitude;
	}

	@Override
	public int hashCode() {
		return latitude * 360 + longitude;
	}

	@Override
	public String toString() {
		return "SRTMTileId[" + latitude + ',' + longitude + ']';
	}
}
