/*
 * Handles the server's reply to a collect-bonus request for a DataBufferController. After the base
 * callback runs, the controller's collect-bonus flag is cleared and the reply is screened by
 * handleServerResponse. An accepted reply goes to the client listener and may close out a sync
 * round.
 */
package com.velnovel.android.da.service.alert;

import android.os.RemoteException;

import com.velnovel.android.da.common.sdk.ICallback;
import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferCollectBonusResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferRequestTypeEnum;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferResponse;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.service.engine.databuffer.ResponseCallback;

import java.util.Locale;

public final class CollectBonusResponseCallback extends ResponseCallback
{
    final DataBufferController controller;
    final DataBufferCollectBonusResponse collectBonusResponse;

    public CollectBonusResponseCallback(DataBufferController controller, DataBufferResponse requestResponse, ICallback callback, DataBufferCollectBonusResponse response)
    {
        super(requestResponse, callback);
        this.controller = controller;
        this.collectBonusResponse = response;
    }

    @Override
    public void onResponseCode(ServerResponseCodeEnum code)
    {
        super.onResponseCode(code);

        // This flag is one of the four that hasPendingRequests checks, so it must be cleared
        // before the check below, or SyncCompleted would never be sent from here.
        controller.collectBonusPending = false;

        if (controller.handleServerResponse(collectBonusResponse))
        {
            if (controller.callback != null)
            {
                try
                {
                    String.format(Locale.US, "notifyListenerOnCollectBonus(%s)", collectBonusResponse.toString());
                    controller.callback.onDataBufferCollectBonusResponse(collectBonusResponse);
                } catch (RemoteException re)
                {
                    Logger.error("DataBufferController", Logger.format("Error responding to notifyListenerOnCollectBonus [%s]", new Object[]{re.getMessage()}));
                }
            }

            // SyncCompleted is sent only when the balance, store, milestone and bonus requests are
            // all settled. For example, if a store request is still in flight, the store request's
            // own callback is left to send it.
            if (!controller.hasPendingRequests())
            {
                controller.sendSimpleResponse(DataBufferRequestTypeEnum.SyncCompleted);
            }
        }
    }
}
