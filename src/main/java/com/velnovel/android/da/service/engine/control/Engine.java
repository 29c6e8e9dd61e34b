/*
 * Declares a contract for handling Android Intents, adding and removing event listeners, reporting
 * busy and active state, releasing, and reaching collaborators such as the StoreFacade,
 * EngineHost, EngineDelegate, AlertManager and per-type registries. EngineHost and EngineDelegate
 * each return an Engine through getEngine, so the three types can reach one another.
 */
package com.velnovel.android.da.service.engine.control;

import android.content.Context;
import android.content.Intent;

import com.velnovel.android.da.common.sdk.IEngineEventListener;
import com.velnovel.android.da.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.service.ServiceHost;
import com.velnovel.android.da.service.engine.alarm.AlertManager;
import com.velnovel.android.da.service.engine.core.control.settings.SubscriberSettings;
import com.velnovel.android.da.service.engine.control.listeners.ListenerRegistry;
import com.velnovel.android.da.service.engine.notification.NotificationManager;
import com.velnovel.android.da.service.engine.reporter.EngineContext;
import com.velnovel.android.da.service.engine.states.CollectorType;
import com.velnovel.android.da.service.engine.states.MonitorType;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;
import com.velnovel.android.da.service.engine.timer.TimerManager;

public interface Engine
{

	public void handleIntent(Intent intent);

	void release();
	
	void addEventListener(IEngineEventListener engineEventListener);
	
	public void removeEventListener(IEngineEventListener engineEventListener);

	void log(String string);

	public boolean isBusy();

	public boolean isActive();

	/**
	 * Returns the StoreFacade, which combines the store interfaces into one type.
	 */
	public StoreFacade getEngine();
	
	public Context getContext();

	public ServiceHost getServiceConfig();

	/**
	 * Takes a MobileSubscriber, a PlanModeTypeEnum and an unlimited flag; createDefaultPlanConfig
	 * below takes the same arguments minus the subscriber.
	 */
	public PlanConfig createPlanConfig(MobileSubscriber subscriber, PlanModeTypeEnum planMode, boolean unlimitedPlan);

	public PlanConfig createDefaultPlanConfig(PlanModeTypeEnum planMode, boolean unlimitedPlan);

	public AlertManager getEventLog();

	public EngineContext getScheduler();

	public TimerManager getNetworkMonitor();

	public NotificationManager getLocationProvider();

	/**
	 * Returns the SubscriberSettings chosen by a CollectorType argument.
	 */
	public SubscriberSettings getCollector(CollectorType collectorType);

	public SharedPlanConfigSource getSharedPlanConfigSource();

	public EngineHost getEngineHost();

	public EngineDelegate getEngineDelegate();

	/**
	 * Returns the ListenerRegistry for the given MonitorType.
	 */
	public ListenerRegistry getListenerRegistry(MonitorType type);

	/**
	 * Takes a duration in milliseconds plus a long largestField and returns a String.
	 */
	public String formatPeriod(long milliseconds, long largestField);

	public MobileSubscriber getSubscriber();
	
}
