/*
 * Turns system broadcasts into EventBus posts. The intent action is mapped to an IntentTypeEnum
 * and logged. Only the time-changed and locale-changed types are forwarded; every other type is
 * dropped.
 */
package com.velnovel.android.da.client.common.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnovel.android.da.common.sdk.enums.IntentTypeEnum;
import com.velnovel.android.da.common.util.Logger;

public class GenericBroadcastReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        IntentTypeEnum type = IntentTypeEnum.fromAction(action);

        Logger.format("--> onReceive [%s => %s]", action, intent.toString());

        // Actions with no matching case fall to default and post nothing.
        switch (type)
        {
        case SystemTimeChanged:
            EventBus.SystemTimeChanged.post();
            break;
        case SystemLocaleChanged:
            EventBus.SystemLocaleChanged.post();
            break;
        default:
            break;
        }
    }

}
