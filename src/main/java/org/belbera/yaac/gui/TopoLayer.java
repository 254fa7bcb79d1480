package org.belbera.yaac.gui;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.prefs.Preferences;

import com.bbn.openmap.Layer;
import com.bbn.openmap.event.ProjectionEvent;
import com.bbn.openmap.proj.Projection;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.srtm.SRTMTileManager;

/**
 * Map layer shading the ground by its SRTM elevation: heights are rounded down to the contour
 * interval (the quantized scale), coloured by the elevation colour levels, and a line is drawn
 * where the rounded height changes. Where no SRTM tile is present the layer is transparent.
 */
public class TopoLayer extends Layer implements FlushableLayer
{
    private static final long serialVersionUID = 1L;

    /**
     * One colour level: heights from this elevation up to the next level's are drawn in this
     * colour.
     */
    public static class ElevationColor
    {
        /** lowest elevation of the level, in metres */
        public int elevation;
        /** colour of the level, 0xRRGGBB */
        public int rgb;

        /**
         * @param elevation lowest elevation of the level, in metres
         * @param rgb colour of the level, 0xRRGGBB
         */
        public ElevationColor(int elevation, int rgb)
        {
            this.elevation = elevation;
            this.rgb = rgb;
        }
    }

    /** the built-in levels: elevation in metres, colour */
    private static final int[][] DEFAULT_LEVELS = { { -500, 0x8DB4E2 }, { 1, 0x9CC68C }, { 200, 0xC8D89B },
        { 500, 0xE6DEA0 }, { 1000, 0xD9B77E }, { 1500, 0xC09060 }, { 2000, 0xA87850 }, { 3000, 0xC8C8C8 },
        { 4000, 0xFFFFFF } };

    /** the built-in contour interval in metres */
    private static final int DEFAULT_QUANTIZED_SCALE = 40;

    /** alpha of the shading */
    private static final int SHADE_ALPHA = 0xB0;

    /** alpha of the contour lines */
    private static final int CONTOUR_ALPHA = 0xE0;

    /** the shading is skipped when the view holds more SRTM tiles than this */
    private static final int MAX_TILES_IN_VIEW = 48;

    /** size in pixels of the square drawn for one elevation sample */
    private static final int PIXEL_STEP = 2;

    private final transient Preferences prefs = YAAC.getPreferences().node("TopoLayer");

    private final ElevationColor[] colors = new ElevationColor[DEFAULT_LEVELS.length];

    private int quantizedScale;

    /** the shading for imageProjection, or null when out of date */
    private transient BufferedImage image = null;

    private transient Projection imageProjection = null;

    /**
     * Create the layer with the levels and contour interval saved in the preferences.
     */
    public TopoLayer()
    {
        setName("TopoLayer");
        setOpaque(false);
        for (int i = 0; i < colors.length; i++)
        {
            colors[i] = new ElevationColor(DEFAULT_LEVELS[i][0], DEFAULT_LEVELS[i][1]);
        }
        String saved = prefs.get("Levels", null);
        if (null != saved)
        {
            String[] levels = saved.split(",");
            for (int i = 0; i < levels.length && i < colors.length; i++)
            {
                String[] f = levels[i].split(":");
                colors[i].elevation = Integer.parseInt(f[0]);
                colors[i].rgb = Integer.parseInt(f[1], 16);
            }
        }
        quantizedScale = prefs.getInt("QuantizedScale", DEFAULT_QUANTIZED_SCALE);
    }

    private void save()
    {
        StringBuilder b = new StringBuilder();
        for (ElevationColor ec : colors)
        {
            if (b.length() > 0)
            {
                b.append(',');
            }
            b.append(ec.elevation).append(':').append(Integer.toHexString(ec.rgb & 0xFFFFFF));
        }
        prefs.put("Levels", b.toString());
        prefs.putInt("QuantizedScale", quantizedScale);
    }

    /**
     * @return the contour interval in metres
     */
    public int getQuantizedScale()
    {
        return quantizedScale;
    }

    /**
     * Set the contour interval, save it with the colour levels, and redraw.
     *
     * @param quantizedScale the contour interval in metres
     */
    public void setQuantizedScale(int quantizedScale)
    {
        this.quantizedScale = Math.max(1, quantizedScale);
        save();
        regenerate();
    }

    /**
     * @return the colour levels; changing an entry changes the layer
     */
    public ElevationColor[] getElevationColors()
    {
        return colors;
    }

    /**
     * Change one colour level, save the levels, and redraw.
     *
     * @param index the level
     * @param rgb its colour, 0xRRGGBB
     * @param elevation its lowest elevation in metres
     */
    public void setElevationColor(int index, int rgb, int elevation)
    {
        colors[index].rgb = rgb & 0xFFFFFF;
        colors[index].elevation = elevation;
        save();
        regenerate();
    }

    /**
     * Restore the built-in colour levels and forget the saved ones.
     */
    public void resetElevationColors()
    {
        for (int i = 0; i < colors.length; i++)
        {
            colors[i].elevation = DEFAULT_LEVELS[i][0];
            colors[i].rgb = DEFAULT_LEVELS[i][1];
        }
        prefs.remove("Levels");
        regenerate();
    }

    /**
     * Forget the SRTM tiles read so far and redraw from the tile files.
     */
    @Override
    public void flushFileCache()
    {
        SRTMTileManager.getInstance().flushFileCache();
        regenerate();
    }

    /**
     * Redraw the shading. Must be called on the GUI thread.
     */
    public void regenerate()
    {
        image = null;
        repaint();
    }

