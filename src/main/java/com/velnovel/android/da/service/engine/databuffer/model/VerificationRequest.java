/*
 * Request body that holds a phone number and a country code, under the keys phone_number and
 * country_code. Both are plain Strings.
 */
package com.velnovel.android.da.service.engine.databuffer.model;

import com.google.gson.annotations.SerializedName;

public final class VerificationRequest {
    @SerializedName("phone_number")
    public String phoneNumber;
    @SerializedName("country_code")
    public String countryCode;

    @Override
    public final String toString() {
        return "VerificationRequest{" +
                "mPhoneNumber = " + phoneNumber +
                "mCountryCode = " + countryCode +
                '}';
    }
}
