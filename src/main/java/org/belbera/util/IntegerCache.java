package org.belbera.util;

/**
 * Boxes ints, reusing one Integer object for each value from -128 to 65535.
 */
public class IntegerCache
{
    private static final int LOW = -128;
    private static final int HIGH = 65535;
    private static final Integer[] CACHE = new Integer[HIGH - LOW + 1];

    private IntegerCache()
    {
    }

    /**
     * Get an Integer holding a value.
     *
     * @param i value to box
     * @return an Integer equal to i, shared with earlier callers when i is in the cached range
     */
    public static Integer valueOf(int i)
    {
        if (i < LOW || i > HIGH)
        {
            return Integer.valueOf(i);
        }
        // a racing thread may box the same value twice; either object is correct
        Integer boxed = CACHE[i - LOW];
        if (null == boxed)
        {
            CACHE[i - LOW] = boxed = Integer.valueOf(i);
        }
        return boxed;
    }
}
