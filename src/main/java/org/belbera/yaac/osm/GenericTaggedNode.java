package org.belbera.yaac.osm;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.belbera.util.WeightUnit;

/**
 * Common part of the OpenStreetMap records (Node, Way and Relation): the decoded tag values and the
 * flag bits.
 * <p>
 * Tag values are held in <code>decodedtagArray</code>, indexed by the ordinal of their
 * {@link OSMLayerEnum} slot. In a record file they are stored as an int whose bit <i>n</i> is set when
 * slot <i>n</i> holds a value, followed by each value in slot order: one byte naming its type and then
 * the value itself (a String in modified UTF-8, a Byte, a Short, a Weight as float magnitude and unit
 * name, or an enum constant as one byte holding its ordinal).
 * <p>
 * Flag bits: 1 area, 2 building, 4 water, 0x10 bridge, 0x40 vertices reversed, 0x80 stored reversed,
 * 0x200 island, 0x400 inactive (disused or abandoned), 0x1000 has an ID, 0x2000 area from natural or
 * land use, 0x4000 the ID needs a long, 0x8000 fixme.
 */
public abstract class GenericTaggedNode
{
    private static final int TAG_STRING = 0;
    private static final int TAG_BYTE = 1;
    private static final int TAG_SHORT = 2;
    private static final int TAG_WEIGHT = 3;
    private static final int TAG_WAYTYPE = 4;
    private static final int TAG_AMENITYTYPE = 5;
    private static final int TAG_RELIGION = 6;
    private static final int TAG_PLACE = 7;
    private static final int TAG_NATURAL = 8;
    private static final int TAG_LANDUSE = 9;
    private static final int TAG_BORDERTYPE = 10;

    private static final AmenityType[] AMENITY_TYPES = AmenityType.values();
    private static final Religion[] RELIGIONS = Religion.values();
    private static final Place[] PLACES = Place.values();
    private static final Natural[] NATURALS = Natural.values();
    private static final LandUse[] LAND_USES = LandUse.values();
    private static final BorderType[] BORDER_TYPES = BorderType.values();

    /** decoded tag values indexed by OSMLayerEnum ordinal (ORDINAL_MAX long), or null if none */
    public Object[] decodedtagArray;
    /** flag bits, see the class description */
    public short flags;

    /**
     * Get the OpenStreetMap ID of this record.
     *
     * @return the ID
     */
    public abstract long getId();

