package com.velnovel.android.da.service.engine.monitor.location;

import android.location.Location;
import android.location.LocationManager;

/**
 * Base class for Location Clients. All location
 * requests should derive from/extend this class.
 * 
 */
public class LocationClient {

    //------------------------------------------------------------------------------
    // Members
    //------------------------------------------------------------------------------
    protected AccuracyLevel monitor;
    protected LocationManager locationManager;
    protected LocationMonitor owner;
    protected boolean running;

    /**
     * Only the latest timeout task is kept. cancelTimeout can remove only this one.
     */
    private Runnable timeoutTask;
    
    
	//------------------------------------------------------------------------------
	// Public Methods
	//------------------------------------------------------------------------------	
    /** 
     * Prepares to request gps location updates.
     * Returns false if a request is already running
     * or the client has no owner.
     */
    public boolean requestGps(){
    	return startRequest();
    }
    
    
    /** 
     * Prepares to request network location updates.
     * Returns false if a request is already running
     * or the client has no owner.
     */
    public boolean requestNetwork(){
    	return startRequest();
    }
    

    /**
     * This method should be called to perform cleanup
     * and other actions associated with terminating a
     * location listener.
     */
    public void cancelTimeout() {
        
        // Without an owner no task was ever posted. running is still cleared, so a new request can
        // start.
        if (timeoutTask != null && owner != null) {
        	owner.getScheduler().removeCallbacks(timeoutTask);
        }
        
        running = false;
    }

    
    /**
     * Returns the last known location as obtained by the client.
     * You may also override to provide stored data.
     * @return a valid instance of {@link Location} if successful, 
     * null otherwise.
     */
    public Location getLastLocation() {
    	// The base client has no stored data. Callers must accept null.
    	return null;
    }
    
    
	//------------------------------------------------------------------------------
	// Protected/Private Methods
	//------------------------------------------------------------------------------	
    /** Sets the accuracy level of the current request. */
    protected final void setMonitor(AccuracyLevel l) {
    	monitor = l;
	}
    
    
    /** Retrieves the accuracy level of the current request. */
    protected final AccuracyLevel getMonitor() {
    	return monitor;
	}


    /** Indicates if the client is actively seeking.  */
    public final boolean isRunning() {
        return running;
    }
    
    
    /** 
     * Responsible for arming and starting the request 
     * timeout. Call before performing actual location
     * requests.
     * <br><b>Note:</b> This call will cancel any prior
     * requests.
     * @return true if the execution was successful, 
     * false if otherwise.
     */
    private boolean startRequest() {
        // A request made while another is running is refused. It does not restart the timeout.
        if (!running) {
            // Removes any leftover timeout before a new one is armed.
            cancelTimeout();
            running = true;
            // The timeout calls the overridable cancelTimeout, so a subclass also stops its
            // provider updates when time runs out.
            this.timeoutTask = new Runnable() {
				@Override public final void run() {
					cancelTimeout();
				}
			};
			
			if (owner != null) {
				// Runs on the owner's scheduler after LocationIntervals.requestTimeout, which is
				// 90000 ms unless changed.
				owner.getScheduler().postDelayed(timeoutTask, LocationIntervals.requestTimeout);
			}
			else return false;
		} else {
			return false;
		}
		
		return true;
	}
  
}
