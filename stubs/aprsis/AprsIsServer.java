/*
 * Stand-in for an APRS-IS server (the Internet side of APRS), for running the program's APRS-IS
 * port on one machine; no package registry serves a real one.
 *
 *     java stubs/aprsis/AprsIsServer.java PORT
 *
 * listens on 127.0.0.1:PORT. A client logs in with "user CALL pass PASSCODE vers ... [filter ...]";
 * the server answers "# logresp CALL verified, server STUB" when the passcode is the standard
 * APRS-IS passcode of CALL, else "# logresp CALL unverified, server STUB". Every 20 seconds it
 * sends each client a "# " comment line. Each packet line a verified client sends is printed and
 * relayed to the other clients (the filter is not applied). Each line typed on standard input is
 * sent to all clients as a packet, so packets can be given to the program by hand.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

public class AprsIsServer
{
    private static final CopyOnWriteArrayList<OutputStream> clients = new CopyOnWriteArrayList<OutputStream>();

    public static void main(String[] args) throws Exception
    {
        final ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 10, InetAddress.getByName("127.0.0.1"));
        System.out.println("APRS-IS stand-in listening on 127.0.0.1:" + server.getLocalPort());
        Thread keepalive = new Thread(() ->
        {
            while (true)
            {
                try
                {
                    Thread.sleep(20000L);
                }
                catch (InterruptedException e)
                {
                    return;
                }
                sendToAll("# STUB " + new Date(), null);
            }
        });
        keepalive.setDaemon(true);
        keepalive.start();
        Thread console = new Thread(() ->
        {
            try
            {
                BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.ISO_8859_1));
                String line;
                while ((line = r.readLine()) != null)
                {
                    if (line.trim().length() > 0)
                    {
                        System.out.println("stdin -> clients: " + line);
                        sendToAll(line, null);
                    }
                }
            }
            catch (IOException e)
            {
                // no console
            }
        });
        console.setDaemon(true);
        console.start();
        while (true)
        {
            final Socket s = server.accept();
            new Thread(() -> serve(s)).start();
        }
    }

    /** the standard APRS-IS passcode of a callsign (the SSID does not count) */
    static int passcode(String callsign)
    {
        String call = callsign.toUpperCase();
        int dash = call.indexOf('-');
        if (dash >= 0)
        {
            call = call.substring(0, dash);
        }
        int hash = 0x73e2;
        for (int i = 0; i < call.length(); i += 2)
        {
            hash ^= call.charAt(i) << 8;
            if (i + 1 < call.length())
            {
                hash ^= call.charAt(i + 1);
            }
        }
        return hash & 0x7fff;
    }

    private static void serve(Socket s)
    {
        String peer = s.getRemoteSocketAddress().toString();
        OutputStream out = null;
        try
        {
            BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            out = s.getOutputStream();
            send(out, "# APRS-IS stand-in STUB");
            String login = r.readLine();
            System.out.println(peer + " login: " + login);
            String[] w = login == null ? new String[0] : login.trim().split("\\s+");
            if (w.length < 4 || !w[0].equals("user") || !w[2].equals("pass"))
            {
                send(out, "# invalid login");
                return;
            }
            boolean verified = w[3].equals(Integer.toString(passcode(w[1])));
            send(out, "# logresp " + w[1] + (verified ? " verified" : " unverified") + ", server STUB");
            clients.add(out);
            String line;
            while ((line = r.readLine()) != null)
            {
                if (line.length() == 0 || line.startsWith("#"))
                {
                    continue;
                }
                System.out.println(peer + (verified ? " packet: " : " dropped (unverified): ") + line);
                if (verified)
                {
                    sendToAll(line, out);
                }
            }
        }
        catch (IOException e)
        {
            System.out.println(peer + ": " + e);
        }
        finally
        {
            clients.remove(out);
            try
            {
                s.close();
            }
            catch (IOException e)
            {
                // closed anyway
            }
            System.out.println(peer + " disconnected");
        }
    }

    private static void send(OutputStream out, String line) throws IOException
    {
        synchronized (out)
        {
            out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
    }

    private static void sendToAll(String line, OutputStream except)
    {
        for (OutputStream out : clients)
        {
            if (out != except)
            {
                try
                {
                    send(out, line);
                }
                catch (IOException e)
                {
                    clients.remove(out);
                }
            }
        }
    }
}
