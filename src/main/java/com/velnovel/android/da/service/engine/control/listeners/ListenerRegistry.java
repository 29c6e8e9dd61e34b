/*
 * Declares registering and unregistering EventDispatcher instances and exposing an IntentCallback;
 * Engine returns one registry per MonitorType.
 */
package com.velnovel.android.da.service.engine.control.listeners;

import com.velnovel.android.da.service.engine.core.events.EventDispatcher;
import com.velnovel.android.da.service.engine.control.IntentCallback;

public interface ListenerRegistry
{

	public IntentCallback getIntentCallback();

	public void register(EventDispatcher listener);

	public void unregister(EventDispatcher listener);

}
