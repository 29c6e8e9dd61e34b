package com.velnovel.android.da.service.engine.b.store;

import com.velnovel.android.da.common.sdk.entities.SharedPlanGroup;

public interface SharedPlanGroupStore
{

	/**
	 * Returns a long, unlike the boolean-returning add methods in the other stores.
	 */
	public long addSharedPlanGroup(long receiveMinuteTimestamp, long receiveHour, SharedPlanGroup sharedPlanGroupEntity);

	public long getGroupId(long receiveMinuteTimestamp, long previousHour);

}
