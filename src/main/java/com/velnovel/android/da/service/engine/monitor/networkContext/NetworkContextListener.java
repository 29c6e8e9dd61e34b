package com.velnovel.android.da.service.engine.monitor.networkContext;

import com.velnovel.android.da.service.engine.core.events.MonitorListener;

/**
 * Listener of NetworkContextMonitor.
 */
public interface NetworkContextListener extends MonitorListener
{
    /**
     * The SIM, mobile or Wi-Fi state changed.
     */
    void onContextChanged();

    /**
     * A SIM was detected that is new to the store (true) or differs from the last one (false).
     */
    void onSimChanged(boolean isNewSim);

    /**
     * USB or Wi-Fi tethering was turned on or off.
     */
    void onTetherChanged();
}
