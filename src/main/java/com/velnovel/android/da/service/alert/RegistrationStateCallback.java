/*
 * Handles the server's reply to a registration-state query. The registration flag is cleared and
 * the reply is screened. A successful reply with state 4 marks the phone number verified before
 * the listener is told.
 */
package com.velnovel.android.da.service.alert;

import com.velnovel.android.da.common.sdk.ICallback;
import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferRegistrationResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferResponse;
import com.velnovel.android.da.service.engine.databuffer.ResponseCallback;

public final class RegistrationStateCallback extends ResponseCallback
{

    final DataBufferController controller;
    final DataBufferRegistrationResponse registrationResponse;

    public RegistrationStateCallback(DataBufferController controller, DataBufferResponse requestResponse, ICallback callback, DataBufferRegistrationResponse registrationResponse)
    {
        super(requestResponse, callback);
        this.controller = controller;
        this.registrationResponse = registrationResponse;
    }

    @Override
    public void onResponseCode(ServerResponseCodeEnum code)
    {
        super.onResponseCode(code);

        controller.registrationPending = false;

        if (controller.handleServerResponse(registrationResponse))
        {
            if (registrationResponse.getWasSuccessful() && (registrationResponse.getRegistrationState() == 4))
            {
                // Verification recomputes the gate, so a move from Gated to Available sends
                // GateChanged and starts a sync round before the registration response is
                // delivered.
                controller.setPhoneNumberVerified(true);
            }

            controller.notifyRegistration(registrationResponse);
        }
    }

}
