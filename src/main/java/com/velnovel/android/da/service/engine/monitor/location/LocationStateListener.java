package com.velnovel.android.da.service.engine.monitor.location;

import com.velnovel.android.da.service.engine.core.events.MonitorListener;

/**
 * Both callbacks default to no-ops, so subclasses override only what they need. LocationMonitor
 * casts every registered listener to this type.
 */
public abstract class LocationStateListener implements MonitorListener {

	/** Will be called when the LocationMonitor's current state (the id of the known location) changes. */
	public void onStateChanged() {}

	/** 
	 * This event will be raised whenever the location monitor detects a change in location availability. 
     * @param isLocationAvailable - whether the Location monitor thinks that locations are available.
     */
    public void onLocationAvailabilityChanged(boolean isLocationAvailable) {}
}
