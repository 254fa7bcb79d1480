package org.belbera.yaac.gps;

import java.io.File;
import java.io.PrintStream;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belbera.gps.GpsFix;
import org.belbera.gps.GpsFixQuality;
import org.belbera.gps.SatelliteCatalog;
import org.belbera.util.DebugCtl;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.io.PortConnector;
import org.belbera.yaac.util.CheckpointingLogger;

/**
 * The program's hub for GPS data. GPS ports hand it NMEA-0183 sentences or gpsd JSON reports;
 * it keeps the latest fix and satellites of each source and tells the GpsDataListeners. The
 * local sources (this station's own GPS) give the current fix; remote sources (GPS trackers
 * reporting for another station or object) are kept apart by name. Safe to call from any thread.
 */
public class GPSDistributor
{
    private static final GPSDistributor instance = new GPSDistributor();

    private static final long DAY_MSEC = 86400000L;

    /** knots per metre per second */
    private static final double MPS_TO_KNOTS = 3600.0 / 1852.0;

    /**
     * What is known of one source. NMEA sends a fix in pieces (GGA, RMC), and the satellites in
     * sequences of GSV sentences, so the pieces are gathered here.
     */
    private static class SourceState
    {
        /** latest fix of the source; replaced, never changed, on each update */
        GpsFix fix = new GpsFix();
        /** start (00:00 UTC) of the day of the last RMC date, or -1 if none yet */
        long dateMsec = -1L;
        /** satellites of the GSV sequence being read */
        final ArrayList<SatelliteCatalog.Satellite> gsvSats = new ArrayList<SatelliteCatalog.Satellite>();
        /** number of the GSV sentence expected next, 0 if no sequence is being read */
        int gsvNext = 0;
        /** talker of the GSV sequence being read */
        String gsvTalker = "";
        /** satellites in view by talker, from its last complete GSV sequence */
        final LinkedHashMap<String, List<SatelliteCatalog.Satellite>> satsByTalker =
            new LinkedHashMap<String, List<SatelliteCatalog.Satellite>>();
        /** numbers of the satellites used in the fix, from the last GSA sentences */
        final HashSet<Integer> usedPrns = new HashSet<Integer>();
        /** true if the previous sentence was a GSA (receivers send one per constellation) */
        boolean lastWasGsa = false;
    }

    /** latest fix of the local GPS */
    private volatile GpsFix currentFix = new GpsFix();

    /** local sources by name */
    private final HashMap<String, SourceState> localSources = new HashMap<String, SourceState>();

    /** remote sources by name, in the order they were first heard */
    private final LinkedHashMap<String, SourceState> remoteSources = new LinkedHashMap<String, SourceState>();

    private final CopyOnWriteArrayList<GpsDataListener> listeners = new CopyOnWriteArrayList<GpsDataListener>();

    /** the GPS data log file, while one is open */
    private PrintStream gpsLog = null;

    private GPSDistributor()
    {
    }

    /**
     * @return the one GPS distributor
     */
    public static GPSDistributor getInstance()
    {
        return instance;
    }

    /**
     * Get the latest fix of the local GPS.
     *
     * @return the fix; never null (before any GPS data it has quality NO_FIX and timestamp 0)
     */
    public GpsFix getCurrentFix()
    {
        return currentFix;
    }

    /**
     * @return names of the remote GPS sources heard so far, in the order they were first heard
     */
    public synchronized String[] getNamedSources()
    {
        return remoteSources.keySet().toArray(new String[remoteSources.size()]);
    }

    /**
     * @param l party to tell about new GPS data
     */
    public void addGpsDataListener(GpsDataListener l)
    {
        listeners.addIfAbsent(l);
    }

    /**
     * @param l party no longer to tell about new GPS data
     */
    public void removeGpsDataListener(GpsDataListener l)
    {
        listeners.remove(l);
    }

