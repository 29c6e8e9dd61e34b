/*
 * Handles the server's reply to a check-in request for a DataBufferController. The base
 * ResponseCallback receives the code first. Then the controller's check-in flag is cleared and the
 * reply is screened by handleServerResponse. Only a reply the controller accepts is passed on to
 * the client listener.
 */
package com.velnovel.android.da.service.alert;

import android.os.RemoteException;

import com.velnovel.android.da.common.sdk.ICallback;
import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferCheckInResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferResponse;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.service.engine.databuffer.ResponseCallback;

import java.util.Locale;

public final class CheckInResponseCallback extends ResponseCallback
{
    final DataBufferController controller;
    final DataBufferCheckInResponse checkInResponse;

    public CheckInResponseCallback(DataBufferController controller, DataBufferResponse requestResponse, ICallback callback, DataBufferCheckInResponse response)
    {
        super(requestResponse, callback);
        this.controller = controller;
        this.checkInResponse = response;
    }

    @Override
    public void onResponseCode(ServerResponseCodeEnum code)
    {
        super.onResponseCode(code);

        // Cleared before screening, so even a Forbidden reply leaves the controller free to start
        // another check-in.
        controller.checkInPending = false;

        if (controller.handleServerResponse(checkInResponse))
        {
            checkInResponse.getWasSuccessful();

            // With no listener registered the reply is dropped, and a RemoteException from the
            // listener is logged and swallowed. No SyncCompleted follows a check-in.
            if (controller.callback != null)
            {
                try
                {
                    String.format(Locale.US, "notifyListenerOnCheckIn(%s)", checkInResponse.toString());
                    controller.callback.onDataBufferCheckInResponse(checkInResponse);
                } catch (RemoteException re)
                {
                    Logger.error("DataBufferController", Logger.format("Error responding to DataBufferListener [%s]", new Object[]{re.getMessage()}));
                }
            }
        }

    }
}
