package com.velnovel.android.da.client.common.interfaces;

import android.content.Context;

import com.velnovel.android.da.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.da.common.sdk.entities.SharedPlanPlanConfig;

import java.util.List;

/**
 * Supplies a Context, the shared plan config and its devices, and updates the host's save and reset
 * menu items.
 */
public interface SharedPlanCallbacks {
    Context getContext();

    SharedPlanPlanConfig getSharedPlanConfig();

    List<SharedPlanDevice> getSharedDevices();

    void updateMenuItems();
}
