/*
 * Stand-in for the OpenMap library (com.bbn.openmap), written for this project
 * with only the members its code calls.
 */
package com.bbn.openmap.proj.coords;

import com.bbn.openmap.proj.Ellipsoid;

/**
 * Universal Transverse Mercator conversions.
 */
public class UTMPoint
{
    /** scale factor on the central meridian */
    private static final double K0 = 0.9996;

    /** easting of the central meridian in metres */
    private static final double FALSE_EASTING = 500000.0;

    /** northing of the equator in the southern hemisphere in metres */
    private static final double FALSE_NORTHING_SOUTH = 10000000.0;

    private UTMPoint()
    {
    }

    /**
     * Find the UTM zone of a point, with the exceptions for south-western Norway
     * (zone 32 is widened) and Svalbard (zones 31, 33, 35 and 37 only).
     *
     * @param lat latitude in degrees
     * @param lon longitude in degrees
     * @return the zone number, 1 to 60
     */
    public static int getZoneNumber(double lat, double lon)
    {
        lon -= 360.0 * Math.floor((lon + 180.0) / 360.0);
        int zone = (int) Math.floor((lon + 180.0) / 6.0) + 1;
        if (lat >= 56.0 && lat < 64.0 && lon >= 3.0 && lon < 12.0)
        {
            zone = 32;
        }
        else if (lat >= 72.0 && lat < 84.0)
        {
            if (lon >= 0.0 && lon < 9.0)
            {
                zone = 31;
            }
            else if (lon >= 9.0 && lon < 21.0)
            {
                zone = 33;
            }
            else if (lon >= 21.0 && lon < 33.0)
            {
                zone = 35;
            }
            else if (lon >= 33.0 && lon < 42.0)
            {
                zone = 37;
            }
        }
        return zone;
    }

    /**
     * Convert UTM coordinates to latitude and longitude (the USGS series formulas).
     *
     * @param ellip the earth model
     * @param northing northing in metres; southern northings include the
     *            10000000 m false northing
     * @param easting easting in metres, 500000 on the central meridian
     * @param zone the zone number, 1 to 60
     * @param isNorthern true in the northern hemisphere
     * @param ret the point to fill
     * @return ret, set to the converted point in degrees
     */
    public static LatLonPoint UTMtoLL(Ellipsoid ellip, double northing, double easting, int zone, boolean isNorthern,
            LatLonPoint ret)
    {
        double a = ellip.radius;
        double e2 = ellip.eccsq;
        double ep2 = e2 / (1.0 - e2);
        double sqrt1e2 = Math.sqrt(1.0 - e2);
        double e1 = (1.0 - sqrt1e2) / (1.0 + sqrt1e2);

        double x = easting - FALSE_EASTING;
        double y = isNorthern ? northing : northing - FALSE_NORTHING_SOUTH;
        double lonOrigin = (zone - 1) * 6.0 - 180.0 + 3.0;

        // footpoint latitude from the meridional arc
        double m = y / K0;
        double mu = m / (a * (1.0 - e2 / 4.0 - 3.0 * e2 * e2 / 64.0 - 5.0 * e2 * e2 * e2 / 256.0));
        double phi1 = mu + (3.0 * e1 / 2.0 - 27.0 * e1 * e1 * e1 / 32.0) * Math.sin(2.0 * mu)
                + (21.0 * e1 * e1 / 16.0 - 55.0 * e1 * e1 * e1 * e1 / 32.0) * Math.sin(4.0 * mu)
                + (151.0 * e1 * e1 * e1 / 96.0) * Math.sin(6.0 * mu);

        double sinPhi1 = Math.sin(phi1);
        double cosPhi1 = Math.cos(phi1);
        double tanPhi1 = Math.tan(phi1);
        double n1 = a / Math.sqrt(1.0 - e2 * sinPhi1 * sinPhi1);
        double t1 = tanPhi1 * tanPhi1;
        double c1 = ep2 * cosPhi1 * cosPhi1;
        double r1 = a * (1.0 - e2) / Math.pow(1.0 - e2 * sinPhi1 * sinPhi1, 1.5);
        double d = x / (n1 * K0);
        double d2 = d * d;

        double lat = phi1 - (n1 * tanPhi1 / r1) * (d2 / 2.0
                - (5.0 + 3.0 * t1 + 10.0 * c1 - 4.0 * c1 * c1 - 9.0 * ep2) * d2 * d2 / 24.0
                + (61.0 + 90.0 * t1 + 298.0 * c1 + 45.0 * t1 * t1 - 252.0 * ep2 - 3.0 * c1 * c1) * d2 * d2 * d2 / 720.0);
        double lon = (d - (1.0 + 2.0 * t1 + c1) * d2 * d / 6.0
                + (5.0 - 2.0 * c1 + 28.0 * t1 - 3.0 * c1 * c1 + 8.0 * ep2 + 24.0 * t1 * t1) * d2 * d2 * d / 120.0) / cosPhi1;

        ret.setLocation(lonOrigin + Math.toDegrees(lon), Math.toDegrees(lat));
        return ret;
    }
}
