package org.belbera.yaac.gui.rastermap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.table.AbstractTableModel;

import com.bbn.openmap.dataAccess.image.WorldFile;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.core.provider.CoreProvider;
import org.belbera.yaac.io.NonshareableBufferedInputStream;

/**
 * The raster images laid over the map, kept in the preferences, as a table of whether each is
 * shown, its opacity and its file.
 */
public class RasterMapCatalog extends AbstractTableModel
{
    private static final long serialVersionUID = 1L;

    /** preference node (under the program's root) holding one child node per entry */
    static final String PREFS_NODE = "RasterMaps";

    /** how long a reloadable web image stays current after it was made, in milliseconds */
    private static final long WEB_MAP_LIFETIME = 720000L;

    private static final Class<?>[] COLUMN_CLASSES = { Boolean.class, Integer.class, String.class };
    private static final String[] COLUMN_KEYS = { "RasterMap.column.enabled", "RasterMap.column.opacity",
        "RasterMap.column.path" };

    private static RasterMapCatalog instance = null;

    /** the entries, in table row order */
    public final List<RasterMapEntry> imageList = new ArrayList<RasterMapEntry>();

    private RasterMapCatalog()
    {
        Preferences node = YAAC.getPreferences().node(PREFS_NODE);
        try
        {
            for (String key : node.childrenNames())
            {
                RasterMapEntry rme = RasterMapEntry.readFromPreferences(node.node(key));
                if (rme.pathname.indexOf("://") < 0)
                {
                    try
                    {
                        rme.img = ImageIO.read(new File(rme.pathname));
                    }
                    catch (IOException e)
                    {
                        System.out.println(new Date() + ": unable to load raster map " + rme.pathname + ": " + e);
                    }
                }
                imageList.add(rme);
            }
        }
        catch (BackingStoreException e)
        {
            e.printStackTrace(System.out);
        }
    }

    /**
     * @return the catalog, read from the preferences on first use
     */
    public static synchronized RasterMapCatalog getInstance()
    {
        if (null == instance)
        {
            instance = new RasterMapCatalog();
        }
        return instance;
    }

    /**
     * Append an entry.
     *
     * @param rme the entry
     * @return its row
     */
    public int add(RasterMapEntry rme)
    {
        imageList.add(rme);
        return imageList.size() - 1;
    }

    /**
     * Remove an entry from the catalog and from the preferences.
     *
     * @param row the entry's row
     */
    public void deleteRow(int row)
    {
        RasterMapEntry rme = imageList.remove(row);
        try
        {
            YAAC.getPreferences().node(PREFS_NODE).node(rme.getPreferenceKey()).removeNode();
        }
        catch (BackingStoreException e)
        {
            e.printStackTrace(System.out);
        }
        fireTableRowsDeleted(row, row);
    }

    /**
     * Download a web image and the world file beside it (the image's name with the world-file
     * suffix, such as .gfw for .gif, in latitude and longitude degrees), and pin the image by it.
     * The entry is enabled.
     *
     * @param rme the entry, whose pathname is the image URL
     * @param nowMillis the current time
     * @return when the image expires: 12 minutes after it was made
     * @throws Exception if the image or its world file cannot be fetched or read
     */
    public static Date loadReloadableWebMap(RasterMapEntry rme, long nowMillis) throws Exception
    {
        HttpURLConnection conn = (HttpURLConnection) new URL(rme.pathname).openConnection();
        long made;
        try
        {
            conn.setRequestProperty("User-Agent", CoreProvider.getInstance().getUserAgent());
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                throw new IOException(rme.pathname + ": " + conn.getResponseCode() + ' ' + conn.getResponseMessage());
            }
            made = conn.getLastModified();
            if (made <= 0 || made > nowMillis)
            {
                made = nowMillis;
            }
            InputStream in = new NonshareableBufferedInputStream(conn.getInputStream(), 16384);
            try
            {
                rme.img = ImageIO.read(in);
            }
            finally
            {
                in.close();
            }
        }
        finally
        {
            conn.disconnect();
        }
        if (null == rme.img)
        {
            throw new IOException("not an image: " + rme.pathname);
        }
        int dot = rme.pathname.lastIndexOf('.');
        String worldUrl = rme.pathname.substring(0, dot + 1) + rme.pathname.charAt(dot + 1)
            + rme.pathname.charAt(rme.pathname.length() - 1) + 'w';
        conn = (HttpURLConnection) new URL(worldUrl).openConnection();
        WorldFile wf;
        try
        {
            conn.setRequestProperty("User-Agent", CoreProvider.getInstance().getUserAgent());
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                throw new IOException(worldUrl + ": " + conn.getResponseCode() + ' ' + conn.getResponseMessage());
            }
            InputStream in = conn.getInputStream();
            try
            {
                wf = new WorldFile(in);
            }
            finally
            {
                in.close();
            }
        }
        finally
        {
            conn.disconnect();
        }
        int width = rme.img.getWidth();
        int height = rme.img.getHeight();
        rme.pinpointList.clear();
        rme.pinpointList.add(new RasterMapEntry.PinPoint(0, 0, wf.getY(), wf.getX()));
        rme.pinpointList.add(new RasterMapEntry.PinPoint(width, height, wf.getY() + height * wf.getYDim()
            + width * wf.getRowRot(), wf.getX() + width * wf.getXDim() + height * wf.getColRot()));
        rme.pinpointList.add(new RasterMapEntry.PinPoint(0, height, wf.getY() + height * wf.getYDim(),
            wf.getX() + height * wf.getColRot()));
        rme.isLinear = true;
        rme.imgCreationDate = new Date(made);
        rme.enabled = true;
        return new Date(made + WEB_MAP_LIFETIME);
    }

    @Override
    public int getRowCount()
    {
        return imageList.size();
    }

    @Override
    public int getColumnCount()
    {
        return COLUMN_CLASSES.length;
    }

    @Override
    public String getColumnName(int column)
    {
        return YAAC.getMsg(COLUMN_KEYS[column]);
    }

    @Override
    public Class<?> getColumnClass(int column)
    {
        return COLUMN_CLASSES[column];
    }

    @Override
    public boolean isCellEditable(int row, int column)
    {
        return column < 2;
    }

    @Override
    public Object getValueAt(int row, int column)
    {
        RasterMapEntry rme = imageList.get(row);
        switch (column)
        {
            case 0:
                return rme.enabled;
            case 1:
                return rme.opacity;
            default:
                return rme.pathname;
        }
    }

    @Override
    public void setValueAt(Object value, int row, int column)
    {
        RasterMapEntry rme = imageList.get(row);
        if (0 == column)
        {
            rme.enabled = (Boolean) value;
        }
        else if (1 == column)
        {
            rme.opacity = Math.max(0, Math.min(255, ((Integer) value).intValue()));
        }
        else
        {
            return;
        }
        rme.writeToPreferences(YAAC.getPreferences());
        fireTableRowsUpdated(row, row);
    }
}
