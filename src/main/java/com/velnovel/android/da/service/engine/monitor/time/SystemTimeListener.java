package com.velnovel.android.da.service.engine.monitor.time;

import com.velnovel.android.da.service.engine.core.events.MonitorListener;

/**
 * This is the base class that all {@link SystemTimeMonitor} listeners
 * must derive from.
 *
 */
public abstract class SystemTimeListener implements MonitorListener {
	
	/**
	 * Will be called when the system time or date changes.
	 */
	public abstract void onTimeChanged();
	
	/**
	 * Will be called when the system timezone changes.
	 */
	public abstract void onTimeZoneChanged();

}
