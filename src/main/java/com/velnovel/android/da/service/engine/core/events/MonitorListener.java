package com.velnovel.android.da.service.engine.core.events;

/**
 * A listener that a monitor keeps in its listener list. Each monitor casts its listeners to the
 * listener type it notifies (SystemTimeListener, LocationStateListener, NetworkContextListener,
 * ScreenStateObserver).
 * <p/>
 * The three callbacks below are the ones InstalledPackageMonitor calls; they do nothing unless a
 * listener overrides them.
 */
public interface MonitorListener extends EventDispatcher
{
    /**
     * The set of installed packages changed (a package was added, replaced or removed).
     */
    default void onForegroundChanged()
    {
    }

    /**
     * The screen was turned on.
     */
    default void onScreenOn()
    {
    }

    /**
     * The screen was turned off.
     */
    default void onScreenOff()
    {
    }
}
