package org.belbera.yaac.osm;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The snapshot an OSM tile set was made from: the last changeset of the imported data (its ID, user and
 * time), or the time stamp of the whole file. It is stored as the file <code>changeset</code> in the
 * tile root, so a local tile set can be compared with the tile server's.
 * <p>
 * Record form: structure version (int); flags (short); ID (int); user, uid and time stamp (modified
 * UTF-8, empty if unknown).
 */
public class ChangeSet
{
    /** user ID of the changeset's author */
    public String uid;
    /** closing (or creation) time of the changeset, or the time stamp of the OSM file */
    public String timestamp;
    /** changeset ID */
    public int id;
    /** flag bits; 0x1000 means a changeset element was seen */
    public short flags;
    /** user name of the changeset's author */
    public String user;
    /** version of the tile file layout the tile set was written with */
    public int yaacStructureVersion;

    /**
     * Create an empty ChangeSet.
     */
    public ChangeSet()
    {
        super();
    }

    /**
     * Read a ChangeSet record, such as the one fetched from the tile server.
     *
     * @param in where to read
     * @return the ChangeSet
     * @throws IOException if reading fails
     */
    public static ChangeSet read(DataInput in) throws IOException
    {
        final ChangeSet changeSet = new ChangeSet();
        changeSet.yaacStructureVersion = in.readInt();
        changeSet.flags = in.readShort();
        changeSet.id = in.readInt();
        changeSet.user = in.readUTF();
        changeSet.uid = in.readUTF();
        changeSet.timestamp = in.readUTF();
        return changeSet;
    }

    /**
     * Write this ChangeSet as one record.
     *
     * @param out where to write
     * @throws IOException if writing fails
     */
    public void write(DataOutput out) throws IOException
    {
        out.writeInt(yaacStructureVersion);
        out.writeShort(flags);
        out.writeInt(id);
        out.writeUTF((user != null) ? user : "");
        out.writeUTF((uid != null) ? uid : "");
        out.writeUTF((timestamp != null) ? timestamp : "");
    }
}
