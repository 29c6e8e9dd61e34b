package com.velnovel.android.da.service.engine.monitor;

import android.content.Intent;

import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.service.engine.ThreadedComponent;
import com.velnovel.android.da.service.engine.control.Engine;
import com.velnovel.android.da.service.engine.control.IntentCallback;
import com.velnovel.android.da.service.engine.control.listeners.ListenerRegistry;
import com.velnovel.android.da.service.engine.core.events.EventDispatcher;
import com.velnovel.android.da.service.engine.core.events.ListenerCollection;
import com.velnovel.android.da.service.engine.core.events.MonitorListener;

import java.util.LinkedList;

/**
 * Base of the engine's monitors. A monitor keeps a list of listeners and receives the intents the
 * engine routes to it: each intent is queued and message 1001 is posted to the monitor's thread,
 * where the subclass takes it with pollReceiverIntent and handles it in processReceiverIntent.
 */
public abstract class BaseMonitor extends ThreadedComponent implements ListenerRegistry, IntentCallback
{
    /**
     * Listeners registered through register(). Lock on the list while iterating it.
     */
    protected final ListenerCollection<MonitorListener> listeners = new ListenerCollection<MonitorListener>();

    private final LinkedList<Intent> receiverIntents = new LinkedList<Intent>();

    @Override
    public void onEngineReady(Engine engine)
    {
        // Intents left over from an earlier run are dropped.
        synchronized (receiverIntents)
        {
            receiverIntents.clear();
        }
        super.onEngineReady(engine);
    }

    @Override
    public void run2()
    {
        synchronized (receiverIntents)
        {
            receiverIntents.clear();
        }
        super.run2();
    }

    @Override
    public final IntentCallback getIntentCallback()
    {
        return this;
    }

    /**
     * Queues the intent and tells the monitor's thread that an intent is pending (1001). Intents
     * that arrive while the monitor is not started are dropped.
     */
    @Override
    public final void onIntent(Intent intent)
    {
        if (intent == null || !isStarted())
        {
            return;
        }
        synchronized (receiverIntents)
        {
            receiverIntents.add(intent);
        }
        sendMessage2(1001, null);
    }

    /**
     * Takes the oldest pending intent, or null if none is pending.
     */
    protected final Intent pollReceiverIntent()
    {
        synchronized (receiverIntents)
        {
            return receiverIntents.poll();
        }
    }

    /**
     * Handles an intent taken by pollReceiverIntent. Subclasses override it; the base only logs.
     */
    public void processReceiverIntent(Intent intent)
    {
        Logger.format("--> processReceiverIntent(%s)", intent == null ? null : intent.getAction());
    }

    /**
     * Registers a listener; every listener of a monitor is a MonitorListener.
     */
    @Override
    public final void register(EventDispatcher listener)
    {
        listeners.register((MonitorListener) listener);
    }

    @Override
    public final void unregister(EventDispatcher listener)
    {
        listeners.unregister((MonitorListener) listener);
    }
}
