package com.velnovel.android.da.service.engine.monitor.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.velnovel.android.da.common.sdk.enums.IntentTypeEnum;
import com.velnovel.android.da.service.engine.control.Engine;

/**
 * Receives location provider changes.
 * 
 * <p>Delegates intent handling to the engine via:
 * {@code Engine.handleIntent(Intent intent)}.
 */
public class LocationContextReceiver extends BroadcastReceiver {

    //------------------------------------------------------------------------------
    // Members
    //------------------------------------------------------------------------------
    Engine context;

	//------------------------------------------------------------------------------
	// Basic Methods
	//------------------------------------------------------------------------------	
    public LocationContextReceiver(Engine engineHandle) {
        context = engineHandle;
        
        IntentFilter filter = new IntentFilter();
        filter.addAction(IntentTypeEnum.LocationProviderChanged.getAction());
        // Registration happens as soon as the receiver is constructed. The owner must unregister
        // it through the engine's context, as LocationMonitor.updateReceiver does.
        context.getContext().registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    	// The parameter hides the field, hence this.context. Broadcasts are handed to the engine
    	// instead of being handled here.
    	this.context.handleIntent(intent);
    }
}
