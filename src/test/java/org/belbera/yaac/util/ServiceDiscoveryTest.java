package org.belbera.yaac.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * The multicast DNS client browses and looks up services against answers from a stand-in
 * responder on 127.0.0.1 (DNS messages built with dnsjava).
 */
public class ServiceDiscoveryTest
{
    private static final Name TYPE = Name.fromConstantString("_kiss-tnc._tcp.local.");
    private static final Name DIREWOLF = Name.fromConstantString("Dire Wolf._kiss-tnc._tcp.local.");
    private static final Name BACKUP = Name.fromConstantString("backup._kiss-tnc._tcp.local.");

    private DatagramSocket responder;
    private ServiceDiscovery sd;

    /** Answers PTR queries for the KISS type and SRV queries for "backup"; others get no record. */
    @Before
    public void startResponder() throws Exception
    {
        // Port 0 lets the system pick a free port; its address later becomes the client's group.
        responder = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        final Thread t = new Thread(() -> {
            // One buffer is reused for every packet, and copyOf passes the parser only the bytes
            // of the current one.
            final byte[] buf = new byte[1500];
            try
            {
                while (true)
                {
                    final DatagramPacket p = new DatagramPacket(buf, buf.length);
                    responder.receive(p);
                    final Message query = new Message(Arrays.copyOf(buf, p.getLength()));
                    final Record q = query.getQuestion();
                    // The reply copies the query ID so the client can match it. QR marks a
                    // response and AA an authoritative answer.
                    final Message reply = new Message(query.getHeader().getID());
                    reply.getHeader().setFlag(Flags.QR);
                    reply.getHeader().setFlag(Flags.AA);
                    // The question is echoed in the reply. Queries other than the two cases below
                    // get the question alone, with no answer record.
                    reply.addRecord(q, Section.QUESTION);
                    if (q.getType() == Type.PTR && q.getName().equals(TYPE))
                    {
                        // The PTR query for the KISS type lists two instances, each with a TTL of
                        // 120.
                        reply.addRecord(new PTRRecord(TYPE, DClass.IN, 120, DIREWOLF), Section.ANSWER);
                        reply.addRecord(new PTRRecord(TYPE, DClass.IN, 120, BACKUP), Section.ANSWER);
                    }
                    else if (q.getType() == Type.SRV && q.getName().equals(BACKUP))
                    {
                        // SRV fields: priority 0, weight 0, port 8001, target localhost.
                        reply.addRecord(new SRVRecord(BACKUP, DClass.IN, 120, 0, 0, 8001,
                            Name.fromConstantString("localhost.")), Section.ANSWER);
                    }
                    final byte[] out = reply.toWire();
                    // Each reply goes back to the address the query came from.
                    responder.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
                }
            }
            catch (Exception closed)
            {
                // socket closed at the end of the test
            }
        });
        // A daemon thread blocked in receive does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        // The nested class is found by its binary name with $, and its no-argument constructor is
        // opened for use.
        final Class<?> c = Class.forName(ServiceDiscovery.class.getName() + "$RawMDNSClient");
        final Constructor<?> ctor = c.getDeclaredConstructor();
        ctor.setAccessible(true);
        sd = (ServiceDiscovery)ctor.newInstance();
        set(c, "group", responder.getLocalSocketAddress());
        set(c, "timeout", 1000);
    }

    /**
     * Sets the named field of class c on the client built above.
     */
    private void set(Class<?> c, String name, Object value) throws Exception
    {
        final Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(sd, value);
    }

    @After
    public void stopResponder()
    {
        responder.close();
    }

    /** collects what a query delivers */
    private static class Collector implements ServiceDiscovery.SDCallback
    {
        final List<ServiceDiscovery.SDAnswer> answers = new ArrayList<ServiceDiscovery.SDAnswer>();
        boolean done;

        @Override
        public void addAnswer(ServiceDiscovery.SDAnswer answer)
        {
            answers.add(answer);
        }

        @Override
        public void done()
        {
            done = true;
        }

        @Override
        public void setError(Throwable t)
        {
            // A reported error is thrown as AssertionError from inside the client's callback,
            // which fails the test.
            throw new AssertionError(t);
        }
    }

    @Test
    public void browseAndLookupGiveInstancesHostAndPort()
    {
        final Collector browse = new Collector();
        sd.browse("_kiss-tnc._tcp", browse);
        final TreeSet<String> names = new TreeSet<String>();
        for (ServiceDiscovery.SDAnswer a : browse.answers)
        {
            // Names are instance labels with the type suffix removed, e.g. "Dire Wolf" from "Dire
            // Wolf._kiss-tnc._tcp.local.".
            names.add(a.name);
            assertEquals(ServiceDiscovery.Protocol.IPv4, a.protocol);
        }
        // TreeSet sorts by string order, where upper-case D comes before lower-case b, giving
        // "[Dire Wolf, backup]".
        assertEquals("[Dire Wolf, backup]", names.toString());
        assertTrue(browse.done);

        final Collector lookup = new Collector();
        sd.lookup("backup._kiss-tnc._tcp", lookup);
        assertEquals(1, lookup.answers.size());
        final ServiceDiscovery.SDAnswer a = lookup.answers.get(0);
        assertEquals("backup", a.name);
        // The responder sends no address record, yet the address must equal the loopback address;
        // the trailing dot of "localhost." is gone from the hostname.
        assertEquals("localhost", a.hostname);
        assertEquals(InetAddress.getLoopbackAddress().getHostAddress(), a.address);
        assertEquals(8001, a.port);
        assertTrue(lookup.done);
    }

    @Test
    public void noAnswerGivesEmptyList()
    {
        final Collector browse = new Collector();
        // No PTR answer comes for _agwpe, and browse must still call done with nothing collected.
        sd.browse("_agwpe._tcp", browse);
        assertTrue(browse.done);
        assertEquals(0, browse.answers.size());
    }
}
