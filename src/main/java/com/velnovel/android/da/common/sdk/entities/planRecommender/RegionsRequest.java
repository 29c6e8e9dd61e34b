package com.velnovel.android.da.common.sdk.entities.planRecommender;

import com.google.gson.annotations.SerializedName;

/**
 * Gson body of the regions request. Gson leaves out the area code and the coordinates (degrees)
 * while they are not set.
 */
public class RegionsRequest {

    @SerializedName("country_iso")
    private String mCountryIso;

    @SerializedName("area_code")
    private String mAreaCode;

    @SerializedName("geo_lat")
    private Float mGeoLat;

    @SerializedName("geo_lon")
    private Float mGeoLon;

    public void setCountryIso(String countryIso) {
        mCountryIso = countryIso;
    }

    public void setAreaCode(String areaCode) {
        mAreaCode = areaCode;
    }

    public void setGeoLat(float geoLat) {
        mGeoLat = geoLat;
    }

    public void setGeoLon(float geoLon) {
        mGeoLon = geoLon;
    }

    @Override
    public String toString() {
        return "RegionsRequest{" +
                "mCountryIso='" + mCountryIso + '\'' +
                ", mAreaCode='" + mAreaCode + '\'' +
                ", mGeoLat=" + mGeoLat +
                ", mGeoLon=" + mGeoLon +
                '}';
    }
}
