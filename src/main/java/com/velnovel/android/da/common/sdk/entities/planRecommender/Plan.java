package com.velnovel.android.da.common.sdk.entities.planRecommender;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped plan of the plan matcher, as stored (raw JSON) in AvailablePlan.getPlan. The fee is
 * the plan's price per interval in its currency.
 */
public class Plan {

    @SerializedName("carrier")
    private String mCarrier;

    @SerializedName("carrier_logo")
    private String mCarrierLogo;

    @SerializedName("plan_name")
    private String mPlanName;

    @SerializedName("plan_url")
    private String mPlanUrl;

    @SerializedName("interface_type")
    private String mInterfaceType;

    @SerializedName("interval_type")
    private String mIntervalType;

    @SerializedName("currency")
    private String mCurrency;

    @SerializedName("fee")
    private float mFee;

    /* Lines sharing the plan; the fee covers all of them. */
    @SerializedName("device_count")
    private int mDeviceCount = 1;

    @SerializedName("data")
    private Data mData;

    @SerializedName("voice")
    private Voice mVoice;

    @SerializedName("text")
    private Text mText;

    public String getCarrier() {
        return mCarrier;
    }

    public String getCarrierLogo() {
        return mCarrierLogo;
    }

    public String getPlanName() {
        return mPlanName;
    }

    public String getPlanUrl() {
        return mPlanUrl;
    }

    public String getInterfaceType() {
        return mInterfaceType;
    }

    public String getIntervalType() {
        return mIntervalType;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public float getFee() {
        return mFee;
    }

    public int getDeviceCount() {
        return mDeviceCount;
    }

    public Data getData() {
        return mData;
    }

    public Voice getVoice() {
        return mVoice;
    }

    public Text getText() {
        return mText;
    }

    @Override
    public String toString() {
        return "Plan{" +
                "mCarrier='" + mCarrier + '\'' +
                ", mCarrierLogo='" + mCarrierLogo + '\'' +
                ", mPlanName='" + mPlanName + '\'' +
                ", mPlanUrl='" + mPlanUrl + '\'' +
                ", mInterfaceType='" + mInterfaceType + '\'' +
                ", mIntervalType='" + mIntervalType + '\'' +
                ", mCurrency='" + mCurrency + '\'' +
                ", mFee=" + mFee +
                ", mDeviceCount=" + mDeviceCount +
                ", mData=" + mData +
                ", mVoice=" + mVoice +
                ", mText=" + mText +
                '}';
    }
}
