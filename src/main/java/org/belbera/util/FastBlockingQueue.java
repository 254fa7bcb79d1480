package org.belbera.util;

/**
 * A thread-safe first-in first-out queue of fixed (but expandable) capacity, kept in a ring
 * buffer. Waiting producers and consumers wait on the queue's own monitor, and every change
 * calls <code>notifyAll()</code> on it, so callers may also wait on the queue for space or data.
 *
 * @param <E> element type
 */
public class FastBlockingQueue<E>
{
    private Object[] items;
    private int head = 0;
    private int count = 0;

    /**
     * Create an empty queue.
     *
     * @param capacity the most elements the queue holds
     */
    public FastBlockingQueue(int capacity)
    {
        if (capacity <= 0)
        {
            throw new IllegalArgumentException("capacity must be positive");
        }
        items = new Object[capacity];
    }

    /**
     * Get the number of queued elements.
     *
     * @return the queue length
     */
    public synchronized int size()
    {
        return count;
    }

    /**
     * Get the most elements the queue can hold.
     *
     * @return the capacity
     */
    public synchronized int getCapacity()
    {
        return items.length;
    }

    /**
     * Enlarge the queue; a capacity not larger than the current one is ignored.
     *
     * @param newCapacity the new most elements the queue holds
     */
    public synchronized void expandCapacity(int newCapacity)
    {
        if (newCapacity > items.length)
        {
            Object[] newItems = new Object[newCapacity];
            for (int i = 0; i < count; i++)
            {
                newItems[i] = items[(head + i) % items.length];
            }
            items = newItems;
            head = 0;
            notifyAll();
        }
    }

    /**
     * Append an element if there is room, without waiting.
     *
     * @param e element to append (not null)
     * @return true if it was queued, false if the queue is full
     */
    public synchronized boolean offer(E e)
    {
        if (null == e)
        {
            throw new NullPointerException();
        }
        if (count == items.length)
        {
            return false;
        }
        items[(head + count) % items.length] = e;
        count++;
        notifyAll();
        return true;
    }

    /**
     * Append an element if there is room, like {@link #offer(Object)}; an element that does not
     * fit is dropped.
     *
     * @param e element to append (not null)
     * @return true if it was queued, false if the queue is full
     */
    public boolean add(E e)
    {
        return offer(e);
    }

    /**
     * Append an element, waiting while the queue is full.
     *
     * @param e element to append (not null)
     * @throws InterruptedException if interrupted while waiting
     */
    public synchronized void put(E e) throws InterruptedException
    {
        while (!offer(e))
        {
            wait();
        }
    }

    /**
     * Remove the oldest element, without waiting.
     *
     * @return the oldest element, or null if the queue is empty
     */
    public synchronized E poll()
    {
        if (count == 0)
        {
            return null;
        }
        @SuppressWarnings("unchecked")
        E e = (E)items[head];
        items[head] = null;
        head = (head + 1) % items.length;
        count--;
        notifyAll();
        return e;
    }

    /**
     * Remove the oldest element, waiting while the queue is empty.
     *
     * @return the oldest element
     * @throws InterruptedException if interrupted while waiting
     */
    public synchronized E take() throws InterruptedException
    {
        E e;
        while ((e = poll()) == null)
        {
            wait();
        }
        return e;
    }

    /**
     * Move as many elements as are queued, up to the length of the array, into the array,
     * oldest first.
     *
     * @param dst array to fill from index 0
     * @return the number of elements moved (0 if the queue is empty)
     */
    public synchronized int drainTo(E[] dst)
    {
        int n = Math.min(count, dst.length);
        for (int i = 0; i < n; i++)
        {
            @SuppressWarnings("unchecked")
            E e = (E)items[head];
            dst[i] = e;
            items[head] = null;
            head = (head + 1) % items.length;
        }
        count -= n;
        if (n > 0)
        {
            notifyAll();
        }
        return n;
    }

    /**
     * Test whether an equal element is queued.
     *
     * @param o object to look for
     * @return true if some queued element equals o
     */
    public synchronized boolean contains(Object o)
    {
        for (int i = 0; i < count; i++)
        {
            if (items[(head + i) % items.length].equals(o))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Remove every queued element.
     */
    public synchronized void clear()
    {
        for (int i = 0; i < count; i++)
        {
            items[(head + i) % items.length] = null;
        }
        head = 0;
        count = 0;
        notifyAll();
    }
}
