package com.velnovel.android.da.service.engine.b.store;

import com.velnovel.android.da.common.sdk.entities.AvailablePlan;
import com.velnovel.android.da.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.da.common.sdk.entities.RecommendedPlanFilter;

import java.util.List;

public interface AvailablePlanStore
{

	/**
	 * The limits are ints. isOnBehalfOfSharedPlan and the RecommendedPlanFilter also appear in
	 * getFilteredPlans.
	 */
	public List<AvailablePlan> getRecommendedPlans(int recommendedLimit, int maxVariations, boolean isOnBehalfOfSharedPlan, boolean fetchActive, RecommendedPlanFilter recommendedPlanFilter);

	List<AvailablePlan> getFilteredPlans(boolean isOnBehalfOfSharedPlan, RecommendedPlanFilter planFilter);


	public List<AvailablePlan> getActivePlans();
	
	public List<AvailablePlan> getAllPlans();

	public boolean addPlan(AvailablePlan availablePlanToAdd);

	/**
	 * Returns one boolean for the whole list.
	 */
	public boolean addPlans(List<AvailablePlan> availablePlanListToAdd);

	public boolean updatePlan(AvailablePlan ap);

	public boolean removePlan(AvailablePlan ap);

	public AvailablePlan getPlanByName(String planName);

	void clearPlans();

	/**
	 * Keeps the current recommended order as the last seen one and clears the recommended flags.
	 */
	void updateLastSeenPlanOrder();

	/**
	 * Clears the available plans and their cost calculations; returns the rows removed.
	 */
	public int wipeAllAvailablePlansAndCalculations();

	public MobileSubscriber getSubscriber();

	/**
	 * The count is returned as an int.
	 */
	public int getPlanCount();

}
