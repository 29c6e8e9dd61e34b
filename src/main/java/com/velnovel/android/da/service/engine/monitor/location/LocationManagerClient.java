package com.velnovel.android.da.service.engine.monitor.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.velnovel.android.da.common.util.Logger;

/**
 * Performs location service requests using the standard
 * Android location framework.
 * 
 */
public final class LocationManagerClient extends LocationClient implements LocationListener {

	//------------------------------------------------------------------------------
	// Members
	//------------------------------------------------------------------------------
	 private Context context;
	    
	 /**
	  * These are set when a request to that provider is issued, not when a location arrives.
	  * Nothing here clears them.
	  */
	 private boolean networkFixed;
	 private boolean gpsFixed;
	 
	//------------------------------------------------------------------------------
	// Basic Methods
	//------------------------------------------------------------------------------	
	 public LocationManagerClient(LocationMonitor owner, Context c) {
	        this.owner = owner;
	        this.context = c;
	        locationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
	    }
	 
	//------------------------------------------------------------------------------
	// Public Methods
	//------------------------------------------------------------------------------	 
	 
    /** 
     * Determines if the provider is enabled or not.
     * 	
     * @param p the provider to query
     * @return true if enabled or supported.
     */
    public final boolean isProviderEnabled(String p) {
        return locationManager.isProviderEnabled(p);
    }
    
	//------------------------------------------------------------------------------
	// Implemented Methods - LocationListener
	//------------------------------------------------------------------------------	    
	@Override
	public final void onLocationChanged(Location location) {
		
		// Updates are requested on the owner's looper, so this call runs on the monitor's thread.
		owner.processLocationChange(location);
	}

	@Override
	public final void onProviderDisabled(String provider) {
		
		// A disabled provider ends the pending request and clears running, so a later poll can
		// request again.
		cancelTimeout();
	}

	@Override
	public final void onProviderEnabled(String provider) {
		// no-op...
	}

	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras) {
		
		// AVAILABLE is ignored. Only loss of service ends the pending request.
		switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
					cancelTimeout();
					break;
		}
	}   
	    
	//------------------------------------------------------------------------------
	// Overrides - LocationClient
	//------------------------------------------------------------------------------	  
	@Override
	public final boolean requestGps() {
	
		boolean result;
		// super returns false when a request is already pending. Reporting true in that case keeps
		// LocationMonitor from falling back to another provider while one is still waiting.
		if (super.requestGps()) {
	        try {
	        	// A disabled provider yields false, which LocationMonitor treats as a failed
	        	// request.
	        	if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
	        	{
	        		// A single update delivers at most one location per request, so each poll must
	        		// issue a new request.
	        		locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, owner.getLooper());
	        		// HIGH_ACCURACY stops processLocationChange from asking for GPS again when the
	        		// result is coarser than 120 m.
	        		setMonitor(AccuracyLevel.HIGH_ACCURACY);
	        		recordProvider(LocationManager.GPS_PROVIDER);
	        		result = true;
	        	}
	        	else {
	        		result = false;
	        	}
	        } catch (Exception e) {
	        	Logger.error("LSClient", "Got exception when request network location updates: " + e.getMessage());
	        	result = false;
	        } catch (Throwable t) {
	        	// Errors that are not exceptions also count as a failed request, but they are not
	        	// logged.
	        	result = false;
	        }
	        if (!result) cancelTimeout();
	    } else {
	    	// A request is already running or the client has no owner
	    	result = true;
	    }
	    
	    return result;
	}
	
	@Override
	public final boolean requestNetwork() {
		
		boolean result;
		if (super.requestNetwork()) {
	        try {
	        	if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
	        	{
	        		locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, owner.getLooper());
	        		// MID_ACCURACY lets processLocationChange escalate to GPS when the result is
	        		// coarser than 120 m.
	        		setMonitor(AccuracyLevel.MID_ACCURACY);
	        		recordProvider(LocationManager.NETWORK_PROVIDER);
	        		result = true;
	        	}
	        	else {
	        		result = false;
	        	}
	        } catch (Exception e) {
	        	Logger.error("LSClient", "Got exception when request network location updates: " + e.getMessage());
	        	result = false;
	        } catch (Throwable t) {
	        	result = false;
	        }
	        if (!result) cancelTimeout();
	    } else {
	    	// A request is already running or the client has no owner
	    	result = true;
	    }
	    
	    return result;
	}
	
	@Override
	public final void cancelTimeout() {
        
		try
        {
        	// Failures are only logged, so running is still reset by super.cancelTimeout.
        	locationManager.removeUpdates(this);
        }
        catch (Exception ex)
        {
        	Logger.error("LSClient", "Caught exception when removing updates. ex: " + ex.getMessage());
        }
        
        super.cancelTimeout();
    }
	
    @Override
    public final Location getLastLocation() {
        // Only the network provider's cached location is used, and only while that provider is
        // enabled.
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) : null;
    }
	
	//--------------------------------------------------	
	private void recordProvider(String sender) {
		
		if (LocationManager.NETWORK_PROVIDER.equals(sender)) {
			networkFixed = true;
		}
		else if (LocationManager.GPS_PROVIDER.equals(sender)) {
			gpsFixed = true;
		}
	}
}
