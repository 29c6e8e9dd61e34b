/*
 * Usage records one measured amount of data traffic as separate ingress and egress byte counts,
 * stored as a row of the "usage" table through ORMLite. Each row is linked by foreign keys to the
 * plan config, location, app version, networks, screen session and phone number it was measured
 * under. The byte-count setters and add methods keep the previous value in non-persisted fields,
 * which is what lets getTotalDeltaUsage report the most recent change. The object crosses process
 * boundaries as a Parcelable, written and read field by field in one fixed order. It is also
 * Serializable, which is how UsageResponse sends lists of it as an object-stream payload.
 */
package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "usage")
public class Usage implements Parcelable, Serializable
{
    /********************************************************************
     *
     * STATIC VARIABLES
     *
     ********************************************************************/
    private static final String TAG = "Usage";
    
    /**
     * Text put in place of a missing reference or enum in getFields, so the log line still shows
     * each field.
     */
    private static final String NULL = "null"; 

    /********************************************************************
     *
     * MEMBER VARIABLES
     *
     ********************************************************************/
	@DatabaseField(columnName = "id", generatedId = true)
	private int mId;

	/**
	 * Three columns share indexName "usage_index" (plan_config_id, timestamp and usage_category),
	 * so ORMLite builds a single composite index over them. foreignAutoRefresh loads the
	 * referenced row whenever a Usage is queried. foreignAutoCreate inserts the referenced object
	 * first if it has no id yet when this Usage is created.
	 */
	@DatabaseField(columnName = "plan_config_id", foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true, indexName = "usage_index")
	private PlanConfig mPlanConfig;
	
	@DatabaseField(columnName = "location_id", foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true, canBeNull = true)
	private Location mLocation;
	
	@DatabaseField(columnName = "app_version_id", foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true, canBeNull = true)
	private AppVersion mAppVersion;
	
	@DatabaseField(columnName = "mobile_network_id", foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true, canBeNull = true)
	private MobileNetwork mMobileNetwork;
	
	@DatabaseField(columnName = "wifi_network_id", foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true, canBeNull = true)
	private WifiNetwork mWifiNetwork;

	@DatabaseField(columnName = "screen_session_id", foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true, canBeNull = true)
	private ScreenSession mScreenSession;	
	
	/**
	 * Unlike the other foreign fields, this one has no foreignAutoCreate, so a PhoneNumber must
	 * already be stored before a Usage that points to it is created.
	 */
	@DatabaseField(columnName = "phone_number_id", foreign = true, foreignAutoRefresh = true, canBeNull = true)
	private PhoneNumber mPhoneNumber;
	
	/**
	 * ENUM_INTEGER stores the constant's ordinal, so reordering or inserting RatEnum constants
	 * changes the meaning of rows already stored.
	 */
	@DatabaseField(columnName = "radio_access_technology", dataType = DataType.ENUM_INTEGER)
	private RatEnum mRadioAccessTechnology;
		
	/**
	 * DATE_LONG stores the Date as milliseconds since the epoch.
	 */
	@DatabaseField(columnName = "timestamp", dataType = DataType.DATE_LONG, indexName = "usage_index")
	private Date mUsageTimestamp;
	
	@DatabaseField(columnName = "time_zone_offset")
	private int mTimeZoneOffset;
	
	@DatabaseField(columnName = "usage_category", dataType = DataType.ENUM_INTEGER, indexName = "usage_index")
	private UsageCategoryEnum mUsageCategory;
	
	@DatabaseField(columnName = "ingress_usage")
	private long mIngressUsage;
	
	@DatabaseField(columnName = "egress_usage")
	private long mEgressUsage;
	
	/**
	 * Bit set built from the flag constants below; it is persisted and parcelled, but it is left
	 * out of equals and hashCode.
	 */
	@DatabaseField(columnName = "flags")
	private byte mFlags;
	
	
	/**
	 * ingress usage before the most recent update, not persisted
	 */
	private long mLastIngressUsage;

	/**
	 * egress usage before the most recent update, not persisted
	 */
	private long mLastEgressUsage;
	
