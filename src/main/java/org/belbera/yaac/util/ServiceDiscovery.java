/*
 * Finds network services through mDNS/DNS-SD, either by browsing a service type for instance names
 * or by looking up one instance for its host, address and port. getSDClient picks a backend: the
 * Avahi client, which runs avahi-browse when the Avahi daemon socket file exists, or else a raw
 * client that sends DNS queries to the IPv4 mDNS group if port 5353 can be bound. The static
 * helpers wrap a backend call, and each backend reports through an SDCallback with addAnswer calls
 * followed by done or setError. Each helper filters out IPv6 answers when IPv4 is forced, then
 * either passes the collected array to an SDListener or blocks until done and returns it. Both
 * backends run on the calling thread and finish before returning.
 */
package org.belbera.yaac.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.belbera.yaac.io.NonshareableBufferedDataInputStream;
import org.belbera.yaac.core.provider.CoreProvider;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

public abstract class ServiceDiscovery implements Closeable
{
    /**
     * Address family of an answer; the Avahi client parses it from avahi-browse's "IPv4"/"IPv6"
     * column with valueOf.
     */
    public static enum Protocol
    {
        IPv4, IPv6;
    }
    
    /**
     * A mutable result record. RawMDNSClient.browse leaves hostname, address and port unset, and a
     * lookup leaves address null when the hostname does not resolve.
     */
    public static class SDAnswer
    {
        public String serviceType;
        public Protocol protocol;
        public String name; // instance name
        public String hostname; //  ie. host1.example
        public String address; // ie. 203.0.113.12
        /**
         * Left at 0 when no port was found.
         */
        public int port;

        @Override
        public String toString()
        {
            return "SDAnswer[" + serviceType + "->" + protocol + " \"" + name + "\": "
                    + hostname + '/' + address + ':' + port + ']';
        }
    }

    /**
     * Receives zero or more answers, then one call to either done or setError.
     */
    public static interface SDCallback
    {
        public void addAnswer(SDAnswer answer);
        public void done();
        public void setError(Throwable t);
    }
    
    /**
     * Package-private, so only classes in this package can subclass it.
     */
    ServiceDiscovery()
    {
    }
    
    /**
     * serviceType is a DNS-SD type such as "_http._tcp", without the ".local" domain.
     */
    public abstract void browse(String serviceType, SDCallback callback);
    /**
     * serviceType here names one instance followed by its type, such as "node1._http._tcp"; both
     * backends split or extend it on that basis.
     */
    public abstract void lookup(String serviceType, SDCallback callback);
    
    /**
     * Neither backend holds a resource, so close does nothing in either.
     */
    public abstract void close() throws IOException;
    
    public static interface SDListener
    {
        // an array of SDAnswers delivered if all went well, which can be zero length
        public void setAnswers(ServiceDiscovery.SDAnswer[] answers);
        public void setFailure();
    }
    
    /**
     * Listener form: if no backend is available, setFailure is called at once; otherwise the
     * listener gets the filtered answers on done, or setFailure on setError.
     */
    public static void browseService(final String service, final SDListener listener)
    {
        ServiceDiscovery sd = null;
        try
        {
            sd = getSDClient();
        }
        catch (UnknownServiceException e)
        {
            e.printStackTrace(System.out);
            listener.setFailure();
            return;
        }
        sd.browse(service, new SDCallback()
        {
            ArrayList<SDAnswer> answers = new ArrayList<SDAnswer>();
            
            @Override
            public void addAnswer(SDAnswer answer)
            {
                // IPv4 answers are always kept, and IPv6 answers only when IPv4 is not forced;
                // raw-client browse answers are always tagged IPv4.
                if (answer.protocol == Protocol.IPv4 || !CoreProvider.isIPv4Forced())
                {
                    answers.add(answer);
                }
            }
            
            @Override
            public void done()
            {
                listener.setAnswers(answers.toArray(new SDAnswer[answers.size()]));
            }
            
            @Override
            public void setError(Throwable t)
            {
                listener.setFailure();
            }
        });
    }
    
