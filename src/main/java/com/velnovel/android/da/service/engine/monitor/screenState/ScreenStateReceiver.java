package com.velnovel.android.da.service.engine.monitor.screenState;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.velnovel.android.da.common.sdk.enums.IntentTypeEnum;
import com.velnovel.android.da.service.engine.control.Engine;

/**
 * Receives screen on and off. These broadcasts reach only receivers registered at run time.
 *
 * <p>Delegates intent handling to the engine via:
 * {@code Engine.handleIntent(Intent intent)}.
 */
public class ScreenStateReceiver extends BroadcastReceiver
{
    Engine engine;

    public ScreenStateReceiver(Engine engineHandle)
    {
        engine = engineHandle;

        IntentFilter filter = new IntentFilter();
        filter.addAction(IntentTypeEnum.ScreenOn.getAction());
        filter.addAction(IntentTypeEnum.ScreenOff.getAction());
        // Registered on construction; ScreenStateMonitor.run2 unregisters it.
        engine.getContext().registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        engine.handleIntent(intent);
    }
}
