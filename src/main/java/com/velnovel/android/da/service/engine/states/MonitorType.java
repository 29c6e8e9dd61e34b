package com.velnovel.android.da.service.engine.states;

/**
 * The monitors the engine can run; each one is reached through Engine.getListenerRegistry.
 */
public enum MonitorType
{
    LocationMonitor,
    InstalledPackageMonitor,
    ScreenStateMonitor,
    ForegroundAppMonitor,
    NetworkContextMonitor,
    SystemTimeMonitor
}
