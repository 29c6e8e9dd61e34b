/*
 * Handles the server's reply to a registration request that carries a phone number and carrier.
 * After the registration flag is cleared and the reply is screened, a successful reply with
 * registration state 1 has the number and carrier passed to the store. Every accepted reply is
 * then forwarded to the listener.
 */
package com.velnovel.android.da.service.alert;

import com.velnovel.android.da.common.sdk.ICallback;
import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.CarrierEnum;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferRegistrationResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferResponse;
import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreManager;
import com.velnovel.android.da.service.engine.databuffer.ResponseCallback;

public final class RegistrationCarrierCallback extends ResponseCallback
{
    final DataBufferController controller;
    final DataBufferRegistrationResponse registrationResponse;
    final String phoneNumber;
    final CarrierEnum carrier;

    public RegistrationCarrierCallback(DataBufferController controller, DataBufferResponse requestResponse, ICallback callback, DataBufferRegistrationResponse registrationResponse, String phoneNumber, CarrierEnum carrier)
    {
        super(requestResponse, callback);
        this.controller = controller;
        this.registrationResponse = registrationResponse;
        this.phoneNumber = phoneNumber;
        this.carrier = carrier;
    }

    @Override
    public void onResponseCode(ServerResponseCodeEnum code)
    {
        super.onResponseCode(code);

        controller.registrationPending = false;

        if(controller.handleServerResponse(registrationResponse))
        {
            if(registrationResponse.getWasSuccessful() && (registrationResponse.getRegistrationState() == 1))
            {
                // The cast needs the engine's StoreFacade to be a PersistentStoreManager, or a
                // ClassCastException is thrown.
                PersistentStoreManager storeManager = (PersistentStoreManager)controller.getPreferences();

                storeManager.getContextByKey("data_buffer_phone_number" ,phoneNumber);
                // The carrier is saved as its enum ordinal, for example "2" for the third
                // constant, so reordering CarrierEnum changes what stored values mean.
                storeManager.getContextByKey("data_buffer_carrier" ,Integer.toString(carrier.ordinal()));
            }

            // This callback does not mark the number verified.
            controller.notifyRegistration(registrationResponse);
        }
    }
}
