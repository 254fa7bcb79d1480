package org.belbera.yaac.io;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belbera.ax25.AX25Frame;
import org.belbera.yaac.core.provider.CoreProvider;

/**
 * Port to an Outernet satellite data receiver, which stores the APRS packets it receives in files
 * that its web server offers. The files are in the folder /aprs/ of the receiver's web server
 * (whose page for the folder links to each file); a file holds one packet a line, in the APRS-IS
 * text form, and file names sort in the order the files were received. When the port opens it
 * reads the newest file, then every minute the files that have come since. The settings (type
 * "OUTERNET"): deviceName the receiver's host, baudRate its web port, flowControlled to read the
 * same files from FindU (host www.findu.com, or the system property "findu.host") instead.
 */
public class OuternetConnector extends PortConnector implements Runnable
{
    /** port type name */
    public static final String TYPE_NAME = "OUTERNET";

    /** configuration GUI class name */
    public static final String CONFIG_GUI = "org.belbera.yaac.*.io.OuternetPortEditor";

    /** folder of the APRS data files on the receiver's web server */
    private static final String APRS_FOLDER = "/aprs/";

    /** time between looks for new files (msec) */
    private static final long POLL_INTERVAL = 60000L;

    /** HTTP connect and read timeout (msec) */
    private static final int HTTP_TIMEOUT = 15000;

    /** a link on the folder's page to a file in that folder */
    private static final Pattern FILE_LINK = Pattern.compile("href=\"([^\"/?#:]+)\"");

    /**
     * Receives the lines of a data file.
     */
    public interface OuternetTestListener
    {
        /**
         * @param line one line of the file, without line end
         */
        void addLineToListener(String line);

        /**
         * The whole file has been read.
         */
        void done();
    }

    /** the polling thread, null while the port is closed */
    private volatile Thread pollThread = null;

    /** name of the newest file read */
    private String lastFileName = null;

    /** true after a failure was reported, until the receiver answers again */
    private boolean failureReported = false;

    /**
     * Take the settings and, if this is the port's own connector (the one PortManager made for
     * the configuration) and the port is enabled, open it: read the newest file and start
     * looking for new ones. Any other instance only takes the settings, for
     * readMostRecentFile().
     *
     * @param config port configuration
     * @throws IOException if the receiver cannot be read
     */
    @Override
    public synchronized void configure(PortConfig config) throws IOException, IllegalArgumentException
    {
        if (!TYPE_NAME.equals(config.portType))
        {
            throw new IllegalArgumentException("invalid portType=" + config.portType);
        }
        close();
        setPortConfig(config);
        if (!config.enabled || PortManager.getConnector(config) != this)
        {
            return;
        }
        ArrayList<String> names = listFiles();
        lastFileName = null;
        failureReported = false;
        Thread t = new Thread(this, "OuternetConnector(" + getBaseURL() + ')');
        t.setDaemon(true);
        pollThread = t;
        PortManager.firePortOpened(this);
        try
        {
            readNewFiles(names);
        }
        catch (IOException e)
        {
            close();
            throw e;
        }
        t.start();
    }

    /**
     * Read the newest data file.
     *
     * @param listener receives each line of the file, then done()
     * @throws IOException if the receiver cannot be read or has no data file
     */
    public void readMostRecentFile(OuternetTestListener listener) throws IOException
    {
        ArrayList<String> names = listFiles();
        if (names.isEmpty())
        {
            throw new FileNotFoundException(getBaseURL() + ": no APRS data files");
        }
        readFile(names.get(names.size() - 1), listener);
        listener.done();
    }

    /**
     * @return the URL of the folder of the data files
     */
    private String getBaseURL()
    {
        PortConfig.Cfg cfg = currentCfg;
        String host = cfg.flowControlled ? System.getProperty("findu.host", "www.findu.com") : cfg.deviceName + ':' + cfg.baudRate;
        return "http://" + host + APRS_FOLDER;
    }

