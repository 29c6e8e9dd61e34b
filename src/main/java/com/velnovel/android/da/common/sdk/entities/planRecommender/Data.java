package com.velnovel.android.da.common.sdk.entities.planRecommender;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson-mapped data part of a plan: the Usage fields plus the zero-rated apps. The limit is in
 * bytes.
 */
public class Data extends Usage {

    @SerializedName("zero_rated_apps")
    private List<ZeroRatedApp> mZeroRatedApps;

    public List<ZeroRatedApp> getZeroRatedApps() {
        return mZeroRatedApps;
    }

    @Override
    public String toString() {
        return "Data{" +
                "mLimit=" + mLimit +
                ", mOverageCost=" + mOverageCost +
                ", mPlanCoveredRoaming=" + mPlanCoveredRoaming +
                ", mRoaming=" + mRoaming +
                ", mRoamingDefaultCost=" + mRoamingDefaultCost +
                ", mZeroRatedTimeSlots=" + mZeroRatedTimeSlots +
                ", mRollOverCost=" + mRollOverCost +
                ", mZeroRatedApps=" + mZeroRatedApps +
                '}';
    }
}
