package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.common.sdk.entities.dataBuffer.CarrierEnum;

/**
 * Holds a chosen carrier name and CarrierEnum, with validity, selection and enable checks.
 */
public interface CarrierCallbacks
{
    boolean hasPhoneNumber();

    void closeScreen();

    boolean isPhoneNumberVerified();

    String getPhoneNumber();

	void setCarrierEnabled(String inString, boolean condition);

    void submitPhoneNumber(String phoneNumber, CarrierEnum carrier);
    
    CarrierEnum getCarrier();
    
}
