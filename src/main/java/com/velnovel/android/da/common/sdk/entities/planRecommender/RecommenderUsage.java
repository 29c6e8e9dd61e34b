package com.velnovel.android.da.common.sdk.entities.planRecommender;

/**
 * One grouped usage row read for the plan recommender (see PlanRecommendation.ColumnAlias):
 * egress and ingress summed per network (MCC), weekday and hour, and per app package (data) or
 * phone number (voice, text).
 */
public class RecommenderUsage {

    private final long mEgress;
    private final long mIngress;
    private final String mMcc;
    private final String mAppPackage;
    private final int mPhoneNumberId;
    private final int mWeekday;
    private final int mHour;

    /**
     * A data row, per app package ("misc" for usage of no zero-rateable app).
     */
    public RecommenderUsage(long egress, long ingress, String mcc, String appPackage, int weekday, int hour) {
        mEgress = egress;
        mIngress = ingress;
        mMcc = mcc;
        mAppPackage = appPackage;
        mPhoneNumberId = 0;
        mWeekday = weekday;
        mHour = hour;
    }

    /**
     * A voice or text row, per phone number.
     */
    public RecommenderUsage(long egress, long ingress, String mcc, int phoneNumberId, int weekday, int hour) {
        mEgress = egress;
        mIngress = ingress;
        mMcc = mcc;
        mAppPackage = null;
        mPhoneNumberId = phoneNumberId;
        mWeekday = weekday;
        mHour = hour;
    }

    public long getEgress() {
        return mEgress;
    }

    public long getIngress() {
        return mIngress;
    }

    public String getMcc() {
        return mMcc;
    }

    public String getAppPackage() {
        return mAppPackage;
    }

    public int getPhoneNumberId() {
        return mPhoneNumberId;
    }

    public int getWeekday() {
        return mWeekday;
    }

    public int getHour() {
        return mHour;
    }

    @Override
    public String toString() {
        return "RecommenderUsage{" +
                "mEgress=" + mEgress +
                ", mIngress=" + mIngress +
                ", mMcc='" + mMcc + '\'' +
                ", mAppPackage='" + mAppPackage + '\'' +
                ", mPhoneNumberId=" + mPhoneNumberId +
                ", mWeekday=" + mWeekday +
                ", mHour=" + mHour +
                '}';
    }
}
