package org.belbera.yaac.io;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.belbera.aprs.PositionMessage;
import org.belbera.aprs.WeatherEnum;
import org.belbera.ax25.AX25Callsign;
import org.belbera.ax25.AX25Frame;
import org.belbera.ax25.AX25FrameSource;
import org.belbera.ax25.Connector;
import org.belbera.gps.GpsFix;
import org.belbera.util.ReschedulableTimerTask;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.gps.GPSDistributor;
import org.belbera.yaac.util.Localizer;
import org.belbera.yaac.weather.WeatherDistributor;

/**
 * One named position beacon of the station: where the station is (fixed or from the GPS), its
 * symbol, antenna data (PHG) and comment, and the schedule that sends it. After it is queued (or
 * its count is reset) it is sent at once, then at intervals that double from one minute up to the
 * beacon rate (setting "BeaconRate", minutes).
 */
public class BeaconData implements AX25FrameSource
{
    /**
     * Kinds of beacon frame.
     */
    public enum BeaconType
    {
        /** position report */
        POSITION
    }

    /** names of the antenna directivity choices; index 0 is omnidirectional */
    public static final String[] DIRECTIVITY = new String[9];

    static
    {
        for (int i = 0; i < DIRECTIVITY.length; i++)
        {
            DIRECTIVITY[i] = Localizer.getMsg("configure.tab.Beacon.Direction." + i);
        }
    }

    /**
     * formats of the weather readings in a weather station's position report, for the
     * WeatherEnum constants before COURSE in their order; the wind goes first as "ccc/sss"
     */
    private static final String[] WEATHER_FORMATS = { "%03d", "/%03d", "g%03d", "t%03d", "r%03d", "p%03d",
        "P%03d", "h%02d", "b%05d", "L%03d", "s%03d", "V%03d", "#%03d" };

    /** first interval between transmissions, in msec */
    private static final long FIRST_INTERVAL = 60000L;

    /** name of the station's own beacon */
    static final String STATION_BEACON = "MYCALL";

    /** name the beacon is saved under */
    private String name = STATION_BEACON;

    /** true if the beacon is to be sent */
    public boolean enabled = false;

    /** true to send the GPS position (when there is a valid fix) instead of the fixed one */
    public boolean useGpsForPosition = false;

    /** true to report the local weather with the beacon */
    public boolean useWeather = false;

    /** true to send the antenna data (PHG) */
    public boolean showPHG = false;

    /** PHG power code: p*p watts */
    public byte power = 0;

    /** PHG height code: 10*2^h feet */
    public byte height = 0;

    /** PHG gain in dB */
    public byte gain = 0;

    /** PHG directivity, index into DIRECTIVITY */
    public byte directionality = 0;

    /** comment sent after the position */
    public String freeText = "";

    /** fixed latitude in degrees, north positive; 0 = not set */
    public double latitude = 0.0;

    /** fixed longitude in degrees, east positive; 0 = not set */
    public double longitude = 0.0;

    /** APRS symbol table id */
    private char symTableId = '/';

    /** APRS symbol code */
    private char symbolCode = '-';

    /** transmissions since the schedule was last reset */
    private int xmitCount = 0;

    /** parties told about changes to the settings */
    private final CopyOnWriteArrayList<BeaconChangeListener> listeners = new CopyOnWriteArrayList<BeaconChangeListener>();

    /** sends the beacon and schedules the next transmission */
    private final ReschedulableTimerTask xmitTask = new ReschedulableTimerTask()
    {
        @Override
        public void run()
        {
            if (!enabled)
            {
                return;
            }
            Transmitter.getInstance().queue(BeaconData.this);
            long maxInterval = YAAC.getPreferences().getInt("BeaconRate", 30) * 60000L;
            // the transmission just queued counts toward the decay
            int n = Math.max(0, getTransmitCount() + 1 - getNumTransmitsBeforeDecay());
            long interval = n >= 20 ? maxInterval : Math.min(FIRST_INTERVAL << n, maxInterval);
            resched(Transmitter.xmitTimer, interval);
        }
    };

    /**
     * Read a beacon's settings.
     *
     * @param root preferences node holding the beacons
     * @param name name of the beacon
     * @return the beacon
     */
    public static BeaconData readFromPreferences(Preferences root, String name)
    {
        Preferences node = root.node("Beacon").node(name);
        BeaconData bd = new BeaconData();
        bd.name = name;
        bd.enabled = node.getBoolean("Enabled", false);
        bd.useGpsForPosition = node.getBoolean("UseGPS", false);
        bd.useWeather = node.getBoolean("UseWeather", false);
        bd.showPHG = node.getBoolean("ShowPHG", false);
        bd.power = (byte)node.getInt("Power", 0);
        bd.height = (byte)node.getInt("Height", 0);
        bd.gain = (byte)node.getInt("Gain", 0);
        bd.directionality = (byte)node.getInt("Directionality", 0);
        bd.freeText = node.get("FreeText", "");
        bd.latitude = node.getDouble("Latitude", 0.0);
        bd.longitude = node.getDouble("Longitude", 0.0);
        String symbol = node.get("Symbol", "/-");
        if (symbol.length() >= 2)
        {
            bd.symTableId = symbol.charAt(0);
            bd.symbolCode = symbol.charAt(1);
        }
        return bd;
    }

