package org.belbera.yaac.io;

import java.io.Closeable;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A read-only random-access file, meant for one thread, that keeps the most recently used blocks of
 * the file in memory. Multi-byte values are big-endian, as in RandomAccessFile.
 * <p>
 * The file may be written through another handle while this one reads it. A cached block therefore
 * never answers for bytes beyond the end the file had when the block was read, and bytes that were
 * still unwritten (zero) when it was read are fetched again.
 */
public class MultiBufferedRandomAccessFile implements DataInput, Closeable
{
    private final File f;
    private final RandomAccessFile file;
    private final int blockSize;
    private final int numBlocks;
    /** cached blocks by block number, least recently used first */
    private final LinkedHashMap<Long, Block> cache;
    /** the block of the last read */
    private Block current = null;
    /** a block dropped from the cache, for reuse */
    private Block spareBlock = null;
    private long pos = 0L;
    private long numHits = 0L;
    private long numMisses = 0L;
    private long numRereads = 0L;

    /**
     * One block of the file.
     */
    private static final class Block
    {
        long number;
        final byte[] data;
        /** number of valid bytes; less than the block size only at the end of the file */
        int length;

        Block(int blockSize)
        {
            data = new byte[blockSize];
        }
    }

    /**
     * Open a file for cached reading.
     *
     * @param f the file
     * @param blockSize size of each cached block in bytes
     * @param numBlocks number of blocks to keep
     * @throws IOException if the file cannot be opened
     */
    public MultiBufferedRandomAccessFile(File f, int blockSize, int numBlocks) throws IOException
    {
        if ((blockSize <= 0) || (numBlocks <= 0))
        {
            throw new IllegalArgumentException("blockSize=" + blockSize + ", numBlocks=" + numBlocks);
        }
        this.f = f;
        this.file = new RandomAccessFile(f, "r");
        this.blockSize = blockSize;
        this.numBlocks = numBlocks;
        this.cache = new LinkedHashMap<Long, Block>(numBlocks * 2, 0.75F, true)
        {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, Block> eldest)
            {
                if (size() > MultiBufferedRandomAccessFile.this.numBlocks)
                {
                    spareBlock = eldest.getValue();
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Set the position of the next read.
     *
     * @param pos byte offset from the start of the file
     * @throws IOException if pos is negative
     */
    public void seek(long pos) throws IOException
    {
        if (pos < 0L)
        {
            throw new IOException("negative seek offset " + pos);
        }
        this.pos = pos;
    }

    /**
     * Read the int that follows the last value read, from the same block when it holds it.
     *
     * @return the int
     * @throws IOException if reading fails; EOFException past the end of the file
     */
    public int readNextInt() throws IOException
    {
        final Block block = current;
        if (block != null)
        {
            final long offset = pos - (block.number * blockSize);
            if ((offset >= 0L) && (offset + 4 <= block.length))
            {
                pos += 4;
                return getInt(block.data, (int)offset);
            }
        }
        return readInt();
    }

    /**
     * Forget every cached block.
     */
    public void clearCache()
    {
        cache.clear();
        current = null;
    }

    /**
     * Restart the hit and miss counts.
     */
    public void resetStatistics()
    {
        numHits = 0L;
        numMisses = 0L;
        numRereads = 0L;
    }

    @Override
    public void close() throws IOException
    {
        clearCache();
        spareBlock = null;
        file.close();
    }

    /**
     * Find the block holding a position, reading it from the file when it is not cached or its cached
     * bytes may be out of date.
     *
     * @param position the byte offset
     * @param wanted how many bytes from position the caller wants
     * @return the block (its length may show that the file ends before position)
     */
    private Block blockAt(long position, int wanted) throws IOException
    {
        final long number = position / blockSize;
        Block block = current;
        if ((block == null) || (block.number != number))
        {
            block = cache.get(number);
        }
        if (block == null)
        {
            numMisses++;
            block = spareBlock;
            spareBlock = null;
            if (block == null)
            {
                block = new Block(blockSize);
            }
            block.number = number;
            load(block);
            cache.put(number, block);
        }
        else
        {
            numHits++;
            final int offset = (int)(position - (number * blockSize));
            final int end = Math.min(offset + wanted, blockSize);
            if ((end > block.length) || isZero(block.data, offset, end))
            {
                numRereads++;
                load(block);
            }
        }
        current = block;
        return block;
    }

    private void load(Block block) throws IOException
    {
        file.seek(block.number * blockSize);
        int n = 0;
        while (n < blockSize)
        {
            final int r = file.read(block.data, n, blockSize - n);
            if (r < 0)
            {
                break;
            }
            n += r;
        }
        block.length = n;
    }

    private static boolean isZero(byte[] data, int from, int to)
    {
        for (int i = from; i < to; i++)
        {
            if (data[i] != 0)
            {
                return false;
            }
        }
        return true;
    }

    private static int getInt(byte[] data, int offset)
    {
        return (data[offset] << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    @Override
    public void readFully(byte[] b) throws IOException
    {
        readFully(b, 0, b.length);
    }

    @Override
    public void readFully(byte[] b, int off, int len) throws IOException
    {
        while (len > 0)
        {
            final Block block = blockAt(pos, len);
            final int offset = (int)(pos - (block.number * blockSize));
            final int available = block.length - offset;
            if (available <= 0)
            {
                throw new EOFException("end of " + f.getPath() + " at " + pos);
            }
            final int n = Math.min(available, len);
            System.arraycopy(block.data, offset, b, off, n);
            pos += n;
            off += n;
            len -= n;
        }
    }

    @Override
    public int skipBytes(int n) throws IOException
    {
        final long skip = Math.max(0L, Math.min(n, file.length() - pos));
        pos += skip;
        return (int)skip;
    }

    @Override
    public boolean readBoolean() throws IOException
    {
        return readUnsignedByte() != 0;
    }

    @Override
    public byte readByte() throws IOException
    {
        return (byte)readUnsignedByte();
    }

    @Override
    public int readUnsignedByte() throws IOException
    {
        final Block block = blockAt(pos, 1);
        final int offset = (int)(pos - (block.number * blockSize));
        if (offset >= block.length)
        {
            throw new EOFException("end of " + f.getPath() + " at " + pos);
        }
        pos++;
        return block.data[offset] & 0xFF;
    }

    @Override
    public short readShort() throws IOException
    {
        return (short)readUnsignedShort();
    }

    @Override
    public int readUnsignedShort() throws IOException
    {
        final int b1 = readUnsignedByte();
        return (b1 << 8) | readUnsignedByte();
    }

    @Override
    public char readChar() throws IOException
    {
        return (char)readUnsignedShort();
    }

    @Override
    public int readInt() throws IOException
    {
        final Block block = blockAt(pos, 4);
        final int offset = (int)(pos - (block.number * blockSize));
        if (offset + 4 <= block.length)
        {
            pos += 4;
            return getInt(block.data, offset);
        }
        final byte[] b = new byte[4];
        readFully(b, 0, 4);
        return getInt(b, 0);
    }

    @Override
    public long readLong() throws IOException
    {
        final long high = readInt();
        return (high << 32) | (readInt() & 0xFFFFFFFFL);
    }

    @Override
    public float readFloat() throws IOException
    {
        return Float.intBitsToFloat(readInt());
    }

    @Override
    public double readDouble() throws IOException
    {
        return Double.longBitsToDouble(readLong());
    }

    @Override
    public String readLine() throws IOException
    {
        final StringBuilder b = new StringBuilder();
        while (true)
        {
            final int c;
            try
            {
                c = readUnsignedByte();
            }
            catch (EOFException eof)
            {
                return (b.length() > 0) ? b.toString() : null;
            }
            if (c == '\n')
            {
                return b.toString();
            }
            if (c == '\r')
            {
                final long afterCr = pos;
                try
                {
                    if (readUnsignedByte() != '\n')
                    {
                        pos = afterCr;
                    }
                }
                catch (EOFException eof)
                {
                    // the line ends the file
                }
                return b.toString();
            }
            b.append((char)c);
        }
    }

    @Override
    public String readUTF() throws IOException
    {
        return DataInputStream.readUTF(this);
    }

    /**
     * Describe the cache use.
     *
     * @return the file name with hit, miss and re-read counts
     */
    @Override
    public String toString()
    {
        return f.getName() + ": " + numHits + " hits, " + numMisses + " misses, " + numRereads + " re-reads, " +
               cache.size() + '/' + numBlocks + " blocks of " + blockSize + " bytes";
    }
}
