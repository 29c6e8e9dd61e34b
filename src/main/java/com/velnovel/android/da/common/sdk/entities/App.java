package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents an application, mapped to a row in the "app" table
 */
@DatabaseTable(tableName = "app")
public class App implements Parcelable, Serializable
{
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	///
	/// STATIC CONSTANTS/DEFINITIONS
	///
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private final static String TAG = "App";

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	///
	/// DB TABLE FIELDS
	///
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	@DatabaseField(columnName = "id", generatedId = true)
	private int mId;
	@DatabaseField(columnName = "package_name")
	private String mPackageName;
	@DatabaseField(columnName = "uid")
	private int mUid;
	@DatabaseField(columnName = "display_name")
	private String mDisplayName;
	@DatabaseField(columnName = "is_launcher")
	private boolean mIsLauncher;
	
	/**
	 * Sets the unique local database ID of this App
	 * @param id		Local DB ID for the App
	 */
	public void setId(int id)
	{
		mId = id;
	}
	
	/**
	 * Retrieves the unique local database ID of this App
	 * @return			Valid, database unique, local DB ID for the App
	 */
	public int getId()
	{
		return mId;
	}
	
	/**
	 * Retrieves the 'to be deprecated' bundle path of this App
	 * @deprecated		Please use getPackageName for App Identifier
	 * @return			'Not to be used' Bundle Path of the App
	 */
	@Deprecated
	public String getBundlePath()
	{
		// Aliases mPackageName; the deprecated bundle accessors have no storage of their own.
		return mPackageName;
	}
	
	/**
	 * Sets the bundle path of this App
	 * @deprecated		Use setPackageName instead, please
	 * @param bundlePath Valid 'not to be used' bundle path of the App to be created 
	 */
	@Deprecated
	public void setBundlePath(String bundlePath)
	{
		mPackageName = bundlePath;
	}
	
	/**
	 * Retrieves the bundle identifier of the App
	 * @deprecated		please use getUid instead of Bundle Id
	 * @return			Valid, 'to be un-used' bundle id of the App
	 */
	@Deprecated
	public int getBundleIdentifier()
	{
		// Aliases mUid, the same value returned by getUid.
		return mUid;
	}
	
	/**
	 * Sets the bundle identifier of the App
	 * @param bundleIdentifier 'not to be used' bundle identifier of the App to be created
	 */
	@Deprecated
	public void setBundleIdentifier(int bundleIdentifier)
	{
		mUid = bundleIdentifier;
	}
	
	/**
	 * Retrieves the package name of the App, this is how the app is identified
	 * 
	 * @return Valid package name associated with the App   
	 */
	public String getPackageName()
	{
		return mPackageName;
	}
	
	/**
	 * Sets the package name of the App
	 * @param packageName	Valid package name for this App
	 */
	public void setPackageName(String packageName)
	{
		mPackageName = packageName;
	}
	
	/**
	 * Retrieves the Uid of the App.
	 * @return Valid Uid of the App
	 */
	public int getUid()
	{
		return mUid;
	}
	
	/**
	 * Sets the Uid of the App. 
	 * @param uid	Valid uid for this App
	 */
	public void setUid(int uid)
	{
		mUid = uid;
	}
	
	/**
	 * Retrieves the display name of the App
	 */
	public String getDisplayName()
	{
		return mDisplayName;
	}
	
	/**
	 * The display name is not part of equals or isEquivalentForDatabaseMigration.
	 */
	public void setDisplayName(String displayName)
	{
		mDisplayName = displayName;
	}
	
	public boolean getIsLauncher()
	{
		return mIsLauncher;
	}
	
	/***
	 * Sets whether this App is a launcher.
	 * @param isLauncher 
	 */
	
	public void setIsLauncher(boolean isLauncher)
	{
		mIsLauncher = isLauncher;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	///
	/// CONSTRUCTORS
	///
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public App()
	{
	}

	/**
	 * Used by CREATOR; fields are read in the order writeToParcel writes them.
	 */
	public App(Parcel parcel)
	{
		readFromParcel(parcel);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	///
	/// Parcelable Methods
	///
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Parcelable Creator instance, required to be included in any implementation of Parcelable
	 */
	public static final Parcelable.Creator<App> CREATOR = new Parcelable.Creator<App>()
	{
		public App createFromParcel(Parcel in)
		{
			return new App(in);
		}

		public App[] newArray(int size)
		{
			return new App[size];
		}
	};

	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel(Parcel parcel, int flags)
	{
		// Order must match readFromParcel. The launcher flag is sent as a byte 1/0 and read back
		// as == 1.
		parcel.writeInt(mId);
		parcel.writeString(mPackageName);
		parcel.writeInt(mUid);
		parcel.writeString(mDisplayName);
		parcel.writeByte((byte) (mIsLauncher ? 1 : 0));
	}

	private void readFromParcel(Parcel parcel)
	{
		mId = parcel.readInt();
		mPackageName = parcel.readString();
		mUid = parcel.readInt();
		mDisplayName = parcel.readString();
		mIsLauncher = parcel.readByte() == 1;
	}

	/**
	 * Builds the field list that toString joins with commas.
	 */
	private List<String> getFields()
	{
		List<String> dataFields = new ArrayList<String>();
		dataFields.add(Logger.format("mId [%d]", mId));
		dataFields.add(Logger.format("mPackageName [%s]", mPackageName));
		dataFields.add(Logger.format("mUid [%d]", mUid));
		dataFields.add(Logger.format("mDisplayName [%s]", mDisplayName));
		dataFields.add(Logger.format("mIsLauncher [%s]", mIsLauncher));
		return dataFields;
	}

	@Override
	public boolean equals(Object object)
	{
		boolean result = false;
		if((object != null) && (object instanceof App))
		{
			App app = (App) object;
			// When either id is 0 (not stored yet), package name, uid and launcher flag are
			// compared, and mPackageName must not be null. Stored apps compare by id alone, so two
			// rows for the same package with different ids are not equal.
			if((mId == 0 || app.getId() == 0))
			{
				result = mPackageName.equals(app.getPackageName()) && mUid == app.getUid() && mIsLauncher == app.getIsLauncher();
			}
			else
			{
				result = mId == app.getId();
			}
		}
		return result;
	}
	
	/**
	 * Determines if two App objects are equivalent, at least in the context where App objects are being
	 * compared for equivalency as a part of a database migration calculation
	 * 
	 * @param app		The App object to compare with
	 * @return 			true if the two App objects have the same package names, false otherwise
	 */
	public boolean isEquivalentForDatabaseMigration(App app)
	{
		// Only the package name counts here; apps with different uids or ids still match.
		return StringUtils.equals(mPackageName, app.getPackageName());
	}

	@Override
	public String toString()
	{
		return StringUtils.join(getFields(), ",");
	}
}
