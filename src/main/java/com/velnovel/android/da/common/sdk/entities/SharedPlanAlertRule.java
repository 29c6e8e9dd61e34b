/*
 * Holds one data-usage alert rule that ORMLite stores in the shared_plan_alert_rule table, and
 * lets it travel between Android components as a Parcelable. The rule belongs to a
 * SharedPlanPlanConfig and uses it for four things: to build its key, to turn a percentage
 * threshold into bytes, to decide whether the rule is active, and to find its period boundaries
 * through IntervalDates. isActiveAtTime and getAssociatedPlanAdjustmentValueAtTime build on
 * getThresholdAsByteCount and clampToPeriodBoundary. writeToParcel and readFromParcel must keep
 * the same field order. Equality uses the id once both rules are saved, and uses attributes before
 * that.
 */
package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.PeriodBoundary;
import com.velnovel.android.da.common.util.StringUtils;
import com.velnovel.android.da.common.sdk.interfaces.IAlertRule;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "shared_plan_alert_rule")
public class SharedPlanAlertRule implements Parcelable, IAlertRule {

    @DatabaseField(generatedId = true, columnName = "id")
    private int mId;

    @DatabaseField(columnName = "name")
    private String mRuleName;

    /**
     * ORMLite keeps only the config's id in this column. foreignAutoCreate inserts a config that
     * has no id yet when the rule is created. foreignAutoRefresh loads the full config whenever
     * the rule is queried.
     */
    @DatabaseField(columnName = "shared_plan_plan_config_id", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private SharedPlanPlanConfig mSharedPlanPlanConfig;

    @DatabaseField(columnName = "enabled")
    private boolean mEnabled;

    @DatabaseField(columnName = "interval_count")
    private int mIntervalCount;

    @DatabaseField(columnName = "interval_type")
    private IntervalTypeEnum mIntervalType;

    @DatabaseField(columnName = "threshold")
    private long mThreshold;

    @DatabaseField(columnName = "disable_data")
    private boolean mDisableData;

    @DatabaseField(columnName = "rule_type")
    private RuleTypeEnum mRuleType;

    @DatabaseField(columnName = "is_aligned_to_plan")
    private boolean mIsAlignedToPlan;

    /**
     * Copies every setting from another rule but resets the id to 0, so ORMLite gives the copy a
     * new row on create. Until then, equals compares it by attributes.
     */
    public SharedPlanAlertRule(SharedPlanPlanConfig planConfig, IAlertRule alertRule) {
        mId = 0;
        mSharedPlanPlanConfig = planConfig;
        mDisableData = alertRule.getDisableData();
        mEnabled = alertRule.getEnabled();
        mIntervalCount = alertRule.getInterval();
        mIntervalType = alertRule.getIntervalType();
        mRuleName = alertRule.getRuleName();
        mRuleType = alertRule.getRuleType();
        mThreshold = alertRule.getThreshold();
        mIsAlignedToPlan = alertRule.getIsAlignedToPlan();
    }

    public SharedPlanAlertRule() {
    }

    public SharedPlanAlertRule(Parcel input) {
        readFromParcel(input);
    }

    @Override
    public int getId() {
        return mId;
    }

    @Override
    public void setId(int id) {
        mId = id;
    }

    @Override
    public String getKey() {
        IPlanConfig planConfig = getPlanConfig();
        // Builds the key as hashed IMSI, plan mode name and rule name joined by slashes. A rule
        // with no plan config throws a NullPointerException here.
        return String.format("%s/%s/%s", planConfig.getSubscriber().getHashedIMSI(), planConfig.getPlanModeType().name(), getRuleName());
    }

    @Override
    public String getRuleName() {
        return mRuleName;
    }

    @Override
    public void setRuleName(String ruleName) {
        mRuleName = ruleName;
    }

    @Override
    public IPlanConfig getPlanConfig() {
        return mSharedPlanPlanConfig;
    }

    @Override
    public void setPlanConfig(IPlanConfig planConfig) {
        // The cast throws ClassCastException for any IPlanConfig that is not a
        // SharedPlanPlanConfig.
        mSharedPlanPlanConfig = (SharedPlanPlanConfig) planConfig;
    }

    @Override
    public boolean getEnabled() {
        return mEnabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    @Override
    public int getInterval() {
        return mIntervalCount;
    }

    @Override
    public void setInterval(int interval) {
        mIntervalCount = interval;
    }

    @Override
    public IntervalTypeEnum getIntervalType() {
        return mIntervalType;
    }

    @Override
    public void setIntervalType(IntervalTypeEnum intervalType) {
        mIntervalType = intervalType;
    }

    @Override
    public long getThreshold() {
        return mThreshold;
    }

    @Override
    public void setThreshold(long threshold) {
        mThreshold = threshold;
    }

    @Override
    public boolean getDisableData() {
        return mDisableData;
    }

    @Override
    public void setDisableData(boolean disableData) {
        mDisableData = disableData;
    }

    @Override
    public RuleTypeEnum getRuleType() {
        return mRuleType;
    }

    @Override
    public void setRuleType(RuleTypeEnum ruleType) {
        mRuleType = ruleType;
    }

    @Override
    public boolean getIsAlignedToPlan() {
        return mIsAlignedToPlan;
    }

    @Override
    public void setIsAlignedToPlan(boolean value) {
        mIsAlignedToPlan = value;
    }

    @Override
    public boolean isActiveAtTime(Date comparedDate) {
        // The rule is active only when all three checks pass: it is enabled, its threshold is
        // positive in bytes, and its plan config is active at that date. A percentage rule on an
        // unlimited plan has a threshold of 0 bytes, so it is never active.
        if (!getEnabled()) {
            return false;
        }

        long thresholdAsByteCount = getThresholdAsByteCount();
        if (thresholdAsByteCount <= 0) {
            return false;
        }

        IPlanConfig config = getPlanConfig();
        return config != null && config.isActiveAtTime(comparedDate);
    }

    @Override
    public Date clampToPeriodBoundary(Date comparedDate, PeriodBoundary periodBoundaryType) {
        if (comparedDate == null) {
            // A null date means the current time.
            comparedDate = new Date();
        }

        // An aligned rule with a plan takes the plan's interval type and count, while any other
        // rule uses its own. The interval is anchored at the plan's start date. Without a plan it
        // is anchored at the compared date itself.
        return IntervalDates.getIntervalStart(comparedDate,
                (mIsAlignedToPlan && mSharedPlanPlanConfig != null) ? mSharedPlanPlanConfig.getIntervalType() : getIntervalType(),
                (mIsAlignedToPlan && mSharedPlanPlanConfig != null) ? mSharedPlanPlanConfig.getIntervalCount() : getInterval(),
                (mSharedPlanPlanConfig != null) ? mSharedPlanPlanConfig.getStartDate() : comparedDate,
                periodBoundaryType);
    }

    // Gets the associated plan adjustment value at a given date
    @Override
    public long getAssociatedPlanAdjustmentValueAtTime(Date comparedDate) {
        // The plan's adjustment applies only when the rule's period and the plan's period share
        // both their start and their end at this date. For example, a weekly rule under a monthly
        // plan gets 0.
        if (mSharedPlanPlanConfig == null
                || !(clampToPeriodBoundary(comparedDate, PeriodBoundary.StartBoundary).equals(mSharedPlanPlanConfig.clampToPeriodBoundary(comparedDate, PeriodBoundary.StartBoundary)))
                || !(clampToPeriodBoundary(comparedDate, PeriodBoundary.EndBoundary).equals(mSharedPlanPlanConfig.clampToPeriodBoundary(comparedDate, PeriodBoundary.EndBoundary)))) {
            return 0;
        }

        return mSharedPlanPlanConfig.getPlanAdjustmentValueAtTime(comparedDate);
    }

    @Override
    public long getThresholdAsByteCount() {
        long value = 0;
        // A null rule type throws a NullPointerException when the switch runs. Rule types other
        // than the two listed fall through and give 0.
        switch (mRuleType) {
            case PercentageThreshold:
                // Calculate the byte value as a percentage of the usage limit;
                // don't perform this if usage limit is unlimited (-1).
                if (mSharedPlanPlanConfig != null && mSharedPlanPlanConfig.getUsageLimit() != -1L) {
                    // Example: threshold 50 with a usage limit of 2,000,000 gives 0.5 × 2,000,000
                    // = 1,000,000 bytes. The product is worked out in float before truncation, so
                    // large limits are rounded to float precision.
                    value = (long) ((mThreshold / 100f) * mSharedPlanPlanConfig.getUsageLimit());
                }
                break;

            case AbsoluteThreshold:
                value = mThreshold;
                break;
        }

        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // readFromParcel reads these values back in the same order, so the two methods must change
        // together. Booleans are written as the bytes 1 and 0.
        out.writeInt(mId);
        out.writeString(mRuleName);
        out.writeParcelable(mSharedPlanPlanConfig, flags);
        out.writeByte((byte) (mEnabled ? 1 : 0));
        out.writeInt(mIntervalCount);
        out.writeParcelable(mIntervalType, flags);
        out.writeLong(mThreshold);
        out.writeByte((byte) (mDisableData ? 1 : 0));
        out.writeParcelable(mRuleType, flags);
        out.writeByte((byte) (mIsAlignedToPlan ? 1 : 0));
    }

    private void readFromParcel(Parcel in) {
        mId = in.readInt();
        mRuleName = in.readString();
        // readParcelable needs the class loader of each nested type to rebuild the plan config and
        // the enums.
        mSharedPlanPlanConfig = in.readParcelable(SharedPlanPlanConfig.class.getClassLoader());
        mEnabled = (in.readByte() == 1);
        mIntervalCount = in.readInt();
        mIntervalType = in.readParcelable(IntervalTypeEnum.class.getClassLoader());
        mThreshold = in.readLong();
        mDisableData = (in.readByte() == 1);
        mRuleType = in.readParcelable(RuleTypeEnum.class.getClassLoader());
        mIsAlignedToPlan = (in.readByte() == 1);
    }

    /**
     * Android calls this creator to rebuild rules from a Parcel. It delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<SharedPlanAlertRule> CREATOR = new Parcelable.Creator() {
        public SharedPlanAlertRule createFromParcel(Parcel in) {
            return new SharedPlanAlertRule(in);
        }

        public SharedPlanAlertRule[] newArray(int size) {
            return new SharedPlanAlertRule[size];
        }
    };

    /**
     * Builds the labelled pieces for toString. The plan config appears only as its id, or -1 when
     * it is absent.
     */
    private List<String> getFields() {
        List<String> fields = new ArrayList<String>();
        fields.add(Logger.format("mId [%d]", mId));
        fields.add(Logger.format("mRuleName [%s]", mRuleName));
        fields.add(Logger.format("mSharedPlanPlanConfig[%d]", (mSharedPlanPlanConfig == null) ? -1 : mSharedPlanPlanConfig.getId()));
        fields.add(Logger.format("mEnabled [%s]", String.valueOf(mEnabled)));
        fields.add(Logger.format("mIntervalCount [%d]", mIntervalCount));
        fields.add(Logger.format("mIntervalType [%s]", mIntervalType == null ? "null" : mIntervalType.name()));
        fields.add(Logger.format("mThreshold [%d]", mThreshold));
        fields.add(Logger.format("mDisabledData [%s]", String.valueOf(mDisableData)));
        fields.add(Logger.format("mRuleType [%s]", mRuleType == null ? "null" : mRuleType.name()));
        fields.add(Logger.format("mIsAlignedToPLan [%s]", String.valueOf(mIsAlignedToPlan)));
        return fields;
    }

    @Override
    public boolean equals(Object other) {
        boolean isEqual = false;
        if (other == null || !(other instanceof SharedPlanAlertRule)) {
            return isEqual;
        }
        SharedPlanAlertRule otherAlertRule = (SharedPlanAlertRule) other;

        // Unsaved rules (id 0) are compared by their attributes
        if (mId == 0 || otherAlertRule.getId() == 0) {
            isEqual = mRuleName.equals(otherAlertRule.getRuleName())
                    && ((mSharedPlanPlanConfig == null) ? otherAlertRule.getPlanConfig() == null : mSharedPlanPlanConfig.equals(otherAlertRule.getPlanConfig()))
                    && mEnabled == otherAlertRule.getEnabled()
                    && mIntervalCount == otherAlertRule.getInterval()
                    && mIntervalType.equals(otherAlertRule.getIntervalType())
                    && mDisableData == otherAlertRule.getDisableData()
                    && mRuleType.equals(otherAlertRule.getRuleType());
        } else {
            // Saved rules are equal exactly when their database ids match, whatever their other
            // fields hold.
            isEqual = mId == otherAlertRule.getId();
        }

        return isEqual;
    }

    @Override
    public int hashCode() {
        // Saved rules compare by id and unsaved ones by attributes, so no field can feed the hash
        // consistently with equals(). All rules share one hash.
        return SharedPlanAlertRule.class.hashCode();
    }

    @Override
    public String toString() {
        return StringUtils.join(getFields(), ",");
    }
}
