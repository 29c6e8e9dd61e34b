/*
 * Declares the service controller's internal methods, grouped under comment headings that run from
 * plan recommendation and debug tooling through shared plans, the data buffer, zero-rated rules
 * and device state. Methods prefixed sync return their result directly, async methods return only
 * void or a String, and on methods take a result object, list or file name as their parameter.
 * Several declarations repeat IBasePhoenixServiceController signatures exactly, so a class
 * implementing both interfaces satisfies each pair with one method.
 */
package com.velnovel.android.da.common.sdk.interfaces;

import com.velnovel.android.da.common.sdk.ICallback;
import com.velnovel.android.da.common.sdk.entities.AppVersion;
import com.velnovel.android.da.common.sdk.entities.AutomationTaskEnum;
import com.velnovel.android.da.common.sdk.entities.AvailablePlan;
import com.velnovel.android.da.common.sdk.entities.AvailableRegion;
import com.velnovel.android.da.common.sdk.entities.CheckInReasonEnum;
import com.velnovel.android.da.common.sdk.entities.CompletedSurvey;
import com.velnovel.android.da.common.sdk.entities.ImportExportResponse;
import com.velnovel.android.da.common.sdk.entities.PersistentNotificationComponentEnum;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanMatcherResponse;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.RecommendedPlanFilter;
import com.velnovel.android.da.common.sdk.entities.SharedPlanAlertRule;
import com.velnovel.android.da.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.da.common.sdk.entities.SharedPlanGroup;
import com.velnovel.android.da.common.sdk.entities.SharedPlanPinRequestTypeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.da.common.sdk.entities.SharedPlanResponse;
import com.velnovel.android.da.common.sdk.entities.SharedPlanTriggeredAlert;
import com.velnovel.android.da.common.sdk.entities.SharedPlanUser;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.entities.ZeroRatedAppRule;
import com.velnovel.android.da.common.sdk.entities.ZeroRatedTimeSlot;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.CheckInMilestoneItem;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferCheckInResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferCollectBonusResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferCollectMilestoneResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferRedeemResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferRegistrationResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.GateStateEnum;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.StoreItem;

import java.util.List;

/**
 * Private methods and callbacks of the service controller
 */
public interface IPrivateServiceActivity {
	
	//
    // plan eligibility
    //
    public void onPlanMatcherResponse(final PlanMatcherResponse response);

	//
	// plan recommendation
	// 
	public List<AvailablePlan> syncFetchRecommendedPlans(int aPageIndex, int aPageSize, boolean aIsAscending, boolean aShouldFetchDetails, RecommendedPlanFilter aRecommendedPlanFilter);  
	/**
	 * Takes the same paging, ordering, detail and filter arguments as syncFetchRecommendedPlans
	 * above but returns nothing, while onFetchedRecommendedPlansInRange on the next line takes a
	 * list of AvailablePlan.
	 */
	public void asyncFetchRecommendedPlansInRange(int aPageIndex, int aPageSize, boolean aIsAscending, boolean aShouldFetchDetails, RecommendedPlanFilter aRecommendedPlanFilter);
	public void onFetchedRecommendedPlansInRange(List<AvailablePlan> aRecommendedAvailablePlans);
	
	public void asyncUpdateAvailablePlanPricesIfNecessary();
	/**
	 * Has no page index, page size or details flag, only the ordering and a RecommendedPlanFilter,
	 * and returns the whole list at once.
	 */
	public List<AvailablePlan> syncAllRecommendedPlansWithoutDetails(boolean aIsAscending, RecommendedPlanFilter filter);
    /**
     * Returns an int count and takes a filter, whereas syncFetchAvailablePlanCount on the next
     * line takes no argument.
     */
    public int syncFetchUnseenRecommendedPlanCount(RecommendedPlanFilter aRecommendedPlanFilter);
    public int syncFetchAvailablePlanCount();
    /**
     * Neither this nor the next method takes arguments or returns a status, so a caller cannot
     * learn from the call itself whether any order changed.
     */
    public void syncUpdateLastSeenAvailablePlanOrder(); 
    public void syncUpdateAvailablePlanOrder();
    public void asyncStartUpdatePlanOrder();
    /**
     * Returns a plain boolean and, unlike its neighbours, carries no sync or async prefix.
     */
    public boolean planRecommendationIsAvailable();
    public boolean syncIsPriceUpdateReady();
	public boolean syncIsPlanOrderingReady();
    /**
     * Takes no listener object, unlike syncRegisterEventListener in IPublicServiceActivity, which
     * is passed the listener to add.
     */
    public void syncRegisterPlanMatcherListener();
    
