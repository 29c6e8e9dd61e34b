/*
 * Holds the voice part of a plan as Gson maps it from JSON, adding a billing granularity and five
 * feature costs to the limit, overage, roaming, long-distance, free-number and related fields it
 * inherits from Telephony. Each local field is read and written only through a plain getter and
 * setter with no checks. toString prints the inherited and local fields together.
 */
package com.velnovel.android.da.common.sdk.entities.planRecommender;

import com.google.gson.annotations.SerializedName;

public class Voice extends Telephony {
    @SerializedName("billing_granularity")
    private int mBillingGranularity = 1;

    /**
     * The five feature costs below start at -1 and the granularity above starts at 1. When Gson
     * builds a Voice through its implicit no-argument constructor and the JSON omits a key, the
     * field keeps that starting value instead of 0.
     */
    @SerializedName("caller_id_cost")
    private float mCallerIdCost = -1f;

    @SerializedName("voice_mail_cost")
    private float mVoiceMailCost = -1f;

    @SerializedName("conference_calling_cost")
    private float mConferenceCallingCost = -1f;

    @SerializedName("call_waiting_cost")
    private float mCallWaitingCost = -1f;

    @SerializedName("call_forwarding_cost")
    private float mCallForwardingCost = -1f;

    public int getBillingGranularity() {
        return mBillingGranularity;
    }
    public void setBillingGranularity(int billingGranularity) {
        this.mBillingGranularity = billingGranularity;
    }

    public float getCallerIdCost() {
        return mCallerIdCost;
    }
    public void setCallerIdCost(float callerIdCost) {
        this.mCallerIdCost = callerIdCost;
    }

    public float getVoiceMailCost() {
        return mVoiceMailCost;
    }
    public void setVoiceMailCost(float voiceMailCost) {
        this.mVoiceMailCost = voiceMailCost;
    }

    public float getConferenceCallingCost() {
        return mConferenceCallingCost;
    }
    public void setConferenceCallingCost(float conferenceCallingCost) {
        this.mConferenceCallingCost = conferenceCallingCost;
    }

    public float getCallWaitingCost() {
        return mCallWaitingCost;
    }
    public void setCallWaitingCost(float callWaitingCost) {
        this.mCallWaitingCost = callWaitingCost;
    }

    public float getCallForwardingCost() {
        return mCallForwardingCost;
    }
    public void setCallForwardingCost(float callForwardingCost) {
        this.mCallForwardingCost = callForwardingCost;
    }

    @Override
    public String toString() {
        // Reads the inherited Telephony fields directly, so they must stay visible to this
        // subclass. The output interleaves them with the local fields rather than grouping them by
        // class.
        return "Voice{" +
                "mLimit=" + mLimit +
                ", mBillingGranularity=" + mBillingGranularity +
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
                ", mCallerIdCost=" + mCallerIdCost +
                ", mVoiceMailCost=" + mVoiceMailCost +
                ", mConferenceCallingCost=" + mConferenceCallingCost +
                ", mCallWaitingCost=" + mCallWaitingCost +
                ", mCallForwardingCost=" + mCallForwardingCost +
                ", mFreeIncomingCost=" + mFreeIncomingCost +
                '}';
    }
}
