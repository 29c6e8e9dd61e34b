/*
 * Holds the settings of one plan that belongs to a shared plan group: usage, text and voice
 * limits, a one-time limit adjustment, the billing interval and its start date, and flags for
 * configured, recurring and roaming. ORMLite persists it to the shared_plan_plan_config table,
 * linking each row to its SharedPlanGroup. As a Parcelable it moves between Android components
 * through writeToParcel and the Parcel constructor, which must read fields in the written order.
 * The period methods build on IntervalDates: clampToPeriodBoundary maps a date to the interval
 * holding it, and the activity, adjustment and billing-period checks compare such clamped dates.
 * Identity rests on the database id alone, while isStateEqual compares the stored settings.
 */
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
import java.util.Locale;

@DatabaseTable(tableName = "shared_plan_plan_config")
public class SharedPlanPlanConfig implements Parcelable, IPlanConfig, Serializable
{
    /* --------------------- *\
     * PRIVATE :: CONSTANTS   *
    \* --------------------- */  
    
    private static final boolean IS_SHARED = true;

    /* --------------------- *\
     * PRIVATE :: VARIABLES   *
    \* --------------------- */   
    
    @DatabaseField(generatedId = true, columnName = "id")
    private int mId;
    
	/**
	 * ORMLite stores only the group's id in shared_plan_group_id; foreignAutoCreate inserts a
	 * group that has no id yet when this row is created, and foreignAutoRefresh loads the group's
	 * fields whenever this config is read. The column cannot be null, so a group must be set
	 * before saving.
	 */
	@DatabaseField(canBeNull = false, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true, columnName = "shared_plan_group_id")
	private SharedPlanGroup mSharedPlanGroup;
	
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
	
	/**
	 * Counts only within the period that contains mUsageLimitAdjustmentDate;
	 * getPlanAdjustmentValueAtTime returns 0 for any other period.
	 */
	@DatabaseField(columnName = "usage_limit_adjustment")
	private long mUsageLimitAdjustment;
	
	/**
	 * Stored as epoch milliseconds; null means no adjustment date, and
	 * getPlanAdjustmentValueAtTime then returns 0.
	 */
	@DatabaseField(dataType = DataType.DATE_LONG, canBeNull = true, columnName = "usage_limit_adjustment_date")
	private Date mUsageLimitAdjustmentDate;
	
	/**
	 * Persisted as the enum's ordinal, so reordering or inserting IntervalTypeEnum constants
	 * changes how existing rows are read back.
	 */
	@DatabaseField(dataType = DataType.ENUM_INTEGER, columnName = "interval_type")
	private IntervalTypeEnum mIntervalType;
	
	/**
	 * Number of interval units per period, for example 2 with Weekly for a two-week period;
	 * getPlanPeriodDuration multiplies the unit length by it.
	 */
	@DatabaseField(columnName = "interval_count")
	private int mIntervalCount;
	
	@DatabaseField(columnName = "is_recurring")
	private boolean mIsRecurring;
	
	/**
	 * Anchor of every period calculation; the period methods dereference it whenever mIsConfigured
	 * is true, so a configured plan needs a start date.
	 */
	@DatabaseField(dataType = DataType.DATE_LONG, canBeNull = true, columnName = "start_date")
	private Date mStartDate;
	
	/**
	 * When false, the plan is inactive, has no expiration date or adjustment value, never matches
	 * another plan's billing period, and clamps with a default one-month interval unless
	 * includeUnconfigured is passed.
	 */
	@DatabaseField(columnName = "is_configured")
	private boolean mIsConfigured;	
	
    @DatabaseField(columnName = "is_roaming")
    private boolean mIsRoaming;
	
	@DatabaseField(columnName = "cost")
	private float mCost;

    /* --------------------- *\
     * PUBLIC  :: METHODS     *
    \* --------------------- */  
	
	/**
     * Creates a new instance of this class
     */
    public SharedPlanPlanConfig() 
    {
        
    }

    /**
     * Creates a new instance from the values of the given entity
     * @param planConfig
     */
    public SharedPlanPlanConfig(SharedPlanPlanConfig planConfig)
    {
    	// Delegates to copyFrom, so the new instance shares the source's group object.
    	copyFrom(planConfig);
    }    
    
	@Override
	public IPlanConfig copy()
	{
		// The copy refers to the same SharedPlanGroup instance as this one, so changes made
		// through that group are seen by both.
		return new SharedPlanPlanConfig(this);
	}