	/**
	 * Each flag is a distinct power of two so flags can be OR-ed into one byte, and DEFAULT means
	 * no bit is set. For example, STREAMING | FOREGROUND gives 5. The highest bit used is 64,
	 * because bit 128 would make the signed byte negative.
	 */
	public static final byte DEFAULT = (byte) 0;
	public static final byte STREAMING = (byte) 1;
	public static final byte UDP = (byte) 2;
	public static final byte FOREGROUND = (byte) 4;
	public static final byte ZERO_RATED_APP = (byte) 8;
	public static final byte APP_USAGE_PERMISSION_DENIED = (byte) 16;
	public static final byte ZERO_RATED_TIME = (byte) 32;
	public static final byte APP_USAGE_SETTING_UNREACHABLE = (byte) 64;


    /********************************************************************
     *
     * CONSTRUCTOR(S)
     *
     ********************************************************************/
    public Usage()
    {
    }
    /**
     * Used by CREATOR. The fields come back in the exact order writeToParcel wrote them; the
     * last-usage fields are not parcelled, so they start at 0 here.
     */
    public Usage(Parcel source)
    {
        readFromParcel(source);
    }



	/********************************************************************
	 *
	 * PUBLIC METHODS
	 *
	 ********************************************************************/

	/**
	 * @return the id
	 */
	public int getId()
	{
		return mId;
	}


	/**
	 * @return the mPlanConfig
	 */
	public PlanConfig getPlanConfig()
	{
		return mPlanConfig;
	}


	/**
	 * @param mPlanConfig the mPlanConfig to set
	 */
	public void setPlanConfig(PlanConfig mPlanConfig)
	{
		this.mPlanConfig = mPlanConfig;
	}


	/**
	 * @return the mLocation
	 */
	public Location getLocation()
	{
		return mLocation;
	}


	/**
	 * @param mLocation the mLocation to set
	 */
	public void setLocation(Location mLocation)
	{
		this.mLocation = mLocation;
	}


	/**
	 * @return the mAppVersion
	 */
	public AppVersion getAppVersion()
	{
		return mAppVersion;
	}


	/**
	 * @param mAppVersion the mAppVersion to set
	 */
	public void setAppVersion(AppVersion mAppVersion)
	{
		this.mAppVersion = mAppVersion;
	}


	/**
	 * @return the mMobileNetwork
	 */
	public MobileNetwork getMobileNetwork()
	{
		return mMobileNetwork;
	}


	/**
	 * @param mMobileNetwork the mMobileNetwork to set
	 */
	public void setMobileNetwork(MobileNetwork mMobileNetwork)
	{
		this.mMobileNetwork = mMobileNetwork;
	}


	/**
	 * @return the mWifiNetwork
	 */
	public WifiNetwork getWifiNetwork()
	{
		return mWifiNetwork;
	}


	/**
	 * @param mWifiNetwork the mWifiNetwork to set
	 */
	public void setWifiNetwork(WifiNetwork mWifiNetwork)
	{
		this.mWifiNetwork = mWifiNetwork;
	}


	/**
	 * @return the mRadioAccessTechnology
	 */
	public RatEnum getRadioAccessTechnology()
	{
		return mRadioAccessTechnology;
	}


	/**
	 * @param radioAccessTechnology the mRadioAccessTechnology to set
	 */
	public void setRadioAccessTechnology(RatEnum radioAccessTechnology)
	{
		this.mRadioAccessTechnology = radioAccessTechnology;
	}


	/**
	 * @return the mUsageTimestamp
	 */
	public Date getUsageTimestamp()
	{
		return mUsageTimestamp;
	}


	/**
	 * @param mUsageTimestamp the mUsageTimestamp to set
	 */
	public void setUsageTimestamp(Date mUsageTimestamp)
	{
		this.mUsageTimestamp = mUsageTimestamp;
	}


	/**
	 * @return the mTimeZoneOffset
	 */
	public int getTimeZoneOffset()
	{
		return mTimeZoneOffset;
	}


	/**
	 * @param timeZoneOffest the mTimeZoneOffset to set
	 */
	public void setTimeZoneOffset(int timeZoneOffest)
	{
		this.mTimeZoneOffset = timeZoneOffest;
	}


