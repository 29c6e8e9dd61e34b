/*
 * Loads the plan configurations stored for one mobile subscriber, adds any that are missing, and
 * returns both together. It runs as a Callable that reads the DAO from the owning
 * PersistentStoreManager's database helper. New plans are inserted in one batch through
 * PlanConfigBatchInsert.
 */
package com.velnovel.android.da.service.engine.persistentStore;

import com.j256.ormlite.dao.Dao;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.PeriodBoundary;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

final class FetchPlansCallable implements Callable<List<PlanConfig>>
{
    FetchPlansCallable(PersistentStoreManager owner, MobileSubscriber subscriber) {
        this.manager = owner;
        this.subscriber = subscriber;
    }


    final PersistentStoreManager manager;
	final MobileSubscriber subscriber;

	public final List<PlanConfig> call() throws Exception {
		Dao<PlanConfig, Integer> dao = manager.databaseHelper.getPlanConfigDao();
        List<PlanConfig> plans = dao.queryForEq("mobile_subscriber_id", subscriber);

		List<PlanConfig> plansToInitialize = new ArrayList<PlanConfig>();
		// The reference date is the start of the monthly interval containing the current time; it
		// is passed to every addMissingPlans call below.
		Date refDate = IntervalDates.getIntervalStart(new Date(System.currentTimeMillis()), IntervalTypeEnum.Monthly, 1, null, PeriodBoundary.StartBoundary);
        // Four calls cover the Mobile, Roaming and Wifi modes with the flag shown. Each call
        // receives the stored plans and appends to plansToInitialize.
        PersistentStoreManager.addMissingPlans(plans, plansToInitialize, subscriber, PlanModeTypeEnum.Mobile, refDate, false);
        PersistentStoreManager.addMissingPlans(plans, plansToInitialize, subscriber, PlanModeTypeEnum.Roaming, refDate, true);
        PersistentStoreManager.addMissingPlans(plans, plansToInitialize, subscriber, PlanModeTypeEnum.Wifi, refDate, false);
        PersistentStoreManager.addMissingPlans(plans, plansToInitialize, subscriber, PlanModeTypeEnum.Wifi, refDate, true);
		// The batch task is skipped when nothing is missing.
		if (plansToInitialize.size() > 0)
			dao.callBatchTasks(new PlanConfigBatchInsert(this, plansToInitialize, dao));

		Logger.format("<--> fetchPlansForMobileSubscriber(%d => [%d + %d])", subscriber.getId(), plans.size(), plansToInitialize.size());
		// The result lists the stored plans first, then the newly inserted ones; the queried list
		// itself is extended.
		plans.addAll(plansToInitialize);
		return plans;
	}
}
