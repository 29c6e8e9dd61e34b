package com.velnovel.android.da.common.sdk.entities.planRecommender;

import com.google.gson.annotations.SerializedName;

/**
 * Gson body of the plan list request. Gson leaves out the region while it is null.
 */
public class PlansRequest {

    @SerializedName("country_iso")
    private String mCountryIso;

    @SerializedName("region")
    private String mRegion;

    public void setCountryIso(String countryIso) {
        mCountryIso = countryIso;
    }

    public void setRegion(String region) {
        mRegion = region;
    }

    @Override
    public String toString() {
        return "PlansRequest{" +
                "mCountryIso='" + mCountryIso + '\'' +
                ", mRegion='" + mRegion + '\'' +
                '}';
    }
}
