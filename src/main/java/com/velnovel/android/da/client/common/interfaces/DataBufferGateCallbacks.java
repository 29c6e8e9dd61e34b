package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.common.sdk.entities.dataBuffer.GateStateEnum;

/**
 * Gate state is returned directly. The other flags report pending, loaded and active status.
 */
public interface DataBufferGateCallbacks
{
    void requestUsagePermission();

    GateStateEnum syncFetchDataBufferGateState();

    boolean isPermissionStepDone();

    boolean isLoaded();

    boolean isSurveyStepDone();
}
