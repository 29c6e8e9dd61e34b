/*
 * Declares what service components need from their host: the Android context, preferences, account
 * and registration state, session clearing, connectivity, the sync service, the database name, and
 * the Engine used as the monitor registry.
 */
package com.velnovel.android.da.service;

import android.content.Context;

import com.velnovel.android.da.common.sdk.ISyncService;
import com.velnovel.android.da.service.engine.control.Engine;

public interface ServiceHost {

	Context getContext();
	
	boolean hasRecentUsage(long timestamp);
	
	boolean hasPreference(String key);
	
	Engine getMonitorRegistry();
	
	boolean removePreference(final String key);
	
	void setUserKey(String userKey);
	
	String getAccountName();
	
	boolean isAccountValid(String accountName);
	
	boolean isRegistered();
	
	void clearSession();
	
	boolean isConnected();
	
	ISyncService getSyncService();

	String getDatabaseName();
}