    /**
     * Blocking form: returns null when no backend exists or the backend reports an error, and
     * otherwise returns the filtered answers, possibly none.
     */
    public static SDAnswer[] browseService(final String service)
    {
        ServiceDiscovery sd = null;
        try
        {
            sd = getSDClient();
            System.out.println(new Date().toString() + " ServiceDiscovery.browseService(" + service
                    + "): using " + sd.getClass().getSimpleName() + " instance");
        }
        catch (UnknownServiceException e)
        {
            e.printStackTrace(System.out);
            return null;
        }
        // One-element arrays let the anonymous callback write results that this method reads
        // afterwards, since captured locals must be final.
        final boolean[] doneFlag = new boolean[1];
        final ArrayList<SDAnswer> answers = new ArrayList<SDAnswer>();
        final Throwable[] failure = new Throwable[1];
        SDCallback callback = new SDCallback()
        {
            @Override
            public void addAnswer(SDAnswer answer)
            {
                if (answer.protocol == Protocol.IPv4 || !CoreProvider.isIPv4Forced())
                {
                    answers.add(answer);
                }
            }
            
            @Override
            public synchronized void done()
            {
                doneFlag[0] = true;
                notifyAll();
            }
            
            @Override
            public void setError(Throwable t)
            {
                // The error is stored before done sets the flag, so the waiter sees it once it
                // wakes.
                failure[0] = t;
                done();
            }
        };
        sd.browse(service, callback);
        // The flag test inside the loop covers wakeups without a done and the shown backends,
        // which call done before browse returns; in that case no wait happens at all.
        synchronized (callback)
        {
            while (!doneFlag[0])
            {
                try
                {
                    callback.wait();
                }
                catch (InterruptedException ie)
                {
                    // ignore and keep waiting
                }
            }
        }
        System.out.println(new Date().toString() + " ServiceDiscovery.browseService(" + service
                + "): got " + answers.size() + " answers and error=" + failure[0]);
        for (SDAnswer sda : answers)
        {
            System.out.println("  " + sda);
        }
        // Answers gathered before an error are discarded, so the caller gets null.
        if (failure[0] != null)
        {
            return null;
        }
        else
        {
            return answers.toArray(new SDAnswer[answers.size()]);
        }
    }
    
    /**
     * Same flow as the listener form of browseService, but it resolves one named instance.
     */
    public static void lookupService(final String service, final SDListener listener)
    {
        ServiceDiscovery sd = null;
        try
        {
            sd = getSDClient();
        }
        catch (UnknownServiceException e)
        {
            e.printStackTrace(System.out);
            listener.setFailure();
            return;
        }
        sd.lookup(service, new SDCallback()
        {
            ArrayList<SDAnswer> answers = new ArrayList<SDAnswer>();
            
            @Override
            public void addAnswer(SDAnswer answer)
            {
                if (answer.protocol == Protocol.IPv4 || !CoreProvider.isIPv4Forced())
                {
                    answers.add(answer);
                }
            }
            
            @Override
            public void done()
            {
                listener.setAnswers(answers.toArray(new SDAnswer[answers.size()]));
            }
            
            @Override
            public void setError(Throwable t)
            {
                listener.setFailure();
            }
        });
    }
    
    /**
     * Same blocking flow and null rules as the blocking browseService, but for a single instance.
     */
    public static SDAnswer[] lookupService(final String service)
    {
        ServiceDiscovery sd = null;
        try
        {
            sd = getSDClient();
            System.out.println(new Date().toString() + " ServiceDiscovery.lookupService(" + service
                    + "): using " + sd.getClass().getSimpleName() + " instance");
        }
        catch (UnknownServiceException e)
        {
            e.printStackTrace(System.out);
            return null;
        }
        final boolean[] doneFlag = new boolean[1];
        final ArrayList<SDAnswer> answers = new ArrayList<SDAnswer>();
        final Throwable[] failure = new Throwable[1];
        SDCallback callback = new SDCallback()
        {
            @Override
            public void addAnswer(SDAnswer answer)
            {
                if (answer.protocol == Protocol.IPv4 || !CoreProvider.isIPv4Forced())
                {
                    answers.add(answer);
                }
            }
            
            @Override
            public synchronized void done()
            {
                doneFlag[0] = true;
                notifyAll();
            }
            
            @Override
            public void setError(Throwable t)
            {
                failure[0] = t;
                done();
            }
        };
        sd.lookup(service, callback);
        synchronized (callback)
        {
            while (!doneFlag[0])
            {
                try
                {
                    callback.wait();
                }
                catch (InterruptedException ie)
                {
                    // ignore and keep waiting
                }
            }
        }
        System.out.println(new Date().toString() + " ServiceDiscovery.lookupService(" + service
                + "): got " + answers.size() + " answers and error=" + failure[0]);
        for (SDAnswer sda : answers)
        {
            System.out.println("  " + sda);
        }
        if (failure[0] != null)
        {
            return null;
        }
        else
        {
            return answers.toArray(new SDAnswer[answers.size()]);
        }
    }
    
