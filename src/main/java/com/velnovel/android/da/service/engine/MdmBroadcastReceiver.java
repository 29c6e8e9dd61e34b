package com.velnovel.android.da.service.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnovel.android.da.service.DataAssistantService;
import com.velnovel.android.da.service.engine.control.Engine;

public class MdmBroadcastReceiver extends BroadcastReceiver
{
    Engine engine = null;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        new StringBuilder("Received intent: ").append(intent.getAction());
        // If the service is still not reported running after start, the intent is dropped.
        if (!DataAssistantService.isRunning())
        {
            DataAssistantService.start(context);
        }
        if (DataAssistantService.isRunning())
        {
            if (engine == null)
            {
                // The engine is looked up once per receiver instance and then reused.
                engine = ServiceEngine.getInstance();
            }
            engine.handleIntent(intent);
        }
    }
}
