package com.velnovel.android.da.service.engine;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.service.engine.control.Action;
import com.velnovel.android.da.service.engine.control.Engine;
import com.velnovel.android.da.service.engine.control.EngineAware;
import com.velnovel.android.da.service.engine.control.listeners.ListenerRegistry;
import com.velnovel.android.da.service.engine.core.events.EventDispatcher;
import com.velnovel.android.da.service.engine.states.MonitorType;

/**
 * Each component owns a HandlerThread named after its class. Its messages are handled on that
 * thread through processMessage2.
 */
public abstract class ThreadedComponent implements EngineAware, Action
{
    public HandlerThread workerThread;
    Engine controller;

    private Looper looper;
    private Handler handler;

    private Object lock = new Object();
    private boolean stopAcknowledged = false;

    @Override
    public void onEngineReady(Engine controller)
    {
        Logger.format("--> start(%s)", this.getClass().getName());
        workerThread = new HandlerThread(this.getClass().getName());
        workerThread.start();
        looper = workerThread.getLooper();
        this.controller = controller;
        // Messages that arrive after run2 has cleared the controller are not processed.
        handler = new Handler(looper)
        {
            @Override
            public final void handleMessage(Message action)
            {
                if (ThreadedComponent.this.controller != null)
                {
                    processMessage2(action);
                }
                else
                {
                    new StringBuilder("Received message ").append(action).append(" when ").append(this).append(" is stopped.");
                }
            }
        };
    }

    @Override
    public void run2()
    {
        // The engine is cleared here, so overriding subclasses must use it
        // before calling super.run2()
        controller = null;
        // With looper null, isStarted() turns false and sendMessage2 silently drops further
        // messages.
        looper = null;
    }

    // Sends the stop message and blocks until the worker thread has handled it
    public void stopAndWait()
    {
        (ThreadedComponent.this).sendMessage2(2000, null);
        // Waits until the worker has handled the stop. Interrupts are swallowed and the wait
        // continues. The flag is reset so that a later stop waits again.
        synchronized (lock)
        {
            while (!stopAcknowledged)
            {
                try
                {
                    lock.wait();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            stopAcknowledged = false;
        }
    }

    /*
     * Utility method for all classes managed by the controller
     */
    public Context getContext()
    {
        return getEngine().getContext();
    }

    /*
     * True while the worker looper is set
     */
    public boolean isStarted()
    {
        return looper != null;
    }

    protected void processMessage2(Message action)
    {
        switch (action.what)
        {
            // Stop request
            case 2000:
                // Discards everything queued behind the stop, so no further work runs on this
                // thread.
                handler.removeCallbacksAndMessages(null);

                synchronized (lock)
                {
                    stopAcknowledged = true;
                    // The waiter is released before the thread quits, so stopAndWait may return
                    // while quit() is still pending.
                    lock.notify();
                }

                if (workerThread != null)
                {
                    workerThread.quit();
                }
                break;
            default:
                // Override me
                break;
        }
    }

    public Looper getLooper()
    {
        return looper;
    }

    public Handler getScheduler()
    {
        return handler;
    }

    public Engine getEngine()
    {
        return controller;
    }

    public final void sendMessage2(int what, Object obj)
    {
        // Messages sent before onEngineReady or after run2 are dropped without notice.
        if (isStarted() && getScheduler() != null)
        {
            // We have to be careful about sending messages after stop is called, or we might get a NullPointerException downstream.
            getScheduler().sendMessage(getScheduler().obtainMessage(what, obj));
        }
    }

    public final void dispatchToMonitor(MonitorType type, EventDispatcher event, boolean registering)
    {
        ListenerRegistry registry = getEngine().getListenerRegistry(type);
        if (registry != null)
        {
            if (registering)
            {
                registry.register(event);
            }
            else
            {
                registry.unregister(event);
            }
        }
    }
}
