/*
 * An alert rule stored through ORMLite in the alert_rule table and passed between processes as a
 * Parcelable. Each rule belongs to a PlanConfig. The rule can borrow that plan's interval when
 * aligned, takes a percentage threshold from the plan's usage limit, and is active only while the
 * plan is. Period boundaries come from IntervalDates anchored at the plan's start date, and the
 * plan adjustment passes through only when both periods coincide. Most methods dereference
 * mPlanConfig, so it must be set before use.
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

/**
 * Maps directly to a row in the "alert_rule" table
 */
@DatabaseTable( tableName = "alert_rule" )
public class AlertRule implements Parcelable, IAlertRule
{
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	///
	/// DB TABLE FIELDS
	///
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	@DatabaseField(columnName = "id", generatedId = true)
	private int mId;
	
	@DatabaseField(columnName = "name")
	private String mRuleName;
	
	/**
	 * Foreign key to the plan config row. ORMLite creates the referenced plan config if it has no
	 * id yet, and reloads it when this rule is read, so mPlanConfig arrives populated rather than
	 * holding only an id.
	 */
	@DatabaseField(columnName = "plan_config_id", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
	private PlanConfig mPlanConfig;
	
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
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	///
	/// PUBLIC METHODS
	///
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public AlertRule()
	{
	}
	
	/**
	 * Copies every persisted field except mId, so the target keeps its own database identity.
	 * mPlanConfig is shared by reference, not cloned.
	 */
	public void copyFrom(AlertRule rhs)
	{
		mRuleName = rhs.mRuleName;
		mPlanConfig = rhs.mPlanConfig;
		mEnabled = rhs.mEnabled;
		mIntervalCount = rhs.mIntervalCount;
		mIntervalType = rhs.mIntervalType;
		mThreshold = rhs.mThreshold;
		mDisableData = rhs.mDisableData;
		mRuleType = rhs.mRuleType;
		mIsAlignedToPlan = rhs.mIsAlignedToPlan;
	}
	
	@Override
	public int getId()
	{
		return mId;
	}
	
	/**
	 * Get a unique ID for this rule
	 * @return	subscriber hash + "/" + plan mode + "/" + rule name
	 */
	@Override
	public String getKey()
	{
		// A null plan config or subscriber throws NullPointerException here. The key changes if
		// the rule is renamed or attached to another plan.
		IPlanConfig planConfig = getPlanConfig();
		return String.format("%s/%s/%s", 
				planConfig.getSubscriber().getHashedIMSI(),
				planConfig.getPlanModeType().name(),
				getRuleName());
	}

	@Override
	public void setId(int id)
	{
		mId = id;
	}

	@Override
	public String getRuleName()
	{
		return mRuleName;
	}

	@Override
	public void setRuleName( String ruleName )
	{
		mRuleName = ruleName;
	}

	@Override
	public IPlanConfig getPlanConfig()
	{
		return mPlanConfig;
	}

	@Override
	public void setPlanConfig( IPlanConfig planConfig )
	{
		// Only PlanConfig instances are accepted; any other IPlanConfig implementation fails with
		// ClassCastException.
		mPlanConfig = (PlanConfig)planConfig;
	}

	@Override
	public boolean getEnabled()
	{
		return mEnabled;
	}

	@Override
	public void setEnabled( boolean enabled )
	{
		mEnabled = enabled;
	}

	@Override
	public int getInterval()
	{
		return mIntervalCount;
	}

	@Override
	public void setInterval( int interval )
	{
		mIntervalCount = interval;
	}

	@Override
	public IntervalTypeEnum getIntervalType()
	{
		return mIntervalType;
	}

	@Override
	public void setIntervalType( IntervalTypeEnum intervalType )
	{
		mIntervalType = intervalType;
	}

	@Override
	public long getThreshold()
	{
		return mThreshold;
	}

	@Override
	public void setThreshold( long threshold )
	{
		mThreshold = threshold;
	}

	@Override
	public boolean getDisableData()
	{
		return mDisableData;
	}

	@Override
	public void setDisableData( boolean disableData )
	{
		mDisableData = disableData;
	}

	@Override
	public RuleTypeEnum getRuleType()
	{
		return mRuleType;
	}

	@Override
	public void setRuleType( RuleTypeEnum ruleType )
	{
		mRuleType = ruleType;
	}
	
	@Override
	public boolean getIsAlignedToPlan()
	{
		return mIsAlignedToPlan;
	}
	
	@Override
	public void setIsAlignedToPlan(boolean isAlignedToPlan)
	{
		mIsAlignedToPlan = isAlignedToPlan;
	}
	
	@Override
	public boolean isActiveAtTime(Date atTime)
	{
		// An alert rule is active if it's enabled, has a positive threshold and belongs to an active plan config
		return (getEnabled() && (getThresholdAsByteCount() > 0) && getPlanConfig().isActiveAtTime(atTime));
	}
	
	@Override
	public Date clampToPeriodBoundary(Date forDate, PeriodBoundary boundary)
	{
		final Date clampDate = forDate == null ? new Date() : forDate;
		
		// An aligned rule ignores its own interval fields and uses the plan's interval type and
		// count. Either way, the period is anchored at the plan's start date, and a null forDate
		// is replaced by the current time.
		IntervalTypeEnum intervalType = mIsAlignedToPlan ? mPlanConfig.getIntervalType() : getIntervalType();
		int intervalCount = mIsAlignedToPlan ? mPlanConfig.getIntervalCount() : getInterval();
		
		return IntervalDates.getIntervalStart(clampDate, 
				intervalType, 
				intervalCount, 
				mPlanConfig.getStartDate(), 
				boundary);
	}
	
	/**
	 * Both the start and the end of the rule's period for forDate must equal the plan's own
	 * boundaries for that date. Otherwise the plan's adjustment is not applied to this rule and 0
	 * is returned.
	 */
	@Override
	public long getAssociatedPlanAdjustmentValueAtTime(Date forDate)
	{
		// If the alert rule's period boundaries match those of the plan
		if(clampToPeriodBoundary(forDate, PeriodBoundary.StartBoundary).equals(mPlanConfig.clampToPeriodBoundary(forDate, PeriodBoundary.StartBoundary)) &&
		   clampToPeriodBoundary(forDate, PeriodBoundary.EndBoundary).equals(mPlanConfig.clampToPeriodBoundary(forDate, PeriodBoundary.EndBoundary)))
		{
			return mPlanConfig.getPlanAdjustmentValueAtTime(forDate); 
		}
		return 0;
	}
	
	@Override
	public long getThresholdAsByteCount()
	{
		long result = 0;
		// Switching on a null mRuleType throws NullPointerException. Rule types other than the two
		// handled yield 0.
		switch( mRuleType )
		{
		case AbsoluteThreshold:
			result = mThreshold;
			break;
		case PercentageThreshold:
			// A usage limit of -1 yields 0, which also makes isActiveAtTime false. Otherwise the
			// percentage is applied in float arithmetic: threshold 50 with limit 2048 gives 0.5 *
			// 2048 = 1024 bytes. Float keeps 24 significant bits, so large limits are rounded
			// before the cast to long truncates.
			result = ( mPlanConfig.getUsageLimit() == -1 ) ? 0 : (long) ( ( (float) mThreshold / 100 ) * mPlanConfig.getUsageLimit() );
			break;
		default:
			break;
		}
		return result;
	}
	
	/**
	 * Determines if two AlertRule objects are equivalent, at least in the context where
	 * AlertRule objects are being compared for equivalency as a part of a database migration operation.
	 * 
	 * @param rhs	The rule to use for the equivalency check
	 * @return		true if both rules have the same corresponding parent plan IDs, as well as rule names
	 * 				false otherwise
	 */
	public boolean isEquivalentForDatabaseMigration(AlertRule rhs)
	{
		// Ignores mId and every other setting. Throws NullPointerException if this rule's name or
		// either plan config is null.
		return this.mPlanConfig.getId() == rhs.getPlanConfig().getId() &&
			   this.mRuleName.equals(rhs.getRuleName());
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	///
	/// Parcelable Methods
	///
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Parcelable Creator instance, required to be included in any implementation of Parcelable 
	 */
	public static final Parcelable.Creator<AlertRule> CREATOR = new Parcelable.Creator<AlertRule>() {
		public AlertRule createFromParcel(Parcel in) {
			return new AlertRule(in);
		}

		public AlertRule[] newArray(int size) {
			return new AlertRule[size];
		}
	};
	
	public int describeContents()
	{
		return 0;
	}
	
	public AlertRule(Parcel parcel)
	{
		readFromParcel(parcel);
	}
	
	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		// The write order here must match readFromParcel field for field. Booleans travel as a
		// byte of 1 or 0, and the plan config and both enums are nested as Parcelables.
		parcel.writeInt(mId);
		parcel.writeString(mRuleName);
		parcel.writeParcelable(mPlanConfig, flags);
		parcel.writeByte((byte) (mEnabled ? 1 : 0));
		parcel.writeInt(mIntervalCount);
		parcel.writeParcelable(mIntervalType, flags);
		parcel.writeLong(mThreshold);
		parcel.writeByte((byte) (mDisableData ? 1 : 0));
		parcel.writeParcelable(mRuleType, flags);
		parcel.writeByte((byte) (mIsAlignedToPlan ? 1 : 0));
	}
	
	private void readFromParcel(Parcel parcel)
	{
		mId = parcel.readInt();
		mRuleName = parcel.readString();
		// Each nested Parcelable is read with its own class's loader, so that its concrete type
		// can be resolved.
		mPlanConfig = (PlanConfig)parcel.readParcelable(PlanConfig.class.getClassLoader());
		mEnabled = parcel.readByte() == 1;
		mIntervalCount = parcel.readInt();
		mIntervalType = (IntervalTypeEnum)parcel.readParcelable(IntervalTypeEnum.class.getClassLoader());
		mThreshold = parcel.readLong();
		mDisableData = parcel.readByte() == 1;
		mRuleType = (RuleTypeEnum)parcel.readParcelable(RuleTypeEnum.class.getClassLoader());
		mIsAlignedToPlan = parcel.readByte() == 1;
	}
	
	private List<String> getFields()
	{
		List<String> dataFields = new ArrayList<String>();
	
		dataFields.add(Logger.format("mId [%d]",                              	mId));
		dataFields.add(Logger.format("mRuleName [%s]",                          	mRuleName));
		// Logs the plan config by its id only. A null plan config, interval type or rule type
		// throws here, and therefore in toString as well.
		dataFields.add(Logger.format("mPlanConfig[%d]",                       	mPlanConfig.getId()));
		dataFields.add(Logger.format("mEnabled [%s]",                         	String.valueOf(mEnabled)));
		dataFields.add(Logger.format("mIntervalCount [%d]",                  	mIntervalCount));
		dataFields.add(Logger.format("mIntervalType [%s]",                    	mIntervalType.name()));
		dataFields.add(Logger.format("mThreshold [%d]",                        mThreshold));
		dataFields.add(Logger.format("mDisabledData [%s]",                    	String.valueOf(mDisableData)));
		dataFields.add(Logger.format("mRuleType [%s]",                         mRuleType.name()));
		dataFields.add(Logger.format("mIsAlignedToPLan [%s]",                 	String.valueOf(mIsAlignedToPlan)));
	
		return dataFields;
	}
	
	@Override
	public boolean equals(Object object)
	{
		boolean result = false;
		if ((object != null) && 
			(object instanceof AlertRule))
		{
			AlertRule rhs = (AlertRule)object;
			// An id of 0 is the default before ORMLite assigns the generated id. In that case the
			// rules are compared by content, leaving out mId, mThreshold and mIsAlignedToPlan.
			// Once both rules have ids, only the ids are compared, so two rules with id 7 are
			// equal even if their other fields differ.
			if((mId == 0 || rhs.getId() == 0))
			{
				result = mRuleName.equals(rhs.getRuleName()) &&
						 mPlanConfig.equals(rhs.getPlanConfig()) &&
						 mEnabled == rhs.getEnabled() &&
						 mIntervalCount == rhs.getInterval() &&
						 mIntervalType.equals(rhs.getIntervalType()) &&
						 mDisableData == rhs.getDisableData() &&
						 mRuleType.equals(rhs.getRuleType());
			}
			else
			{
				result = mId == rhs.getId();
			}
		}
		return result;
	}
	
	@Override
	public String toString()
	{
		return StringUtils.join( getFields(), "," );
	}
}
