/*
 * Turns a server response code into fields on a DataBufferResponse: the code is stored, and
 * wasSuccessful becomes true only for Ok. The wrapped ICallback is kept but is not called by the
 * code shown here.
 */
package com.velnovel.android.da.service.engine.databuffer;

import com.velnovel.android.da.common.sdk.ICallback;
import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferResponse;
import com.velnovel.android.da.service.engine.control.ServerResponseCallback;

public class ResponseCallback implements ServerResponseCallback {
    private ICallback callback;
    public DataBufferResponse response;

    public ResponseCallback(DataBufferResponse response, ICallback callback) {
        this.callback = callback;
        this.response = response;
    }

    @Override
    public void onResponseCode(ServerResponseCodeEnum code) {
        response.setServerResponseCode(code);
        // Any code other than Ok, including the BadRequest that DataBufferManager sends, marks the
        // response unsuccessful.
        response.setWasSuccessful(code == ServerResponseCodeEnum.Ok);
    }

}
