/*
 * Declares the controller methods a service activity calls: listener registration, database
 * checks, alert and notification toggles, plan and subscriber fetches, usage queries and triggered
 * alert fetches. Usage queries come in sync forms returning a long and async forms returning a
 * String, and their on methods take a UsageResponse or TimestampResponse. Several signatures match
 * IBasePhoenixServiceController or IPrivateServiceActivity exactly, so a class implementing them
 * together supplies each only once.
 */
package com.velnovel.android.da.common.sdk.interfaces;

import com.velnovel.android.da.common.sdk.IEngineEventListener;
import com.velnovel.android.da.common.sdk.entities.AlertRule;
import com.velnovel.android.da.common.sdk.entities.GeoRegion;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.da.common.sdk.entities.TimestampResponse;
import com.velnovel.android.da.common.sdk.entities.TriggeredAlert;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.da.common.sdk.entities.UsageResponse;

import java.util.Date;
import java.util.List;

/**
 * Contains the methods and callbacks of the Service Controller that are known
 * by the Service Activity.
 */
public interface IPublicServiceActivity {

    // Service Control
    public void syncRegisterEventListener(IEngineEventListener aEventListener);

    /**
     * Takes the same IEngineEventListener type as the register call above.
     */
    public void syncUnregisterEventListener(IEngineEventListener aEventListener);

    public void syncDiscardSharedPlan(SharedPlanPlanConfig aSharedPlanConfig);

	public void syncAcknowledgeDeviceRemoved();

	// Database Data Control
    public boolean syncCheckDatabaseConnection();

    public void asyncCheckDatabaseConnection();

    /**
     * The async handler calls a method with this signature on the controller registered under the
     * BaseController name, passing Boolean.parseBoolean of the message object's string. For
     * example, "TRUE" gives true and "yes" gives false.
     */
    public void onCheckedDatabaseConnection(boolean aConnectionValid);

    // API Data Control
    public boolean syncEnableOrDisableAlerts(boolean aShouldEnable);

    /**
     * Alerts and notifications are toggled by separate methods, each returning a boolean.
     */
    public boolean syncEnableOrDisableNotifications(boolean aShouldEnable);

    /**
     * The list and single-name cancel forms are separate methods, and both are also declared in
     * IBasePhoenixServiceController.
     */
    public boolean syncCancelRequests(List<String> aJobNameList);

    public boolean syncCancelRequest(String aJobName);

    // Active Plan
    public PlanConfig syncFetchActivePlan();

    // Fetch All Plans
    public List<PlanConfig> syncFetchAllPlans();

    /**
     * Returns a list even for one PlanModeTypeEnum, so callers must handle zero or several plans.
     */
    public List<PlanConfig> syncFetchPlanByType(final PlanModeTypeEnum aPlanModeType);

    /**
     * Returns a PlanConfig, whereas the update on the next line returns only a boolean.
     */
    public PlanConfig syncResetPlan(final PlanConfig aPlanToReset);

    public boolean syncUpdatePlan(final PlanConfig aPlanToUpdate);

    // Active Subscriber
    public MobileSubscriber syncFetchActiveSubscriber();

    // Earliest Usage Date
    public long syncFetchEarliestUsageDate(List<PlanConfig> aPlanConfigList);

    /**
     * Like the sync form above, this takes only the plan list; of the earliest-date methods, only
     * asyncFetchEarliestUsageDate also takes a usage category.
     */
    public long syncFetchEarliestLocationUsageDate(
            List<PlanConfig> aPlanConfigList);

    public String asyncFetchEarliestUsageDate(List<PlanConfig> aPlanConfigList,
            UsageCategoryEnum aUsageCategory);

    /**
     * This is the only TimestampResponse callback declared, although two earliest-date async
     * methods exist.
     */
    public void onFetchedEarliestUsageDate(TimestampResponse aTimestampResponse);