    /**
     * Take in one NMEA-0183 sentence. A sentence with a wrong checksum is dropped. GGA and RMC
     * update the source's fix, GSA marks the satellites used in the fix, and the last GSV of a
     * sequence updates the satellites in view; the listeners are told of each update.
     *
     * @param line the sentence, starting with '$'
     * @param src the port it came from
     * @param isLocal true if the source is this station's own GPS
     * @param sourceName name of the source (a remote GPS's callsign)
     * @return the new fix (a GpsFix) for GGA and RMC, the new SatelliteCatalog for the last
     *         GSV of a sequence, else null
     */
    public Object parseNMEA0183DataLine(String line, PortConnector src, boolean isLocal, String sourceName)
    {
        logGpsData(line);
        String body = checkSentence(line);
        if (null == body)
        {
            if (DebugCtl.isDebug("gps"))
            {
                System.out.println(new Date() + ": " + src + ": dropped NMEA sentence " + line);
            }
            return null;
        }
        String[] f = body.split(",", -1);
        if (f[0].length() != 5 || 'P' == f[0].charAt(0))
        {
            // not a talker sentence (e.g. a proprietary one)
            return null;
        }
        String talker = f[0].substring(0, 2);
        String type = f[0].substring(2);
        GpsFix newFix = null;
        SatelliteCatalog newCatalog = null;
        try
        {
            synchronized (this)
            {
                SourceState state = getState(isLocal, sourceName);
                boolean isGsa = "GSA".equals(type);
                if ("GGA".equals(type))
                {
                    newFix = parseGGA(f, state);
                }
                else if ("RMC".equals(type))
                {
                    newFix = parseRMC(f, state);
                }
                else if (isGsa)
                {
                    parseGSA(f, state);
                }
                else if ("GSV".equals(type))
                {
                    newCatalog = parseGSV(f, state, talker);
                }
                state.lastWasGsa = isGsa;
                if (null != newFix)
                {
                    storeFix(state, newFix, isLocal);
                }
            }
        }
        catch (RuntimeException e)
        {
            // a garbled field (bad number, short field, impossible date)
            if (DebugCtl.isDebug("gps"))
            {
                System.out.println(new Date() + ": " + src + ": unreadable NMEA sentence " + line + ": " + e);
            }
            return null;
        }
        if (null != newFix)
        {
            fireGpsDataUpdated(newFix, isLocal, sourceName);
            return newFix;
        }
        if (null != newCatalog)
        {
            fireSatDataUpdated(newCatalog, isLocal, sourceName);
            return newCatalog;
        }
        return null;
    }

    /**
     * Take in one report of gpsd's JSON protocol: a TPV report updates the source's fix, a SKY
     * report with a satellite list its satellites in view; the listeners are told.
     *
     * @param gpsdJson the decoded report (numbers may be of any Number type)
     * @param isLocal true if the source is this station's own GPS
     * @param sourceName name of the source (a remote GPS's callsign)
     */
    public void extractGpsdJsonInfo(Map<String, Object> gpsdJson, boolean isLocal, String sourceName)
    {
        logGpsData(gpsdJson.toString());
        Object clazz = gpsdJson.get("class");
        GpsFix newFix = null;
        SatelliteCatalog newCatalog = null;
        synchronized (this)
        {
            SourceState state = getState(isLocal, sourceName);
            if ("TPV".equals(clazz))
            {
                GpsFix fix = copyFix(state.fix);
                if (intOf(gpsdJson.get("mode"), 0) >= 2)
                {
                    fix.quality = qualityOfGpsdStatus(intOf(gpsdJson.get("status"), 1));
                }
                else
                {
                    fix.quality = GpsFixQuality.NO_FIX;
                }
                Object v = gpsdJson.get("lat");
                if (v instanceof Number)
                {
                    fix.latitude = ((Number)v).doubleValue();
                }
                v = gpsdJson.get("lon");
                if (v instanceof Number)
                {
                    fix.longitude = ((Number)v).doubleValue();
                }
                v = gpsdJson.get("altMSL");
                if (!(v instanceof Number))
                {
                    v = gpsdJson.get("alt");
                }
                if (v instanceof Number)
                {
                    fix.amslM = ((Number)v).floatValue();
                }
                v = gpsdJson.get("speed");
                fix.speed = (v instanceof Number) ? (float)(((Number)v).doubleValue() * MPS_TO_KNOTS) : -1f;
                v = gpsdJson.get("track");
                if (v instanceof Number)
                {
                    fix.bearing = ((Number)v).floatValue();
                }
                v = gpsdJson.get("time");
                if (v instanceof String)
                {
                    try
                    {
                        setTime(fix, Instant.parse((String)v).toEpochMilli());
                    }
                    catch (DateTimeException e)
                    {
                        System.out.println(new Date() + ": unreadable gpsd time " + v);
                    }
                }
                newFix = fix;
                storeFix(state, fix, isLocal);
            }
            else if ("SKY".equals(clazz) && gpsdJson.get("satellites") instanceof Object[])
            {
                ArrayList<SatelliteCatalog.Satellite> sats = new ArrayList<SatelliteCatalog.Satellite>();
                for (Object o : (Object[])gpsdJson.get("satellites"))
                {
                    if (o instanceof Map && ((Map<?, ?>)o).get("PRN") instanceof Number)
                    {
                        Map<?, ?> sat = (Map<?, ?>)o;
                        sats.add(new SatelliteCatalog.Satellite(intOf(sat.get("PRN"), 0), intOf(sat.get("el"), 0),
                            intOf(sat.get("az"), 0), intOf(sat.get("ss"), -1), Boolean.TRUE.equals(sat.get("used"))));
                    }
                }
                newCatalog = new SatelliteCatalog(sats);
            }
        }
        if (null != newFix)
        {
            fireGpsDataUpdated(newFix, isLocal, sourceName);
        }
        if (null != newCatalog)
        {
            fireSatDataUpdated(newCatalog, isLocal, sourceName);
        }
    }

