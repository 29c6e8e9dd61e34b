/*
 * Declares retry timing: initial and maximum delays as longs, a TimeUnit, and a TimerType backoff
 * schedule.
 */
package com.velnovel.android.da.service.engine.control;

import com.velnovel.android.da.service.engine.states.TimerType;

import java.util.concurrent.TimeUnit;

public interface RetryPolicy
{

	long getMaxDelay();

	TimeUnit getTimeUnit();

	long getInitialDelay();

	TimerType getBackoffSchedule();

}
