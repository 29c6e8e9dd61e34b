package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.common.sdk.entities.SharedPlanResponse;

/**
 * A screen that sends shared plan requests and is given their responses.
 */
public interface SharedPlanListener
{
    void onSharedPlanResponse(SharedPlanResponse response);
}
