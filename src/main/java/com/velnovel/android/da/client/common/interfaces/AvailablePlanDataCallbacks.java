package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.common.sdk.entities.AvailablePlan;
import com.velnovel.android.da.common.sdk.entities.AvailableRegion;
import com.velnovel.android.da.common.sdk.entities.RecommendedPlanFilter;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;

import java.util.Currency;
import java.util.List;

/**
 * Host for browsing available plans. It covers the plan list and count, regions, the user's plan
 * cost and currency, price update and ordering readiness, average usage per category, the
 * notification setting, and the filter drawer, loading spinner, plan caching and tracking hooks.
 */
public interface AvailablePlanDataCallbacks {

     void keepPlansOnPause();

     void reloadPlans();

     void initFilterDrawer();
	
	List<AvailablePlan> getAvailablePlans();

     long getAverageUsage(UsageCategoryEnum usageCategory);

	 List<AvailableRegion> getRegions();
	
	 AvailableRegion getDefaultRegion();
	
	 float getMyPlanCost();
	
	 Currency getCurrency();
	
	 void updateLastSeenPlanOrder();
	
	 boolean isNotificationEnabled();
	
	 boolean isPriceUpdateReady();
	
	 boolean isPlanOrderingReady();
	
	 int getPlanCount();
	
	 RecommendedPlanFilter getRecommendedFilter();
	
	 long getUpdateTime();
	
	void setRegion(AvailableRegion region);
	
	 void setNotificationEnabled(boolean enabled);
	
	 void sendUsedPlanMatcherEvent();
	
	 void hideLoadingSpinner();
	
	void showLoadingAndRegisterListener();

}
