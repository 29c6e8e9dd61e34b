package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A plan offered by the plan matcher, or the user's own plan (is_my_plan), ranked against each
 * other by the plan recommender. Mapped to a row in the "available_plan" table; the full plan
 * definition is kept as JSON in the plan column.
 */
@DatabaseTable(tableName = "available_plan")
public class AvailablePlan implements Parcelable
{
    /**
     * Printed in toString in place of a null field.
     */
    private static final String NULL = "null";

    /**
     * A limit of -1 means unlimited.
     */
    private static final long UNLIMITED = -1L;

    @DatabaseField(columnName = "id", generatedId = true)
    private int mId;

    /**
     * The plan matcher's id of the plan; empty for the user's own plan.
     */
    @DatabaseField(columnName = "plan_id", canBeNull = false, unique = true)
    private String mPlanId;

    /**
     * When the plan matcher answered, as sent with the request.
     */
    @DatabaseField(columnName = "timestamp")
    private String mTimeStamp;

    @DatabaseField(columnName = "plan_name")
    private String mPlanName;

    /**
     * Monthly cost for this user: the average of the calculated period prices, per line for
     * plans with several devices.
     */
    @DatabaseField(columnName = "cost", canBeNull = false)
    private float mCost;

    @DatabaseField(columnName = "is_my_plan", canBeNull = false)
    private boolean mIsMyPlan;

    /**
     * The plan's own fee, for all its lines together.
     */
    @DatabaseField(columnName = "plan_price", canBeNull = false)
    private float mPlanPrice;

    /**
     * Bytes for all lines together, or -1 for unlimited.
     */
    @DatabaseField(columnName = "data_limit", canBeNull = false)
    private long mDataLimit;

    /**
     * For all lines together, or -1 for unlimited.
     */
    @DatabaseField(columnName = "voice_limit", canBeNull = false)
    private long mVoiceLimit;

    /**
     * For all lines together, or -1 for unlimited.
     */
    @DatabaseField(columnName = "text_limit", canBeNull = false)
    private long mTextLimit;

    @DatabaseField(columnName = "device_count", canBeNull = false)
    private int mDeviceCount;

    @DatabaseField(columnName = "carrier_name", canBeNull = false)
    private String mCarrierName;

    @DatabaseField(columnName = "carrier_logo")
    private String mCarrierLogo;

    @DatabaseField(columnName = "is_recommended", canBeNull = false)
    private boolean mIsRecommended;

    @DatabaseField(columnName = "feature_score", canBeNull = false)
    private int mFeatureScore;

    /**
     * Rank from 1 (best); 0 for a plan not ranked yet.
     */
    @DatabaseField(columnName = "recommended_priority", canBeNull = false)
    private int mOrder;

    /**
     * The rank the user saw last time.
     */
    @DatabaseField(columnName = "last_recommended_priority", canBeNull = false)
    private int mLastOrder;

    @DatabaseField(columnName = "is_valid")
    private boolean mIsValid;

    @DatabaseField(columnName = "mobile_subscriber_id", canBeNull = false, foreign = true, foreignAutoRefresh = true)
    private MobileSubscriber mMobileSubscriber;

    /**
     * The plan definition as JSON.
     */
    @DatabaseField(columnName = "plan")
    private String mPlan;

    /**
     * Constructor used by ORMLite
     */
    public AvailablePlan()
    {
    }

    public AvailablePlan(Parcel in)
    {
        readFromParcel(in);
    }

    public int getId()
    {
        return mId;
    }

    public void setId(int id)
    {
        mId = id;
    }

    public String getPlanId()
    {
        return mPlanId;
    }

    public void setPlanId(String planId)
    {
        mPlanId = planId;
    }

    public String getTimeStamp()
    {
        return mTimeStamp;
    }

    public void setTimeStamp(String timeStamp)
    {
        mTimeStamp = timeStamp;
    }

    public String getPlanName()
    {
        return mPlanName;
    }

