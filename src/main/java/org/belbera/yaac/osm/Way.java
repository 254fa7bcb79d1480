package org.belbera.yaac.osm;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * An OpenStreetMap Way: a line or area through a list of vertices in millionths of a degree, with its
 * bounding box.
 * <p>
 * Record form: flags (short); the ID (int), if flag 0x1000 is set; the vertex count (short, so at most
 * 32767 vertices); latitude and longitude (two ints) of each vertex; the tag values (see
 * GenericTaggedNode).
 */
public class Way extends GenericTaggedNode implements Comparable<Way>
{
    /** OpenStreetMap ID; negative for Ways built from a Relation */
    public int id;
    /** number of vertices in nodeLatLonList */
    public int numLatLonPairs;
    /** vertices as interleaved latitude, longitude pairs */
    public int[] nodeLatLonList = new int[16];
    /** southern edge of the bounding box */
    public int minLat = Integer.MAX_VALUE;
    /** western edge of the bounding box */
    public int minLon = Integer.MAX_VALUE;
    /** northern edge of the bounding box */
    public int maxLat = Integer.MIN_VALUE;
    /** eastern edge of the bounding box */
    public int maxLon = Integer.MIN_VALUE;
    /** true if this is the part of a longer Way that lies in one tile */
    public boolean isSegment;

    /**
     * Create an empty Way.
     */
    public Way()
    {
        super();
    }

    /**
     * Read one Way record.
     *
     * @param in where to read
     * @return the Way
     * @throws IOException if reading fails; EOFException at the end of the data
     */
    public static Way read(DataInput in) throws IOException
    {
        final Way way = new Way();
        way.reread(in);
        return way;
    }

