package com.velnovel.android.da.client.common.util;

import android.text.TextUtils;

import com.velnovel.android.da.client.common.activity.DataManagerServiceActivity;
import com.velnovel.android.da.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.da.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers for the shared plan steps of plan setup.
 */
public final class SharedPlanUtils
{
    private SharedPlanUtils()
    {
    }

    /**
     * Gets the display names of the devices, each once, in device order; devices without a name
     * are left out.
     */
    public static Set<String> getUniqueNames(List<SharedPlanDevice> devices)
    {
        Set<String> names = new LinkedHashSet<String>();
        if (devices != null)
        {
            for (SharedPlanDevice device : devices)
            {
                if (!TextUtils.isEmpty(device.getDisplayName()))
                {
                    names.add(device.getDisplayName());
                }
            }
        }
        return names;
    }

    /**
     * Registers this device in the shared plan once a plan set up as shared is done; a plan of
     * this device alone needs nothing.
     *
     * @param activity the activity that sends the request
     * @param sharedPlanConfig the shared plan
     * @param planConfig the plan just set up
     */
    public static void registerSharedPlan(DataManagerServiceActivity activity, SharedPlanPlanConfig sharedPlanConfig, IPlanConfig planConfig)
    {
        if (sharedPlanConfig != null && sharedPlanConfig.getIsConfigured() && planConfig != null && planConfig.getIsShared())
        {
            activity.asyncSendDeviceRegisterRequest();
        }
    }
}
