/*
 * Relays engine and database state changes, pushed by the service through the IEngineEventListener
 * Binder interface, onto a Handler in the same way as the Callback class. It is a lazily created
 * singleton whose volatile handler defaults to the AsyncHandler instance and can be replaced with
 * setHandler. Each event becomes one Message whose what is an AsyncMessageEnum code. Events with a
 * value carry it boxed in obj, and events without one send a message whose obj is null. Four of
 * the methods also call Logger.format before dispatching.
 */
package com.velnovel.android.da.common.sdk.implementation;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.velnovel.android.da.common.sdk.IEngineEventListener;
import com.velnovel.android.da.common.sdk.entities.AppOperationStates;
import com.velnovel.android.da.common.sdk.entities.AutomationTaskEnum;
import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.da.common.sdk.enums.AsyncMessageEnum;
import com.velnovel.android.da.common.util.Logger;

/**
 * Implementation of the IPC engine event listener, which is invoked from
 * the Service and dispatched to the handler.
 */
public class EngineEventListener extends IEngineEventListener.Stub {
    
    private static final String TAG = "EngineEventListener";
    private static volatile EngineEventListener mInstance = null;
    
    /**
     * Kept volatile so that a handler installed by setHandler is seen by the Binder threads that
     * deliver the events. A null handler makes the next event throw a NullPointerException.
     */
    private volatile Handler mHandler = AsyncHandler.getInstance(); 
    
    private EngineEventListener() {
    }
    
    /**
     * Uses double-checked locking on the class object. The volatile mInstance keeps a partly built
     * instance from being seen by another thread.
     */
    public static EngineEventListener getInstance() {
        if (mInstance == null) {
            synchronized (EngineEventListener.class) {
                if (mInstance == null) {
                    mInstance = new EngineEventListener();
                }
            }
        }
        return mInstance;
    }
    
    /**
     * Returns this so the call chains after getInstance. Events already queued stay with the
     * previous handler. Unlike Callback, this class offers no getter for the handler.
     */
    public EngineEventListener setHandler(Handler newHandler) {
        mHandler = newHandler;
        return this;
    }

    @Override
    public void onEngineStateChanged(boolean engineEnabled) throws android.os.RemoteException {
    	Logger.format("--> onEngineStateChanged(%s)", String.valueOf(engineEnabled));
        try {
            Message m = mHandler.obtainMessage(AsyncMessageEnum.EngineStateChanged.toMessageCode(), engineEnabled);
            mHandler.sendMessage(m);
        }
        finally {
        }
    }

    /**
     * Uses the single-argument obtainMessage, so the message carries only a what code and obj
     * stays null. The alert, usage and configuration events below do the same.
     */
    @Override
    public void onDatabaseAvailable() throws android.os.RemoteException {
    	Logger.format("--> onDatabaseAvailable()");
        try {
            Message m = mHandler.obtainMessage(AsyncMessageEnum.DatabaseAvailable.toMessageCode());
            mHandler.sendMessage(m);
        }
        finally {
        }
    }

    /**
     * The int is boxed into obj through obtainMessage(int, Object), not stored in arg1. A progress
     * of 42 arrives as obj Integer 42 with arg1 at 0, so the handler has to read obj.
     */
    @Override
    public void onDatabaseMigrationProgress(int percentComplete) throws android.os.RemoteException {
    	Logger.format("--> onDatabaseMigrationProgress(%d)", percentComplete);
        try {
            Message m = mHandler.obtainMessage(AsyncMessageEnum.DatabaseMigrationProgress.toMessageCode(), percentComplete);
            mHandler.sendMessage(m);
        }
        finally {
        }
    }

    @Override
    public void onAlertsTriggered() throws android.os.RemoteException {
        try {
            Message m = mHandler.obtainMessage(AsyncMessageEnum.AlertsTriggered.toMessageCode());
            mHandler.sendMessage(m);
        }
        finally {
        }
    }

    @Override
    public void onUsageUpdated() throws android.os.RemoteException {
        try {
            Message m = mHandler.obtainMessage(AsyncMessageEnum.UsageUpdated.toMessageCode());
            mHandler.sendMessage(m);
        }
        finally {
        }
    }

    @Override
    public void onConfigurationChanged() throws android.os.RemoteException {
        try {
            Message m = mHandler.obtainMessage(AsyncMessageEnum.ConfigurationChanged.toMessageCode());
            mHandler.sendMessage(m);
        }
        finally {
        }
    }
    
    /**
     * Both shared-plan events carry the ServerResponseCodeEnum value as obj and differ only in
     * their code.
     */
    @Override
    public void onSharedPlanUsageUpdated(ServerResponseCodeEnum code) throws android.os.RemoteException {
        try {
            Message m = mHandler.obtainMessage(AsyncMessageEnum.SharedPlanUsageUpdated.toMessageCode(), code);
            mHandler.sendMessage(m);
        }
        finally {
        }
    }
    
    @Override
    public void onSharedPlanGroupDetailsUpdated(ServerResponseCodeEnum code) throws android.os.RemoteException {
        try {
            Message m = mHandler.obtainMessage(AsyncMessageEnum.SharedPlanGroupDetailsUpdated.toMessageCode(), code);
            mHandler.sendMessage(m);
        }
        finally {
        }
    }

    @Override
    public void onLocationSettingsChanged(boolean locationEnabled) {
        try {
            Message m = mHandler.obtainMessage(AsyncMessageEnum.LocationSettingsChanged.toMessageCode(), locationEnabled);
            mHandler.sendMessage(m);
        }
        finally {
        }
    }

    /**
     * Forwards the AppOperationStates object as obj without reading any of its fields.
     */
    @Override
    public void onAppOpsModeChanged(AppOperationStates appOperationStates) throws RemoteException {
        try {
            Message m = mHandler.obtainMessage(AsyncMessageEnum.AppOpsModeChanged.toMessageCode(), appOperationStates);
            mHandler.sendMessage(m);    
        }
        finally {
        }
        
    }

    /**
     * Logs the action, then forwards the AutomationTaskEnum value as obj under the
     * AutomationHelper code.
     */
    @Override
    public void onAutomationHelper(AutomationTaskEnum action) {
        Logger.format("onAutomationHelper(%s)", action);
        try {
            Message m = mHandler.obtainMessage(AsyncMessageEnum.AutomationHelper.toMessageCode(), action);
            mHandler.sendMessage(m);    
        } finally {
            
        }
    }
}
