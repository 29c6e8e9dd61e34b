package com.velnovel.android.da.service.engine.monitor.time;

import android.content.Intent;
import android.os.Message;
import android.os.SystemClock;

import com.velnovel.android.da.common.sdk.enums.IntentTypeEnum;
import com.velnovel.android.da.common.util.DataRolloverUtil;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.service.engine.control.Engine;
import com.velnovel.android.da.service.engine.core.events.MonitorListener;
import com.velnovel.android.da.service.engine.monitor.BaseMonitor;

/**
 * This class is responsible for monitoring system time changes
 * and notifying its listeners of changes.
 * 
 */
public class SystemTimeMonitor extends BaseMonitor {
  
    //------------------------------------------------------------------------------
    // Members
    //------------------------------------------------------------------------------  
    private static volatile SystemTimeMonitor instance;
    /**
     * Wall-clock time minus time since boot, which is the wall-clock moment of boot. It changes
     * only when the clock is set, because both clocks advance together otherwise.
     */
    private static long bootTimeOffset;
    private static long lastTimeChangeDelta;
  
    //------------------------------------------------------------------------------
    // Basic Methods
    //------------------------------------------------------------------------------      
    private SystemTimeMonitor() {
    		// No-Op
    }
    
    /**
     * Lazily created singleton. The second null check inside the lock stops two racing threads
     * from each creating an instance.
     */
    public static SystemTimeMonitor getInstance()
    {
        //Standard singleton check
        if( instance == null )
        {
            synchronized (SystemTimeMonitor.class)
            {
                if( instance == null ){ 
                    instance = new SystemTimeMonitor();
                }
            }
        }
        return instance;
    }
    
    @Override
    public final void onEngineReady(Engine engine)
    {
        super.onEngineReady(engine);
        // The baseline is taken when the engine is ready, so later deltas count only clock changes
        // made after that point.
        bootTimeOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        lastTimeChangeDelta = 0;
    }
    
	//------------------------------------------------------------------------------
	// Overrides
	//------------------------------------------------------------------------------    
    @Override
    public final void run2() {
    		stopAndWait();
        super.run2();
    }
	
    @Override
	protected final void processMessage2(Message msg) {
        Logger.format("--> processMessage(%d)", msg.what);
		super.processMessage2(msg);
		
		switch (msg.what) {
			case 1001: // receiver intent pending
				Intent intent = pollReceiverIntent();
				processReceiverIntent(intent);
				break;
			default:
	        	Logger.warn(SystemTimeMonitor.class.getSimpleName(), Logger.format("[%d] was unexpected", msg.what));
				break;
		}
	}
    
    @Override
    public final void processReceiverIntent(Intent intent) {
        super.processReceiverIntent(intent);
        
        IntentTypeEnum itt = IntentTypeEnum.fromAction(intent.getAction());
        switch (itt) {
            case SystemTimeChanged:

                // Example: setting the clock 60000 ms forward raises this offset by 60000, while
                // elapsedRealtime is unaffected.
                long currentOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime();

                // Taking the absolute value means setting the clock back 60000 ms also gives a
                // delta of 60000, so the direction of the change is lost.
                lastTimeChangeDelta = Math.abs(currentOffset - bootTimeOffset);
                // The new baseline is stored before listeners run. Listeners reading
                // getLastTimeChangeDelta see this change, and the next change is measured from
                // here.
                bootTimeOffset = currentOffset;
                notifyTimeChanged();
                break;
            // A date change does not touch the stored delta. It keeps the value from the last time
            // change.
            case SystemDateChanged:
                notifyTimeChanged();
                break;
            case SystemTimeZoneChanged:
                // The cache is cleared before listeners run, so anything they read from it is
                // rebuilt for the new zone.
                DataRolloverUtil.clearCache();
                synchronized (listeners)
                {
                	// Every registered listener must be a SystemTimeListener. Any other
                	// MonitorListener throws ClassCastException here.
                	for(MonitorListener l : listeners) {   
                		((SystemTimeListener)l).onTimeZoneChanged();
                    }
                }
                break;
            default:
                Logger.error(SystemTimeMonitor.class.getSimpleName(), Logger.format("[%s] was unexpected", itt.name()));
                break;
        }
    }
    
    //------------------------------------------------------------------------------
    // Public Methods
    //------------------------------------------------------------------------------
    public static long getLastTimeChangeDelta()
    {
        new StringBuilder("mLastTimeChangeDelta: ").append(lastTimeChangeDelta);
        return lastTimeChangeDelta;
    }

    //------------------------------------------------------------------------------
    // Private Methods
    //------------------------------------------------------------------------------    
    private void notifyTimeChanged() {

        synchronized (listeners)
        {
        	for(MonitorListener l : listeners) {   
                ((SystemTimeListener)l).onTimeChanged();
            }
        }
    }
}