    /**
     * While "Log GPS data to file" is on, write a line of GPS data with the time to the file
     * "gpsdata.log" in the log directory, opening it first if needed.
     */
    private synchronized void logGpsData(String line)
    {
        if (YAAC.isLogGPS())
        {
            if (null == gpsLog)
            {
                File dir = new File(YAAC.getProps().getProperty("logdir"));
                dir.mkdirs();
                gpsLog = new PrintStream(new CheckpointingLogger(1 << 20, new File(dir, "gpsdata.log")));
            }
            gpsLog.println(new Date() + ": " + line.trim());
        }
    }

    /**
     * Close the GPS data log file, writing what it holds, when GPS data logging is turned off
     * and at exit.
     */
    public synchronized void closeGpsLog()
    {
        if (null != gpsLog)
        {
            gpsLog.close();
            gpsLog = null;
        }
    }

    private SourceState getState(boolean isLocal, String sourceName)
    {
        HashMap<String, SourceState> sources = isLocal ? localSources : remoteSources;
        SourceState state = sources.get(sourceName);
        if (null == state)
        {
            state = new SourceState();
            sources.put(sourceName, state);
        }
        return state;
    }

    private void storeFix(SourceState state, GpsFix fix, boolean isLocal)
    {
        state.fix = fix;
        if (isLocal)
        {
            currentFix = fix;
        }
    }

    private void fireGpsDataUpdated(GpsFix fix, boolean isLocal, String sourceName)
    {
        for (GpsDataListener l : listeners)
        {
            l.gpsDataUpdated(this, fix, isLocal, sourceName);
        }
    }

    private void fireSatDataUpdated(SatelliteCatalog catalog, boolean isLocal, String sourceName)
    {
        for (GpsDataListener l : listeners)
        {
            l.satDataUpdated(this, catalog, isLocal, sourceName);
        }
    }

