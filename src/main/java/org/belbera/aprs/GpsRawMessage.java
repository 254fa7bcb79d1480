package org.belbera.aprs;

import org.belbera.gps.GpsFix;

/**
 * A position report made from a GPS fix of a remote tracker that sends plain GPS sentences
 * rather than APRS packets, shown with the symbol configured for it.
 */
public class GpsRawMessage extends PositionMessage
{
    /**
     * Create a position report from a GPS fix.
     *
     * @param fix the fix; its speed is in knots, negative when unknown
     * @param symTableId symbol table identifier or overlay character
     * @param symbolCode symbol code
     */
    public GpsRawMessage(GpsFix fix, char symTableId, char symbolCode)
    {
        super('$', System.currentTimeMillis());
        if (0 != fix.timestamp)
        {
            timestamp = fix.timestamp;
        }
        latitude = fix.latitude;
        longitude = fix.longitude;
        altitude = Math.round(fix.amslM);
        this.symTableId = symTableId;
        this.symbolCode = symbolCode;
        if (fix.speed >= 0)
        {
            storeExtension(WeatherEnum.COURSE, Integer.valueOf(Math.round(fix.bearing)));
            storeExtension(WeatherEnum.SPEED, Integer.valueOf(Math.round(fix.speed)));
        }
    }
}
