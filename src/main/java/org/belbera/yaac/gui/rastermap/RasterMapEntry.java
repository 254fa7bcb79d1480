package org.belbera.yaac.gui.rastermap;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.prefs.Preferences;

/**
 * One raster image laid over the map: the image, where it came from, and the pinpoints that tie
 * its pixels to the earth.
 */
public class RasterMapEntry
{
    /**
     * Ties a pixel of the image to a point on the earth.
     */
    public static class PinPoint
    {
        /** pixel column */
        public final int pixelX;
        /** pixel row */
        public final int pixelY;
        /** latitude in degrees */
        public final double lat;
        /** longitude in degrees */
        public final double lon;

        /**
         * @param pixelX pixel column
         * @param pixelY pixel row
         * @param lat latitude in degrees
         * @param lon longitude in degrees
         */
        public PinPoint(int pixelX, int pixelY, double lat, double lon)
        {
            this.pixelX = pixelX;
            this.pixelY = pixelY;
            this.lat = lat;
            this.lon = lon;
        }
    }

    /** image file path or URL */
    public String pathname;
    /** true if the image is drawn */
    public boolean enabled = false;
    /** opacity the image is drawn with, 0 (invisible) to 255 (opaque) */
    public int opacity = 255;
    /** pinpoints placing the image; two or three are used */
    public List<PinPoint> pinpointList = new ArrayList<PinPoint>();
    /** the image, or null if not loaded */
    public BufferedImage img;
    /** when the image was made, for images reloaded from the web */
    public Date imgCreationDate;
    /**
     * true if the image is linear in latitude and longitude (pixel rows and columns follow
     * parallels and meridians); false for images in another grid, such as UTM
     */
    public boolean isLinear = true;

    /**
     * @return name of the preference node holding this entry
     */
    String getPreferenceKey()
    {
        return "m" + Integer.toHexString(pathname.hashCode());
    }

    /**
     * Store or update this entry in the preferences.
     *
     * @param root the program's preference root
     */
    public void writeToPreferences(Preferences root)
    {
        Preferences node = root.node(RasterMapCatalog.PREFS_NODE).node(getPreferenceKey());
        node.put("path", pathname);
        node.putBoolean("enabled", enabled);
        node.putInt("opacity", opacity);
        node.putBoolean("linear", isLinear);
        StringBuilder b = new StringBuilder();
        for (PinPoint pp : pinpointList)
        {
            if (b.length() > 0)
            {
                b.append(';');
            }
            b.append(pp.pixelX).append(',').append(pp.pixelY).append(',').append(pp.lat).append(',').append(pp.lon);
        }
        node.put("pinpoints", b.toString());
    }

    /**
     * Read an entry stored by writeToPreferences; its image is not loaded.
     *
     * @param node the entry's preference node
     * @return the entry
     */
    static RasterMapEntry readFromPreferences(Preferences node)
    {
        RasterMapEntry rme = new RasterMapEntry();
        rme.pathname = node.get("path", "");
        rme.enabled = node.getBoolean("enabled", false);
        rme.opacity = node.getInt("opacity", 255);
        rme.isLinear = node.getBoolean("linear", true);
        String pins = node.get("pinpoints", "");
        if (pins.length() > 0)
        {
            for (String pin : pins.split(";"))
            {
                String[] f = pin.split(",");
                rme.pinpointList.add(new PinPoint(Integer.parseInt(f[0]), Integer.parseInt(f[1]),
                    Double.parseDouble(f[2]), Double.parseDouble(f[3])));
            }
        }
        return rme;
    }

    /**
     * Work out the geographic point of a pixel from the pinpoints: an affine fit through the first
     * three, or, with two, a fit along the image axes.
     *
     * @param x pixel column
     * @param y pixel row
     * @return latitude and longitude in degrees, or null with fewer than two pinpoints
     */
    public double[] pixelToLatLon(double x, double y)
    {
        if (pinpointList.size() < 2)
        {
            return null;
        }
        PinPoint p0 = pinpointList.get(0);
        PinPoint p1 = pinpointList.get(1);
        if (pinpointList.size() >= 3)
        {
            PinPoint p2 = pinpointList.get(2);
            double dx1 = p1.pixelX - p0.pixelX;
            double dy1 = p1.pixelY - p0.pixelY;
            double dx2 = p2.pixelX - p0.pixelX;
            double dy2 = p2.pixelY - p0.pixelY;
            double det = dx1 * dy2 - dx2 * dy1;
            if (det != 0)
            {
                // barycentric weights of (x, y) against the three pinpoints
                double u = ((x - p0.pixelX) * dy2 - (y - p0.pixelY) * dx2) / det;
                double v = ((y - p0.pixelY) * dx1 - (x - p0.pixelX) * dy1) / det;
                return new double[] { p0.lat + u * (p1.lat - p0.lat) + v * (p2.lat - p0.lat),
                    p0.lon + u * (p1.lon - p0.lon) + v * (p2.lon - p0.lon) };
            }
        }
        double fx = (p1.pixelX == p0.pixelX) ? 0 : (x - p0.pixelX) / (p1.pixelX - p0.pixelX);
        double fy = (p1.pixelY == p0.pixelY) ? 0 : (y - p0.pixelY) / (p1.pixelY - p0.pixelY);
        return new double[] { p0.lat + fy * (p1.lat - p0.lat), p0.lon + fx * (p1.lon - p0.lon) };
    }
}
