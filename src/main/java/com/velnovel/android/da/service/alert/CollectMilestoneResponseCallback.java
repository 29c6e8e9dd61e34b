/*
 * Handles the server's reply to a collect-milestone request for a DataBufferController. The flag
 * is cleared and the reply is screened. A successful collect with state 1 triggers fresh milestone
 * and balance requests before the client listener hears about the collect itself.
 */
package com.velnovel.android.da.service.alert;

import android.os.RemoteException;

import com.velnovel.android.da.common.sdk.ICallback;
import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferCollectMilestoneResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferResponse;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.service.engine.databuffer.ResponseCallback;

import java.util.Locale;

public final class CollectMilestoneResponseCallback extends ResponseCallback
{
    final DataBufferController controller;
    final DataBufferCollectMilestoneResponse collectMilestoneResponse;

    public CollectMilestoneResponseCallback(DataBufferController controller, DataBufferResponse requestResponse, ICallback callback, DataBufferCollectMilestoneResponse response)
    {
        super(requestResponse, callback);
        this.controller = controller;
        this.collectMilestoneResponse = response;
    }

    @Override
    public void onResponseCode(ServerResponseCodeEnum code)
    {
        super.onResponseCode(code);

        // Cleared first so that a later collect can be issued even when the reply turns out to be
        // Forbidden and the rest is skipped.
        controller.collectMilestonePending = false;

        if (controller.handleServerResponse(collectMilestoneResponse))
        {
            // Both follow-up requests return at once if one of their kind is already pending, so
            // repeated collects do not stack duplicate refreshes.
            if (collectMilestoneResponse.getWasSuccessful() && collectMilestoneResponse.getCollectState() == 1)
            {
                controller.requestCheckInMilestones();
                controller.requestBalance();
            }
            // A RemoteException from the listener is logged under the controller's tag rather than
            // rethrown.
            if (controller.callback != null)
            {
                try
                {
                    String.format(Locale.US, "notifyListenerOnCollectMilestone(%s)", collectMilestoneResponse.toString());
                    controller.callback.onDataBufferCollectMilestoneResponse(collectMilestoneResponse);
                } catch (RemoteException re)
                {
                    Logger.error("DataBufferController", Logger.format("Error responding to DataBufferListener [%s]", new Object[]{re.getMessage()}));
                }
            }
        }
    }

}
