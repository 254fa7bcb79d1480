package org.belbera.aprs;

import org.belbera.ax25.AX25Frame;
import org.belbera.ax25.AX25Stack;

/**
 * Entry points of the APRS layer: decoding the information field of a received frame into the
 * matching kind of Message, and registering for the decoded messages.
 */
public final class APRSStack
{
    private APRSStack()
    {
    }

    /**
     * Register a listener for every decoded APRS packet, live and played back.
     *
     * @param l the listener
     */
    public static void addAprsMessageListener(AprsMessageListener l)
    {
        AX25Stack.getInstance().addAprsMessageListener(l);
    }

    /**
     * Decode the information field of an APRS frame. The message's frame, originating callsign
     * (the inner source of a third-party packet) and reception time are set. A malformed packet
     * of a known data type gives a plain Message that is marked invalid.
     *
     * @param f the frame
     * @return the decoded message, or null if the frame is not APRS (PID other than 0xF0, or
     *         an empty information field)
     */
    public static Message decodeAPRS(AX25Frame f)
    {
        if ((byte) 0xF0 != f.pid || null == f.body || 0 == f.body.length)
        {
            return null;
        }
        long rcptTime = (0 != f.rcptTime) ? f.rcptTime : System.currentTimeMillis();
        String body = new String(f.body, Message.UTF8);
        String dest = (null != f.dest) ? f.dest.getBaseCallsign() : "";
        String source = (null != f.sender) ? f.sender.toString() : null;
        String thirdParty = null;
        // unwrap third-party packets "}SRC>DEST,PATH:body", possibly nested
        while (body.length() > 1 && '}' == body.charAt(0))
        {
            int colon = body.indexOf(':');
            int gt = body.indexOf('>');
            if (colon < 0 || gt < 2 || gt > colon)
            {
                break;
            }
            thirdParty = body.substring(1, colon);
            source = body.substring(1, gt);
            int comma = thirdParty.indexOf(',');
            dest = thirdParty.substring(gt, (comma > gt) ? comma : thirdParty.length());
            body = body.substring(colon + 1);
        }
        if (body.isEmpty())
        {
            return null;
        }
        Message msg = decodeBody(body, dest, rcptTime);
        msg.setAx25Frame(f);
        msg.originatingCallsign = source;
        msg.thirdParty = thirdParty;
        return msg;
    }

    /**
     * Decode an information field by its data type identifier.
     *
     * @param body the information field
     * @param dest the destination callsign (it carries part of a Mic-E position)
     * @param rcptTime when the packet was received, in milliseconds since the epoch
     * @return the decoded message
     */
    private static Message decodeBody(String body, String dest, long rcptTime)
    {
        char type = body.charAt(0);
        try
        {
            switch (type)
            {
            case '!':
            case '=':
            case '/':
            case '@':
                return new PositionMessage(body, rcptTime);
            case '`':
            case '\'':
            case '\u001c':
            case '\u001d':
                return new MicE(dest, body, rcptTime);
            case ';':
            case ')':
                return new ObjectReport(body, rcptTime);
            case ':':
                return new MessageMessage(body, rcptTime);
            case '?':
                return new Query(body, rcptTime);
            case '_':
                return new PositionlessWeatherReport(body, 1, rcptTime);
            case '[':
                return new MaidenheadLocatorBeacon(body, rcptTime);
            default:
                // a '!' position may follow up to 40 characters of other text
                int bang = body.indexOf('!');
                if (bang > 0 && bang < 40)
                {
                    try
                    {
                        return new PositionMessage(body, bang, rcptTime);
                    }
                    catch (IllegalArgumentException | IndexOutOfBoundsException e)
                    {
                        // just text with a '!' in it
                    }
                }
                return new Message(type, body.substring(1), rcptTime);
            }
        }
        catch (IllegalArgumentException | IndexOutOfBoundsException e)
        {
            Message invalid = new Message(type, body.substring(1), rcptTime);
            invalid.setInvalid(true);
            return invalid;
        }
    }
}