    /**
     * Check the form and checksum of a sentence.
     *
     * @return the sentence between '$' and '*', or null if it is not a valid sentence
     */
    private static String checkSentence(String line)
    {
        line = line.trim();
        if (line.length() < 6 || '$' != line.charAt(0))
        {
            return null;
        }
        int star = line.lastIndexOf('*');
        if (star < 0)
        {
            // the checksum is optional
            return line.substring(1);
        }
        if (line.length() < star + 3)
        {
            return null;
        }
        int sum = 0;
        for (int i = 1; i < star; i++)
        {
            sum ^= line.charAt(i);
        }
        try
        {
            if (Integer.parseInt(line.substring(star + 1, star + 3), 16) != sum)
            {
                return null;
            }
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        return line.substring(1, star);
    }

    /**
     * GGA: time, position, fix quality, altitude.
     */
    private static GpsFix parseGGA(String[] f, SourceState state)
    {
        if (f.length < 10)
        {
            return null;
        }
        GpsFix fix = copyFix(state.fix);
        int q = f[6].length() > 0 ? Integer.parseInt(f[6]) : 0;
        GpsFixQuality[] qualities = GpsFixQuality.values();
        fix.quality = (q >= 0 && q < qualities.length) ? qualities[q] : GpsFixQuality.NO_FIX;
        setPosition(fix, f, 2);
        if (f[9].length() > 0)
        {
            fix.amslM = Float.parseFloat(f[9]);
        }
        if (f[1].length() >= 6)
        {
            // no date in GGA: take the day that puts the time nearest the source's last fix
            long ref = state.fix.timestamp > 0 ? state.fix.timestamp : System.currentTimeMillis();
            long t = Math.floorDiv(ref, DAY_MSEC) * DAY_MSEC + timeOfDay(f[1]);
            if (t - ref > DAY_MSEC / 2)
            {
                t -= DAY_MSEC;
            }
            else if (ref - t > DAY_MSEC / 2)
            {
                t += DAY_MSEC;
            }
            setTime(fix, t);
        }
        return fix;
    }

    /**
     * RMC: time and date, status, position, speed (knots), course.
     */
    private static GpsFix parseRMC(String[] f, SourceState state)
    {
        if (f.length < 10)
        {
            return null;
        }
        GpsFix fix = copyFix(state.fix);
        if (f[2].startsWith("A"))
        {
            // NMEA 2.3 and later add a mode indicator
            char mode = (f.length > 12 && f[12].length() > 0) ? f[12].charAt(0) : 'A';
            switch (mode)
            {
                case 'D':
                    fix.quality = GpsFixQuality.DGPS;
                    break;
                case 'E':
                    fix.quality = GpsFixQuality.ESTIMATED;
                    break;
                case 'M':
                    fix.quality = GpsFixQuality.MANUAL;
                    break;
                case 'S':
                    fix.quality = GpsFixQuality.SIMULATION;
                    break;
                case 'N':
                    fix.quality = GpsFixQuality.NO_FIX;
                    break;
                default:
                    // keep a finer quality that GGA gave
                    if (!fix.quality.isValid())
                    {
                        fix.quality = GpsFixQuality.GPS_SPS;
                    }
                    break;
            }
        }
        else
        {
            fix.quality = GpsFixQuality.NO_FIX;
        }
        setPosition(fix, f, 3);
        fix.speed = f[7].length() > 0 ? Float.parseFloat(f[7]) : -1f;
        if (f[8].length() > 0)
        {
            fix.bearing = Float.parseFloat(f[8]);
        }
        if (f[9].length() == 6)
        {
            int year = Integer.parseInt(f[9].substring(4, 6));
            year += (year < 80) ? 2000 : 1900;
            state.dateMsec = LocalDate.of(year, Integer.parseInt(f[9].substring(2, 4)),
                Integer.parseInt(f[9].substring(0, 2))).toEpochDay() * DAY_MSEC;
        }
        if (f[1].length() >= 6 && state.dateMsec >= 0)
        {
            setTime(fix, state.dateMsec + timeOfDay(f[1]));
        }
        return fix;
    }

    /**
     * GSA: the satellites used in the fix. A receiver of several constellations sends one GSA
     * for each, one after the other.
     */
    private static void parseGSA(String[] f, SourceState state)
    {
        if (f.length < 15)
        {
            return;
        }
        if (!state.lastWasGsa)
        {
            state.usedPrns.clear();
        }
        for (int i = 3; i < 15; i++)
        {
            if (f[i].length() > 0)
            {
                state.usedPrns.add(Integer.valueOf(Integer.parseInt(f[i])));
            }
        }
    }

    /**
     * GSV: part of the list of satellites in view, four to a sentence.
     *
     * @return the satellites in view after the last sentence of a sequence, else null
     */
    private static SatelliteCatalog parseGSV(String[] f, SourceState state, String talker)
    {
        if (f.length < 4)
        {
            return null;
        }
        int total = Integer.parseInt(f[1]);
        int num = Integer.parseInt(f[2]);
        if (1 == num)
        {
            state.gsvSats.clear();
            state.gsvTalker = talker;
            state.gsvNext = 1;
        }
        if (num != state.gsvNext || !talker.equals(state.gsvTalker))
        {
            // a sentence of the sequence was lost
            state.gsvNext = 0;
            return null;
        }
        // groups of PRN, elevation, azimuth, SNR; NMEA 4.1 adds a signal id at the end
        for (int i = 4; i + 3 < f.length; i += 4)
        {
            if (f[i].length() > 0)
            {
                int prn = Integer.parseInt(f[i]);
                state.gsvSats.add(new SatelliteCatalog.Satellite(prn,
                    f[i + 1].length() > 0 ? Integer.parseInt(f[i + 1]) : 0,
                    f[i + 2].length() > 0 ? Integer.parseInt(f[i + 2]) : 0,
                    f[i + 3].length() > 0 ? Integer.parseInt(f[i + 3]) : -1,
                    state.usedPrns.contains(Integer.valueOf(prn))));
            }
        }
        if (num < total)
        {
            state.gsvNext = num + 1;
            return null;
        }
        state.gsvNext = 0;
        state.satsByTalker.put(talker, new ArrayList<SatelliteCatalog.Satellite>(state.gsvSats));
        ArrayList<SatelliteCatalog.Satellite> all = new ArrayList<SatelliteCatalog.Satellite>();
        for (List<SatelliteCatalog.Satellite> sats : state.satsByTalker.values())
        {
            all.addAll(sats);
        }
        return new SatelliteCatalog(all);
    }

    /**
     * Set latitude and longitude from the fields ddmm.mm,N/S,dddmm.mm,E/W starting at index i,
     * if they are not empty.
     */
    private static void setPosition(GpsFix fix, String[] f, int i)
    {
        if (f[i].length() > 0 && f[i + 2].length() > 0)
        {
            fix.latitude = "S".equals(f[i + 1]) ? -degrees(f[i]) : degrees(f[i]);
            fix.longitude = "W".equals(f[i + 3]) ? -degrees(f[i + 2]) : degrees(f[i + 2]);
        }
    }

    /**
     * @param s degrees and minutes, [d]ddmm.mmmm
     * @return degrees
     */
    private static double degrees(String s)
    {
        int dot = s.indexOf('.');
        int minStart = (dot < 0 ? s.length() : dot) - 2;
        return Integer.parseInt(s.substring(0, minStart)) + Double.parseDouble(s.substring(minStart)) / 60.0;
    }

    /**
     * @param s time of day, hhmmss[.sss]
     * @return milliseconds since midnight
     */
    private static long timeOfDay(String s)
    {
        int hh = Integer.parseInt(s.substring(0, 2));
        int mm = Integer.parseInt(s.substring(2, 4));
        return (hh * 3600L + mm * 60L) * 1000L + Math.round(Double.parseDouble(s.substring(4)) * 1000.0);
    }

    private static void setTime(GpsFix fix, long gpsTime)
    {
        fix.timestamp = gpsTime;
        fix.localToGpsClockDiff = System.currentTimeMillis() - gpsTime;
    }

    private static GpsFix copyFix(GpsFix old)
    {
        GpsFix fix = new GpsFix();
        fix.quality = old.quality;
        fix.latitude = old.latitude;
        fix.longitude = old.longitude;
        fix.amslM = old.amslM;
        fix.speed = old.speed;
        fix.bearing = old.bearing;
        fix.timestamp = old.timestamp;
        fix.localToGpsClockDiff = old.localToGpsClockDiff;
        return fix;
    }

    /**
     * @param status gpsd's TPV status (1 normal, 2 DGPS, 3 RTK fixed, 4 RTK float, 5 and 6 dead
     *        reckoning, 8 simulated)
     * @return the matching quality of a 2D or 3D fix
     */
    private static GpsFixQuality qualityOfGpsdStatus(int status)
    {
        switch (status)
        {
            case 2:
                return GpsFixQuality.DGPS;
            case 3:
                return GpsFixQuality.RTK;
            case 4:
                return GpsFixQuality.FLOAT_RTK;
            case 5:
            case 6:
                return GpsFixQuality.ESTIMATED;
            case 8:
                return GpsFixQuality.SIMULATION;
            default:
                return GpsFixQuality.GPS_SPS;
        }
    }

    private static int intOf(Object o, int dflt)
    {
        return (o instanceof Number) ? ((Number)o).intValue() : dflt;
    }
}
