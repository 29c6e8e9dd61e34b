package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.common.sdk.entities.dataBuffer.CarrierEnum;

/**
 * Submits the phone number with its carrier and the verification code, reports the stored phone
 * number, carrier and verified flag, and closes the screen.
 */
public interface CarrierCallbacks
{
    boolean hasPhoneNumber();

    void closeScreen();

    boolean isPhoneNumberVerified();

    String getPhoneNumber();

	void submitVerificationCode(String verificationCode, boolean condition);

    void submitPhoneNumber(String phoneNumber, CarrierEnum carrier);
    
    CarrierEnum getCarrier();
    
}