    /**
     * @param url address to read
     * @return the body of the answer
     * @throws IOException if the server cannot be reached or does not answer 200 OK
     */
    private static InputStream get(String url) throws IOException
    {
        HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
        conn.setConnectTimeout(HTTP_TIMEOUT);
        conn.setReadTimeout(HTTP_TIMEOUT);
        conn.setRequestProperty("User-Agent", CoreProvider.getInstance().getUserAgent());
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK)
        {
            conn.disconnect();
            throw new IOException("HTTP " + code + ' ' + conn.getResponseMessage() + " for " + url);
        }
        return conn.getInputStream();
    }

    /**
     * @return names of the data files, oldest first
     * @throws IOException if the folder cannot be read
     */
    private ArrayList<String> listFiles() throws IOException
    {
        ArrayList<String> names = new ArrayList<String>();
        StringBuilder page = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(get(getBaseURL()), StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = r.readLine()) != null)
            {
                page.append(line).append('\n');
            }
        }
        Matcher m = FILE_LINK.matcher(page);
        while (m.find())
        {
            String name = URLDecoder.decode(m.group(1), StandardCharsets.UTF_8);
            if (!names.contains(name))
            {
                names.add(name);
            }
        }
        Collections.sort(names);
        return names;
    }

    /**
     * Read one data file.
     *
     * @param name the file's name
     * @param listener receives each line
     * @throws IOException if the file cannot be read
     */
    private void readFile(String name, OuternetTestListener listener) throws IOException
    {
        String url = getBaseURL() + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(get(url), StandardCharsets.ISO_8859_1)))
        {
            String line;
            while ((line = r.readLine()) != null)
            {
                listener.addLineToListener(line);
            }
        }
    }

    /**
     * Hand the packets of the files newer than the last one read to the AX.25 stack; at the
     * first time, only those of the newest file.
     *
     * @param names names of the data files, oldest first
     * @throws IOException if a file cannot be read
     */
    private void readNewFiles(ArrayList<String> names) throws IOException
    {
        for (int i = 0; i < names.size(); i++)
        {
            String name = names.get(i);
            if (lastFileName == null ? i == names.size() - 1 : name.compareTo(lastFileName) > 0)
            {
                System.out.println(new Date() + ": " + this + ": reading " + name);
                readFile(name, new OuternetTestListener()
                {
                    @Override
                    public void addLineToListener(String line)
                    {
                        handleLine(line);
                    }

                    @Override
                    public void done()
                    {
                    }
                });
                lastFileName = name;
            }
        }
    }

    /**
     * Hand a packet line to the AX.25 stack; comment lines (starting with '#') are skipped.
     *
     * @param line the line, one character per byte
     */
    private void handleLine(String line)
    {
        if (line.length() == 0 || line.charAt(0) == '#')
        {
            return;
        }
        ++stats.numRcvFrames;
        stats.numRcvBytes += line.length();
        AX25Frame frame;
        try
        {
            frame = MonitorFormat.parse(line);
        }
        catch (IllegalArgumentException e)
        {
            ++stats.numBadRcvFrames;
            return;
        }
        receiveFrame(frame);
    }

    /**
     * The polling thread: look for new files every minute; a failure to read the receiver is
     * reported once, until it answers again.
     */
    @Override
    public void run()
    {
        while (pollThread == Thread.currentThread())
        {
            try
            {
                Thread.sleep(POLL_INTERVAL);
            }
            catch (InterruptedException e)
            {
                continue;
            }
            try
            {
                readNewFiles(listFiles());
                failureReported = false;
            }
            catch (IOException e)
            {
                System.out.println(new Date() + ": " + this + ": " + e);
                if (!failureReported && pollThread == Thread.currentThread())
                {
                    failureReported = true;
                    fireFailed();
                }
            }
        }
    }

    @Override
    public void close()
    {
        Thread t = pollThread;
        if (t != null)
        {
            pollThread = null;
            t.interrupt();
            PortManager.firePortClosed(this);
        }
    }

    @Override
    public boolean isOpen()
    {
        return pollThread != null;
    }

    /**
     * @return 0x02: the port carries APRS packets, and cannot transmit
     */
    @Override
    public int getCapabilities()
    {
        return 0x02;
    }

    @Override
    public String toString()
    {
        return TYPE_NAME + ": " + (currentCfg != null ? getBaseURL() : "???");
    }
}
