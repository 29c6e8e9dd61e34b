package com.velnovel.android.da.service.engine.b.store;

import com.velnovel.android.da.common.sdk.entities.SharedPlanGroup;

public interface SharedPlanGroupStore
{

	/**
	 * Both sum shared plan usage in a date range, for a group or for this device. They return a
	 * long, unlike the boolean-returning add methods in the other stores.
	 */
	public long getSharedPlanUsage(long receiveMinuteTimestamp, long receiveHour, SharedPlanGroup sharedPlanGroupEntity);

	public long getSharedPlanUsage(long receiveMinuteTimestamp, long previousHour);

}
