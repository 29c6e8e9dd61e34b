package com.velnovel.android.da.service.engine.monitor.networkContext;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.velnovel.android.da.common.sdk.enums.IntentTypeEnum;
import com.velnovel.android.da.service.engine.control.Engine;

/**
 * Receives connectivity, radio technology, SIM and tethering changes.
 *
 * <p>Delegates intent handling to the engine via:
 * {@code Engine.handleIntent(Intent intent)}.
 */
public class NetworkContextReceiver extends BroadcastReceiver
{
    Engine engine;

    public NetworkContextReceiver(Engine engineHandle)
    {
        engine = engineHandle;

        IntentFilter filter = new IntentFilter();
        filter.addAction(IntentTypeEnum.ConnectivityChanged.getAction());
        filter.addAction(IntentTypeEnum.RatStateChanged.getAction());
        filter.addAction(IntentTypeEnum.SimStateChanged.getAction());
        filter.addAction(IntentTypeEnum.TetherStateChanged.getAction());
        // Registered on construction; NetworkContextMonitor.updateReceiver unregisters it.
        engine.getContext().registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        engine.handleIntent(intent);
    }
}
