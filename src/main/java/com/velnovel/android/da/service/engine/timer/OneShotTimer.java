/*
 * Retry policy for a one-shot timer, with a fixed initial delay of 30000, no repeat period and
 * schedule type OneShotTimer.
 */
package com.velnovel.android.da.service.engine.timer;

import com.velnovel.android.da.service.engine.control.RetryPolicy;
import com.velnovel.android.da.service.engine.states.TimerType;

import java.util.concurrent.TimeUnit;

/**
 * Contains scheduling information for one-shot timers.
 * 
 */
public final class OneShotTimer implements RetryPolicy {

    private long delay, period;

    private TimeUnit unit;

    public OneShotTimer(TimeUnit timeUnit) {
        // Read only through getInitialDelay, which TimerManager.startTimerAligned uses. startTimer
        // takes its delay from its caller instead.
        delay = 30000;
        period = 0;
        unit = timeUnit;
    }

    @Override
    public final TimerType getBackoffSchedule() {
        return TimerType.OneShotTimer;
    }

    @Override
    public final long getInitialDelay() {
        return delay;
    }

    /**
     * Returns 0, and TimerManager's one-shot branch never reads a period.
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