    /**
     * @return latitude of the bottom edge of the view, in degrees
     */
    public double getBottomLatitude()
    {
        Projection p = getProjection();
        return null == p ? 0 : p.inverse(p.getWidth() / 2, p.getHeight()).getY();
    }

    /**
     * @return latitude of the top edge of the view, in degrees
     */
    public double getTopLatitude()
    {
        Projection p = getProjection();
        return null == p ? 0 : p.inverse(p.getWidth() / 2, 0).getY();
    }

    /**
     * @return longitude of the left edge of the view, in degrees from -180 to 180
     */
    public double getLeftLongitude()
    {
        Projection p = getProjection();
        return null == p ? 0 : p.inverse(0, p.getHeight() / 2).getX();
    }

    /**
     * @return longitude of the right edge of the view, in degrees from -180 to 180
     */
    public double getRightLongitude()
    {
        Projection p = getProjection();
        return null == p ? 0 : p.inverse(p.getWidth(), p.getHeight() / 2).getX();
    }

    @Override
    public void projectionChanged(ProjectionEvent e)
    {
        setProjection(e);
        regenerate();
    }

    @Override
    public void paint(Graphics g)
    {
        Projection proj = getProjection();
        if (null == proj || proj.getWidth() <= 0 || proj.getHeight() <= 0)
        {
            return;
        }
        if (null == image || imageProjection != proj)
        {
            image = render(proj);
            imageProjection = proj;
        }
        if (null != image)
        {
            g.drawImage(image, 0, 0, null);
        }
    }

    /**
     * @param elevation height in metres
     * @return colour of the highest level at or below the height (the lowest level's colour below
     *         all levels), 0xRRGGBB
     */
    int colorOf(int elevation)
    {
        ElevationColor best = null;
        ElevationColor lowest = colors[0];
        for (ElevationColor ec : colors)
        {
            if (ec.elevation <= elevation && (null == best || ec.elevation > best.elevation))
            {
                best = ec;
            }
            if (ec.elevation < lowest.elevation)
            {
                lowest = ec;
            }
        }
        return (null == best ? lowest : best).rgb;
    }

    /**
     * Shade the view of a projection; the map is taken as cylindrical, so latitude depends on the
     * pixel row alone and longitude on the column alone.
     *
     * @return the shading, or null if the view holds too many tiles
     */
    private BufferedImage render(Projection proj)
    {
        int w = proj.getWidth();
        int h = proj.getHeight();
        double top = proj.inverse(w / 2, 0).getY();
        double bottom = proj.inverse(w / 2, h).getY();
        double left = proj.inverse(0, h / 2).getX();
        double right = proj.inverse(w, h / 2).getX();
        double lonSpan = right - left;
        if (lonSpan <= 0)
        {
            lonSpan += 360;
        }
        long numTiles = (long) (Math.floor(top) - Math.floor(bottom) + 1) * (long) Math.ceil(lonSpan + 1);
        if (numTiles > MAX_TILES_IN_VIEW)
        {
            return null;
        }
        int cols = (w + PIXEL_STEP - 1) / PIXEL_STEP;
        int rows = (h + PIXEL_STEP - 1) / PIXEL_STEP;
        double[] lons = new double[cols];
        for (int c = 0; c < cols; c++)
        {
            double lon = proj.inverse(c * PIXEL_STEP + PIXEL_STEP / 2, h / 2).getX();
            lons[c] = lon >= 180 ? lon - 360 : lon;
        }
        SRTMTileManager mgr = SRTMTileManager.getInstance();
        int q = quantizedScale;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        int[] prevLevels = new int[cols];
        int[] levels = new int[cols];
        int[] line = new int[w * PIXEL_STEP];
        for (int r = 0; r < rows; r++)
        {
            double lat = proj.inverse(w / 2, r * PIXEL_STEP + PIXEL_STEP / 2).getY();
            if (lat >= 90 || lat < -90)
            {
                Arrays.fill(levels, Integer.MIN_VALUE);
            }
            else
            {
                for (int c = 0; c < cols; c++)
                {
                    short elev = mgr.getElevation(lat, lons[c]);
                    levels[c] = (Short.MIN_VALUE == elev) ? Integer.MIN_VALUE : Math.floorDiv(elev, q);
                }
            }
            Arrays.fill(line, 0);
            for (int c = 0; c < cols; c++)
            {
                int level = levels[c];
                if (Integer.MIN_VALUE == level)
                {
                    continue;
                }
                int rgb = colorOf(level * q);
                boolean contour = (c > 0 && levels[c - 1] != Integer.MIN_VALUE && levels[c - 1] != level)
                    || (r > 0 && prevLevels[c] != Integer.MIN_VALUE && prevLevels[c] != level);
                int argb = contour ? (CONTOUR_ALPHA << 24) | ((rgb >> 2) & 0x3F3F3F) : (SHADE_ALPHA << 24) | rgb;
                for (int dy = 0; dy < PIXEL_STEP; dy++)
                {
                    for (int dx = 0; dx < PIXEL_STEP && c * PIXEL_STEP + dx < w; dx++)
                    {
                        line[dy * w + c * PIXEL_STEP + dx] = argb;
                    }
                }
            }
            int y0 = r * PIXEL_STEP;
            int numLines = Math.min(PIXEL_STEP, h - y0);
            img.setRGB(0, y0, w, numLines, line, 0, w);
            int[] t = prevLevels;
            prevLevels = levels;
            levels = t;
        }
        return img;
    }
}
