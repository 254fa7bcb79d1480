package org.belbera.aprs;

import java.util.Locale;

/**
 * An APRS Maidenhead locator beacon '[FN31pr]comment': a position given only as a grid square
 * of 4 or 6 characters, reported at the centre of that square.
 */
public class MaidenheadLocatorBeacon extends PositionMessage
{
    /**
     * Parse a Maidenhead locator beacon.
     *
     * @param infoField the information field, starting with '['
     * @param rcptTime when the packet was received, in milliseconds since the epoch
     * @throws IllegalArgumentException if the locator is malformed
     */
    MaidenheadLocatorBeacon(String infoField, long rcptTime)
    {
        super('[', rcptTime);
        int end = infoField.indexOf(']');
        if (end != 5 && end != 7)
        {
            throw new IllegalArgumentException("bad Maidenhead locator");
        }
        String grid = infoField.substring(1, end).toUpperCase(Locale.ENGLISH);
        char lonField = grid.charAt(0), latField = grid.charAt(1);
        char lonSquare = grid.charAt(2), latSquare = grid.charAt(3);
        if (lonField < 'A' || lonField > 'R' || latField < 'A' || latField > 'R' || lonSquare < '0' || lonSquare > '9'
            || latSquare < '0' || latSquare > '9')
        {
            throw new IllegalArgumentException("bad Maidenhead locator " + grid);
        }
        double lonSize = 2.0, latSize = 1.0;
        longitude = (lonField - 'A') * 20 - 180 + (lonSquare - '0') * 2;
        latitude = (latField - 'A') * 10 - 90 + (latSquare - '0');
        if (7 == end)
        {
            char lonSub = grid.charAt(4), latSub = grid.charAt(5);
            if (lonSub < 'A' || lonSub > 'X' || latSub < 'A' || latSub > 'X')
            {
                throw new IllegalArgumentException("bad Maidenhead locator " + grid);
            }
            lonSize = 2.0 / 24;
            latSize = 1.0 / 24;
            longitude += (lonSub - 'A') * lonSize;
            latitude += (latSub - 'A') * latSize;
        }
        longitude += lonSize / 2;
        latitude += latSize / 2;
        symTableId = '/';
        symbolCode = 'G';
        comment = infoField.substring(end + 1);
    }

    /**
     * Encode a position as a 6-character Maidenhead locator, such as "FN31pr".
     *
     * @param lat latitude in degrees, north positive
     * @param lon longitude in degrees, east positive
     * @return the locator
     */
    public static String encodeMaidenheadIdentifier(double lat, double lon)
    {
        double x = Math.min(Math.max(lon + 180.0, 0.0), 359.9999);
        double y = Math.min(Math.max(lat + 90.0, 0.0), 179.9999);
        char[] grid = new char[6];
        grid[0] = (char) ('A' + (int) (x / 20));
        grid[1] = (char) ('A' + (int) (y / 10));
        grid[2] = (char) ('0' + (int) (x % 20 / 2));
        grid[3] = (char) ('0' + (int) (y % 10));
        grid[4] = (char) ('a' + (int) (x % 2 * 12));
        grid[5] = (char) ('a' + (int) (y % 1 * 24));
        return new String(grid);
    }
}
