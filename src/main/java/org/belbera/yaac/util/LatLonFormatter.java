package org.belbera.yaac.util;

/**
 * Formats a latitude or longitude in degrees as text.
 */
public class LatLonFormatter
{
    /**
     * Output styles.
     */
    public enum Format
    {
        /** degrees and minutes with two decimals, such as 4903.50N or 07201.75W */
        DDMM_MM
    }

    private final boolean isLatitude;
    private final boolean withHemisphere;
    private final Format format;

    /**
     * Create a formatter.
     *
     * @param isLatitude true for latitudes, false for longitudes
     * @param withHemisphere true to end with the hemisphere letter (N/S or E/W),
     *                       false to mark south and west with a leading minus sign
     * @param format output style
     */
    public LatLonFormatter(boolean isLatitude, boolean withHemisphere, Format format)
    {
        this.isLatitude = isLatitude;
        this.withHemisphere = withHemisphere;
        this.format = format;
    }

    /**
     * Format a coordinate.
     *
     * @param degrees latitude (north positive) or longitude (east positive) in degrees
     * @return formatted text, DDMM.MM for a latitude or DDDMM.MM for a longitude
     */
    public String format(double degrees)
    {
        StringBuilder b = new StringBuilder(10);
        boolean negative = degrees < 0;
        if (negative && !withHemisphere)
        {
            b.append('-');
        }
        switch (format)
        {
            case DDMM_MM:
            default:
                // round to hundredths of a minute first, so 59.999' carries into the degrees
                long hundredths = Math.round(Math.abs(degrees) * 6000.0);
                long deg = hundredths / 6000;
                long min100 = hundredths % 6000;
                appendPadded(b, deg, isLatitude ? 2 : 3);
                appendPadded(b, min100 / 100, 2);
                b.append('.');
                appendPadded(b, min100 % 100, 2);
                break;
        }
        if (withHemisphere)
        {
            if (isLatitude)
            {
                b.append(negative ? 'S' : 'N');
            }
            else
            {
                b.append(negative ? 'W' : 'E');
            }
        }
        return b.toString();
    }

    private static void appendPadded(StringBuilder b, long value, int width)
    {
        String s = Long.toString(value);
        for (int i = s.length(); i < width; i++)
        {
            b.append('0');
        }
        b.append(s);
    }
}