    public void setPlanName(String planName)
    {
        mPlanName = planName;
    }

    public float getCost()
    {
        return mCost;
    }

    public void setCost(float cost)
    {
        mCost = cost;
    }

    public boolean getIsMyPlan()
    {
        return mIsMyPlan;
    }

    public void setIsMyPlan(boolean isMyPlan)
    {
        mIsMyPlan = isMyPlan;
    }

    public float getPlanPrice()
    {
        return mPlanPrice;
    }

    public void setPlanPrice(float planPrice)
    {
        mPlanPrice = planPrice;
    }

    /**
     * @param perLine false for the limit of all lines together, true for one line's share of it.
     */
    public long getDataLimit(boolean perLine)
    {
        return perLine ? perLineLimit(mDataLimit) : mDataLimit;
    }

    public void setDataLimit(long dataLimit)
    {
        mDataLimit = dataLimit;
    }

    /**
     * @param perLine false for the limit of all lines together, true for one line's share of it.
     */
    public long getVoiceLimit(boolean perLine)
    {
        return perLine ? perLineLimit(mVoiceLimit) : mVoiceLimit;
    }

    public void setVoiceLimit(long voiceLimit)
    {
        mVoiceLimit = voiceLimit;
    }

    /**
     * @param perLine false for the limit of all lines together, true for one line's share of it.
     */
    public long getTextLimit(boolean perLine)
    {
        return perLine ? perLineLimit(mTextLimit) : mTextLimit;
    }

    public void setTextLimit(long textLimit)
    {
        mTextLimit = textLimit;
    }

    public int getDeviceCount()
    {
        return mDeviceCount;
    }

    public void setDeviceCount(int deviceCount)
    {
        mDeviceCount = deviceCount;
    }

    public String getCarrierName()
    {
        return mCarrierName;
    }

    public void setCarrierName(String carrierName)
    {
        mCarrierName = carrierName;
    }

    public String getCarrierLogo()
    {
        return mCarrierLogo;
    }

    public void setCarrierLogo(String carrierLogo)
    {
        mCarrierLogo = carrierLogo;
    }

    public boolean getIsRecommended()
    {
        return mIsRecommended;
    }

    public void setIsRecommended(boolean isRecommended)
    {
        mIsRecommended = isRecommended;
    }

    public int getFeatureScore()
    {
        return mFeatureScore;
    }

    public void setFeatureScore(int featureScore)
    {
        mFeatureScore = featureScore;
    }

    public int getOrder()
    {
        return mOrder;
    }

    public void setOrder(int order)
    {
        mOrder = order;
    }

    public int getLastOrder()
    {
        return mLastOrder;
    }

    public boolean getIsValid()
    {
        return mIsValid;
    }

    public void setIsValid(boolean isValid)
    {
        mIsValid = isValid;
    }

    public MobileSubscriber getMobileSubscriber()
    {
        return mMobileSubscriber;
    }

    public void setMobileSubscriber(MobileSubscriber mobileSubscriber)
    {
        mMobileSubscriber = mobileSubscriber;
    }

    public String getPlan()
    {
        return mPlan;
    }

    public void setPlan(String plan)
    {
        mPlan = plan;
    }

    /**
     * One line's share of a limit. Only the matcher's multi-line plans are split, as their price
     * is; the user's own plan is already per line. Unlimited stays unlimited. For example 8 GB
     * over 4 devices gives 2 GB.
     */
    private long perLineLimit(long limit)
    {
        if (limit == UNLIMITED || mIsMyPlan || mDeviceCount <= 1)
        {
            return limit;
        }
        return limit / mDeviceCount;
    }

    /**********************************************************
     * Parcelable
     **********************************************************/