	/**
	 * Copies the values from the given plan config
	 * @param planConfig
	 */
    public void copyFrom(SharedPlanPlanConfig planConfig) 
    {
        PlanConfig.copy(planConfig, this);
        // Assigns the same group reference rather than a copy of the group.
        setSharedPlanGroup(planConfig.getSharedPlanGroup());
    }	
    
    /**
     * Instantiates a new instance of the SharedPlanPlanConfig class
     * @param in
     */
    public SharedPlanPlanConfig(Parcel in)
    {
        // Fields are read in exactly the order writeToParcel writes them.
        readFromParcel(in);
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
    
	@Override
	public IGroup getGroup() 
	{
		// Returns the shared group as the IGroup the interface expects; getSharedPlanGroup returns
		// the same field with its concrete type.
		return mSharedPlanGroup;
	}	
	
	public SharedPlanGroup getSharedPlanGroup() 
	{
		return mSharedPlanGroup;
	}

	public void setSharedPlanGroup(SharedPlanGroup planGroup) 
	{
		mSharedPlanGroup = planGroup;
	}	

	@Override
	public MobileSubscriber getSubscriber() {
		// The subscriber is not stored on the plan; it is read from the group, and the result is
		// null when no group is set.
		IGroup group = getGroup();
		return group == null ? null : group.getMobileSubscriber();
	}

	/**
	 * Since the subscriber is derived from the group, this setter keeps nothing.
	 */
	@Override
	public void setSubscriber(MobileSubscriber subscriber)
	{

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
        // This class keeps no rollover value, so it always reports false whatever was passed to
        // setIsRollover.
        return false;
    }

    @Override
    public void setIsRollover(boolean isRollover) 
    {
        //not implemented
    }  
    /**
     * Gets the integer count of voice units
     */
    @Override
    public int getVoiceLimit()
    {
        return mVoiceLimit;
    }

    /**
     * Gets the integer count of texts
     */
    @Override
    public int getTextLimit()
    {
        return mTextLimit;
    }
    
    /**
     * Sets the integer count of texts
     */
    @Override
    public void setTextLimit(int limit)
    {
        mTextLimit = limit;
    }

    @Override
    public void setVoiceLimit(int limit)
    {
        mVoiceLimit = limit;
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
     * Two plans share a billing period only when both are configured, neither is in Wifi mode, and
     * their recurrence, interval type and interval count match; their current period starts are
     * then compared to the millisecond.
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

        final Date now = new Date();
        Date currentPeriodStartDate;
        Date otherPeriodStartDate;
        if (getIsRecurring()) 
        {
            // For recurring plans each side computes the start of the interval containing the
            // current time from its own start date, so plans with different start dates can still
            // match when their current intervals begin at the same instant.
            currentPeriodStartDate = IntervalDates.getIntervalStart(now, getIntervalType(), getIntervalCount(), getStartDate(), PeriodBoundary.StartBoundary);
            otherPeriodStartDate = IntervalDates.getIntervalStart(now, thatPlanConfig.getIntervalType(), thatPlanConfig.getIntervalCount(), thatPlanConfig.getStartDate(), PeriodBoundary.StartBoundary);
        } 
        else 
        {
            // One-off plans have a single period, so only their start dates matter, each passed
            // through IntervalDates.getHourStart before the comparison.
            currentPeriodStartDate = IntervalDates.getHourStart(getStartDate());
            otherPeriodStartDate = IntervalDates.getHourStart(thatPlanConfig.getStartDate());
        }

        return currentPeriodStartDate.getTime() == otherPeriodStartDate.getTime();
    }    

    @Override
    public Date clampToPeriodBoundary(Date targetDate, PeriodBoundary boundary) {
        // Uses the plan's own interval settings only when it is configured; see the three-argument
        // overload.
        return clampToPeriodBoundary(targetDate, boundary, false);
    }

    @Override
    public Date clampToPeriodBoundary(Date targetDate, PeriodBoundary boundary, boolean includeUnconfigured) {
        // Defaults used when the plan is unconfigured and includeUnconfigured is false: a
        // one-month interval with no reference date.
        Date referenceDate = null;
        IntervalTypeEnum intervalType = IntervalTypeEnum.Monthly;
        int intervalCount = 1;

        // includeUnconfigured lets callers apply the stored interval and start date even before
        // the plan is marked configured.
        if (getIsConfigured() || includeUnconfigured) {
            intervalType = getIntervalType();
            intervalCount = getIntervalCount();
            referenceDate = getStartDate();
            // a target before the start date, or a non-recurring plan, clamps from the start date
            if (referenceDate.after(targetDate) || !getIsRecurring()) {
                // For a non-recurring plan this means every target yields the boundary of its
                // single period.
                targetDate = referenceDate;
            }
        }

        // boundary selects the start or the end of the interval holding targetDate;
        // getExpirationDate relies on the end form.
        Date result = IntervalDates.getIntervalStart(targetDate, intervalType, intervalCount, referenceDate, boundary);

        return result;
    }
    
    @Override
    public boolean isActive() 
    {
        // Passing null makes isActiveAtTime use the current time.
        return isActiveAtTime(null);
    }
    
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
            
            // A recurring plan has no end: it is active at and after its start instant.
            if (getIsRecurring())
            {
                if (atTime.getTime() >= getStartDate().getTime() ) 
                {
                    active = true;
                }                
            }
            else
            {
                // A one-off plan is active from its start, inclusive, to its expiration,
                // exclusive; getExpirationDate is non-null here because the plan is configured and
                // not recurring.
                if (atTime.getTime() >= getStartDate().getTime() && atTime.getTime() < getExpirationDate().getTime()) 
                {
                    active = true;
                }                
            }            
        }

