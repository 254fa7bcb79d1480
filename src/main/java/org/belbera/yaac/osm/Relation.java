package org.belbera.yaac.osm;

import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * An OpenStreetMap Relation: a tagged, ordered list of members.
 * <p>
 * Record form: flags (short); the ID (int), if flag 0x1000 is set; the tag values (see
 * GenericTaggedNode); the member count (int); for each member its kind (one byte: 0 node, 1 way,
 * 2 relation, -1 anything else), its ID (long) and its role (modified UTF-8, empty if none).
 */
public class Relation extends GenericTaggedNode
{
    /** OpenStreetMap ID */
    public int id;
    /** the members, in order */
    public List<Member> memberList;

    /**
     * Create an empty Relation.
     */
    public Relation()
    {
        super();
    }

    /**
     * Write this Relation as one record.
     *
     * @param out where to write
     * @throws IOException if writing fails
     */
    public void write(DataOutput out) throws IOException
    {
        out.writeShort(flags);
        if ((flags & 0x1000) != 0)
        {
            out.writeInt(id);
        }
        writeTags(out);
        final List<Member> members = memberList;
        final int size = (members != null) ? members.size() : 0;
        out.writeInt(size);
        for (int i = 0; i < size; i++)
        {
            final Member member = members.get(i);
            final int kind;
            if ("node".equals(member.type))
            {
                kind = 0;
            }
            else if ("way".equals(member.type))
            {
                kind = 1;
            }
            else if ("relation".equals(member.type))
            {
                kind = 2;
            }
            else
            {
                kind = -1;
            }
            out.writeByte(kind);
            out.writeLong(member.ref);
            out.writeUTF((member.role != null) ? member.role : "");
        }
    }

    @Override
    public long getId()
    {
        return id;
    }

    @Override
    public String toString()
    {
        return "Relation#" + id + "(flags=0x" + Integer.toHexString(flags & 0xFFFF) + ',' +
               ((memberList != null) ? memberList.size() : 0) + " members)" + tagsToString();
    }
}