    /**
     * Save the beacon's settings and tell the listeners they changed.
     *
     * @param root preferences node holding the beacons
     * @param name name of the beacon
     * @throws BackingStoreException if the preferences cannot be written
     */
    public void writeToPreferences(Preferences root, String name) throws BackingStoreException
    {
        Preferences node = root.node("Beacon").node(name);
        node.putBoolean("Enabled", enabled);
        node.putBoolean("UseGPS", useGpsForPosition);
        node.putBoolean("UseWeather", useWeather);
        node.putBoolean("ShowPHG", showPHG);
        node.putInt("Power", power);
        node.putInt("Height", height);
        node.putInt("Gain", gain);
        node.putInt("Directionality", directionality);
        node.put("FreeText", freeText);
        node.putDouble("Latitude", latitude);
        node.putDouble("Longitude", longitude);
        node.put("Symbol", "" + symTableId + symbolCode);
        node.flush();
        for (BeaconChangeListener l : listeners)
        {
            l.beaconChanged(this);
        }
    }

    /**
     * @param l party to tell about changes to the settings
     */
    public void addBeaconChangeListener(BeaconChangeListener l)
    {
        listeners.addIfAbsent(l);
    }

    /**
     * @param l party no longer to tell about changes to the settings
     */
    public void removeBeaconChangeListener(BeaconChangeListener l)
    {
        listeners.remove(l);
    }

    /**
     * Start the schedule again at the shortest interval.
     */
    public synchronized void resetTransmitCount()
    {
        xmitCount = 0;
    }

    private synchronized int getTransmitCount()
    {
        return xmitCount;
    }

    /**
     * Send the beacon now and then on its schedule, while it is enabled.
     */
    public void queueForTransmission()
    {
        xmitTask.resched(Transmitter.xmitTimer, 0L);
    }

    /**
     * Stop sending the beacon.
     */
    public void cancelTransmission()
    {
        xmitTask.cancel();
    }

    /**
     * Build a beacon frame. Its sender is left empty, so each port sends it as its own callsign.
     * When the beacon reports the weather and there are current readings, it is a weather
     * station's position report ('_' symbol) carrying them instead of the PHG.
     *
     * @param incrementXmtCount true if this counts as a transmission of the beacon
     * @param type kind of beacon
     * @param pid protocol id of the frame
     * @return the frame, or null if the station's position is not known
     */
    public AX25Frame getFrame(boolean incrementXmtCount, BeaconType type, byte pid)
    {
        double lat = latitude;
        double lon = longitude;
        if (useGpsForPosition)
        {
            GpsFix fix = GPSDistributor.getInstance().getCurrentFix();
            if (fix != null && fix.quality.isValid())
            {
                lat = fix.latitude;
                lon = fix.longitude;
            }
        }
        if (lat == 0.0 && lon == 0.0)
        {
            return null;
        }
        Map<Enum, Object> weather = WeatherDistributor.getInstance().getCurrentWeather();
        boolean sendWeather = useWeather && !weather.isEmpty();
        StringBuilder b = new StringBuilder(80);
        b.append('=').append(PositionMessage.encodeLatitudePlainText(lat)).append(symTableId)
            .append(PositionMessage.encodeLongitudePlainText(lon)).append(sendWeather ? '_' : symbolCode);
        if (sendWeather)
        {
            appendWeather(b, weather);
        }
        else if (showPHG)
        {
            b.append("PHG").append((char)('0' + power)).append((char)('0' + height)).append((char)('0' + gain))
                .append((char)('0' + directionality));
        }
        b.append(freeText);
        AX25Frame frame = new AX25Frame();
        frame.dest = new AX25Callsign(YAAC.getPreferences().get("BeaconDestination", "APJYC1"));
        frame.digipeaters = Transmitter.parseDigipeatPath(Transmitter.getInstance().getDefaultDigipeatPath());
        frame.ctl = 3;
        frame.pid = pid;
        frame.body = b.toString().getBytes(StandardCharsets.UTF_8);
        if (incrementXmtCount)
        {
            synchronized (this)
            {
                xmitCount++;
            }
        }
        return frame;
    }

    /**
     * Append weather readings as APRS weather data: the wind "ccc/sss" (dots for no reading),
     * then each other reading there is.
     */
    private static void appendWeather(StringBuilder b, Map<Enum, Object> weather)
    {
        for (int i = 0; i < WEATHER_FORMATS.length; i++)
        {
            WeatherEnum key = WeatherEnum.values()[i];
            Object value = weather.get(key);
            String format = WEATHER_FORMATS[i];
            if (value == null)
            {
                // the wind fields always go out
                b.append(i < 2 ? format.replace("%03d", "...") : "");
                continue;
            }
            long v = Math.round(((Number)value).doubleValue());
            if (WeatherEnum.HUMIDITY == key)
            {
                // 100% is sent as 00
                v %= 100;
            }
            else if (WeatherEnum.LUMINOSITY == key && v >= 1000)
            {
                format = "l%03d";
                v -= 1000;
            }
            b.append(String.format(Locale.ENGLISH, format, v));
        }
    }

    @Override
    public AX25Frame[] getFrames(boolean incrementXmtCount, byte protocolId, String senderCallsign)
    {
        AX25Frame frame = getFrame(incrementXmtCount, BeaconType.POSITION, protocolId);
        if (frame == null)
        {
            return new AX25Frame[0];
        }
        if (senderCallsign != null)
        {
            frame.sender = new AX25Callsign(senderCallsign);
        }
        return new AX25Frame[] { frame };
    }

    /**
     * @return null: the beacon goes out on every port that sends it
     */
    @Override
    public Connector getConnector()
    {
        return null;
    }

    /**
     * @param cfg settings of a port that may transmit
     * @return true if the port sends this beacon: the port chose it, or the port chose no beacon
     *         and this is the station's own beacon (as a query is answered)
     */
    boolean isSentOn(PortConfig.Cfg cfg)
    {
        return Arrays.asList(cfg.beaconNames).contains(name) || (cfg.beaconNames.length == 0 && STATION_BEACON.equals(name));
    }

    @Override
    public int getNumTransmitsBeforeDecay()
    {
        return 1;
    }
}
