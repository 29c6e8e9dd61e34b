/*
 * Retry policy holding a repeating timer's initial delay, period and time unit, all fixed at
 * construction.
 */
package com.velnovel.android.da.service.engine.timer;

import com.velnovel.android.da.service.engine.control.RetryPolicy;
import com.velnovel.android.da.service.engine.states.TimerType;

import java.util.concurrent.TimeUnit;

/**
 * Contains scheduling information for repeating (periodic) timers.
 * 
 */
public final class PeriodicTimer implements RetryPolicy {

    private long delay, period;

    private TimeUnit unit;

    public PeriodicTimer(long initialDelay, long periodToSleep, TimeUnit timeUnit) {
        delay = initialDelay;
        period = periodToSleep;
        unit = timeUnit;
    }

    @Override
    public final TimerType getBackoffSchedule() {
        return TimerType.PeriodicTimer;
    }

    @Override
    public final long getInitialDelay() {
        return delay;
    }

    /**
     * Returns the period, not a cap. TimerManager passes it as the scheduleAtFixedRate interval
     * and, in startTimerAligned, as the cycle length.
     */
    @Override
    public final long getMaxDelay() {
        return period;
    }

    @Override
    public final TimeUnit getTimeUnit() {
        return unit;
    }
}
