package org.belbera.yaac.gui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;

/**
 * Tells which device or program sent a packet from the packet's destination callsign (its
 * "tocall"). The table is the resource tocalls.txt beside this class, read at first use.
 */
public final class TocallToDescriptionMap
{
    /**
     * The device or program a tocall stands for.
     */
    public static final class TocallDescription
    {
        /** maker of the device or program */
        private final String vendor;

        /** name of the device or program */
        private final String model;

        TocallDescription(String vendor, String model)
        {
            this.vendor = vendor;
            this.model = model;
        }

        /**
         * @return vendor and model, e.g. "Kenwood TH-D72"
         */
        @Override
        public String toString()
        {
            return vendor + ' ' + model;
        }
    }

    /** descriptions by tocall prefix */
    private static HashMap<String, TocallDescription> map = null;

    /** length of the longest prefix in the map */
    private static int longestPrefix = 0;

    private TocallToDescriptionMap()
    {
    }

    /**
     * @param tocall a destination callsign without SSID, e.g. "APK003"
     * @return what sends that tocall, found by the longest matching prefix, or null if unknown
     */
    public static synchronized TocallDescription get(String tocall)
    {
        if (null == map)
        {
            load();
        }
        for (int len = Math.min(longestPrefix, tocall.length()); len > 0; len--)
        {
            TocallDescription d = map.get(tocall.substring(0, len));
            if (null != d)
            {
                return d;
            }
        }
        return null;
    }

    private static void load()
    {
        map = new HashMap<String, TocallDescription>();
        try (InputStream in = TocallToDescriptionMap.class.getResourceAsStream("tocalls.txt"))
        {
            if (null == in)
            {
                throw new IOException("resource tocalls.txt is missing");
            }
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = r.readLine()) != null)
            {
                String[] fields = line.split("\t");
                if (line.startsWith("#") || fields.length < 3)
                {
                    continue;
                }
                map.put(fields[0], new TocallDescription(fields[1], fields[2]));
                longestPrefix = Math.max(longestPrefix, fields[0].length());
            }
        }
        catch (IOException e)
        {
            System.out.println(new Date() + ": unable to read the tocall table: " + e);
        }
    }
}
