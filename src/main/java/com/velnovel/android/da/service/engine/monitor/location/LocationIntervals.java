package com.velnovel.android.da.service.engine.monitor.location;

/**
 * This class defines and provides access to important timeout values
 * used by the Location Monitor. 
 * 
 */
public final class LocationIntervals {

	//------------------------------------------------------------------------------
	// Public Interval Variables
	//------------------------------------------------------------------------------
	/** Indicates how often (in milliseconds) the location monitor will poll for location changes  */
	public static long updateInterval  = 300000L;

	/** If the last fix becomes older than this value (in milliseconds), the last known location is no longer returned */
	public static long staleThreshold  = 1800000L;
	
	/** Maximum number of milliseconds to wait until a request times out */
	public static long requestTimeout  = 90000L;
	
}
