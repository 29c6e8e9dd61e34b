/*
 * Declares saving a TelephonyLog and reading one back by a UsageCategoryEnum plus an int telephony
 * id; StoreFacade extends it.
 */
package com.velnovel.android.da.service.engine.b.store;

import com.velnovel.android.da.common.sdk.entities.TelephonyLog;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;

public interface TelephonyLogStore
{

	public boolean saveTelephonyLog(TelephonyLog telephonyLog);

	public TelephonyLog getTelephonyLog(UsageCategoryEnum usageCategoryToLook, int telephonyId);

}
