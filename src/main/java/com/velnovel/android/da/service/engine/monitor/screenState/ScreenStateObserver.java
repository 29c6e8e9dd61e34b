/*
 * Callback contract for ScreenStateMonitor, which calls onScreenOn or onScreenOff on each
 * registered observer after recording the change.
 */
package com.velnovel.android.da.service.engine.monitor.screenState;

import com.velnovel.android.da.service.engine.core.events.MonitorListener;

public abstract class ScreenStateObserver implements MonitorListener {

	public abstract void onScreenOff();
	public abstract void onScreenOn();

}
