package org.belbera.util;

import java.text.SimpleDateFormat;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A pool of SimpleDateFormat objects by pattern. A SimpleDateFormat may not be used by two
 * threads at once, so each is lent to one caller by {@link #get(String)} and given back with
 * {@link #release(SimpleDateFormat)}.
 */
public class NonshareableDateFormatCache
{
    private static final ConcurrentHashMap<String, ConcurrentLinkedQueue<SimpleDateFormat>> POOL =
        new ConcurrentHashMap<String, ConcurrentLinkedQueue<SimpleDateFormat>>();

    private NonshareableDateFormatCache()
    {
    }

    /**
     * Borrow a date format for a pattern, in the default time zone and locale.
     *
     * @param pattern SimpleDateFormat pattern
     * @return a format no other thread is using; give it back with {@link #release(SimpleDateFormat)}
     */
    public static SimpleDateFormat get(String pattern)
    {
        ConcurrentLinkedQueue<SimpleDateFormat> q = POOL.get(pattern);
        SimpleDateFormat sdf = (null != q) ? q.poll() : null;
        if (null == sdf)
        {
            sdf = new SimpleDateFormat(pattern);
        }
        return sdf;
    }

    /**
     * Give back a date format borrowed with {@link #get(String)}; the caller must not use it
     * afterwards.
     *
     * @param sdf the borrowed format
     */
    public static void release(SimpleDateFormat sdf)
    {
        POOL.computeIfAbsent(sdf.toPattern(), k -> new ConcurrentLinkedQueue<SimpleDateFormat>()).offer(sdf);
    }
}
