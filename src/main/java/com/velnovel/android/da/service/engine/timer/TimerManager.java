/*
 * Schedules TimerTasks on one shared ScheduledThreadPoolExecutor, keyed by the RetryPolicy object
 * each create call returns. onEngineReady must run first, because it builds the executor and the
 * policy-to-task map, and the static methods use both without checking; both are null until then.
 * A task is registered with createPeriodicTimer or createOneShotTimer, started with startTimer or
 * startTimerAligned, and stopped or removed through the same policy. Every map and schedule change
 * is made under one static lock. run2 cancels the running timers and shuts the executor down, and
 * a later onEngineReady starts over with a new executor and an empty map.
 */
package com.velnovel.android.da.service.engine.timer;

import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.service.engine.control.Action;
import com.velnovel.android.da.service.engine.control.Engine;
import com.velnovel.android.da.service.engine.control.EngineAware;
import com.velnovel.android.da.service.engine.control.RetryPolicy;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Manages Timers for DA.
 * 
 */
public class TimerManager implements EngineAware, Action {

    private Engine callback;

    private static volatile TimerManager instance;

    private static boolean initialized = false;

    private static final Object lock = new Object();

    // Data members
    private static ScheduledThreadPoolExecutor executor;
    private static HashMap<RetryPolicy, TimerTask> timers;

    // Executor pool sizes
    private final int corePoolSize = 1;
    private final int maxPoolSize = 20;

    public static TimerManager getInstance() {
        if (instance == null) {
            synchronized(TimerManager.class) {
                if (instance == null)
                    instance = new TimerManager();
            }
        }
        return instance;
    }

    private TimerManager() {
        // Do nothing.
    }

    @Override
    public final void onEngineReady(Engine engine) {
        callback = engine;

        // Setup the timer state.
        synchronized (lock) {
            // The flag makes repeat calls keep the existing executor and the registered timers.
            if (!initialized) {
                executor = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(corePoolSize);
                executor.setMaximumPoolSize(maxPoolSize);
                timers = new HashMap<RetryPolicy, TimerTask>();
                initialized = true;
            }
        }
    }

    @Override
    public final void run2() {
        synchronized (lock) {
            if (initialized) {
                // stopTimer takes the same lock again, which Java's reentrant monitors allow, and
                // it does not change the map, so iterating the map here does not fail.
                for (Map.Entry<RetryPolicy, TimerTask> entry : timers.entrySet()) {
                    if (entry.getValue().scheduled) {
                        stopTimer(entry.getKey());
                    }
                }
                // This executor accepts no new schedules afterwards, so timers can only start
                // again after onEngineReady builds a new one.
                executor.shutdown();
                initialized = false;
            }
        }
    }
    
    /**
     * A null task registers nothing and returns null. Each call makes a new policy, and the timer
     * classes do not override equals or hashCode, so only that same object finds the task again.
     * Delays are in milliseconds.
     */
    public static RetryPolicy createPeriodicTimer(TimerTask task, long initialDelay, long period) {
        RetryPolicy policy = null;
        if (task != null) {
            policy = new PeriodicTimer(initialDelay, period, TimeUnit.MILLISECONDS);
            synchronized (lock) {
                timers.put(policy, task);
            }
        }
        return policy;
    }
    
    /**
     * Works like the periodic variant. The policy's own 30000 ms delay applies only through
     * startTimerAligned.
     */
    public static RetryPolicy createOneShotTimer(TimerTask task) {
        RetryPolicy policy = null;
        if (task != null) {
            policy = new OneShotTimer(TimeUnit.MILLISECONDS);
            synchronized (lock) {
                timers.put(policy, task);
            }
        }
        return policy;
    }

    public static void removeTimer(RetryPolicy policy) {
        stopTimer(policy);
        
        synchronized (lock) {
            timers.remove(policy);
        }
    }

    /**
     * Starts a timer.
     *
     * @param policy the timer to start.
     * @param startDelay the initial delay; values below 1000 are raised to 1000.
     */
    public static void startTimer(RetryPolicy policy, long startDelay) {
        synchronized (lock) {
            TimerTask task = timers.get(policy);
            ScheduledFuture<?> future = null;
            // Delays under 1000 are raised to 1000 in the policy's unit: 200 becomes 1000, while
            // 5000 stays 5000.
            long delay = startDelay >= 1000 ? startDelay : 1000;
            // An unregistered policy or an already scheduled task is ignored, so a second start
            // never schedules the task twice.
            if (task != null && !task.scheduled) {
                switch (policy.getBackoffSchedule()) {
                    case PeriodicTimer:
                        future = executor.scheduleAtFixedRate(task, delay, policy.getMaxDelay(), policy.getTimeUnit());
                        // Periodic tasks stay scheduled until stopTimer. For one-shots, setting
                        // oneShot makes TimerTask.run clear scheduled after firing, so the task
                        // can be started again.
                        task.oneShot = false;
                        break;
                    case OneShotTimer:
                        future = executor.schedule(task, delay, policy.getTimeUnit());
                        task.oneShot = true;
                        break;
                    default:
                        Logger.error("TimerManager", "We shouldn't be here! Incorrect timer type.");
                        break;
                }

                if (future != null) {
                    task.scheduled = true;
                    task.future = future;
                } else {
                    Logger.error("TimerManager", "Failed to start timer. schedule/scheduleAtFixedRate returned null.");
                }
            }
        }
    }

    /**
     * Starts an aligned timer.
     *
     * @param policy to start
     * @param useAlignment boolean setting for alignment against the start time (0:00)
     */
    public static void startTimerAligned(RetryPolicy policy, boolean useAlignment) {
        // Without alignment, the policy's own initial delay is used.
        long initialDelay = policy.getInitialDelay();
        if (useAlignment) {
            Date now = new Date();
            long delay = 1;

            Date startTime = IntervalDates.getDayStart(now);
            long timeIntoCycle = (now.getTime() - startTime.getTime()) / 1000;

            // The multiplier becomes the smallest whole number of periods that covers the seconds
            // since the day start. Example: a 900000 ms (900 s) period at 10:07:30 gives
            // timeIntoCycle 36450, so 36449/900 + 1 = 41, initialDelay = (41*900 - 36450)*1000 =
            // 450000 ms, and the first run is at 10:15:00. Exactly on a boundary the result is 0,
            // which startTimer raises to 1000.
            delay *= ((timeIntoCycle - 1) / (policy.getMaxDelay() / 1000)) + 1;
            initialDelay = (policy.getMaxDelay() / 1000 * delay - timeIntoCycle) * 1000;
        }

        startTimer(policy, initialDelay);
    }

    /**
     * Stops a timer.
     *
     * @param timerPolicy the timer to stop.
     */
    public static void stopTimer(RetryPolicy timerPolicy) {
        synchronized (lock) {
            TimerTask task = timers.get(timerPolicy);
            if (task != null && task.scheduled) {
                ScheduledFuture<?> future = task.future;
                if (future != null) {
                    // cancel(false) lets a run already in progress finish. Clearing scheduled and
                    // future lets startTimer schedule the task again later.
                    future.cancel(false);
                    task.scheduled = false;
                    task.future = null;
                } else {
                    Logger.error("TimerManager", "Failed to stop timer. scheduledFuture is null.");
                }
            }
        }
    }

}
