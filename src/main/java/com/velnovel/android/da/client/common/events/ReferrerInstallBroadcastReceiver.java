/*
 * Saves the referrer string from an InstallReferrer broadcast into the private "mdm_preferences"
 * file under the key "install_referrer".
 */
package com.velnovel.android.da.client.common.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.velnovel.android.da.common.sdk.enums.IntentTypeEnum;
import com.velnovel.android.da.common.util.Logger;

public class ReferrerInstallBroadcastReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        IntentTypeEnum type = IntentTypeEnum.fromAction(action);

        Logger.format("--> onReceive [%s => %s]", action, intent.toString());

        if (type == IntentTypeEnum.InstallReferrer)
        {
            Bundle extras = intent.getExtras();
            // Intents with no extras or no "referrer" key are ignored, so any referrer stored
            // earlier stays as it was.
            if (extras != null && extras.containsKey("referrer"))
            {
                String value = extras.getString("referrer");
                Logger.format("%s => [%s]", "referrer", value);

                SharedPreferences sharedPrefs = context.getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("install_referrer", value);
                // commit writes synchronously and blocks until the write finishes, so the value is
                // saved before onReceive returns.
                editor.commit();
            }
        }
    }

}
