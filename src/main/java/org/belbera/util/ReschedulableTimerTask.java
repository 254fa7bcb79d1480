package org.belbera.util;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A task that, unlike a plain TimerTask, can be scheduled again and again. Each
 * <code>resched</code> replaces any pending schedule of the task with the new one.
 */
public abstract class ReschedulableTimerTask
{
    private final Object lock = new Object();
    /** the schedule now in force, or null */
    private TimerTask pending = null;

    /**
     * The work to do; runs on the timer's thread.
     */
    public abstract void run();

    /**
     * Cancel any pending run and run once after a delay.
     *
     * @param timer timer to run on
     * @param delay milliseconds from now
     */
    public void resched(Timer timer, long delay)
    {
        synchronized (lock)
        {
            Delegate d = replace(false);
            timer.schedule(d, delay);
            pending = d;
        }
    }

    /**
     * Cancel any pending run and run once at a time.
     *
     * @param timer timer to run on
     * @param time when to run
     */
    public void resched(Timer timer, Date time)
    {
        synchronized (lock)
        {
            Delegate d = replace(false);
            timer.schedule(d, time);
            pending = d;
        }
    }

    /**
     * Cancel any pending run and run repeatedly, at a fixed rate, from a first time on.
     *
     * @param timer timer to run on
     * @param firstTime when to run first
     * @param periodSeconds seconds between runs
     */
    public void resched(Timer timer, Date firstTime, int periodSeconds)
    {
        synchronized (lock)
        {
            Delegate d = replace(true);
            timer.scheduleAtFixedRate(d, firstTime, periodSeconds * 1000L);
            pending = d;
        }
    }

    private Delegate replace(boolean periodic)
    {
        if (null != pending)
        {
            pending.cancel();
            pending = null;
        }
        return new Delegate(periodic);
    }

    /**
     * Cancel any pending run; a run already under way finishes.
     *
     * @return true if a run was pending
     */
    public boolean cancel()
    {
        synchronized (lock)
        {
            if (null == pending)
            {
                return false;
            }
            pending.cancel();
            pending = null;
            return true;
        }
    }

    /**
     * Test whether a run is pending: a one-shot schedule that has not started yet,
     * or a repeating schedule that has not been cancelled.
     *
     * @return true if the task is scheduled
     */
    public boolean isActive()
    {
        synchronized (lock)
        {
            return null != pending;
        }
    }

    /**
     * One schedule of the task on a Timer.
     */
    private class Delegate extends TimerTask
    {
        private final boolean periodic;

        Delegate(boolean periodic)
        {
            this.periodic = periodic;
        }

        @Override
        public void run()
        {
            if (!periodic)
            {
                synchronized (lock)
                {
                    if (pending == this)
                    {
                        pending = null;
                    }
                }
            }
            ReschedulableTimerTask.this.run();
        }
    }
}
