/*
 * Declares start, stop, running state, flush and enabling; a session start with an MSISDN; item
 * refresh by key list; plan selection; and callback registration. It also declares getters for the
 * Engine, the Context, the StoreFacade and a PlanRecommenderController.
 */
package com.velnovel.android.da.service.engine.control;

import android.content.Context;

import com.velnovel.android.da.common.sdk.ICallback;
import com.velnovel.android.da.common.sdk.entities.AvailablePlan;
import com.velnovel.android.da.service.alert.PlanRecommenderController;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;

import java.util.List;

public interface EngineHost
{
	public AvailablePlan selectPlan(AvailablePlan plan);

	public void registerCallback(ICallback callback);

	public void addResponseCallback(ServerResponseCallback callback);

	/**
	 * Takes two callbacks: a ServerResponseCallback that receives a ServerResponseCodeEnum and a
	 * BooleanCallback that receives a success flag.
	 */
	public void startSession(String msisdn, boolean requestToken, ServerResponseCallback callback1, BooleanCallback callback2);

	public void refreshItems(List<String> keys, BooleanCallback cb);

	public void setEnabled(boolean isChecked);

	public Context getContext();

	public Engine getEngine();


	void start();

	public void stop();

	public boolean isRunning();

	public StoreFacade getStoreFacade();

	public void flush();

	public PlanRecommenderController getServiceBridge();


}
