package com.velnovel.android.da.common.sdk.entities.planRecommender;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson-mapped roaming price: the cost that applies in the listed networks (by MCC).
 */
public class Roaming {

    @SerializedName("countries")
    private List<String> mCountries;

    @SerializedName("cost")
    private UsageBucket mCost;

    public List<String> getCountries() {
        return mCountries;
    }

    public UsageBucket getCost() {
        return mCost;
    }

    @Override
    public String toString() {
        return "Roaming{" +
                "mCountries=" + mCountries +
                ", mCost=" + mCost +
                '}';
    }
}
