/*
 * Declares summing, querying, adding, updating and importing usage records; StoreFacade extends
 * it. Sums come back as a single long, while range queries return lists of Usage or
 * RecommenderUsage.
 */
package com.velnovel.android.da.service.engine.b.store;

import com.velnovel.android.da.common.sdk.entities.PersistentContext;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.Usage;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.da.common.sdk.entities.planRecommender.RecommenderUsage;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.da.service.engine.persistentStore.entities.LegacyUsageItem;

import java.util.Date;
import java.util.List;

/**
 * Usage queries and writes. Most ranges are long timestamps; getUsageTotalSince and
 * getEarliestUsageDate use Date instead.
 */
public interface UsageStore
{

	/**
	 * Sums usage between two long timestamps over a list of PlanConfig values, narrowed by a
	 * UsageFilterEnum and a UsageCategoryEnum, into one long.
	 */
	long sumUsage(long periodStartTimestamp, long periodEndTimestamp, List<PlanConfig> planConfigs, UsageFilterEnum usageFilterEnum, UsageCategoryEnum usageCategoryEnum);

	/**
	 * The latest usage time of the category before startOfDayTimestamp, or 0 when there is none.
	 */
	long getLastUsageTime(UsageCategoryEnum usageCategoryEnum, long startOfDayTimestamp);

	/**
	 * Takes one IPlanConfig and a category but no time bounds, unlike sumUsage.
	 */
	long sumUsageForPlan(IPlanConfig localPlan, UsageCategoryEnum usageCategoryEnum);

	public long getUsageTotalSince(Date date);

	/**
	 * Returns a Date rather than a long; the isOnBehalfOfSharedPlan flag also appears in
	 * AvailablePlanStore's plan queries.
	 */
	Date getEarliestUsageDate(List<PlanConfig> planConfigs, UsageCategoryEnum usageCategory, boolean isOnBehalfOfSharedPlan);


	/**
	 * Takes an int hour besides the range and a category; getRecommenderUsageForApps below takes a
	 * list of package name strings instead.
	 */
	public List<RecommenderUsage> getRecommenderUsage(long periodStartTimestamp, long periodEndTimestamp, int hour, UsageCategoryEnum usageCategoryType);

	public List<RecommenderUsage> getRecommenderUsageForApps(long periodStartTimestamp, long periodEndTimestamp, List<String> packageList);

	List<Usage> getUsageForPlans(long periodStart, long periodEnd, List<PlanConfig> localPlans, UsageCategoryEnum usageCategory);


	boolean addUsage(Usage usage);

	/**
	 * Takes the legacy items together with a PersistentContext, the type that
	 * PersistentContextStore.savePersistentContext accepts.
	 */
	boolean importLegacyUsage(List<LegacyUsageItem> usageItemsToImportToReporter, PersistentContext currentSubscriberProperty);

	boolean updateUsage(Usage usage);

	List<Usage> getUsageRange(long periodStartTimestamp, long periodEndTimestamp);

	/**
	 * Takes a long subscriber id and a single long start, with no end bound.
	 */
	public List<Usage> getUsageHistory(long subscriberId, long from);


}
