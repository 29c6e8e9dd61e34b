/*
 * Describes one device on a shared plan: ORMLite stores it in the shared_plan_device table, and it
 * can also be passed around as a Parcelable or a Serializable. Each device must belong to a
 * SharedPlanUser, and getDeviceFullName combines that user's display name with the device's own
 * name. The server device id is the single source for two views: the SIM id, taken as its last 40
 * characters, and the device id, bounded at 32 characters. Parcel writing and reading share a
 * fixed field order. Equality and hashing use the database id alone.
 */
package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "shared_plan_device")
public class SharedPlanDevice implements Parcelable, Serializable {

    /**
     * This is the length limit passed to StringUtils.truncate when getDeviceId derives the device
     * id from the server device id.
     */
    private static final int  DEVICE_ID_LENGTH         = 32;
    /**
     * getSimId keeps this many trailing characters of the server device id.
     */
    private static final int  SIM_ID_LENGTH            = 40;

    @DatabaseField(generatedId = true, columnName = "id")
    private int               mId;

    /**
     * A device row cannot exist without its user. ORMLite stores the user's id, creates the user
     * on insert when needed, and loads it on query.
     */
    @DatabaseField(canBeNull = false, columnName = "shared_plan_user_id", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private SharedPlanUser    mSharedPlanUser;

    @DatabaseField(canBeNull = false, columnName = "display_name")
    private String            mDisplayName;

    /**
     * DATE_LONG stores the timestamp as epoch milliseconds in a long column. It is the only column
     * here allowed to be null.
     */
    @DatabaseField(canBeNull = true, columnName = "last_update", dataType = DataType.DATE_LONG)
    private Date              mLastUpdateTimestamp;

    @DatabaseField(canBeNull = false, columnName = "server_device_id")
    private String            mServerDeviceId;

    @DatabaseField(canBeNull = false, columnName = "is_registered")
    private boolean           mIsRegistered;

    @DatabaseField(canBeNull = false, columnName = "is_admin")
    private boolean           mIsAdmin;

    @DatabaseField(canBeNull = false, columnName = "quota")
    private long              mQuota;

    public SharedPlanDevice() {

    }

    public SharedPlanDevice(Parcel input) {
        readFromParcel(input);
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public SharedPlanUser getSharedPlanUser() {
        return mSharedPlanUser;
    }

    public void setSharedPlanUser(SharedPlanUser sharedPlanUser) {
        mSharedPlanUser = sharedPlanUser;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getDeviceFullName() {
        // A device with no user throws a NullPointerException here.
        String userDisplayName = getSharedPlanUser().getDisplayName();
        String deviceDisplayName = getDisplayName();
        // The iOS prefix check lets a device named "iPhone 12" count as matching a user named
        // "iPhone".
        String truncatedDeviceDisplayName = truncateIosDeviceNameIfRequired(deviceDisplayName);

        // Prefix the user name unless it already equals the device name
        boolean deviceNameAlreadyDisplayed = StringUtils.equalsIgnoreCase(userDisplayName, deviceDisplayName)
                || StringUtils.equalsIgnoreCase(userDisplayName, truncatedDeviceDisplayName);
        // Example: user "Home" with device "Tablet" gives "Home - Tablet". User "iPad" with device
        // "iPad Pro" matches through truncation, so the result is "iPad Pro", returned in full and
        // untruncated.
        if (!deviceNameAlreadyDisplayed) {
            return userDisplayName + " - " + deviceDisplayName;
        }

        return deviceDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public String getServerDeviceId() {
        return mServerDeviceId;
    }

    public void setServerDeviceId(String serverDeviceId) {
        mServerDeviceId = serverDeviceId;
    }

    public String getSimId() {
        if (mServerDeviceId == null) {
            // A null server id gives a null SIM id.
            return null;
        } else if (mServerDeviceId.length() > SIM_ID_LENGTH) {
            // Example: a 50-character server id gives its characters 10 to 49.
            return mServerDeviceId.substring(mServerDeviceId.length() - SIM_ID_LENGTH);
        } else {
            return mServerDeviceId;
        }
    }

    public String getDeviceId() {
        // The value comes from StringUtils.truncate on the server device id with a limit of
        // DEVICE_ID_LENGTH.
        return StringUtils.truncate(mServerDeviceId, DEVICE_ID_LENGTH);
    }

    public Date getLastUpdateTimestamp() {
        return mLastUpdateTimestamp;
    }

    public void setLastUpdateTimestamp(Date lastUpdateTimestamp) {
        mLastUpdateTimestamp = lastUpdateTimestamp;
    }

    public boolean getIsRegistered() {
        return mIsRegistered;
    }

    public void setIsRegistered(boolean isRegistered) {
        mIsRegistered = isRegistered;
    }

    public long getQuota() {
        return mQuota;
    }

    public void setQuota(long quota) {
        this.mQuota = quota;
    }

    public boolean getIsAdmin() {
        return mIsAdmin;
    }

    public void setIsAdmin(boolean isPlanAdmin) {
        mIsAdmin = isPlanAdmin;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mId);
        out.writeParcelable(mSharedPlanUser, flags);
        out.writeString(mDisplayName);
        // A null timestamp is written as 0, and readFromParcel turns 0 back into null. A date at
        // epoch 0 therefore also comes back as null.
        out.writeLong((mLastUpdateTimestamp == null) ? 0 : mLastUpdateTimestamp.getTime());
        out.writeString(mServerDeviceId);
        out.writeByte((byte) (mIsRegistered ? 1 : 0));
        out.writeByte((byte) (mIsAdmin ? 1 : 0));
        out.writeLong(mQuota);
    }

    private void readFromParcel(Parcel in) {
        mId = in.readInt();
        // The user's class loader is needed so that readParcelable can rebuild the nested
        // SharedPlanUser.
        mSharedPlanUser = in.readParcelable(SharedPlanUser.class.getClassLoader());
        mDisplayName = in.readString();
        long lastUpdateTimestamp = in.readLong();
        mLastUpdateTimestamp = (lastUpdateTimestamp == 0) ? null : new Date(lastUpdateTimestamp);
        mServerDeviceId = in.readString();
        mIsRegistered = (in.readByte() == 1);
        mIsAdmin = (in.readByte() == 1);
        mQuota = in.readLong();
    }

    /**
     * Android calls this creator to rebuild devices from a Parcel. It delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<SharedPlanDevice> CREATOR = new Parcelable.Creator() {
        public SharedPlanDevice createFromParcel(Parcel in) {
            return new SharedPlanDevice(in);
        }

        public SharedPlanDevice[] newArray(int size) {
            return new SharedPlanDevice[size];
        }
    };

    private List<String> getFields() {
        List<String> fields = new ArrayList<String>();
        fields.add(Logger.format("mId [%d]", mId));
        // The user appears only as its id, or 0 when there is no user. Booleans appear as Yes or
        // No.
        fields.add(Logger.format("mSharedPlanUser [%d]", (mSharedPlanUser == null) ? 0 : mSharedPlanUser.getId()));
        fields.add(Logger.format("mDisplayName [%s]", mDisplayName));
        fields.add(Logger.format("mLastUpdateTimestamp [%d]", mLastUpdateTimestamp == null ? 0 : mLastUpdateTimestamp.getTime()));
        fields.add(Logger.format("mServerDeviceId [%s]", mServerDeviceId));
        fields.add(Logger.format("mIsRegistered [%s]", mIsRegistered ? "Yes" : "No"));
        fields.add(Logger.format("mIsAdmin [%s]", mIsAdmin ? "Yes" : "No"));
        fields.add(Logger.format("mQuota [%d]", mQuota));
        return fields;
    }

    /**
     * Reduces a device name starting with an iOS device type (iPhone, iPad, iPod) to that device type.
     */
    private String truncateIosDeviceNameIfRequired(String deviceName) {
        String[] iosDeviceTypeStrings = new String[] { "iPhone", "iPad", "iPod" };

        // A null or empty name is returned unchanged.
        if(!TextUtils.isEmpty(deviceName)) {
            for (String iosDeviceTypeString : iosDeviceTypeStrings) {
                // Only a prefix match counts, and the loop stops at the first one. No two of these
                // prefixes overlap, so their order does not change the result.
                if (deviceName.startsWith(iosDeviceTypeString)) {
                    deviceName = iosDeviceTypeString;
                    break;
                }
            }
        }

        return deviceName;
    }
    
    @Override
    public String toString() {
        return StringUtils.join(getFields(), ",");
    }

    @Override
    public boolean equals(Object other) {
        boolean isEqual = false;
        if (other != null && other instanceof SharedPlanDevice) {
            SharedPlanDevice otherSharedPlanDevice = (SharedPlanDevice) other;
            // Only ids are compared. Every unsaved device has id 0, so all unsaved devices are
            // equal to each other.
            isEqual = (getId() == otherSharedPlanDevice.getId());
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        // The hash is the id, which keeps it consistent with the id-only equals.
        return mId;
    }
}