    /**
     * Probes whether the mDNS port can be bound. The socket is closed in finally, which runs even
     * after the return in try.
     */
    private static boolean canOpenMDNSSocket()
    {
        MulticastSocket s = null;
        try
        {
            // A MulticastSocket enables address reuse before binding, so this can succeed while
            // another mDNS responder holds the port.
            s = new MulticastSocket(5353);
            return s.isBound();
        }
        catch (IOException e)
        {
            return false;
        }
        finally
        {
            if (s != null)
            {
                s.close();
            }
        }
    }
    
    private static final String AVAHI_DAEMON_SOCKET = "/run/avahi-daemon/socket";
    
    /**
     * @return an implementation of ServiceDiscovery that is running on the local machine and is doing mDNS queries either
     * using a raw socket or by using the Avahi daemon
     */
    public static ServiceDiscovery getSDClient() throws UnknownServiceException
    {
        // Only the socket file's existence is checked, not whether the daemon answers; when it
        // exists, Avahi is preferred over raw queries.
        File avahiSocketName = new File(AVAHI_DAEMON_SOCKET);
        if (avahiSocketName.exists())
        {
            return new AvahiClient();
        }
        else if (canOpenMDNSSocket())
        {
            return new RawMDNSClient();
        }
        else
        {
            // Thrown when neither backend is usable; each helper turns it into setFailure or a
            // null return.
            throw new UnknownServiceException("couldn't find a means to make ServiceDiscovery queries");
        }
    }
    
    /**
     * Backend that parses avahi-browse output into answers, one answer per "=" (resolved) line
     * together with the indented detail lines after it.
     */
    private static class AvahiClient extends ServiceDiscovery
    {
        AvahiClient()
        {
        }

        @Override
        public void browse(String serviceType, SDCallback callback)
        {
            System.out.println(new Date().toString() + ' ' + getClass().getSimpleName()
                    + ".browse(" + serviceType + ')');
            // use avahi-browse(1) tool to get the results of a query
            String[] cmd = new String[] { "avahi-browse", "-tr", serviceType };
            Process p = null;
            try
            {
                p = Runtime.getRuntime().exec(cmd);
                NonshareableBufferedDataInputStream is = new NonshareableBufferedDataInputStream(
                        p.getInputStream());
                String line;
                SDAnswer currentAnswer = null;
                while ((line = is.readUTF8Line()) != null)
                {
                    if (line.startsWith("+") || line.startsWith("-"))
                    {
                        // "+" (new) and "-" (removed) lines carry no details, so they only flush a
                        // pending answer.
                        if (currentAnswer != null)
                        {
                            callback.addAnswer(currentAnswer);
                            currentAnswer = null;
                        }
                    }
                    else if (line.startsWith("="))
                    {
                        if (currentAnswer != null)
                        {
                            callback.addAnswer(currentAnswer);
                        }
                        currentAnswer = new SDAnswer();
                        // For "=  eth0 IPv4 My Service   _http._tcp   local", the split gives "=",
                        // "eth0", "IPv4" and "My Service   _http._tcp   local"; the two last-space
                        // cuts below drop "local" and then yield the type "_http._tcp" and the
                        // name "My Service".
                        String[] tokens = line.trim().split("\\s+", 4);
                        currentAnswer.protocol = Protocol.valueOf(tokens[2]);
                        int lastDelim = tokens[3].trim().lastIndexOf(' ');
                        String tmp = tokens[3].substring(0, lastDelim).trim();
                        lastDelim = tmp.lastIndexOf(' ');
                        currentAnswer.name = tmp.substring(0, lastDelim).trim();
                        currentAnswer.serviceType = tmp.substring(lastDelim + 1).trim();
                    }
                    else if (line.startsWith(" "))
                    {
                        if (currentAnswer != null)
                        {
                            int pos;
                            if ((pos = line.indexOf("hostname =")) > 0)
                            {
                                pos = line.indexOf('[', pos + 1);
                                int pos2 = line.indexOf(']', pos + 1);
                                currentAnswer.hostname = line.substring(pos + 1, pos2);
                            }
                            else if ((pos = line.indexOf("address =")) > 0)
                            {
                                pos = line.indexOf('[', pos + 1);
                                int pos2 = line.indexOf(']', pos + 1);
                                currentAnswer.address = line.substring(pos + 1, pos2);
                            }
                            else if ((pos = line.indexOf("port =")) > 0)
                            {
                                pos = line.indexOf('[', pos + 1);
                                int pos2 = line.indexOf(']', pos + 1);
                                currentAnswer.port = Integer.parseInt(line.substring(pos + 1,
                                        pos2).trim());
                            }
                        }
                    }
                }
                // The last answer has no following "=", "+" or "-" line to flush it, so it is
                // delivered here.
                if (currentAnswer != null)
                {
                    callback.addAnswer(currentAnswer);
                }
                callback.done();
            }
            catch (IOException e)
            {
                // An IOException is reported through setError in place of done.
                callback.setError(e);
            }
            if (p != null)
            {
                // The process is destroyed after normal completion or an IOException.
                p.destroy();
            }
        }