	/**
	 * @return the mUsageCategory
	 */
	public UsageCategoryEnum getUsageCategory()
	{
		return mUsageCategory;
	}


	/**
	 * @param mUsageCategory the mUsageCategory to set
	 */
	public void setUsageCategory(UsageCategoryEnum mUsageCategory)
	{
		this.mUsageCategory = mUsageCategory;
	}


	/**
	 * @return the mIngressUsage
	 */
	public long getIngressUsage()
	{
		return mIngressUsage;
	}


	/**
	 * @param totalUsage the mIngressUsage to set
	 */
	public void setIngressUsage(long totalUsage)
	{
		// The old total is saved before it is overwritten so getTotalDeltaUsage can take the
		// difference. For example, setting 1500 over 1000 leaves a last value of 1000 and an
		// ingress delta of 500.
		mLastIngressUsage = mIngressUsage;
		mIngressUsage = totalUsage;
	}
	
	/** adds the specified amount to existing ingress usage
	 */
	public void addIngressUsage(long bytes) {
		// Same bookkeeping as the setter, but the new total is relative. For example, adding 200
		// to 1500 makes the last value 1500 and the total 1700.
		mLastIngressUsage = mIngressUsage;
		mIngressUsage += bytes;
	}


	/**
	 * @return the mEgressUsage
	 */
	public long getEgressUsage()
	{
		return mEgressUsage;
	}


	/**
	 * @param totalUsage the mEgressUsage to set
	 */
	public void setEgressUsage(long totalUsage)
	{
		mLastEgressUsage = mEgressUsage;
		mEgressUsage = totalUsage;
	}
	
	/** adds the specified amount to existing egress usage
	 */
	public void addEgressUsage(long bytes) {
		// Only the egress history moves here, so the ingress part of the delta keeps whatever it
		// was after the last ingress update.
		mLastEgressUsage = mEgressUsage;
		mEgressUsage += bytes;
	}
	
	/**
	 * 
	 * @return ingress+egress in bytes
	 */
	public long getTotalUsage() {
		// Current totals only; this ignores the saved previous values.
		return mIngressUsage + mEgressUsage;
	}
	
	/**
	 * @return the usage flag bits
	 */
	public byte getFlags()
	{
		return mFlags;
	}

	/**
	 * @param flags the usage flag bits to set
	 */
	public void setFlags(byte flags)
	{
		mFlags = flags;
	}
	
	public ScreenSession getScreenSession() {
        return mScreenSession;
    }

    public void setScreenSession(ScreenSession screenSession) {
        this.mScreenSession = screenSession;
    }
	
    /** returns the most recent change in usage
     */
    public long getTotalDeltaUsage() {
    	// Each direction's delta comes from its own most recent update, so the two halves may date
    	// from different calls. For example, if ingress went 1000→1500 and egress last went
    	// 300→400, the result is 500+100=600. On a freshly loaded object both last values are 0,
    	// so the result equals the full totals.
    	return (mIngressUsage - mLastIngressUsage)+(mEgressUsage-mLastEgressUsage);
    }
    
	/**
	 * @return true if the app or time zero rated flag is set
	 */
	public boolean getIsZeroRated()
	{
		// The mask is 8|32=40. The byte is widened to int before the AND, so the result is between
		// 0 and 40 and never negative. For example, flags 64 gives 64&40=0 (false), and flags 12
		// gives 8 (true).
		return (getFlags() & (ZERO_RATED_APP | ZERO_RATED_TIME))>0;
	}
	
	/**
	 * @return the mPhoneNumber
	 */
	public PhoneNumber getPhoneNumber()
	{
		return mPhoneNumber;
	}


	/**
	 * @param phoneNumber the mPhoneNumber to set
	 */
	public void setPhoneNumber(PhoneNumber phoneNumber)
	{
		this.mPhoneNumber = phoneNumber;
	}
	
	public String getKey() {
        // Key format is category ordinal, a colon, then timestamp millis; for example, ordinal 2
        // at 1000 ms gives "2:1000". Both fields must be set, otherwise dereferencing them throws
        // NullPointerException.
        return mUsageCategory.ordinal()+":"+mUsageTimestamp.getTime();
    }

