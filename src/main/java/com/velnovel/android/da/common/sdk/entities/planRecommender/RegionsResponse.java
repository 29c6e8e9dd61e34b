package com.velnovel.android.da.common.sdk.entities.planRecommender;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson-mapped regions of a country and the code of the region to use by default.
 */
public class RegionsResponse {

    @SerializedName("available_regions")
    private List<Region> mAvailableRegions;

    @SerializedName("default_region")
    private String mDefaultRegion;

    public List<Region> getAvailableRegions() {
        return mAvailableRegions;
    }

    public String getDefaultRegion() {
        return mDefaultRegion;
    }

    @Override
    public String toString() {
        return "RegionsResponse{" +
                "mAvailableRegions=" + mAvailableRegions +
                ", mDefaultRegion='" + mDefaultRegion + '\'' +
                '}';
    }
}