    //
    // debug and feedback
    //
    public void asyncFetchDebugPackage(long aStartDate, long aEndDate);
    public void onFetchedDebugPackage(String aFileName);
    /**
     * Takes start and end dates as longs, a day count, a plan index, an array of app categories,
     * an int flag, a random-network switch and an ICallback. The next line's
     * onDebugGenerateDataComplete takes an AutomationTaskEnum, the same method name and argument
     * type the async handler uses for the controller registered under the DebugController name.
     */
    public void asyncStartDebugDataGeneration(long aStartDate, long aEndDate, int aNumberDaysOfTrafficToCreate, int aPlanIndex, String aAppCategories[], int aFlag, boolean aRandomNetworkOnly, ICallback aWhenDoneListener);
    public void onDebugGenerateDataComplete(AutomationTaskEnum aTaskEnum);

    //
    // database import, export and extract
    //
    public void asyncExportDatabase(String aFilePath);
    /**
     * Export and import results share the ImportExportResponse type, so one result class serves
     * both directions.
     */
    public void onExportedDatabase(ImportExportResponse aResponse);
    /**
     * Import takes a timestamp alongside the path, which export does not.
     */
    public void asyncImportDatabase(String aFilePath, long aTimestamp);
    public void onImportedDatabase(ImportExportResponse aResponse);
    public void asyncFetchDatabaseExtract(long aStartDate, long aEndDate);
    /**
     * Takes a file name String, the same shape as onFetchedDebugPackage above.
     */
    public void onFetchedDatabaseExtract(String aFileName);
    
