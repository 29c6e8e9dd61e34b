/*
 * Declares reading and saving App entities keyed by a String bundle id, and listing all apps or
 * only installed ones; StoreFacade extends it.
 */
package com.velnovel.android.da.service.engine.b.store;

import com.velnovel.android.da.common.sdk.entities.App;

import java.util.List;

public interface AppStore
{

	// ==================
	// APP:
	// ==================

	public App getApp(String appBundleID);

	public boolean saveApp(App entity);

	// ==================
	// APP Functions:
	// ==================

	public List<App> getAllApps();

	public List<App> getInstalledApps();

}
