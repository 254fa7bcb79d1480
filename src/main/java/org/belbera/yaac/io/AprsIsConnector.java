package org.belbera.yaac.io;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import org.belbera.ax25.AX25Callsign;
import org.belbera.ax25.AX25Frame;
import org.belbera.ax25.TransmittingConnector;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.core.GuiIfc;
import org.belbera.yaac.core.provider.CoreProvider;

/**
 * Port to an APRS-IS server: a TCP connection, direct or through a SOCKS proxy, on which the
 * client logs in with callsign, passcode and server filter, receives packets as text lines in
 * monitor form and sends its own packets the same way. The settings (type "APRS-IS"): deviceName
 * the server, baudRate its TCP port, callsign, passcode, filter, transmitAllowed, flowControlled
 * true to use the SOCKS proxy, digiAliases the proxy's host[:port], user name and password.
 */
public class AprsIsConnector extends TNCConnector implements Runnable, TransmittingConnector, PortFailureReportListener
{
    /** port type name */
    public static final String TYPE_NAME = "APRS-IS";

    /** configuration GUI class name */
    public static final String CONFIG_GUI = "org.belbera.yaac.*.io.AprsIsPortEditor";

    /** how long to wait for the connection and the login answer (msec) */
    private static final int LOGIN_TIMEOUT = 10000;

    /** silence after which the connection counts as lost; servers send a comment every 20 s (msec) */
    private static final int IDLE_TIMEOUT = 120000;

    /** pause between attempts to get a lost connection back (msec) */
    private static final long RETRY_DELAY = 10000L;

    /** TCP port of a SOCKS proxy given without one */
    private static final int SOCKS_PORT = 1080;

    /** the connection, null while there is none */
    private volatile Socket socket = null;

    private volatile BufferedReader in = null;

    private volatile OutputStream out = null;

    /** true once close() was called */
    private volatile boolean closing = false;

    /** the receive thread of the current opening of the port */
    private volatile Thread rcvThread = null;

    /** the window telling the user of the lost connection, or null */
    private volatile PortFailureReporterIfc failureGui = null;

    @Override
    public synchronized void configure(PortConfig config) throws IOException, IllegalArgumentException
    {
        if (!TYPE_NAME.equals(config.portType))
        {
            throw new IllegalArgumentException("invalid portType=" + config.portType);
        }
        close();
        setPortConfig(config);
        closing = false;
        if (!config.enabled)
        {
            return;
        }
        if (currentCfg.callsign.length() == 0)
        {
            throw new IOException(MessageFormat.format(YAAC.getMsg("dialog.IOError.cantOpenNoCallsign"), TYPE_NAME, config));
        }
        setPortAddress(new AX25Callsign(currentCfg.callsign));
        connect();
        rcvThread = new Thread(this, "AprsIsConnector(" + currentCfg.callsign + "->" + currentCfg.deviceName + ':' + currentCfg.baudRate + ')');
        rcvThread.setDaemon(true);
        rcvThread.start();
        PortManager.firePortOpened(this);
    }

