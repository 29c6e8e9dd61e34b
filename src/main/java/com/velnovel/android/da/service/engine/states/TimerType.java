package com.velnovel.android.da.service.engine.states;

/**
 * Kind of timer: fires once or repeats.
 */
public enum TimerType
{
    OneShotTimer,
    PeriodicTimer
}
