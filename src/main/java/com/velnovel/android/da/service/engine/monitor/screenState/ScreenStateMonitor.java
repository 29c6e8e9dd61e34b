/*
 * Tracks whether the screen is on and records each on-to-off period as a persisted ScreenSession.
 * When the engine is ready, onEngineReady reads the current screen state from PowerManager, opens
 * a session if the screen is on, and creates the receiver. Screen broadcasts reach processMessage2
 * as message 1001, which polls the queued intent and passes it to processReceiverIntent. That
 * method updates the session, then the screenState field, then notifies every listener.
 * updateSession compares the new state against screenState, so it must run before that field is
 * overwritten.
 */
package com.velnovel.android.da.service.engine.monitor.screenState;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.PowerManager;

import com.velnovel.android.da.common.sdk.entities.ScreenSession;
import com.velnovel.android.da.common.sdk.enums.IntentTypeEnum;
import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.service.engine.control.Engine;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;
import com.velnovel.android.da.service.engine.core.events.EventDispatcher;
import com.velnovel.android.da.service.engine.monitor.BaseMonitor;
import com.velnovel.android.da.service.engine.states.ToggleState;

import java.util.Date;

public class ScreenStateMonitor extends BaseMonitor
{
    private ScreenStateReceiver screenStateReceiver;
    public ToggleState screenState = ToggleState.Unknown;
    public ScreenSession screenSession;
    
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads. The second null check inside the lock stops two threads that both saw null
     * from creating two monitors.
     */
    private static volatile ScreenStateMonitor instance;

    //  Private Constructor due to Singleton pattern
    private ScreenStateMonitor() { }

    public static ScreenStateMonitor getInstance() 
    {
        if (instance == null)
            synchronized (ScreenStateMonitor.class)
            {
                if (instance == null)
                    instance = new ScreenStateMonitor();
            }

        return instance;
    }
    
    @Override
    public final void onEngineReady(Engine engine) {
    	super.onEngineReady(engine);
    	
    	//  check the screen state on engine start and record screen session if necessary
    	PowerManager powerManager = (PowerManager) super.getEngine().getContext().getSystemService(Context.POWER_SERVICE);
    	// Setting screenState to On before calling updateSession means the state comparison there
    	// finds no change. The session is still opened, because screenSession is null at this
    	// point.
    	screenState = powerManager.isScreenOn() ? ToggleState.On : ToggleState.Off;
    	if (screenState == ToggleState.On) {
    		updateSession(screenState);
    	}
        
		//  Create the screen state receiver
		this.screenStateReceiver = new ScreenStateReceiver(engine);
    }
    
    @Override
    public final void run2() 
    {
    	//  stop before the [receiver] is unregistered
    	this.stopAndWait();
    	
		//  stop receiving/forwarding broadcasts
		ScreenStateReceiver receiver = this.screenStateReceiver;
		// Android throws IllegalArgumentException when the receiver is not currently registered;
		// it is logged and shutdown continues into the base class.
		try {
			receiver.engine.getContext().unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			Logger.error("ScreenStateReceiver",
					"Caught an IllegalArgumentException while unregistering receiver. Ex: " + e.getMessage());
		}
		
		super.run2();
	}

    @Override
    protected final void processMessage2(Message msg) 
    {
		Logger.format("--> processMessage(%d)", msg.what);
		super.processMessage2(msg);

		switch (msg.what) 
		{
			case 1001: 
			{
				//  a receiver has alerted [this] to an event via an [intent]; acquire the [intent] from our internal signal collection

				Intent intent = pollReceiverIntent();
				processReceiverIntent(intent);
				break;
			}
			default:
				Logger.warn("ScreenStateMonitor", Logger.format("[%d] was unexpected", msg.what));
				break;
        }
    }
    
	@Override
	public final void processReceiverIntent(Intent intent) 
	{
		super.processReceiverIntent(intent);
		
		String actionName = intent.getAction();
		IntentTypeEnum intentType = IntentTypeEnum.fromAction(actionName);
		
		switch (intentType)
		{
			case ScreenOn:
				updateSession(ToggleState.On);
				screenState = ToggleState.On;
				// Each listener is cast to ScreenStateObserver, so only observers of that type may
				// be registered with this monitor. The lock keeps the list from changing while it
				// is walked.
				synchronized (listeners) {
					for (EventDispatcher listener : listeners)
						((ScreenStateObserver)listener).onScreenOn();
				}
				break;
				
			case ScreenOff:
				updateSession(ToggleState.Off);
				screenState = ToggleState.Off;
				synchronized (listeners) {
					for (EventDispatcher listener : listeners)
						((ScreenStateObserver)listener).onScreenOff();
				}
				break;
				
			default:
				Logger.error("ScreenStateMonitor", Logger.format("[%s] was unexpected", intentType.name()));
				break;
		}
	}

	/**
	 * Opens a session on a change to On and closes the open one on a change to Off; a repeated
	 * state is ignored unless no session exists. Example: with state Off and no session, ScreenOn
	 * saves a session whose start and end are both now. ScreenOff then sets its end time, updates
	 * it in the store and clears the field. A second ScreenOff finds screenSession null and does
	 * nothing.
	 */
	private void updateSession(ToggleState toState) {
		StoreFacade store = getEngine().getEngine();
		Date utcDate = IntervalDates.getUtcCalendar().getTime();
		int timeZoneOffsetSeconds = IntervalDates.getTimeZoneOffsetSeconds();
		if (toState != screenState || screenSession == null)
		{
			if (toState == ToggleState.On)
			{
				//  When the screen is turned on, we start a new session
				ScreenSession session = new ScreenSession();
				session.setStartTime(utcDate);
				session.setStartTimeZoneOffset(timeZoneOffsetSeconds);
				// The end time starts equal to the start time, so the saved row has both bounds
				// even if the session is never closed.
				session.setEndTime(utcDate);
				session.setEndTimeZoneOffset(timeZoneOffsetSeconds);
				store.saveScreenSession(session);
				screenSession = session;
			}
			else if (screenSession != null)
			{
				//  When the screen is turned off, we complete the current session
				screenSession.setEndTime(utcDate);
				screenSession.setEndTimeZoneOffset(timeZoneOffsetSeconds);
				store.updateScreenSession(screenSession);
				screenSession = null;
			}
		}
	}
}
