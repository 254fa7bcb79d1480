package org.belbera.opentrac;

import java.util.ArrayList;

import org.belbera.ax25.AX25Frame;
import org.belbera.ax25.AX25Message;

/**
 * An OpenTRAC packet (AX.25 PID 0x77): a sequence of elements, each a header byte, the element
 * type and the element data. The header byte holds the data length in its low 7 bits; its high
 * bit set means the type takes 2 bytes (big-endian), else 1. An entity identifier element
 * (type 0x00) starts a new entity; elements before any entity identifier describe the sending
 * station itself.
 */
public class OpenTracMessage extends AX25Message
{
    /** the entities the packet describes, in packet order */
    public final ArrayList<OpenTracEntity> entities = new ArrayList<OpenTracEntity>();

    private OpenTracMessage()
    {
    }

    /**
     * Decode the information field of an OpenTRAC frame. The message's frame, originating
     * callsign and time are set.
     *
     * @param f the frame
     * @return the decoded message, or null if the frame is not OpenTRAC or cannot be decoded
     */
    public static OpenTracMessage decode(AX25Frame f)
    {
        if (0x77 != f.pid || null == f.body || 0 == f.body.length || null == f.sender)
        {
            return null;
        }
        OpenTracMessage msg = new OpenTracMessage();
        byte[] buf = f.body;
        OpenTracEntity entity = null;
        int pos = 0;
        try
        {
            while (pos < buf.length)
            {
                int header = buf[pos++] & 0xFF;
                int len = header & 0x7F;
                int type = buf[pos++] & 0xFF;
                if (0 != (header & 0x80))
                {
                    type = (type << 8) | (buf[pos++] & 0xFF);
                }
                if (pos + len > buf.length)
                {
                    return null;
                }
                if (OpenTracEntity.TYPE_ENTITY_ID == type)
                {
                    entity = OpenTracEntity.decode(buf, pos, len);
                    msg.entities.add(entity);
                }
                else
                {
                    if (null == entity)
                    {
                        entity = new OpenTracEntity(f.sender.getBaseCallsign(), f.sender.getSSID(), 0);
                        msg.entities.add(entity);
                    }
                    entity.elements.add(OpenTracElement.decode(type, buf, pos, len));
                }
                pos += len;
            }
        }
        catch (IllegalArgumentException | IndexOutOfBoundsException e)
        {
            return null;
        }
        msg.setAx25Frame(f);
        msg.originatingCallsign = f.sender.toString();
        if (0 != f.rcptTime)
        {
            msg.rcptTime = f.rcptTime;
            msg.timestamp = f.rcptTime;
        }
        return msg;
    }

    /**
     * Test whether any entity of the packet has a position.
     *
     * @return true if a position element is present
     */
    public boolean hasPosition()
    {
        return null != getMatchingElementOfAny(OpenTracPosition.TYPE);
    }

    /**
     * Test whether any entity of the packet has a weather observation.
     *
     * @return true if a weather observation element is present
     */
    @Override
    public boolean hasWeather()
    {
        return null != getMatchingElementOfAny(OpenTracWeatherObs.TYPE);
    }

    /**
     * Get the first element of a type of the packet's first entity.
     *
     * @param elementType the element type number
     * @return the element, or null if there is none
     */
    public OpenTracElement getMatchingElement(int elementType)
    {
        return entities.isEmpty() ? null : entities.get(0).getMatchingElement(elementType);
    }

    private OpenTracElement getMatchingElementOfAny(int elementType)
    {
        for (OpenTracEntity e : entities)
        {
            OpenTracElement element = e.getMatchingElement(elementType);
            if (null != element)
            {
                return element;
            }
        }
        return null;
    }
}