    public String asyncFetchEarliestLocationUsageDate(
            List<PlanConfig> aPlanConfigList);

    // Total Usage
    public long syncFetchTotalUsage(long aStartDate, long aEndDate,
            List<PlanConfig> aPlanConfigList, UsageCategoryEnum aUsageCategory,
            UsageFilterEnum aUsageFilterType);

    /**
     * Takes the same parameters as the sync total above but returns a String instead of a long.
     */
    public String asyncFetchTotalUsage(long aStartDate, long aEndDate,
            List<PlanConfig> aPlanConfigList, UsageCategoryEnum aUsageCategory,
            UsageFilterEnum aUsageFilterType);

    public void onFetchedTotalUsage(UsageResponse aUsageResponse);

    // Usage
    public String asyncFetchUsage(long aStartDate, long aEndDate,
            List<PlanConfig> aPlanConfigList, UsageCategoryEnum aUsageCategory,
            UsageFilterEnum aUsageFilterType, boolean aRequestBillingCycles,
            boolean aUseCompleteBillingCycle,
            IntervalTypeEnum aRequestIntervalType, int aIntervalTypeCount,
            Date aAnchorDate);

    /**
     * Four callbacks in this interface take UsageResponse: total, usage, usage in region and raw
     * usage.
     */
    public void onFetchedUsage(UsageResponse aUsageResponse);

    // Usage In Region
    public String asyncFetchUsageInRegion(long aStartDate, long aEndDate,
            GeoRegion aGeoRegion, List<PlanConfig> aPlanConfigList,
            UsageCategoryEnum aUsageCategory, UsageFilterEnum aUsageFilterType,
            boolean aRequestBillingCycles);

    /**
     * The region fetch takes a GeoRegion and a billing cycle flag but, unlike asyncFetchUsage, no
     * complete-cycle flag, interval type, interval count or anchor date.
     */
    public void onFetchedUsageInRegion(UsageResponse aUsageResponse);

    // Raw Usage
    public String asyncFetchRawUsage(long aStartDate, long aEndDate,
            List<PlanConfig> aPlanConfigList, UsageCategoryEnum aUsageCategory,
            UsageFilterEnum aUsageFilterType);

    public void onFetchedRawUsage(UsageResponse aUsageResponse);

    // General Alert Data Control
    public boolean syncUpdateTriggeredAlert(TriggeredAlert aTriggeredAlert);

    // Alert Rules for a Plan
    public AlertRule syncFetchAlertRuleForPlanByName(PlanConfig aPlanConfig,
            String aName, boolean LoadRelationships);

    /**
     * Lists every rule for the plan, whereas the method above picks one by name and takes its
     * LoadRelationships flag.
     */
    public List<AlertRule> syncFetchAlertRulesForPlan(PlanConfig aPlanConfig);

    public boolean syncUpdateAlertRuleForPlan(AlertRule aAlertRule);

    /**
     * Add, update and remove each take an AlertRule and return a boolean.
     */
    public boolean syncAddAlertRuleToPlan(AlertRule aAlertRule);

    public boolean syncRemoveAlertRuleFromPlan(AlertRule aAlertRule);

    // Consolidated Triggered Alerts for a plan
    public void asyncFetchTriggeredAlertsForPlan(PlanConfig aPlanConfig);

    /**
     * The per-plan and all-plan triggered alert callbacks both take a TriggeredAlert list.
     */
    public void onFetchedAllTriggeredAlertsForPlan(
            List<TriggeredAlert> aTriggeredAlerts);

    // Consolidated Triggered Alerts for all plans
    public void asyncFetchAllTriggeredAlerts();

    public void onFetchedAllTriggeredAlerts(
            List<TriggeredAlert> aTriggeredAlerts);

    // Notifications
    public void syncCancelAcceptTosNotification();

    /**
     * Cancels plan matcher notifications with no argument, like the terms of service cancel above.
     */
    public void syncCancelPlanMatcherNotifications();
}
