/*
 * Turns a server response code for a shared-plan request into a SharedPlanResponse and delivers it
 * to a client callback. The constructor prepares the response with the request type.
 * onResponseCode then fills in the code and success flag before invoking the callback.
 */
package com.velnovel.android.da.service;

import android.os.RemoteException;

import com.velnovel.android.da.common.sdk.ICallback;
import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanRequestTypeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanResponse;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.service.engine.control.ServerResponseCallback;

/**
 * This class handles response codes for {shared}plan requests.
 */
public final class SharedPlanResponseHandler implements ServerResponseCallback {

    private ICallback callback;
    SharedPlanResponse response;

    public SharedPlanResponseHandler(SharedPlanRequestTypeEnum request, ICallback callback) {
        this.callback = callback;
        // Only the request type is set here; the same response object is reused if onResponseCode
        // runs more than once.
        this.response = new SharedPlanResponse(null, request);
    }

    @Override
    public final void onResponseCode(ServerResponseCodeEnum responseCode) {
        this.response.setServerResponseCode(responseCode);
        // Only Ok counts as success; every other code marks the response unsuccessful.
        this.response.setWasSuccessful((responseCode == ServerResponseCodeEnum.Ok));
        
        try {
            this.callback.onSharedPlanResponse(this.response);
        } catch (RemoteException e) {
            Logger.format("<--> onResponse(Request [%s], Error [%s]", this.response.toString(), e.getMessage());
        }
    }

}
