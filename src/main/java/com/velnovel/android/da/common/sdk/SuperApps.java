/*
 * Defines reserved uids for pseudo-apps that stand for network usage not owned by a normal app,
 * such as tethering, media streaming and browser streaming, plus tethering interface names. Most
 * pseudo uids are offsets from a base of 20999. SuperAppEnum pairs selected uids with a resource
 * name, a label and a version. The static getIsApp helpers test a uid against an enum member, and
 * isSuperApp treats every uid at or above the base as a pseudo-app.
 */
package com.velnovel.android.da.common.sdk;

import android.content.Context;

import com.velnovel.android.da.common.util.ResourceUtils;

/**
 * Represents a list of "super apps", a special set of pseudo-apps with reserved uids that are used to track and
 * represent certain network usages.
 *
 */
public class SuperApps
{
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	///
	/// N.B. Add new SuperApp definitions to the enumeration below
	///
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private static final int PSEUDO_APP_UID_BASE              			    = 20999;
	private static final int PSEUDO_BATTERY_APP_UID_BASE        		    = 22999;
	
	/**
	 * These offsets give 21004 through 21014; for example, CHROME_STREAMING_UID is 20999 + 14 =
	 * 21014. New constants must avoid offsets 20, 21 and 22, which the tethering members of
	 * SuperAppEnum take.
	 */
	public static final int OS_SERVICES_UID                           		= PSEUDO_APP_UID_BASE + 5;
	public static final int PKT_COUNT_UID                             		= PSEUDO_APP_UID_BASE + 6;
	public static final int GOOGLE_BROWSER_STREAMING_UID             		= PSEUDO_APP_UID_BASE + 7;
	public static final int ANDROID_BROWSER_STREAMING_UID             	= PSEUDO_APP_UID_BASE + 8;
	public static final int DOLPHIN_STREAMING_UID                     	= PSEUDO_APP_UID_BASE + 9;
	public static final int DOLPHIN_MINI_STREAMING_UID               	    = PSEUDO_APP_UID_BASE + 10;
	public static final int OPERA_MINI_STREAMING_UID                  	= PSEUDO_APP_UID_BASE + 11;
	public static final int OPERA_MOBILE_STREAMING_UID                	= PSEUDO_APP_UID_BASE + 12;
	public static final int FIREFOX_STREAMING_UID                     	= PSEUDO_APP_UID_BASE + 13;
	public static final int CHROME_STREAMING_UID                      	= PSEUDO_APP_UID_BASE + 14;
	public static final int UNTRACKED_USAGES_UID                      	= PSEUDO_APP_UID_BASE + 15;
	
	// static final (reserved) values for android kernel
	private static final int STREAMING_MEDIA_UID                      	= 1013;
	
	public static final String TETHER_USB0_IFNAME              			   = "usb0";
	public static final String TETHER_WL01_IFNAME              			   = "wl0.1";
	public static final String TETHER_WL02_IFNAME             			   = "wl0.2";
	public static final String TETHER_WL03_IFNAME             			   = "wl0.3";
	public static final String TETHER_WL04_IFNAME              		      = "wl0.4";
	
	public static boolean getIsAppOsServices(int uid)                 	
	{ return false; }
	public static boolean getIsAppMediaServices(int uid)              	
	{ return uid == SuperAppEnum.STREAMING_MEDIA.getUid(); }
	public static boolean getIsAppUsbTethering(int uid)              	
	{ return uid == SuperAppEnum.USB_TETHERING.getUid(); }
	public static boolean getIsAppWifiTethering(int uid)              	
	{ return uid == SuperAppEnum.WIFI_TETHERING.getUid(); }
	public static boolean getIsAppAnyTethering(int uid)              	
	{ return uid == SuperAppEnum.ANY_TETHERING.getUid(); }
	
	
	/**
	 * Compares only against the base, so the base itself (20999) and any larger uid count as
	 * pseudo-apps, while the media member's uid 1013 does not. For example, isSuperApp(21019) for
	 * USB tethering is true and isSuperApp(1013) is false.
	 */
	public static boolean isSuperApp(int uid)                         	{ return (uid >= PSEUDO_APP_UID_BASE); }
	public static int getPseudoAppBaseUid()                           	{ return PSEUDO_APP_UID_BASE; }
	
	public enum SuperAppEnum
	{
		OS_SERVICES( OS_SERVICES_UID, "AppName_OSServices", "OS Services", "1.0.0.0" ),
		USB_TETHERING( PSEUDO_APP_UID_BASE + 20, "usb_tethering", "Usb Tethering", "1.0.0.0" ),
		WIFI_TETHERING( PSEUDO_APP_UID_BASE + 21, "wifi_tethering", "Wifi Tethering", "1.0.0.0" ),
        /**
         * Uses the kernel's fixed media uid 1013 rather than an offset from the base, unlike the
         * other members.
         */
        STREAMING_MEDIA( STREAMING_MEDIA_UID, "streaming_media", "system.media", "1.0.0.0"),
        UNTRACKED_USAGES( UNTRACKED_USAGES_UID, "android_untracked_usages", "Android Untracked Usages", "1.0.0.0"),
        ANY_TETHERING( PSEUDO_APP_UID_BASE + 22, "any_tethering", "All Tethering", "1.0.0.0" );
		;
	
		private int mUid;
		private String mDisplayNameResName;
		/**
		 * Despite its name, this holds the literal label passed in, such as "OS Services".
		 * getPackageName returns it unchanged, with no resource lookup.
		 */
		private String mPackageNameResName;
		private String mVersionString;
	
		private SuperAppEnum(int uidValue, String displayNameResName, 
							 String packageNameResName, String versionString)  
		{
			mUid = uidValue;
			mDisplayNameResName = displayNameResName;
			mPackageNameResName = packageNameResName;
			mVersionString = versionString;
		}
	
		/**
		 * values() builds a new array on each call; with the six members declared above, this
		 * returns 6.
		 */
		final public static int getSuperAppsCount()              	{ return values().length; }
		final public int getUid()                                	{ return mUid; }
		/**
		 * Resolves mDisplayNameResName through ResourceUtils.getString with the given context, so
		 * each call needs a context.
		 */
		final public String getDisplayName(Context context) 	 	{ return ResourceUtils.getString(context, mDisplayNameResName); } 		
		final public String getPackageName()                     	{ return mPackageNameResName; }
		final public String getVersionString()                   	{ return mVersionString; }
	}

}
