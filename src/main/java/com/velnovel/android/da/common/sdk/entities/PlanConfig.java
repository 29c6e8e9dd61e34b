package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.PeriodBoundary;
import com.velnovel.android.da.common.util.StringUtils;
import com.velnovel.android.da.common.sdk.interfaces.IGroup;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A plan of the device's own subscriber, persisted by ORMLite in the plan_config table and also
 * passed between components as a Parcelable. It has the columns of SharedPlanPlanConfig, with the
 * subscriber in place of the group and a rollover flag. getIsShared() always returns false.
 */
@DatabaseTable(tableName = "plan_config")
public class PlanConfig implements Parcelable, IPlanConfig, Serializable
{
    /* --------------------- *\
     * PRIVATE :: CONSTANTS   *
    \* --------------------- */

    private static final boolean IS_SHARED = false;

    /**
     * Printed in toString in place of a null field.
     */
    private static final String NULL = "null";

    /* --------------------- *\
     * PRIVATE :: VARIABLES   *
    \* --------------------- */

    @DatabaseField(generatedId = true, columnName = "id")
    private int mId;

    /**
     * Every row must reference a subscriber. ORMLite creates the subscriber row if it does not
     * exist yet and refreshes it when this config is loaded.
     */
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true, columnName = "mobile_subscriber_id")
    private MobileSubscriber mSubscriber;

    /**
     * Stored as the constant name; raw queries compare it with names such as 'Wifi'.
     */
    @DatabaseField(columnName = "plan_mode_type")
    private PlanModeTypeEnum mPlanModeType;

    @DatabaseField(columnName = "usage_category")
    private UsageCategoryEnum mUsageCategory;

    @DatabaseField(columnName = "usage_limit")
    private long mUsageLimit;

    @DatabaseField(columnName = "text_limit")
    private int mTextLimit;

    @DatabaseField(columnName = "voice_limit")
    private int mVoiceLimit;

    @DatabaseField(columnName = "usage_limit_adjustment")
    private long mUsageLimitAdjustment;

    /**
     * Stored as epoch milliseconds. A null value means no adjustment date, so
     * getPlanAdjustmentValueAtTime returns 0.
     */
    @DatabaseField(dataType = DataType.DATE_LONG, canBeNull = true, columnName = "usage_limit_adjustment_date")
    private Date mUsageLimitAdjustmentDate;

    /**
     * ENUM_INTEGER stores the ordinal, as in shared_plan_plan_config.
     */
    @DatabaseField(dataType = DataType.ENUM_INTEGER, columnName = "interval_type")
    private IntervalTypeEnum mIntervalType;

    @DatabaseField(columnName = "interval_count")
    private int mIntervalCount;

    @DatabaseField(columnName = "is_recurring")
    private boolean mIsRecurring;

    /**
     * Stored as epoch milliseconds. The period and activity methods call getStartDate() directly,
     * so a configured plan needs a start date.
     */
    @DatabaseField(dataType = DataType.DATE_LONG, canBeNull = true, columnName = "start_date")
    private Date mStartDate;

    @DatabaseField(columnName = "is_configured")
    private boolean mIsConfigured;

    @DatabaseField(columnName = "is_roaming")
    private boolean mIsRoaming;

    @DatabaseField(columnName = "is_rollover")
    private boolean mIsRollover;

    @DatabaseField(columnName = "cost")
    private float mCost;

    /* --------------------- *\
     * PUBLIC  :: METHODS     *
    \* --------------------- */

    /**
     * Creates a new instance of this class
     */
    public PlanConfig()
    {

    }

    /**
     * Creates an identical copy of the given plan config, id included.
     */
    public PlanConfig(PlanConfig planConfig)
    {
        copy(planConfig, this);
    }

    /**
     * Instantiates a new instance of the PlanConfig class
     * @param in
     */
    public PlanConfig(Parcel in)
    {
        readFromParcel(in);
    }

    @Override
    public IPlanConfig copy()
    {
        return new PlanConfig(this);
    }

    /**
     * Copies every value of one plan config into another through IPlanConfig, the id included.
     * The subscriber is assigned by reference. A target that has no storage for a value (a
     * shared plan's subscriber or rollover flag) ignores it.
     */
    public static void copy(IPlanConfig from, IPlanConfig to)
    {
        to.setId(from.getId());
        to.setSubscriber(from.getSubscriber());
        to.setPlanModeType(from.getPlanModeType());
        to.setUsageCategory(from.getUsageCategory());
        to.setUsageLimit(from.getUsageLimit());
        to.setTextLimit(from.getTextLimit());
        to.setVoiceLimit(from.getVoiceLimit());
        to.setUsageLimitAdjustment(from.getUsageLimitAdjustment());
        to.setUsageLimitAdjustmentDate(from.getUsageLimitAdjustmentDate());
        to.setIntervalType(from.getIntervalType());
        to.setIntervalCount(from.getIntervalCount());
        to.setIsRecurring(from.getIsRecurring());
        to.setStartDate(from.getStartDate());
        to.setIsConfigured(from.getIsConfigured());
        to.setIsRoaming(from.getIsRoaming());
        to.setIsRollover(from.getIsRollover());
        to.setCost(from.getCost());
    }

    /**
     * Copies the values from the given plan config, except the id: this row keeps its own
     * identity, so an update afterwards still writes to it.
     * @param planConfig
     */
    public void copyFrom(PlanConfig planConfig)
    {
        final int id = mId;
        copy(planConfig, this);
        mId = id;
    }

    @Override
    public boolean getIsShared()
    {
        return IS_SHARED;
    }

    @Override
    public int getId()
    {
        return mId;
    }

    @Override
    public void setId(int id)
    {
        mId = id;
    }

    /**
     * A plan of the device's own subscriber belongs to no group.
     */
    @Override
    public IGroup getGroup()
    {
        return null;
    }

    @Override
    public MobileSubscriber getSubscriber()
    {
        return mSubscriber;
    }

    @Override
    public void setSubscriber(MobileSubscriber subscriber)
    {
        mSubscriber = subscriber;
    }

    @Override
    public PlanModeTypeEnum getPlanModeType()
    {
        return mPlanModeType;
    }

    @Override
    public void setPlanModeType(PlanModeTypeEnum planModeType)
    {
        mPlanModeType = planModeType;
    }

    @Override
    public UsageCategoryEnum getUsageCategory()
    {
        return mUsageCategory;
    }

    @Override
    public void setUsageCategory(UsageCategoryEnum usageCategory)
    {
        mUsageCategory = usageCategory;
    }

    @Override
    public long getUsageLimit()
    {
        return mUsageLimit;
    }

    @Override
    public void setUsageLimit(long usageLimit)
    {
        mUsageLimit = usageLimit;
    }

    @Override
    public long getUsageLimitAdjustment()
    {
        return mUsageLimitAdjustment;
    }

    @Override
    public void setUsageLimitAdjustment(long usageLimitAdjustment)
    {
        mUsageLimitAdjustment = usageLimitAdjustment;
    }

    @Override
    public Date getUsageLimitAdjustmentDate()
    {
        return mUsageLimitAdjustmentDate;
    }

    @Override
    public void setUsageLimitAdjustmentDate(Date usageLimitAdjustmentDate)
    {
        mUsageLimitAdjustmentDate = usageLimitAdjustmentDate;
    }

    @Override
    public IntervalTypeEnum getIntervalType()
    {
        return mIntervalType;
    }

    @Override
    public void setIntervalType(IntervalTypeEnum intervalType)
    {
        mIntervalType = intervalType;
    }

    @Override
    public int getIntervalCount()
    {
        return mIntervalCount;
    }

    @Override
    public void setIntervalCount(int intervalCount)
    {
        mIntervalCount = intervalCount;
    }

    @Override
    public boolean getIsRecurring()
    {
        return mIsRecurring;
    }

    @Override
    public void setIsRecurring(boolean isRecurring)
    {
        mIsRecurring = isRecurring;
    }

    @Override
    public Date getStartDate()
    {
        return mStartDate;
    }

    @Override
    public void setStartDate(Date startDate)
    {
        mStartDate = startDate;
    }

    @Override
    public boolean getIsConfigured()
    {
        return mIsConfigured;
    }

    @Override
    public void setIsConfigured(boolean isConfigured)
    {
        mIsConfigured = isConfigured;
    }

    @Override
    public boolean getIsRoaming()
    {
        return mIsRoaming;
    }

    @Override
    public void setIsRoaming(boolean isRoaming)
    {
        mIsRoaming = isRoaming;
    }

    @Override
    public boolean getIsRollover()
    {
        return mIsRollover;
    }

    @Override
    public void setIsRollover(boolean isRollover)
    {
        mIsRollover = isRollover;
    }

    /**
     * Gets the integer count of voice units
     */
    @Override
    public int getVoiceLimit()
    {
        return mVoiceLimit;
    }

    @Override
    public void setVoiceLimit(int limit)
    {
        mVoiceLimit = limit;
    }

    /**
     * Gets the integer count of texts
     */
    @Override
    public int getTextLimit()
    {
        return mTextLimit;
    }

    @Override
    public void setTextLimit(int limit)
    {
        mTextLimit = limit;
    }

    @Override
    public float getCost()
    {
        return mCost;
    }

    @Override
    public void setCost(float cost)
    {
        mCost = cost;
    }

    /**
     * Two plans share a billing period only if both are configured, neither is Wifi, and
     * recurrence, interval type and interval count all match. Recurring plans then compare the
     * start of the period containing now. Non-recurring plans compare their start dates truncated
     * to the hour.
     */
    @Override
    public boolean isBillingPeriodEquivalentTo(IPlanConfig thatPlanConfig)
    {
        if (thatPlanConfig == null)
        {
            return false;
        }

        if (!getIsConfigured() || !thatPlanConfig.getIsConfigured()
                || getIsRecurring() != thatPlanConfig.getIsRecurring()
                || getIntervalType() != thatPlanConfig.getIntervalType()
                || getIntervalCount() != thatPlanConfig.getIntervalCount()
                || getPlanModeType() == PlanModeTypeEnum.Wifi
                || thatPlanConfig.getPlanModeType() == PlanModeTypeEnum.Wifi)
        {
            return false;
        }

        // One instant is used for both clamps, so the two cannot straddle a period boundary.
        final Date now = new Date();
        Date currentPeriodStartDate;
        Date otherPeriodStartDate;
        if (getIsRecurring())
        {
            currentPeriodStartDate = IntervalDates.getIntervalStart(now, getIntervalType(), getIntervalCount(), getStartDate(), PeriodBoundary.StartBoundary);
            otherPeriodStartDate = IntervalDates.getIntervalStart(now, thatPlanConfig.getIntervalType(), thatPlanConfig.getIntervalCount(), thatPlanConfig.getStartDate(), PeriodBoundary.StartBoundary);
        }
        else
        {
            currentPeriodStartDate = IntervalDates.getHourStart(getStartDate());
            otherPeriodStartDate = IntervalDates.getHourStart(thatPlanConfig.getStartDate());
        }

        return currentPeriodStartDate.getTime() == otherPeriodStartDate.getTime();
    }

    @Override
    public Date clampToPeriodBoundary(Date targetDate, PeriodBoundary boundary)
    {
        return clampToPeriodBoundary(targetDate, boundary, false);
    }

    /**
     * If the plan is unconfigured and includeUnconfigured is false, the target is clamped to a
     * plain monthly period with no reference date. Otherwise the plan's own interval and start
     * date are used, which requires a non-null start date.
     */
    @Override
    public Date clampToPeriodBoundary(Date targetDate, PeriodBoundary boundary, boolean includeUnconfigured)
    {
        Date referenceDate = null;
        IntervalTypeEnum intervalType = IntervalTypeEnum.Monthly;
        int intervalCount = 1;

        if (getIsConfigured() || includeUnconfigured)
        {
            intervalType = getIntervalType();
            intervalCount = getIntervalCount();
            referenceDate = getStartDate();
            // a target before the start date, or a non-recurring plan, clamps from the start date
            if (referenceDate.after(targetDate) || !getIsRecurring())
            {
                targetDate = referenceDate;
            }
        }

        return IntervalDates.getIntervalStart(targetDate, intervalType, intervalCount, referenceDate, boundary);
    }

    @Override
    public boolean isActive()
    {
        return isActiveAtTime(null);
    }

    /**
     * A null atTime means now. A recurring plan is active from its start date onward with no end.
     * A non-recurring plan is active in the half-open range [start, expiration).
     */
    @Override
    public boolean isActiveAtTime(Date atTime)
    {
        boolean active = false;

        if (getIsConfigured())
        {
            if (atTime == null)
            {
                atTime = new Date();
            }

            if (getIsRecurring())
            {
                active = atTime.getTime() >= getStartDate().getTime();
            }
            else
            {
                active = atTime.getTime() >= getStartDate().getTime() && atTime.getTime() < getExpirationDate().getTime();
            }
        }

        return active;
    }

    /**
     * The adjustment counts only in the period that contains the adjustment date: both dates are
     * clamped to their period start and compared. A null atTime means now.
     */
    @Override
    public long getPlanAdjustmentValueAtTime(Date atTime)
    {
        Date planAdjustmentDate = getUsageLimitAdjustmentDate();

        if (planAdjustmentDate == null || !getIsConfigured())
        {
            return 0;
        }

        if (atTime == null)
        {
            atTime = new Date();
        }

        atTime = clampToPeriodBoundary(atTime, PeriodBoundary.StartBoundary);
        planAdjustmentDate = clampToPeriodBoundary(planAdjustmentDate, PeriodBoundary.StartBoundary);

        return atTime.getTime() == planAdjustmentDate.getTime() ? getUsageLimitAdjustment() : 0;
    }

    /**
     * Only configured non-recurring plans expire: at the end boundary of the single period that
     * begins at the start date. Recurring or unconfigured plans return null.
     */
    @Override
    public Date getExpirationDate()
    {
        if (!getIsRecurring() && getIsConfigured())
        {
            return IntervalDates.getIntervalStart(getStartDate(), getIntervalType(), getIntervalCount(), getStartDate(), PeriodBoundary.EndBoundary);
        }
        return null;
    }

    /**
     * Nominal length of one plan period in milliseconds. Monthly uses a fixed 31 days whatever
     * the calendar month. For any other interval type the raw count is returned unscaled.
     */
    @Override
    public long getPlanPeriodDuration()
    {
        long periodDuration = getIntervalCount();

        switch (getIntervalType())
        {
            case Hourly:
                periodDuration *= DateUtils.HOUR_IN_MILLIS;
                break;
            case Daily:
                periodDuration *= DateUtils.DAY_IN_MILLIS;
                break;
            case Weekly:
                periodDuration *= DateUtils.WEEK_IN_MILLIS;
                break;
            case Monthly:
                // 31 days
                periodDuration *= 2678400000L;
                break;
            default:
                break;
        }

        return periodDuration;
    }

    /**
     * Two plans are the same plan for a migration when they belong to the same subscriber and
     * have the same mode and roaming flag; a subscriber keeps one plan per mode and flag.
     */
    public boolean isEquivalentForDatabaseMigration(PlanConfig rhs)
    {
        return (mSubscriber == null ? rhs.getSubscriber() == null : mSubscriber.equals(rhs.getSubscriber()))
                && mPlanModeType == rhs.getPlanModeType()
                && mIsRoaming == rhs.getIsRoaming();
    }

    /* --------------------- *\
     * PARCELABLE :: METHODS  *
    \* --------------------- */

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The write order must match readFromParcel field for field. Null dates are written as 0 and
     * read back as null. Booleans travel as one byte, 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel anOutParcel, int flags)
    {
        anOutParcel.writeInt(mId);
        anOutParcel.writeParcelable(mSubscriber, flags);
        anOutParcel.writeParcelable(mPlanModeType, flags);
        anOutParcel.writeParcelable(mUsageCategory, flags);
        anOutParcel.writeLong(mUsageLimit);
        anOutParcel.writeInt(mTextLimit);
        anOutParcel.writeInt(mVoiceLimit);
        anOutParcel.writeLong(mUsageLimitAdjustment);
        anOutParcel.writeLong(mUsageLimitAdjustmentDate == null ? 0 : mUsageLimitAdjustmentDate.getTime());
        anOutParcel.writeParcelable(mIntervalType, flags);
        anOutParcel.writeInt(mIntervalCount);
        anOutParcel.writeByte((byte) (mIsRecurring ? 1 : 0));
        anOutParcel.writeLong(mStartDate == null ? 0 : mStartDate.getTime());
        anOutParcel.writeByte((byte) (mIsConfigured ? 1 : 0));
        anOutParcel.writeByte((byte) (mIsRoaming ? 1 : 0));
        anOutParcel.writeByte((byte) (mIsRollover ? 1 : 0));
        anOutParcel.writeFloat(mCost);
    }

    public static final Parcelable.Creator<PlanConfig> CREATOR = new Parcelable.Creator<PlanConfig>()
    {
        public PlanConfig createFromParcel(Parcel anInParcel)
        {
            return new PlanConfig(anInParcel);
        }

        public PlanConfig[] newArray(int size)
        {
            return new PlanConfig[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel wrote them.
     */
    private void readFromParcel(Parcel anInParcel)
    {
        mId = anInParcel.readInt();
        mSubscriber = anInParcel.readParcelable(MobileSubscriber.class.getClassLoader());
        mPlanModeType = anInParcel.readParcelable(PlanModeTypeEnum.class.getClassLoader());
        mUsageCategory = anInParcel.readParcelable(UsageCategoryEnum.class.getClassLoader());
        mUsageLimit = anInParcel.readLong();
        mTextLimit = anInParcel.readInt();
        mVoiceLimit = anInParcel.readInt();
        mUsageLimitAdjustment = anInParcel.readLong();
        long usageLimitAdjustmentDateTime = anInParcel.readLong();
        mUsageLimitAdjustmentDate = usageLimitAdjustmentDateTime == 0 ? null : new Date(usageLimitAdjustmentDateTime);
        mIntervalType = anInParcel.readParcelable(IntervalTypeEnum.class.getClassLoader());
        mIntervalCount = anInParcel.readInt();
        mIsRecurring = anInParcel.readByte() == 1;
        long startDateTime = anInParcel.readLong();
        mStartDate = startDateTime == 0 ? null : new Date(startDateTime);
        mIsConfigured = anInParcel.readByte() == 1;
        mIsRoaming = anInParcel.readByte() == 1;
        mIsRollover = anInParcel.readByte() == 1;
        mCost = anInParcel.readFloat();
    }

    /* --------------------- *\
     * PRIVATE :: METHODS     *
    \* --------------------- */

    /**
     * Gets the values of the entity as a collection of strings
     */
    private List<String> getFields()
    {
        List<String> fields = new ArrayList<String>();
        fields.add(Logger.format("mId [%d]", mId));
        fields.add(Logger.format("mSubscriber [%s]", mSubscriber == null ? NULL : mSubscriber.getId()));
        fields.add(Logger.format("mPlanModeType [%s]", mPlanModeType == null ? NULL : mPlanModeType.name()));
        fields.add(Logger.format("mUsageCategory [%s]", mUsageCategory == null ? NULL : mUsageCategory.name()));
        fields.add(Logger.format("mUsageLimit [%d]", mUsageLimit));
        fields.add(Logger.format("mTextLimit [%d]", mTextLimit));
        fields.add(Logger.format("mVoiceLimit [%d]", mVoiceLimit));
        fields.add(Logger.format("mUsageLimitAdjustment [%d]", mUsageLimitAdjustment));
        fields.add(Logger.format("mUsageLimitAdjustmentDate [%d]", mUsageLimitAdjustmentDate == null ? 0 : mUsageLimitAdjustmentDate.getTime()));
        fields.add(Logger.format("mIntervalType [%s]", mIntervalType == null ? NULL : mIntervalType.name()));
        fields.add(Logger.format("mIntervalCount [%d]", mIntervalCount));
        fields.add(Logger.format("mIsRecurring [%s]", String.valueOf(mIsRecurring)));
        fields.add(Logger.format("mStartDate [%d]", mStartDate == null ? 0 : mStartDate.getTime()));
        fields.add(Logger.format("mIsConfigured [%s]", String.valueOf(mIsConfigured)));
        fields.add(Logger.format("mIsRoaming [%s]", String.valueOf(mIsRoaming)));
        fields.add(Logger.format("mIsRollover [%s]", String.valueOf(mIsRollover)));
        fields.add(Logger.format("mCost [%f]", mCost));
        return fields;
    }

    /**
     * Returns a String representation of the entity
     */
    @Override
    public String toString()
    {
        return StringUtils.join(getFields(), ",");
    }

    /**
     * Checks for entity equality based on the entity ID
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        return mId == ((PlanConfig) o).mId;
    }

    /**
     * Consistent with equals, which compares only mId.
     */
    @Override
    public int hashCode()
    {
        return mId;
    }

    /**
     * A full field comparison, made only after equals() confirms the same class and id. Start
     * dates are compared by day of month alone, as in SharedPlanPlanConfig.
     */
    @Override
    public boolean isStateEqual(IPlanConfig aPlanConfig)
    {
        if (!this.equals(aPlanConfig))
        {
            return false;
        }

        PlanConfig that = (PlanConfig) aPlanConfig;

        boolean startDaysEqual;
        if (mStartDate != null && that.mStartDate != null)
        {
            Calendar thisStartDate = Calendar.getInstance();
            thisStartDate.setTime(mStartDate);

            Calendar thatStartDate = Calendar.getInstance();
            thatStartDate.setTime(that.mStartDate);

            startDaysEqual = thisStartDate.get(Calendar.DAY_OF_MONTH) == thatStartDate.get(Calendar.DAY_OF_MONTH);
        }
        else
        {
            startDaysEqual = mStartDate == that.mStartDate;
        }

        return mPlanModeType == that.mPlanModeType
                && mUsageCategory == that.mUsageCategory
                && mUsageLimit == that.mUsageLimit
                && mTextLimit == that.mTextLimit
                && mVoiceLimit == that.mVoiceLimit
                && mUsageLimitAdjustment == that.mUsageLimitAdjustment
                && (mUsageLimitAdjustmentDate == null ? that.mUsageLimitAdjustmentDate == null : mUsageLimitAdjustmentDate.equals(that.mUsageLimitAdjustmentDate))
                && mIntervalType == that.mIntervalType
                && mIntervalCount == that.mIntervalCount
                && mIsRecurring == that.mIsRecurring
                && startDaysEqual
                && mIsConfigured == that.mIsConfigured
                && mIsRoaming == that.mIsRoaming
                && mIsRollover == that.mIsRollover
                && (mSubscriber == null ? that.mSubscriber == null : mSubscriber.equals(that.mSubscriber))
                && mCost == that.mCost;
    }
}
