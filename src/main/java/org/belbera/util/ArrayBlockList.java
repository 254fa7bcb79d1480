package org.belbera.util;

import java.util.ArrayList;

/**
 * An array-backed list that lets callers remove a whole range of elements at once.
 * It is not synchronized.
 *
 * @param <E> element type
 */
public class ArrayBlockList<E> extends ArrayList<E>
{
    private static final long serialVersionUID = -2958317476219345871L;

    /**
     * Create an empty list.
     */
    public ArrayBlockList()
    {
        super();
    }

    /**
     * Create an empty list with room for a number of elements.
     *
     * @param initialCapacity number of elements to make room for
     */
    public ArrayBlockList(int initialCapacity)
    {
        super(initialCapacity);
    }

    /**
     * Remove the elements from fromIndex (inclusive) to toIndex (exclusive),
     * shifting the later elements down.
     *
     * @param fromIndex index of the first element to remove
     * @param toIndex index after the last element to remove
     */
    @Override
    public void removeRange(int fromIndex, int toIndex)
    {
        super.removeRange(fromIndex, toIndex);
    }
}
