package org.belbera.yaac.osm;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * A tagged OpenStreetMap point (a point of interest), with its position in millionths of a degree.
 * <p>
 * Record form: flags (short); the ID, if flag 0x1000 is set, as a long if flag 0x4000 is also set and
 * as an int otherwise; latitude (int); longitude (int); the tag values (see GenericTaggedNode).
 */
public class Node extends GenericTaggedNode implements Comparable<Node>
{
    /** OpenStreetMap ID */
    public long id;
    /** latitude in millionths of a degree */
    public int latitude;
    /** longitude in millionths of a degree */
    public int longitude;

    /**
     * Create an empty Node.
     */
    public Node()
    {
        super();
    }

    /**
     * Read one Node record.
     *
     * @param in where to read
     * @return the Node
     * @throws IOException if reading fails; EOFException at the end of the data
     */
    public static Node read(DataInput in) throws IOException
    {
        final Node node = new Node();
        node.reread(in);
        return node;
    }

    /**
     * Fill this Node from the next record, reusing its tag array if it has one.
     *
     * @param in where to read
     * @throws IOException if reading fails; EOFException at the end of the data
     */
    public void reread(DataInput in) throws IOException
    {
        flags = in.readShort();
        if ((flags & 0x1000) != 0)
        {
            id = ((flags & 0x4000) != 0) ? in.readLong() : in.readInt();
        }
        else
        {
            id = 0L;
        }
        latitude = in.readInt();
        longitude = in.readInt();
        readTags(in);
    }

    /**
     * Write this Node as one record.
     *
     * @param out where to write
     * @throws IOException if writing fails
     */
    public void write(DataOutput out) throws IOException
    {
        out.writeShort(flags);
        if ((flags & 0x1000) != 0)
        {
            if ((flags & 0x4000) != 0)
            {
                out.writeLong(id);
            }
            else
            {
                out.writeInt((int)id);
            }
        }
        out.writeInt(latitude);
        out.writeInt(longitude);
        writeTags(out);
    }

    /**
     * Copy this Node, including its own copy of the tag array.
     *
     * @return the copy
     */
    public Node dup()
    {
        final Node node = new Node();
        node.id = id;
        node.latitude = latitude;
        node.longitude = longitude;
        node.flags = flags;
        if (decodedtagArray != null)
        {
            node.decodedtagArray = Arrays.copyOf(decodedtagArray, decodedtagArray.length);
        }
        return node;
    }

    @Override
    public long getId()
    {
        return id;
    }

    /**
     * Order Nodes south to north, then west to east, then by ID.
     */
    @Override
    public int compareTo(Node o)
    {
        if (latitude != o.latitude)
        {
            return (latitude < o.latitude) ? -1 : 1;
        }
        if (longitude != o.longitude)
        {
            return (longitude < o.longitude) ? -1 : 1;
        }
        return Long.compare(id, o.id);
    }

    @Override
    public String toString()
    {
        return "Node#" + id + '(' + latitude + ',' + longitude + ",flags=0x" + Integer.toHexString(flags & 0xFFFF) + ')' + tagsToString();
    }
}