    /**
     * Tell whether any tag slot holds a value.
     *
     * @return true if at least one decoded tag value is present
     */
    public boolean hasDecodedTags()
    {
        final Object[] tags = decodedtagArray;
        if (tags != null)
        {
            for (Object tag : tags)
            {
                if (tag != null)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Make sure this record has a tag array of ORDINAL_MAX slots.
     */
    public void ensureElementHasTagArray()
    {
        if (decodedtagArray == null)
        {
            decodedtagArray = new Object[OSMLayerEnum.ORDINAL_MAX];
        }
    }

    /**
     * Write the decoded tag values in record-file form.
     *
     * @param out where to write
     * @throws IOException if writing fails, or a value is of a type that has no file form
     */
    protected final void writeTags(DataOutput out) throws IOException
    {
        final Object[] tags = decodedtagArray;
        int mask = 0;
        if (tags != null)
        {
            for (int i = Math.min(tags.length, 32) - 1; i >= 0; i--)
            {
                if (tags[i] != null)
                {
                    mask |= 1 << i;
                }
            }
        }
        out.writeInt(mask);
        for (int i = 0; mask != 0; i++, mask >>>= 1)
        {
            if ((mask & 1) != 0)
            {
                writeTagValue(out, tags[i]);
            }
        }
    }

    private static void writeTagValue(DataOutput out, Object value) throws IOException
    {
        if (value instanceof String)
        {
            out.writeByte(TAG_STRING);
            out.writeUTF((String)value);
        }
        else if (value instanceof Byte)
        {
            out.writeByte(TAG_BYTE);
            out.writeByte(((Byte)value).byteValue());
        }
        else if (value instanceof Short)
        {
            out.writeByte(TAG_SHORT);
            out.writeShort(((Short)value).shortValue());
        }
        else if (value instanceof Weight)
        {
            out.writeByte(TAG_WEIGHT);
            out.writeFloat(((Weight)value).getMagnitude());
            out.writeUTF(((Weight)value).getUnit().name());
        }
        else if (value instanceof WayType)
        {
            writeEnum(out, TAG_WAYTYPE, (Enum<?>)value);
        }
        else if (value instanceof AmenityType)
        {
            writeEnum(out, TAG_AMENITYTYPE, (Enum<?>)value);
        }
        else if (value instanceof Religion)
        {
            writeEnum(out, TAG_RELIGION, (Enum<?>)value);
        }
        else if (value instanceof Place)
        {
            writeEnum(out, TAG_PLACE, (Enum<?>)value);
        }
        else if (value instanceof Natural)
        {
            writeEnum(out, TAG_NATURAL, (Enum<?>)value);
        }
        else if (value instanceof LandUse)
        {
            writeEnum(out, TAG_LANDUSE, (Enum<?>)value);
        }
        else if (value instanceof BorderType)
        {
            writeEnum(out, TAG_BORDERTYPE, (Enum<?>)value);
        }
        else
        {
            throw new IOException("tag value of unsupported " + value.getClass().getName() + ": " + value);
        }
    }

    private static void writeEnum(DataOutput out, int typeCode, Enum<?> value) throws IOException
    {
        out.writeByte(typeCode);
        out.writeByte(value.ordinal());
    }

    /**
     * Read tag values written by {@link #writeTags(DataOutput)}. An existing tag array is reused
     * (cleared first); otherwise one is allocated only when there are values.
     *
     * @param in where to read
     * @throws IOException if reading fails or the data is not a tag set
     */
    protected final void readTags(DataInput in) throws IOException
    {
        int mask = in.readInt();
        Object[] tags = decodedtagArray;
        if (tags != null)
        {
            Arrays.fill(tags, null);
        }
        else if (mask != 0)
        {
            tags = decodedtagArray = new Object[OSMLayerEnum.ORDINAL_MAX];
        }
        for (int i = 0; mask != 0; i++, mask >>>= 1)
        {
            if ((mask & 1) != 0)
            {
                if (i >= tags.length)
                {
                    throw new IOException("tag slot " + i + " beyond " + tags.length + " slots");
                }
                tags[i] = readTagValue(in);
            }
        }
    }

    private static Object readTagValue(DataInput in) throws IOException
    {
        final int typeCode = in.readUnsignedByte();
        switch (typeCode)
        {
        case TAG_STRING:
            return in.readUTF();
        case TAG_BYTE:
            return Byte.valueOf(in.readByte());
        case TAG_SHORT:
            return Short.valueOf(in.readShort());
        case TAG_WEIGHT:
            final float magnitude = in.readFloat();
            try
            {
                return new Weight(magnitude, WeightUnit.valueOf(in.readUTF()));
            }
            catch (IllegalArgumentException e)
            {
                throw new IOException("unknown weight unit", e);
            }
        case TAG_WAYTYPE:
            return readEnum(in, WayType.nonClonedValues());
        case TAG_AMENITYTYPE:
            return readEnum(in, AMENITY_TYPES);
        case TAG_RELIGION:
            return readEnum(in, RELIGIONS);
        case TAG_PLACE:
            return readEnum(in, PLACES);
        case TAG_NATURAL:
            return readEnum(in, NATURALS);
        case TAG_LANDUSE:
            return readEnum(in, LAND_USES);
        case TAG_BORDERTYPE:
            return readEnum(in, BORDER_TYPES);
        default:
            throw new IOException("unknown tag value type " + typeCode);
        }
    }

    private static Object readEnum(DataInput in, Enum<?>[] values) throws IOException
    {
        final int ordinal = in.readUnsignedByte();
        if (ordinal >= values.length)
        {
            throw new IOException("ordinal " + ordinal + " out of range for " + values.getClass().getComponentType().getSimpleName());
        }
        return values[ordinal];
    }

    /**
     * Describe the tag values, for log messages.
     *
     * @return the non-null tag values with their slot names
     */
    protected final String tagsToString()
    {
        final StringBuilder b = new StringBuilder().append('[');
        final Object[] tags = decodedtagArray;
        if (tags != null)
        {
            final OSMLayerEnum[] slots = OSMLayerEnum.nonClonedValues();
            for (int i = 0; i < tags.length; i++)
            {
                if (tags[i] != null)
                {
                    if (b.length() > 1)
                    {
                        b.append(',');
                    }
                    b.append((i < slots.length) ? slots[i].name() : Integer.toString(i)).append('=').append(tags[i]);
                }
            }
        }
        return b.append(']').toString();
    }
}
