package com.velnovel.android.da.service.alert;

import android.content.Context;

import com.velnovel.android.da.common.sdk.entities.Usage;
import com.velnovel.android.da.common.util.ResourceUtils;

import java.util.Locale;

/**
 * Methods for grouping per-app client service data-use under device services
 */
public abstract class AppUsageBase {

    /* Translations for device services */
    private static String cachedAppName, cachedLocale;

    /**
     * Returns the UID of the application, under certain circumstances modifying the return UID to be "device services". 
     * 
     * @param usage A valid Usage record.
     * @return UID for the application, modified if it is a "client service".
     */
    protected static int getAppUid(Usage usage) {
        // Usage must have an app version and an app. Any missing link throws NullPointerException.
        int uid = usage.getAppVersion().getApp().getUid();
        // Data-buffer error codes are collapsed onto one fixed UID so that they aggregate as one
        // entry.
        if (DataBufferAppLists.isDataBufferErrorCode(uid))
            uid = 21004;
        
        return uid;
    }

    /**
     * Initializes the GUI name for "Services data-use". Name will change depending locale resources.
     * @param context Application context required for accessing string resources
     */
    protected static synchronized void initAppName(Context context) {
    	
    	// Synchronized because the cache fields are static and shared by all callers.
    	String recentLocale = Locale.getDefault().toString();
    	// The name is reloaded when nothing is cached or the default locale string has changed
    	// since the last load.
    	if ((cachedAppName == null) || (!recentLocale.equals(cachedLocale))) {
            // Get string name
            cachedAppName = ResourceUtils.getString(context, "AppName_OSServices");
            // Falls back from AppName_OSServices to os_services, then to a literal, so the name is
            // never null after this call.
            if (cachedAppName == null) {
            	cachedAppName = ResourceUtils.getString(context, "os_services");
            	
            	if (cachedAppName == null)
            		cachedAppName = "OS Services";
            }
            cachedLocale = recentLocale;
    	}
    }

}