        @Override
        public void lookup(String serviceType, final SDCallback callback)
        {
            System.out.println(new Date().toString() + ' ' + getClass().getSimpleName()
                    + ".lookup(" + serviceType + ')');
            // browse the service type and then use the requested instance name to pick out the record of interest
            int delim = serviceType.indexOf('.');
            // "node1._http._tcp" splits at the first dot into instance "node1" and browse type
            // "_http._tcp".
            final String instanceName = serviceType.substring(0, delim);
            browse(serviceType.substring(delim + 1), new SDCallback()
            {
                @Override
                public void addAnswer(SDAnswer answer)
                {
                    if (answer.name.equals(instanceName))
                    {
                        // Each matching browse result is forwarded, so one lookup can yield
                        // several answers, for example one per address family.
                        callback.addAnswer(answer);
                    }
                }
                
                @Override
                public void done()
                {
                    callback.done();
                }
                
                @Override
                public void setError(Throwable t)
                {
                    callback.setError(t);
                }
            });
        }

        @Override
        public void close() throws IOException
        {
        }
    }
    
    /**
     * Asks the mDNS group itself, in DNS messages made and read with dnsjava. A query goes out
     * from a port of its own, so responders answer it directly ("legacy unicast", RFC 6762
     * section 6.7).
     */
    private static class RawMDNSClient extends ServiceDiscovery
    {
        /** where queries are sent: the IPv4 mDNS group */
        InetSocketAddress group = new InetSocketAddress("224.0.0.251", 5353);
        /** how long answers are awaited, in ms: half a DNS resolver's default 10 s */
        int timeout = 5000;
        
        /**
         * The group address and timeout are fixed per instance and used by every query.
         */
        RawMDNSClient()
        {
        }
        
        /**
         * Sends one query and gathers the records of its name and type from the answers that
         * arrive before the timeout.
         *
         * @param firstOnly true to stop at the first answer that holds such a record
         */
        Record[] query(Name name, int type, boolean firstOnly) throws IOException
        {
            // An unbound DatagramSocket takes a free ephemeral port, so replies come back to this
            // socket rather than to port 5353.
            DatagramSocket socket = new DatagramSocket();
            try
            {
                // A single question for name and type in class IN, serialized to wire format.
                byte[] query = Message.newQuery(Record.newRecord(name, type, DClass.IN)).toWire();
                socket.send(new DatagramPacket(query, query.length, group));
                ArrayList<Record> records = new ArrayList<Record>();
                byte[] buf = new byte[9000];
                // One deadline covers the whole wait; if a reply arrives after 1200 ms, the next
                // receive is limited to the remaining 3800 ms.
                long end = System.currentTimeMillis() + timeout;
                long left;
                // left must be positive because a socket timeout of 0 would block forever; with
                // firstOnly, the loop stops once one matching record is held.
                while ((left = end - System.currentTimeMillis()) > 0 && !(firstOnly && records.size() > 0))
                {
                    socket.setSoTimeout((int)left);
                    DatagramPacket reply = new DatagramPacket(buf, buf.length);
                    try
                    {
                        socket.receive(reply);
                    }
                    catch (SocketTimeoutException e)
                    {
                        // A receive timeout means the deadline has passed, so collection stops.
                        break;
                    }
                    try
                    {
                        // Only the received length is parsed, so bytes left in buf by a longer
                        // earlier reply are ignored. Records must match the asked name and type,
                        // and Record equality drops one already held, such as the same PTR sent by
                        // two responders.
                        for (Record r : new Message(Arrays.copyOf(buf, reply.getLength())).getSection(Section.ANSWER))
                        {
                            if (r.getType() == type && r.getName().equals(name) && !records.contains(r))
                            {
                                records.add(r);
                            }
                        }
                    }
                    catch (IOException e)
                    {
                        // not a DNS message: skip it
                    }
                }
                // An empty array means no responder answered in time.
                return records.toArray(new Record[records.size()]);
            }
            finally
            {
                // Closed on every exit path, including send failures.
                socket.close();
            }
        }
        
