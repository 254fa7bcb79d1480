/*
 * The tests feed hand-built frames to the shared AX25Stack singleton through consumeFrame. One
 * test checks which listeners receive APRS and non-APRS frames, and the other follows one link
 * through the connection map. Listeners and map entries persist in the singleton between tests.
 */
package org.belbera.ax25;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.belbera.aprs.AprsMessageListener;
import org.belbera.aprs.Message;
import org.junit.Test;

public class AX25StackTest
{
    private static AX25Frame frame(String src, String dst, int ctl, int pid, String body)
    {
        AX25Frame f = new AX25Frame();
        f.sender = new AX25Callsign(src);
        f.dest = new AX25Callsign(dst);
        f.ctl = ctl;
        f.pid = (byte) pid;
        f.body = body.getBytes(StandardCharsets.UTF_8);
        f.rcptTime = 1000L;
        return f;
    }

    @Test
    public void framesGoToTheMatchingListeners()
    {
        final List<Object> aprs = new ArrayList<Object>(), raw = new ArrayList<Object>();
        AprsMessageListener al = new AprsMessageListener()
        {
            public void aprsMessageReceived(Message msg)
            {
                aprs.add(msg);
            }
        };
        AX25Stack stack = AX25Stack.getInstance();
        stack.addAprsMessageListener(al);
        stack.addAX25FrameListener(new AX25FrameListener()
        {
            public void consumeAX25Frame(AX25Frame frame, Connector connector)
            {
                raw.add(frame);
            }
        });
        try
        {
            // A UI frame with PID 0xF0 is parsed into an APRS Message. That Message reaches APRS
            // listeners and is stored on the frame.
            AX25Frame status = frame("N0CALL-7", "APRS", 0x03, 0xF0, ">on the air");
            stack.consumeFrame(status);
            // PID 0xCF is not APRS, so this frame goes only to frame listeners. Because raw holds
            // just this frame, APRS frames are not passed to them.
            AX25Frame netrom = frame("N0CALL-7", "NODES", 0x03, 0xCF, "xyz");
            stack.consumeFrame(netrom);

            assertEquals(1, aprs.size());
            Message msg = (Message) aprs.get(0);
            assertSame(status, msg.getAx25Frame());
            assertSame(msg, status.parsedAX25Msg);
            assertEquals("N0CALL-7", msg.originatingCallsign);
            assertEquals(1, raw.size());
            assertSame(netrom, raw.get(0));
        }
        finally
        {
            // The listener is removed so the singleton does not call it in later tests.
            stack.removeAprsMessageListener(al);
        }
    }

    @Test
    public void connectedModeLinkIsFollowed()
    {
        AX25Stack stack = AX25Stack.getInstance();
        Map<AX25Callsign, Map<AX25Callsign, ConnState>> map = stack.getConnectionMap();
        AX25Callsign a = new AX25Callsign("K1ABC"), b = new AX25Callsign("W2XYZ-3");
        // With the poll or final bit 0x10 set, 0x3F is SABM, 0x73 is UA and 0x53 is DISC. State is
        // kept under the initiating station and then its peer, whichever side sends.
        stack.consumeFrame(frame("K1ABC", "W2XYZ-3", 0x3F, 0, "")); // SABM
        assertEquals(ConnState.AWAITING_CONNECTION, map.get(a).get(b));
        stack.consumeFrame(frame("W2XYZ-3", "K1ABC", 0x73, 0, "")); // UA
        assertEquals(ConnState.CONNECTED, map.get(a).get(b));
        stack.consumeFrame(frame("W2XYZ-3", "K1ABC", 0x53, 0, "")); // DISC from the other side
        assertEquals(ConnState.AWAITING_RELEASE, map.get(a).get(b));
        stack.consumeFrame(frame("K1ABC", "W2XYZ-3", 0x73, 0, "")); // UA
        // After the last UA, the entry for the initiating station is removed entirely.
        assertNull(map.get(a));
    }
}