	public int describeContents() {
		return 0;
	}

    /**
     * Parcelable requires this static creator so that Parcel can rebuild Usage objects and arrays.
     */
    public static final Creator<Usage> CREATOR = new Creator<Usage>()
    {

        public Usage createFromParcel(Parcel source)
        {
            return new Usage(source);
        }

        public Usage[] newArray(int size)
        {
            return new Usage[size];
        }
    };

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	public void writeToParcel(Parcel dest, int flags)
	{
        // The write order here must match readFromParcel line for line; a swap shifts every later
        // read. The enums go through writeParcelable, so RatEnum and UsageCategoryEnum are
        // Parcelable themselves.
        dest.writeInt(mId);
        dest.writeParcelable(mPlanConfig, flags);
        dest.writeParcelable(mLocation, flags);
        dest.writeParcelable(mAppVersion, flags);
        dest.writeParcelable(mMobileNetwork, flags);
        dest.writeParcelable(mWifiNetwork, flags);
        dest.writeParcelable(mScreenSession, flags);
        dest.writeParcelable(mRadioAccessTechnology, flags);
        // The timestamp is written as raw millis, so it must be non-null at parcel time. The
        // unpersisted last-usage values are not sent.
        dest.writeLong(mUsageTimestamp.getTime());
        dest.writeInt(mTimeZoneOffset);
        dest.writeParcelable(mUsageCategory, flags);
        dest.writeLong(mIngressUsage);
        dest.writeLong(mEgressUsage);
        dest.writeParcelable(mPhoneNumber, flags);
        dest.writeByte(mFlags);
	}

	private void readFromParcel(Parcel source)
    {
        mId = source.readInt();
        mPlanConfig = source.readParcelable(PlanConfig.class.getClassLoader());
        mLocation = source.readParcelable(Location.class.getClassLoader());
        mAppVersion = source.readParcelable(AppVersion.class.getClassLoader());
        mMobileNetwork = source.readParcelable(MobileNetwork.class.getClassLoader());
        mWifiNetwork = source.readParcelable(WifiNetwork.class.getClassLoader());
        mScreenSession = source.readParcelable(ScreenSession.class.getClassLoader());
        mRadioAccessTechnology = source.readParcelable(RatEnum.class.getClassLoader());
        // Rebuilt from the millis written at the matching position by writeToParcel.
        mUsageTimestamp = new Date(source.readLong());
        mTimeZoneOffset = source.readInt();
        mUsageCategory = source.readParcelable(UsageCategoryEnum.class.getClassLoader());
        mIngressUsage = source.readLong();
        mEgressUsage = source.readLong();
        mPhoneNumber = source.readParcelable(PhoneNumber.class.getClassLoader());
        mFlags = source.readByte();
    }
	
	/**
	 * Linked entities appear only as their ids and enums as their names, which keeps the log line
	 * short and avoids walking into the referenced objects.
	 */
	private List<String> getFields()
    {
        List<String> fields = new ArrayList<String>();
        fields.add(Logger.format("mId [%d]", mId));
        fields.add(Logger.format("mPlanConfig [%s]", mPlanConfig == null ? NULL : mPlanConfig.getId()));
        fields.add(Logger.format("mLocation [%s]", mLocation == null ? NULL : mLocation.getId()));
        fields.add(Logger.format("mAppVersion [%s]", mAppVersion == null ? NULL : mAppVersion.getId()));
        fields.add(Logger.format("mMobileNetwork [%s]", mMobileNetwork == null ? NULL : mMobileNetwork.getId()));
        fields.add(Logger.format("mWifiNetwork [%s]", mWifiNetwork == null ? NULL : mWifiNetwork.getId()));
        fields.add(Logger.format("mScreenSession [%s]", mScreenSession == null ? NULL : mScreenSession.getId()));
        fields.add(Logger.format("mRadioAccessTechnology [%s]", mRadioAccessTechnology == null ? NULL : mRadioAccessTechnology.name()));
        fields.add(Logger.format("mUsageTimestamp [%s]", mUsageTimestamp == null ? NULL : mUsageTimestamp.getTime()));
        fields.add(Logger.format("mTimeZoneOffset [%d]", mTimeZoneOffset));
        fields.add(Logger.format("mUsageCategory [%s]", mUsageCategory == null ? NULL : mUsageCategory.name()));
        fields.add(Logger.format("mIngressUsage [%d]", mIngressUsage));
        fields.add(Logger.format("mEgressUsage [%d]", mEgressUsage));
        fields.add(Logger.format("mPhoneNumber [%s]", mPhoneNumber == null ? NULL : mPhoneNumber.getId()));
        fields.add(Logger.format("mFlags [%d]", mFlags));
        return fields;
    }

