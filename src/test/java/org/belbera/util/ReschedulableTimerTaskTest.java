package org.belbera.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

public class ReschedulableTimerTaskTest
{
    @Test
    public void rescheduledTaskRunsOnceAtNewTime() throws InterruptedException
    {
        final AtomicInteger runs = new AtomicInteger();
        final AtomicLong ranAt = new AtomicLong();
        ReschedulableTimerTask task = new ReschedulableTimerTask()
        {
            @Override
            public void run()
            {
                runs.incrementAndGet();
                ranAt.set(System.nanoTime());
            }
        };
        ReschedulableTimer timer = new ReschedulableTimer("test timer");
        try
        {
            long start = System.nanoTime();
            task.resched(timer, 400L);
            task.resched(timer, 50L);
            assertTrue(task.isActive());
            Thread.sleep(700L);
            assertEquals(1, runs.get());
            long delayMs = (ranAt.get() - start) / 1000000L;
            assertTrue("ran after " + delayMs + " ms", delayMs >= 40L && delayMs < 350L);
            assertFalse(task.isActive());
        }
        finally
        {
            timer.shutdown();
        }
    }
}
