/*
 * Runs Sleeper callbacks again and again on one shared daemon scheduler thread, and keeps a handle
 * to each scheduled task so reinit can cancel them all at once. setTimer schedules sleeper.alarm
 * at a fixed rate and records the future in activeSleepers under a lock on that list. reinit uses
 * the same lock to cancel every recorded task and empty the list. The thread is a daemon, so
 * pending alarms do not keep the JVM running.
 */
package dac.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class AlarmClock
{
    private final ScheduledExecutorService executor;
    private final ArrayList<ScheduledFuture<?>> activeSleepers;

    public AlarmClock()
    {
        activeSleepers = new ArrayList<ScheduledFuture<?>>();
        // There is a single thread, so alarms from all sleepers run one after another, and a slow
        // alarm delays the rest.
        executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
        {
            @Override
            public Thread newThread(Runnable r)
            {
                Thread t = Executors.defaultThreadFactory().newThread(r);
                t.setDaemon(true);
                return t;
            }
        });
    }

    public final void reinit()
    {
        // This lock is shared with setTimer, so no future is added while the list is being
        // iterated and cleared.
        synchronized (activeSleepers)
        {
            Iterator<ScheduledFuture<?>> i = activeSleepers.iterator();

            while (i.hasNext())
            {
                ScheduledFuture<?> r = i.next();
                // Passing false lets an alarm that is already running finish; only its later runs
                // are stopped.
                r.cancel(false);
            }
            activeSleepers.clear();
        }
    }

    public final boolean setTimer(final Sleeper sleeper, int seconds)
    {
        // Schedule repeating task every 'seconds' seconds.
        ScheduledFuture<?> sf
                = executor.scheduleAtFixedRate(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        sleeper.alarm();
                    }
                }, seconds, seconds, TimeUnit.SECONDS);

        synchronized (activeSleepers)
        {
            activeSleepers.add(sf);
        }

        // This is false only if the task has already finished, for example because a concurrent
        // reinit cancelled it.
        return !sf.isDone();
    }
}