    /**
     * Connect to the server and log in; wait for the server's answer to the login.
     *
     * @throws IOException if the server cannot be reached, does not answer the login in time, or
     *         does not accept the passcode
     */
    private void connect() throws IOException
    {
        PortConfig.Cfg cfg = currentCfg;
        Socket s;
        InetSocketAddress server;
        if (cfg.flowControlled && cfg.digiAliases.length > 0 && cfg.digiAliases[0].trim().length() > 0)
        {
            String proxyHost = cfg.digiAliases[0].trim();
            int proxyPort = SOCKS_PORT;
            int colon = proxyHost.lastIndexOf(':');
            if (colon > 0)
            {
                proxyPort = Integer.parseInt(proxyHost.substring(colon + 1).trim());
                proxyHost = proxyHost.substring(0, colon).trim();
            }
            if (cfg.digiAliases.length > 1 && cfg.digiAliases[1].trim().length() > 0)
            {
                SocksAuthenticator.register(proxyHost, cfg.digiAliases[1].trim(),
                    cfg.digiAliases.length > 2 ? cfg.digiAliases[2] : "");
            }
            s = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(proxyHost, proxyPort)));
            // the proxy looks the server's name up
            server = InetSocketAddress.createUnresolved(cfg.deviceName, cfg.baudRate);
        }
        else
        {
            s = new Socket();
            server = new InetSocketAddress(cfg.deviceName, cfg.baudRate);
        }
        System.out.println(new Date() + ": opening APRS-IS connection to " + cfg.deviceName + ':' + cfg.baudRate);
        try
        {
            s.connect(server, LOGIN_TIMEOUT);
            s.setSoTimeout(LOGIN_TIMEOUT);
            BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream o = s.getOutputStream();
            CoreProvider core = CoreProvider.getInstance();
            String login = "user " + cfg.callsign + " pass " + (cfg.passcode.length() > 0 ? cfg.passcode : "-1")
                + " vers " + core.getName() + ' ' + core.getVersion()
                + (cfg.filter.length() > 0 ? " filter " + cfg.filter : "") + "\r\n";
            o.write(login.getBytes(StandardCharsets.ISO_8859_1));
            o.flush();
            String line;
            while ((line = r.readLine()) != null && !line.startsWith("# logresp "))
            {
                handleLine(line);
            }
            if (line == null)
            {
                throw new EOFException("APRS-IS server " + cfg.deviceName + " closed the connection at login");
            }
            // "# logresp CALL verified, server NAME" or "# logresp CALL unverified, server NAME"
            String[] words = line.substring(10).split("[ ,]+");
            boolean verified = words.length > 1 && words[1].equals("verified");
            System.out.println(new Date() + ": APRS-IS login answer: " + line);
            if (!verified && cfg.passcode.length() > 0)
            {
                throw new IOException(MessageFormat.format(YAAC.getMsg("dialog.IOError.passcodeRejected"),
                    cfg.deviceName, cfg.callsign));
            }
            s.setSoTimeout(IDLE_TIMEOUT);
            in = r;
            out = o;
            socket = s;
        }
        catch (SocketTimeoutException e)
        {
            s.close();
            throw new IOException("no login answer from APRS-IS server " + cfg.deviceName + ':' + cfg.baudRate, e);
        }
        catch (IOException e)
        {
            s.close();
            throw e;
        }
    }

    /**
     * Hand a received packet line to the AX.25 stack; comment lines (starting with '#') are
     * ignored.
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
            System.out.println(new Date() + ": " + this + ": unable to handle " + line + ": " + e.getMessage());
            return;
        }
        receiveFrame(frame);
    }

    /**
     * The receive thread: read packet lines; when the connection is lost, report the failure and
     * try to get it back until the port is closed.
     */
    @Override
    public void run()
    {
        while (!closing && rcvThread == Thread.currentThread())
        {
            try
            {
                BufferedReader r = in;
                if (r == null)
                {
                    reconnect();
                    continue;
                }
                String line = r.readLine();
                if (line == null)
                {
                    throw new EOFException("closed by server");
                }
                handleLine(line);
            }
            catch (IOException e)
            {
                if (closing || rcvThread != Thread.currentThread())
                {
                    break;
                }
                connectionLost(e.getMessage() != null ? e.getMessage() : e.toString());
            }
        }
    }

    /**
     * Report a lost connection as a port failure and drop the connection.
     *
     * @param detail what went wrong
     */
    private void connectionLost(String detail)
    {
        String msg = MessageFormat.format(YAAC.getMsg("dialog.IOError.connectionLost"),
            currentCfg.deviceName + ':' + currentCfg.baudRate, detail);
        System.out.println(new Date() + ": " + msg);
        closeSocket();
        fireFailed();
        GuiIfc gui = YAAC.getGui();
        if (gui != null && failureGui == null)
        {
            gui.showIOFailureDialog(portConfig, msg, this);
        }
    }

    /**
     * Wait, then try once to connect again.
     */
    private void reconnect()
    {
        try
        {
            Thread.sleep(RETRY_DELAY);
        }
        catch (InterruptedException e)
        {
            return;
        }
        try
        {
            synchronized (this)
            {
                if (closing || rcvThread != Thread.currentThread())
                {
                    return;
                }
                connect();
            }
            PortManager.firePortStatusChanged(this);
            PortFailureReporterIfc fg = failureGui;
            if (fg != null)
            {
                fg.dispose();
                failureGui = null;
            }
        }
        catch (IOException e)
        {
            System.out.println(new Date() + ": " + this + ": reconnect failed: " + e);
            PortFailureReporterIfc fg = failureGui;
            if (fg != null)
            {
                fg.setMessage(e.getMessage() != null ? e.getMessage() : e.toString());
            }
        }
    }

    @Override
    public synchronized void sendFrame(AX25Frame frame) throws IOException
    {
        OutputStream o = out;
        // only UI frames are APRS packets
        if (o == null || !currentCfg.transmitAllowed || frame.getFrameType() != 3 || frame.getUType() != 0x00)
        {
            return;
        }
        if (frame.sender == null)
        {
            frame.sender = new AX25Callsign(currentCfg.callsign);
        }
        // a client's own packet goes to APRS-IS with the path TCPIP*, not its radio path
        AX25Frame line = new AX25Frame();
        line.sender = frame.sender;
        line.dest = frame.dest;
        line.digipeaters = new AX25Callsign[] { new AX25Callsign("TCPIP*") };
        line.body = frame.body;
        fireTransmitting(true);
        try
        {
            MonitorFormat.writeLine(line, o);
            o.flush();
            ++stats.numXmtFrames;
            stats.numXmtBytes += frame.body.length;
            Transmitter.getInstance().logTransmittedPacket(line);
        }
        catch (IOException e)
        {
            // the receive thread sees the closed socket and reports the failure
            closeSocket();
            throw e;
        }
        finally
        {
            fireTransmitting(false);
        }
    }

    private void closeSocket()
    {
        Socket s = socket;
        socket = null;
        in = null;
        out = null;
        if (s != null)
        {
            try
            {
                s.close();
            }
            catch (IOException e)
            {
                // closed anyway
            }
        }
    }

    @Override
    public synchronized void close()
    {
        closing = true;
        Thread t = rcvThread;
        rcvThread = null;
        boolean wasOpen = socket != null || t != null;
        closeSocket();
        if (t != null)
        {
            t.interrupt();
        }
        if (wasOpen)
        {
            fireReceiving(false);
            fireTransmitting(false);
            PortManager.firePortClosed(this);
        }
    }

    @Override
    public boolean isOpen()
    {
        return socket != null;
    }

    /**
     * @return 0x02 (carries APRS packets), plus 0x01 when the port may transmit
     */
    @Override
    public int getCapabilities()
    {
        PortConfig.Cfg cfg = currentCfg;
        return 0x02 | (cfg != null && cfg.transmitAllowed ? 0x01 : 0);
    }

    @Override
    public void failureGuiCreated(PortFailureReporterIfc failureGui)
    {
        this.failureGui = failureGui;
    }

    @Override
    public void failureGuiDismissed()
    {
        failureGui = null;
    }

    @Override
    public String toString()
    {
        return TYPE_NAME + ": " + (currentCfg != null ? currentCfg.deviceName + ':' + currentCfg.baudRate : "???") + '[' + getCallsign() + ']';
    }

    /**
     * Answers the user name and password requests of the SOCKS proxies used by APRS-IS ports.
     * Installed as the default authenticator when a proxy with a user name is first used.
     */
    private static final class SocksAuthenticator extends Authenticator
    {
        /** user name and password by proxy host */
        private static final ConcurrentHashMap<String, PasswordAuthentication> credentials = new ConcurrentHashMap<String, PasswordAuthentication>();

        private static boolean installed = false;

        static synchronized void register(String proxyHost, String user, String password)
        {
            credentials.put(proxyHost, new PasswordAuthentication(user, password.toCharArray()));
            if (!installed)
            {
                Authenticator.setDefault(new SocksAuthenticator());
                installed = true;
            }
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication()
        {
            if (getRequestingProtocol() != null && getRequestingProtocol().startsWith("SOCKS") && getRequestingHost() != null)
            {
                return credentials.get(getRequestingHost());
            }
            return null;
        }
    }
}
