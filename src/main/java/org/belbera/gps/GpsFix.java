package org.belbera.gps;

/**
 * One position fix from a GPS receiver.
 */
public class GpsFix
{
    /** quality of the fix */
    public GpsFixQuality quality = GpsFixQuality.NO_FIX;
    /** latitude in degrees, north positive */
    public double latitude;
    /** longitude in degrees, east positive */
    public double longitude;
    /** altitude in metres above mean sea level */
    public float amslM;
    /** speed over ground in knots, negative when unknown */
    public float speed = -1f;
    /** course over ground in degrees true */
    public float bearing;
    /** time of the fix, in milliseconds since the epoch (0 = none) */
    public long timestamp;
    /** local clock minus GPS clock, in milliseconds (so GPS time = local time - this) */
    public long localToGpsClockDiff;
}