        @Override
        public void browse(String serviceType, SDCallback callback)
        {
            System.out.println(new Date().toString() + ' ' + getClass().getSimpleName()
                    + ".browse(" + serviceType + ')');
            // "_http._tcp" becomes the fully qualified "_http._tcp.local.".
            String queryName = serviceType + ".local.";
            Record[] answer;
            try
            {
                // firstOnly is false, so browse always waits out the full timeout to gather every
                // responder's PTR records.
                answer = query(Name.fromConstantString(queryName), Type.PTR, false);
            }
            catch (IOException e)
            {
                callback.setError(e);
                return;
            }
            // No answer ends with done and zero answers.
            if (answer != null)
            {
                for (Record r : answer)
                {
                    // query keeps only PTR-type records, so this cast check passes for each of
                    // them.
                    if (r instanceof PTRRecord)
                    {
                        PTRRecord ptr = (PTRRecord)r;
                        SDAnswer sdAnswer = new SDAnswer();
                        sdAnswer.serviceType = serviceType;
                        // A PTR gives no address, so IPv4 is assumed; these answers always pass
                        // the IPv4-forced filter.
                        sdAnswer.protocol = Protocol.IPv4;
                        // the target's first label is the instance: "node1._http._tcp.local." gives
                        // "node1" (unescaped, so a name may hold spaces)
                        byte[] label = ptr.getTarget().getLabel(0);
                        // A label is stored with its length in the first byte, so the text starts
                        // at offset 1 and the length is read unsigned.
                        sdAnswer.name = new String(label, 1, label[0] & 0xff, StandardCharsets.UTF_8);
                        callback.addAnswer(sdAnswer);
                    }
                }
            }
            callback.done();
        }

        @Override
        public void lookup(String serviceType, SDCallback callback)
        {
            System.out.println(new Date().toString() + ' ' + getClass().getSimpleName()
                    + ".lookup(" + serviceType + ')');
            String queryName = serviceType + ".local.";
            Record[] answer;
            try
            {
                // firstOnly is true, so the query returns as soon as one reply holds the
                // instance's SRV record.
                answer = query(Name.fromConstantString(queryName), Type.SRV, true);
            }
            catch (IOException e)
            {
                callback.setError(e);
                return;
            }
            if (answer != null)
            {
                for (Record r : answer)
                {
                    if (r instanceof SRVRecord)
                    {
                        SRVRecord srv = (SRVRecord)r;
                        SDAnswer sdAnswer = new SDAnswer();
                        sdAnswer.serviceType = serviceType;
                        sdAnswer.protocol = Protocol.IPv4;
                        sdAnswer.name = srv.getName().toString();
                        int delim = sdAnswer.name.indexOf('.');
                        // "node1._http._tcp.local." is cut at its first dot to "node1".
                        sdAnswer.name = sdAnswer.name.substring(0, delim);
                        // without the final dot, which the system resolver does not accept
                        sdAnswer.hostname = srv.getTarget().toString(true);
                        try
                        {
                            // The target is resolved through the system resolver; on failure,
                            // address stays null and protocol stays IPv4.
                            InetAddress address = InetAddress.getByName(sdAnswer.hostname);
                            sdAnswer.address = address.getHostAddress();
                            // The protocol is reset to match the resolved address family.
                            sdAnswer.protocol = address instanceof Inet4Address ? Protocol.IPv4 : Protocol.IPv6;
                        }
                        catch (UnknownHostException e)
                        {
                            e.printStackTrace(System.out);
                        }
                        sdAnswer.port = srv.getPort();
                        callback.addAnswer(sdAnswer);
                    }
                }
            }
            // done is called even when no SRV record came back, giving zero answers rather than an
            // error.
            callback.done();
        }

        /**
         * The socket is opened and closed inside each query, so nothing is left to release.
         */
        @Override
        public void close() throws IOException
        {
        }
    }
}
