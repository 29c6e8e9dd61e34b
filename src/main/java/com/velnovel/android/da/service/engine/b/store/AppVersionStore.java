/*
 * Declares saving AppVersion entities and listing them: all, active, inactive, or between two
 * java.util.Date bounds rather than the long bounds PhoneNumberStore uses; StoreFacade extends it.
 */
package com.velnovel.android.da.service.engine.b.store;

import com.velnovel.android.da.common.sdk.entities.AppVersion;

import java.util.Date;
import java.util.List;

public interface AppVersionStore
{

	// ==================
	// APP VERSION:
	// ==================

	public List<AppVersion> getVersionsBetween(Date startDate, Date endDate);

	public boolean saveVersion(AppVersion appVersionToSave);

	// ==================
	// APP VERSION Functions:
	// ==================

	public List<AppVersion> getAllVersions();

	public List<AppVersion> getActiveVersions();

	public List<AppVersion> getInactiveVersions();

}
