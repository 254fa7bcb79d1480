package org.belbera.util;

import java.util.Timer;

/**
 * A named timer on its own daemon thread, for running {@link ReschedulableTimerTask}s.
 */
public class ReschedulableTimer extends Timer
{
    /**
     * Create the timer and start its thread.
     *
     * @param threadName name of the timer thread
     */
    public ReschedulableTimer(String threadName)
    {
        super(threadName, true);
    }

    /**
     * Drop every scheduled task and stop the timer thread.
     */
    public void shutdown()
    {
        cancel();
    }
}
