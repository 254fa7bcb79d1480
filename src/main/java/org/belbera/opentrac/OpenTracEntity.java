package org.belbera.opentrac;

import java.util.ArrayList;

/**
 * One entity (station, vehicle, object ...) described by an OpenTRAC packet, with the
 * elements that describe it.
 */
public class OpenTracEntity
{
    /** element type of an entity identifier */
    static final int TYPE_ENTITY_ID = 0x00;

    private final String callsign;
    private final int ssid;
    private final int entityNumber;
    final ArrayList<OpenTracElement> elements = new ArrayList<OpenTracElement>();

    /**
     * Create an entity.
     *
     * @param callsign base callsign of the station sending for the entity
     * @param ssid SSID of that station
     * @param entityNumber number of the entity at that station, 0 for the station itself
     */
    OpenTracEntity(String callsign, int ssid, int entityNumber)
    {
        this.callsign = callsign;
        this.ssid = ssid;
        this.entityNumber = entityNumber;
    }

    /**
     * Create an entity from the data of an entity identifier element: a 6-character callsign
     * padded with spaces, the SSID byte, a 16-bit sequence number and an optional entity number
     * of one or two bytes.
     *
     * @param buf buffer holding the packet
     * @param off offset of the element data in buf
     * @param len number of data bytes
     * @return the entity
     * @throws IllegalArgumentException if the element is too short
     */
    static OpenTracEntity decode(byte[] buf, int off, int len)
    {
        if (len < 7)
        {
            throw new IllegalArgumentException("OpenTRAC entity ID too short: " + len + " bytes");
        }
        StringBuilder b = new StringBuilder(6);
        for (int i = 0; i < 6; i++)
        {
            b.append((char) (buf[off + i] & 0x7F));
        }
        int entityNumber = 0;
        for (int i = 9; i < len; i++)
        {
            entityNumber = (entityNumber << 8) | (buf[off + i] & 0xFF);
        }
        return new OpenTracEntity(b.toString().trim(), buf[off + 6] & 0x0F, entityNumber);
    }

    /**
     * Get the first element of a type.
     *
     * @param elementType the element type number
     * @return the element, or null if the entity has none of that type
     */
    public OpenTracElement getMatchingElement(int elementType)
    {
        for (OpenTracElement e : elements)
        {
            if (e.elementType == elementType)
            {
                return e;
            }
        }
        return null;
    }

    /**
     * Get the entity's name: CALL[-SSID], followed by ":" and the entity number when that is
     * not 0.
     *
     * @return the entity name
     */
    public String getEntityName()
    {
        StringBuilder b = new StringBuilder(callsign);
        if (ssid != 0)
        {
            b.append('-').append(ssid);
        }
        if (entityNumber != 0)
        {
            b.append(':').append(entityNumber);
        }
        return b.toString();
    }
}
