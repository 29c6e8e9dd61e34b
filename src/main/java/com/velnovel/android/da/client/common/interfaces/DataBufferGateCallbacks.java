package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.common.sdk.entities.dataBuffer.GateStateEnum;

/**
 * Gate state is returned directly. The other flags report whether the permission, verify and
 * survey steps are done.
 */
public interface DataBufferGateCallbacks
{
    void requestUsagePermission();

    GateStateEnum syncFetchDataBufferGateState();

    boolean isPermissionStepDone();

    boolean isVerifyStepDone();

    boolean isSurveyStepDone();
}