    //
    // shared plan public interface component - service side
    //
    public String asyncFetchUsageForSharedPlanDevice(final SharedPlanDevice aSharedPlanDevice, final long aStartDate, final long aEndDate);
    /**
     * These three usage fetches share a date range and differ only in whether a device, a user or
     * a group is passed; each returns a String rather than the usage itself.
     */
    public String asyncFetchUsageForSharedPlanUser(final SharedPlanUser aSharedPlanUser, final long aStartDate, final long aEndDate);
    public String asyncFetchUsageForSharedPlanGroup(final SharedPlanGroup aSharedPlanGroup, final long aStartDate, final long aEndDate);
    /**
     * Returns a single device with no argument, while the next method returns every device as a
     * list.
     */
    public SharedPlanDevice syncFetchSharedPlanDevice();
    public List<SharedPlanDevice> syncFetchAllSharedPlanDevices();
    public int syncFetchDaysBeforePlanMatcherReady();
    /**
     * Clearing returns the resulting SharedPlanPlanConfig, whereas resetting on the next line
     * reports only a boolean.
     */
    public SharedPlanPlanConfig syncClearSharedPlanConfig();
    public boolean syncResetSharedPlanConfig();
    public boolean syncUpdateSharedPlanConfig(SharedPlanPlanConfig aSharedPlanConfig);
    /**
     * Looks up the config by PlanModeTypeEnum rather than by an id.
     */
    public SharedPlanPlanConfig syncFetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum aPlanModeType);
    public boolean syncUpdateSharedPlanDeviceAndUserDisplayName(String aDisplayName);
    /**
     * Takes the PlanConfig entity rather than the IPlanConfig interface, plus a usage category,
     * and returns a long.
     */
    public long syncFetchMonthlyAverageUsage(final PlanConfig aPlanConfig, final UsageCategoryEnum aUsageCategory);
    /**
     * This is the only callback in this interface that takes a SharedPlanResponse, and no separate
     * on method is declared for each shared plan request below.
     */
    public void onSharedPlanResponse(final SharedPlanResponse aSharedPlanResponse);
    // shared plan internal alerts
    public SharedPlanAlertRule syncFetchSharedPlanAlertRuleForSharedPlanByName(SharedPlanPlanConfig aSharedPlanConfig, String aName, boolean aLoadRelationships);
    /**
     * Lists every rule for a shared plan, whereas the method above picks one by name and takes a
     * flag for loading relationships.
     */
    public List<SharedPlanAlertRule> syncFetchSharedPlanAlertRulesForSharedPlan(SharedPlanPlanConfig aSharedPlan);
    public boolean syncUpdateSharedPlanAlertRuleForSharedPlan(SharedPlanAlertRule aSharedPlanAlertRule);
    /**
     * Returns nothing; triggered alerts are updated one at a time through the next method, which
     * takes a SharedPlanTriggeredAlert and returns a boolean.
     */
    public void asyncFetchAllSharedPlanTriggeredAlerts();
    public boolean syncUpdateSharedPlanTriggeredAlert(SharedPlanTriggeredAlert aTriggeredAlert);
    //
    public void asyncSendCombinedJoinAndRegisterRequest();
    public void asyncSendGroupCreateRequest(String aGroupName);
    public void asyncSendGroupJoinRequest();
    public void asyncSendGroupLeaveRequest(String aGroupServerId);
    public void asyncSendGroupDeleteRequest(String aGroupServerId);
    /**
     * Both this and the next method take only a group pin String.
     */
    public void asyncSendGroupFetchServerIdOnlyRequestWithPin(String aGroupPin);
    public void asyncSendGroupFetchRequestWithPin(String aGroupPin);
    public void asyncSendDeviceRegisterRequest();
    public void asyncSendGroupSyncRequest();
    /**
     * The no-argument form and the form taking sendTriggeredAlertsWithUsageNow are distinct
     * methods, and an implementer must provide both.
     */
    public void asyncSendGenericSyncRequest();
    public void asyncSendGenericSyncRequest(boolean sendTriggeredAlertsWithUsageNow);
    /**
     * Takes both a device server id and the SharedPlanDevice object.
     */
    public void asyncSendDeviceDeletionRequest(String aDeviceServerId, SharedPlanDevice device);
    /**
     * Three overloads follow: one with a device list and a processing flag, one with the device
     * list only, and one with the processing flag but no device list. All three share the id,
     * name, config and active flag.
     */
    public void asyncSendGroupUpdateRequest(String aGroupServerId, String aGroupName, SharedPlanPlanConfig aSharedPlanPlanConfig, boolean aIsActive, List<SharedPlanDevice> aSharedPlanDeviceList, boolean aProcessResults);
    public void asyncSendGroupUpdateRequest(String aGroupServerId, String aGroupName, SharedPlanPlanConfig aSharedPlanPlanConfig, boolean aIsActive, List<SharedPlanDevice> aSharedPlanDeviceList);
    public void asyncSendGroupUpdateRequest(String aGroupServerId, String aGroupName, SharedPlanPlanConfig aSharedPlanPlanConfig, boolean aIsActive, boolean aProcessResults);
    /**
     * The kind of pin change is given by a SharedPlanPinRequestTypeEnum value.
     */
    public void asyncSendGroupPinUpdateRequest(String aGroupServerId, SharedPlanPinRequestTypeEnum aPinRequestType);
    /**
     * The stats fetch takes only a date range, while the detail fetch on the next line also takes
     * a device.
     */
    public void asyncSendStatsFetchRequest(long aStartDate, long aEndDate);
    public void asyncSendStatsDetailFetchRequest(final SharedPlanDevice aSharedPlanDevice, final long aStartDate, final long aEndDate);
    public void asyncSendStatsReportRequest();
    public void asyncSendPlansFetchRequest();
    public boolean syncGetIsSharedPlanActive();
    /**
     * Six data buffer callbacks follow, each taking its own response type: general, milestone
     * collection, registration, check-in, bonus collection and redeem.
     */
    public void onDataBufferResponse(final DataBufferResponse aResponse);
    public void onDataBufferCheckInMilestoneResponse(final DataBufferCollectMilestoneResponse aResponse);
    public void onDataBufferRegistrationResponse(final DataBufferRegistrationResponse aResponse);
    public void onDataBufferCheckInResponse(final DataBufferCheckInResponse aResponse);
    public void onDataBufferCollectBonusResponse(final DataBufferCollectBonusResponse aResponse);
    public void onDataBufferRedeemResponse(final DataBufferRedeemResponse aResponse);
    /**
     * Five boolean checks follow, one per data buffer request kind: registration, check-in,
     * redeem, bonus and milestone.
     */
    public boolean syncIsDataBufferRegistrationRequestRunning();
    public boolean syncIsDataBufferCheckInRequestRunning();
    public boolean syncIsDataBufferRedeemRequestRunning();
    public boolean syncIsDataBufferCollectBonusRequestRunning();
    public boolean syncIsDataBufferCollectMilestoneRequestRunning();
    public boolean syncIsDataBufferSyncInProgress();
	public boolean syncGetRemoteRequestComplete();
    public List<CheckInMilestoneItem> syncFetchOrderedDataBufferCheckInMilestones();
    public List<StoreItem> syncFetchOrderedDataBufferStore();
    /**
     * The gate state comes back as a GateStateEnum value.
     */
    public GateStateEnum syncFetchDataBufferGateState();
    /**
     * Like syncRegisterPlanMatcherListener, this registers without being passed a listener object.
     */
    public void syncRegisterDataBufferListener();
    
    //
    // Account and Registration
    //
    public void syncForceUpdateWidgets();
    /**
     * The boolean parameter lets this one method carry either a true or a false answer.
     */
    public void syncAcceptTermsOfService(final boolean aAcceptedTermsOfService);
    /**
     * Takes the old and new plan limits as longs and returns a boolean; unlike its neighbours, it
     * carries no sync or async prefix.
     */
    public boolean updateSharedPlanAllocations(final long aOldPlanLimit, final long aNewPlanLimit);

    //
    // Database, preferences, check-ins and reporting
    //
    public boolean syncCheckDatabaseConnection();
    /**
     * Like syncCheckDatabaseConnection above, this method and those through
     * syncFetchAppOpenCountsForUid repeat IBasePhoenixServiceController signatures exactly.
     */
    public String syncFetchPreference(String aKey, String aDefault);
    public boolean syncUpdatePreference(String aKey, String aValue);
    public void syncSendCheckInWithReason(CheckInReasonEnum aReason);
    /**
     * This overload adds aForceCheckIn, and both forms must be implemented.
     */
    public void syncSendCheckInWithReason(CheckInReasonEnum aReason, boolean aForceCheckIn);
    public boolean syncGetReportingEnabled();
    public void syncSetReportingEnabled(boolean aEnabled);
    /**
     * Takes a uid plus start and end dates as longs and returns an int count.
     */
    public int syncFetchAppOpenCountsForUid(long aUid, long aStartDate, long aEndDate);

    //
    // Permissions
    //
    public void asyncHandlePermissionsChange(String[] aPermissions, int[] aGrantResults);
    
	//
	// Batch String Table Utilities
	//
	public List<AvailableRegion> syncFetchAvailableRegions();
	/**
	 * Returns one AvailableRegion, while the method above returns the full list.
	 */
	public AvailableRegion syncFetchDefaultRegion();
    public List<String> syncFetchAllDistinctCarrierNames();

    //
    // Zero rated
    //
    public List<ZeroRatedAppRule> syncFetchZeroRatedAppRulesForPlanConfig(PlanConfig aPlanConfig);
    /**
     * App rules have a single create-or-update method with an update flag.
     */
    public boolean syncCreateOrUpdateZeroRatedAppRule(ZeroRatedAppRule aZeroRatedAppRule, boolean update);
    /**
     * Time slots are fetched by PlanConfig, like the app rules above.
     */
    public List<ZeroRatedTimeSlot> syncFetchZeroRatedTimeSlotsForPlanConfig(PlanConfig aPlanConfig);
    /**
     * Time slots have both a create method returning an int and, on the next line, a
     * create-or-update method with an update flag returning a boolean.
     */
    public int syncCreateZeroRatedTimeSlot(ZeroRatedTimeSlot aZeroRatedTimeSlot);
    public boolean syncCreateOrUpdateZeroRatedTimeSlot(ZeroRatedTimeSlot aZeroRatedTimeSlot, boolean update);

    //
    // Notifications and location monitoring
    //
    void syncSetPersistentNotificationState(PersistentNotificationComponentEnum persistentNotificationComponent, boolean state);

	/**
	 * This is declared without the public modifier, which interface methods carry implicitly, so
	 * it is as public as its neighbours.
	 */
	void syncSetLocationMonitoringEnabled(boolean aIsLocationMonitoringEnabled);

	//
	// Feedback completed survey
	//
	public boolean syncCreateCompletedSurvey(CompletedSurvey aCompletedSurvey);

	//
	// App Badges
	//
    public List<AppVersion> syncFetchAllAppVersions();

	//
	// Device Online
	//
	public boolean syncCheckIfDataIsEnabled();

	/**
	 * Returns a boolean and, like syncCheckIfDataIsEnabled above, takes no argument.
	 */
	public boolean syncIsPhoneInRoamingOnly();
}
