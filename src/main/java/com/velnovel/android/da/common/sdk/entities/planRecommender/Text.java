package com.velnovel.android.da.common.sdk.entities.planRecommender;

/**
 * Gson-mapped text (SMS/MMS) part of a plan; it has only the Telephony fields.
 */
public class Text extends Telephony {

    @Override
    public String toString() {
        return "Text{" +
                "mLimit=" + mLimit +
                ", mOverageCost=" + mOverageCost +
                ", mPlanCoveredRoaming=" + mPlanCoveredRoaming +
                ", mRoaming=" + mRoaming +
                ", mRoamingDefaultCost=" + mRoamingDefaultCost +
                ", mPlanCoveredLongDistance=" + mPlanCoveredLongDistance +
                ", mLongDistance=" + mLongDistance +
                ", mLongDistanceDefaultCost=" + mLongDistanceDefaultCost +
                ", mZeroRatedTimeSlots=" + mZeroRatedTimeSlots +
                ", mFreeNumbers=" + mFreeNumbers +
                ", mRollOverCost=" + mRollOverCost +
                ", mFreeIncomingCost=" + mFreeIncomingCost +
                '}';
    }
}
