package com.velnovel.android.da.common.sdk.entities.planRecommender;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped region of a country that has its own plans.
 */
public class Region {

    @SerializedName("code")
    private String mCode;

    @SerializedName("name")
    private String mName;

    public String getCode() {
        return mCode;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return "Region{" +
                "mCode='" + mCode + '\'' +
                ", mName='" + mName + '\'' +
                '}';
    }
}