	@Override
	public String toString()
	{
		// Each "name [value]" entry from getFields is joined with commas into one line.
		return StringUtils.join(getFields(), ",");
	}

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		// Comparing classes means an instance of a subclass is never equal to a plain Usage.
		if (o == null || getClass() != o.getClass()) return false;

		Usage usage = (Usage) o;

		// Equality covers the measured values and linked entities but not mId, mFlags or the
		// last-usage values. Two rows with different ids but the same data therefore compare
		// equal.
		if (mEgressUsage != usage.mEgressUsage) return false;
		if (mIngressUsage != usage.mIngressUsage) return false;
		if (mTimeZoneOffset != usage.mTimeZoneOffset) return false;
		if (mAppVersion != null ? !mAppVersion.equals(usage.mAppVersion) : usage.mAppVersion != null) return false;
		if (mLocation != null ? !mLocation.equals(usage.mLocation) : usage.mLocation != null) return false;
		if (mMobileNetwork != null ? !mMobileNetwork.equals(usage.mMobileNetwork) : usage.mMobileNetwork != null)
			return false;
		if (mPlanConfig != null ? !mPlanConfig.equals(usage.mPlanConfig) : usage.mPlanConfig != null) return false;
		// Enum constants are singletons, so reference comparison is enough and also handles null.
		if (mRadioAccessTechnology != usage.mRadioAccessTechnology) return false;
		if (mUsageCategory != usage.mUsageCategory) return false;
		if (mUsageTimestamp != null ? !mUsageTimestamp.equals(usage.mUsageTimestamp) : usage.mUsageTimestamp != null)
			return false;
		if (mWifiNetwork != null ? !mWifiNetwork.equals(usage.mWifiNetwork) : usage.mWifiNetwork != null) return false;
		if (mScreenSession != null ? !mScreenSession.equals(usage.mScreenSession) : usage.mScreenSession != null) return false;
		if (mPhoneNumber != null ? !mPhoneNumber.equals(usage.mPhoneNumber) : usage.mPhoneNumber != null) return false;
		return true;
	}

	/*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
	public int hashCode()
	{
		// Uses the same fields as equals, leaving out the id and flags, so equal objects always
		// hash alike. The fields are combined with the usual 31 multiplier.
		int result = mPlanConfig != null ? mPlanConfig.hashCode() : 0;
		result = 31 * result + (mLocation != null ? mLocation.hashCode() : 0);
		result = 31 * result + (mAppVersion != null ? mAppVersion.hashCode() : 0);
		result = 31 * result + (mMobileNetwork != null ? mMobileNetwork.hashCode() : 0);
		result = 31 * result + (mWifiNetwork != null ? mWifiNetwork.hashCode() : 0);
		result = 31 * result + (mScreenSession != null ? mScreenSession.hashCode() : 0);
        result = 31 * result + (mPhoneNumber != null ? mPhoneNumber.hashCode() : 0);
		result = 31 * result + (mRadioAccessTechnology != null ? mRadioAccessTechnology.hashCode() : 0);
		result = 31 * result + (mUsageTimestamp != null ? mUsageTimestamp.hashCode() : 0);
		result = 31 * result + mTimeZoneOffset;
		result = 31 * result + (mUsageCategory != null ? mUsageCategory.hashCode() : 0);
		// XOR-ing the high 32 bits into the low ones lets both halves of the long affect the int
		// hash.
		result = 31 * result + (int) (mIngressUsage ^ (mIngressUsage >>> 32));
		result = 31 * result + (int) (mEgressUsage ^ (mEgressUsage >>> 32));
		return result;
	}

 }
