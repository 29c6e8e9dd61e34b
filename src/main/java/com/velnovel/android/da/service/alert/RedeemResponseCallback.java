/*
 * Handles the server's reply to a redeem request for a DataBufferController. The redeem flag is
 * cleared and the reply is screened by handleServerResponse. A successful redeem with order state
 * 1 records the success, schedules a check-in and refreshes balance and store. Only after that
 * does the client listener receive the redeem response.
 */
package com.velnovel.android.da.service.alert;

import android.os.RemoteException;

import com.velnovel.android.da.common.sdk.ICallback;
import com.velnovel.android.da.common.sdk.entities.CheckInReasonEnum;
import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferRedeemResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferResponse;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.service.engine.databuffer.ResponseCallback;

import java.util.Locale;

public final class RedeemResponseCallback extends ResponseCallback
{

    final DataBufferController controller;
    final DataBufferRedeemResponse redeemResponse;

    public RedeemResponseCallback(DataBufferController controller, DataBufferResponse requestResponse, ICallback callback, DataBufferRedeemResponse redeemResponse)
    {
        super(requestResponse, callback);
        this.controller = controller;
        this.redeemResponse = redeemResponse;
    }

    @Override
    public void onResponseCode(ServerResponseCodeEnum code)
    {
        super.onResponseCode(code);

        // Cleared before screening, so a Forbidden reply still leaves room for a new redeem.
        controller.redeemPending = false;

        if (controller.handleServerResponse(redeemResponse))
        {
            if (redeemResponse.getWasSuccessful() && (redeemResponse.getOrderState() == 1))
            {
                controller.getPreferences().getContextByKey("data_buffer_redeem_was_succesful", Boolean.TRUE.toString());

                // Schedule a check in after the successful redeem
                controller.engine.getEngine().getScheduler().scheduleCheckIn(CheckInReasonEnum.DataBufferRedeemSuccess, false);

                // Refresh the balance and the store
                controller.requestBalance();
                // Each refresh returns at once if one of its kind is already pending. Their
                // replies count toward SyncCompleted, while the redeem itself does not.
                controller.requestStore();
            }

            // Rejected replies never reach the listener, and a RemoteException from it is logged
            // and swallowed.
            if (controller.callback != null)
            {
                try
                {
                    String.format(Locale.US, "notifyListenerOnRedeem(%s)", redeemResponse.toString());
                    controller.callback.onDataBufferRedeemResponse(redeemResponse);
                } catch (RemoteException re)
                {
                    Logger.error("DataBufferController", Logger.format("Error responding to DataBufferListener [%s]", new Object[]{re.getMessage()}));
                }
            }
        }
    }

}