        return active;
    }    

    @Override
    public long getPlanAdjustmentValueAtTime(Date atTime) {
        // Returns the adjustment only when atTime and the adjustment date clamp to the same period
        // start; an unset adjustment date or an unconfigured plan gives 0.
        Date planAdjustmentDate = getUsageLimitAdjustmentDate();


        if (planAdjustmentDate != null && getIsConfigured()) {
            if (atTime == null)
                // need a reference date so use the current time
                atTime = new Date();
            // get the correct sub period reference date for 'now'

            atTime = clampToPeriodBoundary(atTime, PeriodBoundary.StartBoundary);
            // get the sub period reference date for the 'adjustment date'
            planAdjustmentDate = clampToPeriodBoundary(planAdjustmentDate, PeriodBoundary.StartBoundary);
            // are we within a sub period that contains the current date?
            if (atTime.getTime() == planAdjustmentDate.getTime()) {
                // Equal starts mean both instants lie in one period, so a monthly plan adjusted
                // mid-period reports the adjustment for the rest of that period and 0 from the
                // next period on.
                return getUsageLimitAdjustment();
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    } 

    @Override
  	public Date getExpirationDate() {
        // Only a configured one-off plan expires, at the end boundary of the single interval that
        // begins at its start date; recurring or unconfigured plans return null.
        if (!getIsRecurring() && getIsConfigured()) {
            return IntervalDates.getIntervalStart(getStartDate(), getIntervalType(), getIntervalCount(), getStartDate(), PeriodBoundary.EndBoundary);
        }
        return null;
    }
    
	@Override
		public long getPlanPeriodDuration() {
		// Approximates one period in milliseconds as count times unit length; Monthly uses a fixed
		// 31 days, so a count of 2 gives 2 * 2678400000 = 5356800000 ms whatever the month's real
		// length.
		long periodDuration = getIntervalCount();

		switch (getIntervalType()) {
			case Hourly : {
				periodDuration *= DateUtils.HOUR_IN_MILLIS;
				break;
			}
			case Daily : {
				periodDuration *= DateUtils.DAY_IN_MILLIS;
				break;
			}
			case Weekly : {
				periodDuration *= DateUtils.WEEK_IN_MILLIS;
				break;
			}
			case Monthly : {
				// 31 days
				periodDuration *= 2678400000L;
				break;
			}
			// Any other interval type leaves the raw count as the result.
			default : {
				break;
			}
		}

		return periodDuration;
	}    
    

    /* --------------------- *\
     * PARCELABLE :: METHODS  *
    \* --------------------- */   
    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }



    @Override
    public void writeToParcel(Parcel anOutParcel, int flags)
    {
        // This write order is the parcel format; readFromParcel must read the same fields in the
        // same order, so add or move fields in both methods together.
        anOutParcel.writeInt(mId);
        anOutParcel.writeParcelable(mSharedPlanGroup, flags);
        anOutParcel.writeParcelable(mPlanModeType, flags);
        anOutParcel.writeParcelable(mUsageCategory, flags);
        anOutParcel.writeLong(mUsageLimit);            
        anOutParcel.writeInt(mTextLimit);
        anOutParcel.writeInt(mVoiceLimit);
        anOutParcel.writeLong(mUsageLimitAdjustment);
        // A null date is written as 0 and read back as null, so a date at exactly the epoch also
        // comes back as null.
        anOutParcel.writeLong(mUsageLimitAdjustmentDate == null ? 0 : mUsageLimitAdjustmentDate.getTime());        
        anOutParcel.writeParcelable(mIntervalType, flags);      
        anOutParcel.writeInt(mIntervalCount);
        // Booleans travel as bytes 1 or 0 and are restored by comparing the byte with 1.
        anOutParcel.writeByte((byte) (mIsRecurring ? 1 : 0));
        anOutParcel.writeLong(mStartDate == null ? 0 : mStartDate.getTime());
        anOutParcel.writeByte((byte) (mIsConfigured ? 1 : 0));
        anOutParcel.writeByte((byte) (mIsRoaming ? 1 : 0));
        anOutParcel.writeFloat(mCost);
    }

    /**
     * Required by Parcelable; unparcelling goes through the Parcel constructor.
     */
    public static final Creator<SharedPlanPlanConfig> CREATOR = new Creator<SharedPlanPlanConfig>()
    {
        public SharedPlanPlanConfig createFromParcel(Parcel anInParcel)
        {
            return new SharedPlanPlanConfig(anInParcel);
        }

        public SharedPlanPlanConfig[] newArray(int size)
        {
            return new SharedPlanPlanConfig[size];
        }
    };

    private void readFromParcel(Parcel anInParcel)
    {
        mId = anInParcel.readInt();
        // Each nested parcelable is read with its own class's loader so its creator can be found.
        mSharedPlanGroup = anInParcel.readParcelable(SharedPlanGroup.class.getClassLoader()); 
        mPlanModeType  = anInParcel.readParcelable(PlanModeTypeEnum.class.getClassLoader());
        mUsageCategory = anInParcel.readParcelable(UsageCategoryEnum.class.getClassLoader());
        mUsageLimit = anInParcel.readLong();        
        mTextLimit = anInParcel.readInt();        
        mVoiceLimit = anInParcel.readInt();        
        mUsageLimitAdjustment = anInParcel.readLong();
        long usageLimitAdjustmentDateTime = anInParcel.readLong();
        mUsageLimitAdjustmentDate = usageLimitAdjustmentDateTime == 0 ? null : new Date(usageLimitAdjustmentDateTime);        
        mIntervalType  = anInParcel.readParcelable(IntervalTypeEnum.class.getClassLoader());
        mIntervalCount = anInParcel.readInt();     
        mIsRecurring = anInParcel.readByte() == 1;
        long startDateTime = anInParcel.readLong();
        mStartDate = startDateTime == 0 ? null : new Date(startDateTime);
        mIsConfigured = anInParcel.readByte() == 1;
        mIsRoaming = anInParcel.readByte() == 1;   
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
        // Builds one label-and-value string per persisted field for toString; nulls print as null
        // or 0, the group appears only as its id, and dates as epoch milliseconds.
        List<String> fields = new ArrayList<String>();
        fields.add(Logger.format("mId [%d]", mId));
        fields.add(Logger.format("mSharedPlanGroup [%d]", mSharedPlanGroup == null ? 0 : mSharedPlanGroup.getId()));
        fields.add(Logger.format("mPlanModeType [%s]", mPlanModeType == null ? "null" : mPlanModeType.name()));   
        fields.add(Logger.format("mUsageCategory [%s]", mUsageCategory == null ? "null" : mUsageCategory.name()));   
        fields.add(Logger.format("mUsageLimit [%d]", mUsageLimit));         
        fields.add(Logger.format("mTextLimit [%d]", mTextLimit));         
        fields.add(Logger.format("mVoiceLimit [%d]", mVoiceLimit));         
        fields.add(Logger.format("mUsageLimitAdjustment [%d]", mUsageLimitAdjustment));   
        fields.add(Logger.format("mUsageLimitAdjustmentDate [%d]", mUsageLimitAdjustmentDate == null ? 0 : mUsageLimitAdjustmentDate.getTime()));   
        fields.add(Logger.format("mIntervalType [%s]", mIntervalType == null ? "null" : mIntervalType.name()));   
        fields.add(Logger.format("mIntervalCount [%d]", mIntervalCount));   
        fields.add(Logger.format("mIsRecurring [%s]", String.valueOf(mIsRecurring)));   
        fields.add(Logger.format("mStartDate [%d]", mStartDate == null ? 0 : mStartDate.getTime()));   
        fields.add(Logger.format("mIsConfigured [%s]", String.valueOf(mIsConfigured)));  
        fields.add(Logger.format("mIsRoaming [%s]", String.valueOf(mIsRoaming)));  
        fields.add(Logger.format("mCost [%f]", mCost));
        return fields;
    }
    
    /**
     * Returns a String representation of the entity
     */
    @Override
    public String toString()
    {
        // Joins the field strings with commas into one line.
        return StringUtils.join(getFields(), ",");
    }    
    
    
    /**
     * Checks for entity equality based on the entity ID
     */
    @Override
    public boolean equals(Object o)
    {
        // Equality is by database id alone, and hashCode returns the same id, so two instances
        // whose ids are still the default 0 count as equal; isStateEqual compares the settings.
        boolean isEqual = true;
        if (this == o)
        {
            isEqual = true;
        }
        else if (o == null || getClass() != o.getClass())
        {
            isEqual = false;
        }
        else
        {
        	SharedPlanPlanConfig that = (SharedPlanPlanConfig) o;
            
            if (mId != that.mId)
            {
                isEqual = false;
            }
        }
        return isEqual;
    }    
    
    
    @Override
    public int hashCode()
    {
        // Consistent with equals, which compares only mId.
        return mId;
    }
    
    @Override
public boolean isStateEqual(IPlanConfig aPlanConfig)
    {
	boolean isStateEqual = false;
        // equals checks the class and id first, so the cast below only runs on a
        // SharedPlanPlanConfig with the same id, and any other argument yields false.
        if (this.equals(aPlanConfig))
        {

            SharedPlanPlanConfig that = (SharedPlanPlanConfig)aPlanConfig;
        	
            
            String str = String.format(Locale.ENGLISH, "This: %s \n That: %s", this.toString(), that.toString());
            
            boolean startDaysEqual = false;
            if (mStartDate != null && that.mStartDate != null)
            {
            	// Start dates count as equal when they fall on the same day of the month in the
            	// default time zone, ignoring month, year and time of day; a start on the 5th of
            	// one month matches the 5th of any other.
            	Calendar thisMStartDate = Calendar.getInstance();
            	thisMStartDate.setTime(mStartDate);
                
            	Calendar thatMStartDate = Calendar.getInstance();
            	thatMStartDate.setTime(that.mStartDate);
            	
            	startDaysEqual = thisMStartDate.get(Calendar.DAY_OF_MONTH) == thatMStartDate.get(Calendar.DAY_OF_MONTH) ? true : false;
            }
            else
            {
            	// This branch runs when either start date is null, so the start dates match
            	// only when both are null.
            	startDaysEqual = (mStartDate == that.mStartDate) ? true : false;
            }
                        
               
            // Every listed setting must match; cost is compared exactly with ==, the adjustment
            // date is null-aware, and the group uses its own equals.
            if (mPlanModeType.equals(that.mPlanModeType)
            		&& mUsageCategory.equals(that.mUsageCategory)
            		&& mUsageLimit == that.mUsageLimit 
            		&& mTextLimit == that.mTextLimit
                    && mVoiceLimit == that.mVoiceLimit
            		&& mUsageLimitAdjustment == that.mUsageLimitAdjustment
            		&& (mUsageLimitAdjustmentDate == null ? that.mUsageLimitAdjustmentDate == null : mUsageLimitAdjustmentDate.equals(that.mUsageLimitAdjustmentDate))
            		&& mIntervalType.equals(that.mIntervalType)
            		&& mIntervalCount == that.mIntervalCount 
            		&& mIsRecurring == that.mIsRecurring 
            		&& startDaysEqual
            		&& mIsConfigured == that.mIsConfigured
            		&& mIsRoaming == that.mIsRoaming
            		&& mSharedPlanGroup.equals(that.mSharedPlanGroup)
                    && mCost == that.mCost)
            {
            	isStateEqual = true;
            }
        }
        return isStateEqual;
    }    

}
