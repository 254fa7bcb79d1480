package org.belbera.aprs;

/**
 * An APRS general query '?TYPE?', such as "?APRS?", "?IGATE?" or "?WX?", optionally limited to
 * the stations within a radius of a point: '?TYPE? lat,lon,radius' (degrees and miles).
 */
public class Query extends Message
{
    /** the query type without the '?' characters, such as "APRS" */
    public String queryType;

    /** radius of the target footprint in miles, 0 if the query has none */
    public float rangeDistance;

    /** latitude of the target footprint's centre in degrees */
    public double rangeLatitude;

    /** longitude of the target footprint's centre in degrees */
    public double rangeLongitude;

    /**
     * Parse a general query.
     *
     * @param infoField the information field, starting with '?'
     * @param rcptTime when the packet was received, in milliseconds since the epoch
     * @throws IllegalArgumentException if the query type is not closed by '?' or the footprint is
     *         malformed
     */
    Query(String infoField, long rcptTime)
    {
        super('?', rcptTime);
        int end = infoField.indexOf('?', 1);
        if (end < 2)
        {
            throw new IllegalArgumentException("query type not closed by '?'");
        }
        queryType = infoField.substring(1, end);
        comment = infoField.substring(end + 1).trim();
        if (comment.length() > 0)
        {
            String[] parts = split(comment, ',');
            if (parts.length != 3)
            {
                throw new IllegalArgumentException("bad query footprint " + comment);
            }
            rangeLatitude = Double.parseDouble(parts[0].trim());
            rangeLongitude = Double.parseDouble(parts[1].trim());
            rangeDistance = Float.parseFloat(parts[2].trim());
            if (Math.abs(rangeLatitude) > 90 || Math.abs(rangeLongitude) > 180)
            {
                throw new IllegalArgumentException("bad query footprint " + comment);
            }
        }
    }
}