    public static final Parcelable.Creator<AvailablePlan> CREATOR = new Parcelable.Creator<AvailablePlan>()
    {
        public AvailablePlan createFromParcel(Parcel in)
        {
            return new AvailablePlan(in);
        }

        public AvailablePlan[] newArray(int size)
        {
            return new AvailablePlan[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The write order must match readFromParcel exactly. Booleans go as bytes 1/0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(mId);
        dest.writeString(mPlanId);
        dest.writeString(mTimeStamp);
        dest.writeString(mPlanName);
        dest.writeFloat(mCost);
        dest.writeByte((byte) (mIsMyPlan ? 1 : 0));
        dest.writeFloat(mPlanPrice);
        dest.writeLong(mDataLimit);
        dest.writeLong(mVoiceLimit);
        dest.writeLong(mTextLimit);
        dest.writeInt(mDeviceCount);
        dest.writeString(mCarrierName);
        dest.writeString(mCarrierLogo);
        dest.writeByte((byte) (mIsRecommended ? 1 : 0));
        dest.writeInt(mFeatureScore);
        dest.writeInt(mOrder);
        dest.writeInt(mLastOrder);
        dest.writeByte((byte) (mIsValid ? 1 : 0));
        dest.writeParcelable(mMobileSubscriber, flags);
        dest.writeString(mPlan);
    }

    private void readFromParcel(Parcel in)
    {
        mId = in.readInt();
        mPlanId = in.readString();
        mTimeStamp = in.readString();
        mPlanName = in.readString();
        mCost = in.readFloat();
        mIsMyPlan = in.readByte() == 1;
        mPlanPrice = in.readFloat();
        mDataLimit = in.readLong();
        mVoiceLimit = in.readLong();
        mTextLimit = in.readLong();
        mDeviceCount = in.readInt();
        mCarrierName = in.readString();
        mCarrierLogo = in.readString();
        mIsRecommended = in.readByte() == 1;
        mFeatureScore = in.readInt();
        mOrder = in.readInt();
        mLastOrder = in.readInt();
        mIsValid = in.readByte() == 1;
        mMobileSubscriber = in.readParcelable(MobileSubscriber.class.getClassLoader());
        mPlan = in.readString();
    }

    /**********************************************************
     * Basic Java libraries
     **********************************************************/

    /**
     * The plan JSON is left out; it can be long.
     */
    private List<String> getFields()
    {
        List<String> fields = new ArrayList<String>();
        fields.add(Logger.format("mId [%d]", mId));
        fields.add(Logger.format("mPlanId [%s]", mPlanId == null ? NULL : mPlanId));
        fields.add(Logger.format("mPlanName [%s]", mPlanName == null ? NULL : mPlanName));
        fields.add(Logger.format("mCarrierName [%s]", mCarrierName == null ? NULL : mCarrierName));
        fields.add(Logger.format("mCost [%f]", mCost));
        fields.add(Logger.format("mPlanPrice [%f]", mPlanPrice));
        fields.add(Logger.format("mDataLimit [%d]", mDataLimit));
        fields.add(Logger.format("mVoiceLimit [%d]", mVoiceLimit));
        fields.add(Logger.format("mTextLimit [%d]", mTextLimit));
        fields.add(Logger.format("mDeviceCount [%d]", mDeviceCount));
        fields.add(Logger.format("mIsMyPlan [%s]", String.valueOf(mIsMyPlan)));
        fields.add(Logger.format("mIsRecommended [%s]", String.valueOf(mIsRecommended)));
        fields.add(Logger.format("mIsValid [%s]", String.valueOf(mIsValid)));
        fields.add(Logger.format("mFeatureScore [%d]", mFeatureScore));
        fields.add(Logger.format("mOrder [%d]", mOrder));
        fields.add(Logger.format("mLastOrder [%d]", mLastOrder));
        fields.add(Logger.format("mMobileSubscriber [%s]", mMobileSubscriber == null ? NULL : mMobileSubscriber.getId()));
        return fields;
    }

    @Override
    public String toString()
    {
        return StringUtils.join(getFields(), ",");
    }
}
