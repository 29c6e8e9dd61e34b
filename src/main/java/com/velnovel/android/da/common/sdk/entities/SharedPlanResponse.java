/*
 * Carries the result of one shared-plan request back from the server: the request's GUID and type,
 * the server response code and success flag, a usage value, the group, user and device it
 * concerns, and any triggered alerts. Instances are filled through the setters or the
 * GUID-and-type constructor and cross Android component boundaries as a Parcelable. When
 * parcelled, writeToParcel and readFromParcel must handle the fields in the same order. toString
 * gives a compact log line that shows related entities only by id.
 */
package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class SharedPlanResponse implements Parcelable {
	
	/* --------------------- *\
     * PRIVATE :: VARIABLES   *
    \* --------------------- */
	
	private static final String TAG = "SharedPlanResponse";
	
	/**
	 * Identifies the request this response answers; the two-argument constructor sets it together
	 * with the request type.
	 */
	private String mGuid;
	private SharedPlanRequestTypeEnum mRequestType;
	private ServerResponseCodeEnum mServerResponseCode;
	/**
	 * Set independently of mServerResponseCode; nothing here derives one from the other.
	 */
	private boolean mWasSuccessful;
	
	private long mUsage;
	private SharedPlanGroup mSharedPlanGroup;
	private SharedPlanUser mSharedPlanUser;
	private SharedPlanDevice mSharedPlanDevice;
	
	/**
	 * After unparcelling this is never null, since readFromParcel creates an empty list before
	 * filling it; instances built in code keep null until setTriggeredAlerts is called.
	 */
	private List<SharedPlanTriggeredAlert> mTriggeredAlerts;
	
	/* --------------------- *\
     * PUBLIC  :: GETTERS    *
    \* --------------------- */

	public String getGuid() {
		return mGuid;
	}

	public void setGuid(String anInGuid) {
		mGuid = anInGuid;
	}
	
	public SharedPlanRequestTypeEnum getRequestType() {
		return mRequestType;
	}

	public void setRequestType(SharedPlanRequestTypeEnum anInRequestType) {
		mRequestType = anInRequestType;
	}

	public ServerResponseCodeEnum getServerResponseCode() {
		return mServerResponseCode;
	}

	public void setServerResponseCode(ServerResponseCodeEnum anInServerResponseCode)
	{
		mServerResponseCode = anInServerResponseCode;
	}

	public boolean getWasSuccessful()
	{
		return mWasSuccessful;
	}
	
	public void setWasSuccessful(boolean anInWasSuccessful)
	{
		mWasSuccessful = anInWasSuccessful;
	}

	public long getUsage() {
		return mUsage;
	}

	public void setUsage(long anInUsage) {
		mUsage = anInUsage;
	}

	public SharedPlanGroup getSharedPlanGroup() {
		return mSharedPlanGroup;
	}

	public void setSharedPlanGroup(SharedPlanGroup anInSharedPlanGroup) {
		mSharedPlanGroup = anInSharedPlanGroup;
	}
	
	public SharedPlanUser getSharedPlanUser() {
		return mSharedPlanUser;
	}

	public void setSharedPlanUser(SharedPlanUser anInSharedPlanUser) {
		mSharedPlanUser = anInSharedPlanUser;
	}

	public SharedPlanDevice getSharedPlanDevice() {
		return mSharedPlanDevice;
	}

	public void setSharedPlanDevice(SharedPlanDevice anInSharedPlanDevice) {
		mSharedPlanDevice = anInSharedPlanDevice;
	}

	public List<SharedPlanTriggeredAlert> getTriggeredAlerts() {
		return mTriggeredAlerts;
	}

	public void setTriggeredAlerts(List<SharedPlanTriggeredAlert> anInTriggeredAlerts) {
		mTriggeredAlerts = anInTriggeredAlerts;
	}

	
	/* --------------------- *\
     * PUBLIC  :: METHODS    *
    \* --------------------- */
	
	/**
	 * Constructor
	 */
	public SharedPlanResponse() {

	}
	
	/**
	 * Leaves the result fields at their defaults until the setters fill them: null code and
	 * entities, false success, zero usage and a null alert list.
	 */
	public SharedPlanResponse(String anInGuid, SharedPlanRequestTypeEnum anInRequestType)
	{
		mGuid = anInGuid;
		mRequestType = anInRequestType;
	}
	
	/**
     * Instantiates a new instance of the SharedPlanResponse class
     * @param anInParcel
     */
    public SharedPlanResponse(Parcel anInParcel)
    {
        readFromParcel(anInParcel);
    }
    
	/* --------------------- *\
     * PARCELABLE :: METHODS *
    \* --------------------- */
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel anOutParcel, int flags) 
	{
        // This write order is the parcel format; readFromParcel reads the same fields in the same
        // order, so both must change together. Nested parcelables get flags of 0 rather than the
        // incoming flags.
        anOutParcel.writeString(mGuid);
        anOutParcel.writeParcelable(mRequestType, 0);
        anOutParcel.writeParcelable(mServerResponseCode, 0);
        anOutParcel.writeByte((byte)(mWasSuccessful ? 1 : 0));
        anOutParcel.writeLong(mUsage);
        anOutParcel.writeParcelable(mSharedPlanGroup, 0);
        anOutParcel.writeParcelable(mSharedPlanUser, 0);
        anOutParcel.writeParcelable(mSharedPlanDevice, 0);
        // writeList writes each alert with Parcel's generic value encoding, which readList
        // reverses using the alert class loader.
        anOutParcel.writeList(mTriggeredAlerts);
	}
	
	public static final Creator<SharedPlanResponse> CREATOR = new Creator<SharedPlanResponse>()
    {
        public SharedPlanResponse createFromParcel(Parcel anInParcel)
        {
            return new SharedPlanResponse(anInParcel);
        }

        public SharedPlanResponse[] newArray(int size)
        {
            return new SharedPlanResponse[size];
        }
    };	
    
    private void readFromParcel(Parcel anInParcel)
    {
    	// readList adds to an existing list, so the list is created first; it ends up holding only
    	// the alerts read from the parcel.
    	mTriggeredAlerts = new ArrayList<SharedPlanTriggeredAlert>();
    	
    	mGuid = anInParcel.readString();
    	mRequestType = (SharedPlanRequestTypeEnum) anInParcel.readParcelable(SharedPlanRequestTypeEnum.class.getClassLoader());
    	mServerResponseCode = (ServerResponseCodeEnum) anInParcel.readParcelable(ServerResponseCodeEnum.class.getClassLoader());
    	mWasSuccessful = anInParcel.readByte() == 1;
    	mUsage = anInParcel.readLong();
    	mSharedPlanGroup = anInParcel.readParcelable(SharedPlanGroup.class.getClassLoader());
    	mSharedPlanUser = anInParcel.readParcelable(SharedPlanUser.class.getClassLoader());
    	mSharedPlanDevice = anInParcel.readParcelable(SharedPlanDevice.class.getClassLoader());
    	anInParcel.readList(mTriggeredAlerts, SharedPlanTriggeredAlert.class.getClassLoader());
    	
    }
	
    /*-------------------------*\
     * PRIVATE  :: METHODS     *
    \*-------------------------*/
    
    /**
     * Gets the values of the entity as a collection of strings
     */
    private List<String> getFields()
    {
        // Produces one label-and-value string per field for toString; missing enums print as null,
        // missing entities as id 0, and the alert list only as its size.
        List<String> fields = new ArrayList<String>();
        fields.add(Logger.format("mGuid [%s]", mGuid));
        fields.add(Logger.format("mRequestType [%s]", (mRequestType == null ? null : mRequestType.name())));
        fields.add(Logger.format("mServerResponseCOde [%s]", (mServerResponseCode != null ? mServerResponseCode.name() : null)));   
        fields.add(Logger.format("mWasSuccessful [%s]", String.valueOf(mWasSuccessful)));
        fields.add(Logger.format("Usage [%d]", mUsage));
        fields.add(Logger.format("mSharedPlanGroup [%d]", (mSharedPlanGroup == null ? 0 : mSharedPlanGroup.getId())));
        fields.add(Logger.format("mSharedPlanUser [%d]", (mSharedPlanUser == null ? 0 : mSharedPlanUser.getId())));
        fields.add(Logger.format("mSharedPlanDevice [%d]", (mSharedPlanDevice == null ? 0 : mSharedPlanDevice.getId())));
        fields.add(Logger.format("mTriggeredAlerts [%d]", (mTriggeredAlerts == null ? 0 : mTriggeredAlerts.size())));
        
        return fields;
    }
    
    /**
     * Returns a String representation of the entity
     */
    @Override
    public String toString()
    {
        // Comma-joins the field strings into a single log line.
        return StringUtils.join(getFields(), ",");
    }
}