    /**
     * Fill this Way from the next record, reusing its vertex and tag arrays.
     *
     * @param in where to read
     * @throws IOException if reading fails; EOFException at the end of the data
     */
    public void reread(DataInput in) throws IOException
    {
        flags = in.readShort();
        id = ((flags & 0x1000) != 0) ? in.readInt() : 0;
        final int n = in.readShort();
        if (n < 0)
        {
            throw new IOException("negative vertex count " + n + " in Way#" + id);
        }
        if (nodeLatLonList.length < (n << 1))
        {
            nodeLatLonList = new int[n << 1];
        }
        numLatLonPairs = 0;
        minLat = Integer.MAX_VALUE;
        minLon = Integer.MAX_VALUE;
        maxLat = Integer.MIN_VALUE;
        maxLon = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++)
        {
            final int lat = in.readInt();
            addLatLon(lat, in.readInt());
        }
        isSegment = false;
        readTags(in);
    }

    /**
     * Write this Way as one record.
     *
     * @param out where to write
     * @throws IOException if writing fails, or the Way has more than 32767 vertices (then nothing is
     * written)
     */
    public void write(DataOutput out) throws IOException
    {
        if (numLatLonPairs > Short.MAX_VALUE)
        {
            throw new IOException("Way#" + id + " has too many vertices to store (" + numLatLonPairs + ')');
        }
        out.writeShort(flags);
        if ((flags & 0x1000) != 0)
        {
            out.writeInt(id);
        }
        out.writeShort(numLatLonPairs);
        final int[] list = nodeLatLonList;
        for (int i = 0, end = numLatLonPairs << 1; i < end; i++)
        {
            out.writeInt(list[i]);
        }
        writeTags(out);
    }

    /**
     * Append a vertex, growing the vertex list and the bounding box.
     *
     * @param lat latitude in millionths of a degree
     * @param lon longitude in millionths of a degree
     */
    public void addLatLon(int lat, int lon)
    {
        final int pos = numLatLonPairs << 1;
        if (pos + 2 > nodeLatLonList.length)
        {
            nodeLatLonList = Arrays.copyOf(nodeLatLonList, Math.max(16, nodeLatLonList.length << 1));
        }
        nodeLatLonList[pos] = lat;
        nodeLatLonList[pos + 1] = lon;
        numLatLonPairs++;
        if (lat < minLat)
        {
            minLat = lat;
        }
        if (lat > maxLat)
        {
            maxLat = lat;
        }
        if (lon < minLon)
        {
            minLon = lon;
        }
        if (lon > maxLon)
        {
            maxLon = lon;
        }
    }

    /**
     * Reverse the order of the vertices. The flags are left as they are.
     */
    public void reverseWay()
    {
        final int[] list = nodeLatLonList;
        for (int i = 0, j = (numLatLonPairs - 1) << 1; i < j; i += 2, j -= 2)
        {
            final int lat = list[i];
            final int lon = list[i + 1];
            list[i] = list[j];
            list[i + 1] = list[j + 1];
            list[j] = lat;
            list[j + 1] = lon;
        }
    }

    /**
     * Remove each vertex that repeats the one before it.
     *
     * @return the number of vertices removed
     */
    public int removeRedundantWayVertices()
    {
        final int[] list = nodeLatLonList;
        int kept = (numLatLonPairs > 0) ? 1 : 0;
        for (int i = 1; i < numLatLonPairs; i++)
        {
            final int src = i << 1;
            final int last = (kept - 1) << 1;
            if ((list[src] != list[last]) || (list[src + 1] != list[last + 1]))
            {
                list[kept << 1] = list[src];
                list[(kept << 1) + 1] = list[src + 1];
                kept++;
            }
        }
        final int removed = numLatLonPairs - kept;
        numLatLonPairs = kept;
        return removed;
    }

    /**
     * Get the parts of this Way that lie in one tile. Areas (closed Ways flagged as area, building or
     * water, or of a WayType that is an area) are clipped as polygons, so each part stays a closed ring
     * along the tile edge; all other Ways are cut into the runs of line inside the tile. The parts keep
     * this Way's ID, flags and tags, and are marked as segments. The tile edges count as inside.
     *
     * @param bLat southern edge of the tile, in millionths of a degree
     * @param lLon western edge of the tile
     * @param topLat northern edge of the tile
     * @param rightLon eastern edge of the tile
     * @param log the import log
     * @return null if no part of the Way lies in the tile, an array holding only this Way if all of it
     * does, else the clipped parts
     */
    public Way[] getTileWays(int bLat, int lLon, int topLat, int rightLon, PrintStream log)
    {
        if ((numLatLonPairs == 0) || (maxLat < bLat) || (minLat > topLat) || (maxLon < lLon) || (minLon > rightLon))
        {
            return null;
        }
        if ((minLat >= bLat) && (maxLat <= topLat) && (minLon >= lLon) && (maxLon <= rightLon))
        {
            return new Way[] { this };
        }
        final ArrayList<Way> pieces = new ArrayList<Way>(2);
        if (isClosedArea())
        {
            clipArea(bLat, lLon, topLat, rightLon, pieces);
        }
        else
        {
            clipLine(bLat, lLon, topLat, rightLon, pieces);
        }
        return pieces.isEmpty() ? null : pieces.toArray(new Way[pieces.size()]);
    }

    private boolean isClosedArea()
    {
        final int last = (numLatLonPairs - 1) << 1;
        if ((numLatLonPairs < 4) || (nodeLatLonList[0] != nodeLatLonList[last]) || (nodeLatLonList[1] != nodeLatLonList[last + 1]))
        {
            return false;
        }
        if ((flags & 0x2007) != 0)
        {
            return true;
        }
        final Object wayType = (decodedtagArray != null) ? decodedtagArray[1] : null;
        return (wayType instanceof WayType) && ((WayType)wayType).isArea();
    }

    private Way newPiece()
    {
        final Way piece = new Way();
        piece.id = id;
        piece.flags = flags;
        piece.decodedtagArray = decodedtagArray;
        piece.isSegment = true;
        return piece;
    }

    /**
     * Sutherland-Hodgman clipping of the ring against the four tile edges, giving at most one closed
     * part.
     */
    private void clipArea(int bLat, int lLon, int topLat, int rightLon, ArrayList<Way> pieces)
    {
        // the ring without its closing vertex
        int n = numLatLonPairs - 1;
        int[] ring = Arrays.copyOf(nodeLatLonList, n << 1);
        ring = clipEdge(ring, n, 0, bLat, true);
        n = ring.length >> 1;
        ring = clipEdge(ring, n, 0, topLat, false);
        n = ring.length >> 1;
        ring = clipEdge(ring, n, 1, lLon, true);
        n = ring.length >> 1;
        ring = clipEdge(ring, n, 1, rightLon, false);
        n = ring.length >> 1;
        if (n >= 3)
        {
            final Way piece = newPiece();
            for (int i = 0; i < n; i++)
            {
                piece.addLatLon(ring[i << 1], ring[(i << 1) + 1]);
            }
            piece.addLatLon(ring[0], ring[1]);
            piece.removeRedundantWayVertices();
            if (piece.numLatLonPairs >= 4)
            {
                pieces.add(piece);
            }
        }
    }

    /**
     * Clip a ring against one edge.
     *
     * @param ring vertices as interleaved lat, lon
     * @param n number of vertices
     * @param coord 0 to clip on latitude, 1 on longitude
     * @param bound the edge
     * @param keepAbove true to keep the side at or above the edge, false the side at or below
     * @return the clipped ring, exactly as long as its vertices
     */
    private static int[] clipEdge(int[] ring, int n, int coord, int bound, boolean keepAbove)
    {
        final int[] out = new int[(n << 2) + 2];
        int count = 0;
        for (int i = 0; i < n; i++)
        {
            final int cur = i << 1;
            final int prev = ((i == 0) ? (n - 1) : (i - 1)) << 1;
            final boolean curIn = keepAbove ? (ring[cur + coord] >= bound) : (ring[cur + coord] <= bound);
            final boolean prevIn = keepAbove ? (ring[prev + coord] >= bound) : (ring[prev + coord] <= bound);
            if (curIn != prevIn)
            {
                final int other = 1 - coord;
                final double t = (double)(bound - ring[prev + coord]) / (double)(ring[cur + coord] - ring[prev + coord]);
                out[count + coord] = bound;
                out[count + other] = (int)Math.round(ring[prev + other] + (t * (ring[cur + other] - ring[prev + other])));
                count += 2;
            }
            if (curIn)
            {
                out[count] = ring[cur];
                out[count + 1] = ring[cur + 1];
                count += 2;
            }
        }
        return Arrays.copyOf(out, count);
    }

    /**
     * Liang-Barsky clipping of each line segment, joining the inside parts of consecutive segments into
     * runs.
     */
    private void clipLine(int bLat, int lLon, int topLat, int rightLon, ArrayList<Way> pieces)
    {
        final int[] list = nodeLatLonList;
        Way piece = null;
        for (int i = 0; i < numLatLonPairs - 1; i++)
        {
            final int lat0 = list[i << 1];
            final int lon0 = list[(i << 1) + 1];
            final int lat1 = list[(i << 1) + 2];
            final int lon1 = list[(i << 1) + 3];
            final double dLat = (double)lat1 - lat0;
            final double dLon = (double)lon1 - lon0;
            final double[] p = { -dLat, dLat, -dLon, dLon };
            final double[] q = { (double)lat0 - bLat, (double)topLat - lat0, (double)lon0 - lLon, (double)rightLon - lon0 };
            double t0 = 0D;
            double t1 = 1D;
            boolean outside = false;
            for (int k = 0; k < 4; k++)
            {
                if (p[k] == 0D)
                {
                    if (q[k] < 0D)
                    {
                        outside = true;
                        break;
                    }
                }
                else
                {
                    final double r = q[k] / p[k];
                    if (p[k] < 0D)
                    {
                        if (r > t1)
                        {
                            outside = true;
                            break;
                        }
                        if (r > t0)
                        {
                            t0 = r;
                        }
                    }
                    else
                    {
                        if (r < t0)
                        {
                            outside = true;
                            break;
                        }
                        if (r < t1)
                        {
                            t1 = r;
                        }
                    }
                }
            }
            if (outside)
            {
                addPiece(piece, pieces);
                piece = null;
                continue;
            }
            final int entryLat = (t0 == 0D) ? lat0 : (int)Math.round(lat0 + (t0 * dLat));
            final int entryLon = (t0 == 0D) ? lon0 : (int)Math.round(lon0 + (t0 * dLon));
            final int exitLat = (t1 == 1D) ? lat1 : (int)Math.round(lat0 + (t1 * dLat));
            final int exitLon = (t1 == 1D) ? lon1 : (int)Math.round(lon0 + (t1 * dLon));
            if (piece != null)
            {
                final int last = (piece.numLatLonPairs - 1) << 1;
                if ((piece.nodeLatLonList[last] != entryLat) || (piece.nodeLatLonList[last + 1] != entryLon))
                {
                    addPiece(piece, pieces);
                    piece = null;
                }
            }
            if (piece == null)
            {
                piece = newPiece();
                piece.addLatLon(entryLat, entryLon);
            }
            if ((exitLat != entryLat) || (exitLon != entryLon))
            {
                piece.addLatLon(exitLat, exitLon);
            }
            if (t1 < 1D)
            {
                addPiece(piece, pieces);
                piece = null;
            }
        }
        addPiece(piece, pieces);
    }

    private static void addPiece(Way piece, ArrayList<Way> pieces)
    {
        if ((piece != null) && (piece.numLatLonPairs >= 2))
        {
            pieces.add(piece);
        }
    }

    @Override
    public long getId()
    {
        return id;
    }

    /**
     * Order Ways in the drawing order of a tile file: by WayType from the last constant to the first
     * (Ways without a WayType first), so the more important kinds are drawn over the others; then by ID;
     * then the parts of one Way south to north and west to east.
     */
    @Override
    public int compareTo(Way o)
    {
        final int rank = typeRank();
        final int otherRank = o.typeRank();
        if (rank != otherRank)
        {
            return (rank > otherRank) ? -1 : 1;
        }
        if (id != o.id)
        {
            return (id < o.id) ? -1 : 1;
        }
        if (minLat != o.minLat)
        {
            return (minLat < o.minLat) ? -1 : 1;
        }
        return Integer.compare(minLon, o.minLon);
    }

    private int typeRank()
    {
        final Object wayType = (decodedtagArray != null) ? decodedtagArray[1] : null;
        return (wayType instanceof WayType) ? ((WayType)wayType).ordinal() : Integer.MAX_VALUE;
    }

    @Override
    public String toString()
    {
        return "Way#" + id + '(' + numLatLonPairs + " vertices,flags=0x" + Integer.toHexString(flags & 0xFFFF) +
               (isSegment ? ",segment" : "") + ')' + tagsToString();
    }
}
