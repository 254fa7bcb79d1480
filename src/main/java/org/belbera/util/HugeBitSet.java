package org.belbera.util;

import java.util.concurrent.atomic.AtomicLongArray;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A set of bits indexed from 0 to Integer.MAX_VALUE, whose storage is allocated in blocks
 * only where bits are set. Bits may be read while another thread sets them.
 */
public class HugeBitSet
{
    private static final int BLOCK_BITS = 16;
    private static final int BLOCK_MASK = (1 << BLOCK_BITS) - 1;

    private final AtomicReferenceArray<AtomicLongArray> blocks =
        new AtomicReferenceArray<AtomicLongArray>(1 << (31 - BLOCK_BITS));

    /**
     * Create a set with no bits set.
     */
    public HugeBitSet()
    {
    }

    /**
     * Test a bit.
     *
     * @param index bit index, 0 or more
     * @return true if the bit has been set
     */
    public boolean isSet(int index)
    {
        AtomicLongArray block = blocks.get(index >>> BLOCK_BITS);
        if (null == block)
        {
            return false;
        }
        int bit = index & BLOCK_MASK;
        return (block.get(bit >>> 6) & (1L << bit)) != 0;
    }

    /**
     * Set a bit.
     *
     * @param index bit index, 0 or more
     */
    public void justSet(int index)
    {
        int blockIndex = index >>> BLOCK_BITS;
        AtomicLongArray block = blocks.get(blockIndex);
        if (null == block)
        {
            blocks.compareAndSet(blockIndex, null, new AtomicLongArray(1 << (BLOCK_BITS - 6)));
            block = blocks.get(blockIndex);
        }
        int bit = index & BLOCK_MASK;
        long mask = 1L << bit;
        long old;
        do
        {
            old = block.get(bit >>> 6);
        } while ((old & mask) == 0 && !block.compareAndSet(bit >>> 6, old, old | mask));
    }
}
