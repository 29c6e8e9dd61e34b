/*
 * Request body for carrier registration. The carrier is sent as an int, and forceTransfer starts
 * as false, so it is sent false unless the caller sets it.
 */
package com.velnovel.android.da.service.engine.databuffer.model;

import com.google.gson.annotations.SerializedName;

public final class RegisterRequest {
    @SerializedName("phone_number")
    public String phoneNumber;
    @SerializedName("carrier")
    public int carrier;
    @SerializedName("verification_code")
    public String verificationCode;
    @SerializedName("force_transfer")
    public boolean forceTransfer = false;

    @Override
    public final String toString() {
        return "RegisterRequest{" +
                "mPhoneNumber = " + phoneNumber +
                "mCarrier = " + carrier +
                "mVerificationCode = " + verificationCode +
                "mForceTransfer = " + (forceTransfer ? "yes" : "no") +
                '}';
    }
}
