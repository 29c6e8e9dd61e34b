package com.velnovel.android.da.common.sdk.entities.planRecommender;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson-mapped long-distance zone: the cost of calls and messages to the listed countries (ISO
 * codes).
 */
public class LongDistance {

    @SerializedName("zone_display_name")
    private String mZoneDisplayName;

    @SerializedName("country_isos")
    private List<String> mCountryISOs;

    @SerializedName("cost")
    private UsageBucket mCost;

    public String getZoneDisplayName() {
        return mZoneDisplayName;
    }

    public List<String> getCountryISOs() {
        return mCountryISOs;
    }

    public UsageBucket getCost() {
        return mCost;
    }

    /**
     * The zone's cost is all that is charged for usage to it, so the overage cost is that cost.
     */
    public UsageBucket getOverageCost() {
        return mCost;
    }

    @Override
    public String toString() {
        return "LongDistance{" +
                "mZoneDisplayName='" + mZoneDisplayName + '\'' +
                ", mCountryISOs=" + mCountryISOs +
                ", mCost=" + mCost +
                '}';
    }
}
