/*
 * Defines the cross-process contract for a sync service and the Binder code that carries each call
 * between processes. A client gets an ISyncService from Stub.asInterface, which hands back the
 * object itself when the service lives in the same process and otherwise wraps the IBinder in
 * Proxy. Proxy turns each call into a Parcel (the interface token, then the arguments in a fixed
 * order) and sends it under a numeric transaction code. Stub.onTransact checks the token, reads
 * the arguments back in that same order, calls the concrete implementation and writes a
 * no-exception marker followed by the result. The layout for each code must stay identical in the
 * interface, the switch case and the Proxy method, so a change to one method means editing all
 * three together.
 */
package com.velnovel.android.da.common.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.velnovel.android.da.common.sdk.entities.AlertRule;
import com.velnovel.android.da.common.sdk.entities.AppVersion;
import com.velnovel.android.da.common.sdk.entities.AvailablePlan;
import com.velnovel.android.da.common.sdk.entities.AvailableRegion;
import com.velnovel.android.da.common.sdk.entities.CheckInReasonEnum;
import com.velnovel.android.da.common.sdk.entities.CompletedSurvey;
import com.velnovel.android.da.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.da.common.sdk.entities.PersistentNotificationComponentEnum;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.RecommendedPlanFilter;
import com.velnovel.android.da.common.sdk.entities.SharedPlanAlertRule;
import com.velnovel.android.da.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.da.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.da.common.sdk.entities.SharedPlanTriggeredAlert;
import com.velnovel.android.da.common.sdk.entities.TriggeredAlert;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.da.common.sdk.entities.WidgetConfig;
import com.velnovel.android.da.common.sdk.entities.ZeroRatedAppRule;
import com.velnovel.android.da.common.sdk.entities.ZeroRatedTimeSlot;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.CheckInMilestoneItem;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.GateStateEnum;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.StoreItem;

import java.util.List;

/**
 * Each method is one synchronous remote call, and each declares RemoteException because the call
 * can fail in transport when the service runs in another process; an in-process caller reached
 * through asInterface calls the implementation directly.
 */
public abstract interface ISyncService extends IInterface {

    /**
     * Transaction 22; the accepted flag goes over the wire as an int (1 for true, 0 for false),
     * and nothing comes back but a possible remote exception.
     */
    void acceptTermsOfService(boolean accepted) throws RemoteException;

    /**
     * Transaction 54; only the interface token is sent, so the service acts on its own state with
     * no input from the caller.
     */
    void acknowledgeDeviceRemoved() throws RemoteException;

    /**
     * Transaction 9; a null rule travels as a lone 0 marker and reaches the implementation as
     * null, and the boolean answer returns as an int in which any nonzero value reads as true.
     */
    boolean addAlertRuleToPlan(AlertRule alertRule) throws RemoteException;

    /**
     * Transaction 53; uses the same nullable-argument marker and int-encoded boolean result as
     * addAlertRuleToPlan.
     */
    boolean addWidgetConfig(WidgetConfig widgetConfig) throws RemoteException;

    /**
     * Transaction 56; takes no arguments and returns nothing, so only a remote exception can
     * signal a problem to the caller.
     */
    void cancelAcceptTosNotification() throws RemoteException;

    /**
     * Transaction 55; takes no arguments and returns nothing, with the same bare token-only
     * request as cancelAcceptTosNotification.
     */
    void cancelPlanMatcherNotifications() throws RemoteException;

    /**
     * Transaction 20; the id is written with writeString, so a null id is carried as null rather
     * than turned into text.
     */
    boolean cancelRequest(String requestId) throws RemoteException;

    /**
     * Transaction 21; the ids travel as a string list, and a null list is rebuilt as null on the
     * service side by createStringArrayList.
     */
    boolean cancelRequests(List<String> requestIds) throws RemoteException;

    /**
     * Transaction 1, the lowest code in use; the request carries only the token and the reply is a
     * single int read as a boolean.
     */
    boolean checkDatabaseConnection() throws RemoteException;

    /**
     * Transaction 19; token-only request with a boolean reply encoded as an int.
     */
    boolean checkIfDataIsEnabled() throws RemoteException;

    /**
     * Transaction 58; takes nothing and returns a config or null, with null marked in the reply by
     * a leading 0 instead of an object.
     */
    SharedPlanPlanConfig clearSharedPlanConfig() throws RemoteException;

    /**
     * Transaction 84; the survey is sent behind a presence marker and the result is a boolean
     * encoded as an int.
     */
    boolean createCompletedSurvey(CompletedSurvey survey) throws RemoteException;

    /**
     * Transaction 47; the rule is written first and the flag second, and the service reads them in
     * that order, so swapping them on only one side would misread the stream.
     */
    boolean createOrUpdateZeroRatedAppRule(ZeroRatedAppRule rule,
            boolean flag) throws RemoteException;

    /**
     * Transaction 50; same two-part layout as createOrUpdateZeroRatedAppRule: nullable time slot,
     * then the flag as an int.
     */
    boolean createOrUpdateZeroRatedTimeSlot(ZeroRatedTimeSlot timeSlot,
            boolean flag) throws RemoteException;

    /**
     * Transaction 49; unlike the boolean methods the int result is passed through unchanged, so
     * any value the implementation returns reaches the caller as is.
     */
    int createZeroRatedTimeSlot(ZeroRatedTimeSlot timeSlot) throws RemoteException;

    /**
     * Transaction 8; the config is sent behind a presence marker and the call returns nothing.
     */
    void discardSharedPlan(SharedPlanPlanConfig sharedPlanConfig) throws RemoteException;

    /**
     * Transaction 12; the enable flag and the boolean result both travel as ints.
     */
    boolean enableOrDisableAlerts(boolean enable) throws RemoteException;

    /**
     * Transaction 13; same flag-in, boolean-out layout as enableOrDisableAlerts.
     */
    boolean enableOrDisableNotifications(boolean enable) throws RemoteException;

    /**
     * Transaction 3; the reply holds either 0 for null or 1 followed by the flattened PlanConfig.
     */
    PlanConfig fetchActivePlan() throws RemoteException;

    /**
     * Transaction 2; nullable result carried with the same 0 or 1 marker as fetchActivePlan.
     */
    MobileSubscriber fetchActiveSubscriber() throws RemoteException;

    /**
     * Transaction 15; three values in order: nullable plan config, the name as a string, then the
     * flag as an int; the result may be null.
     */
    AlertRule fetchAlertRuleForPlanByName(PlanConfig planConfig,
            String name, boolean flag) throws RemoteException;

    /**
     * Transaction 14; the result list is written with writeTypedList and rebuilt with
     * createTypedArrayList, which keeps a null list null and an empty list empty.
     */
    List<AlertRule> fetchAlertRulesForPlan(PlanConfig planConfig) throws RemoteException;

    /**
     * Transaction 45; token-only request returning a typed list of versions.
     */
    List<AppVersion> fetchAllAppVersions() throws RemoteException;

    /**
     * Transaction 65; the names come back through writeStringList and createStringArrayList rather
     * than a typed list, since they are plain strings.
     */
    List<String> fetchAllDistinctCarrierNames() throws RemoteException;

    /**
     * Transaction 4; token-only request returning a typed list of plan configs.
     */
    List<PlanConfig> fetchAllPlans() throws RemoteException;

    /**
     * Transaction 60; the flag is written before the nullable filter, and the result is a typed
     * list of plans.
     */
    List<AvailablePlan> fetchAllRecommendedPlansWithoutDetails(
            boolean flag, RecommendedPlanFilter filter) throws RemoteException;

    /**
     * Transaction 33; token-only request returning a typed list of devices.
     */
    List<SharedPlanDevice> fetchAllSharedPlanDevices() throws RemoteException;

    /**
     * Transaction 40; three longs in the order uid, start, end, and an int count back.
     */
    int fetchAppOpenCountsForUid(long uid, long start, long end)
            throws RemoteException;

    /**
     * Transaction 66; token-only request with an int reply.
     */
    int fetchAvailablePlanCount() throws RemoteException;

    /**
     * Transaction 63; token-only request returning a typed list of regions.
     */
    List<AvailableRegion> fetchAvailableRegions() throws RemoteException;

    /**
     * Transaction 86, the highest code in use; the enum result is parcelled behind a presence
     * marker, so a null state reaches the caller as null.
     */
    GateStateEnum fetchDataBufferGateState() throws RemoteException;

    /**
     * Transaction 83; token-only request returning a typed list of milestone items.
     */
    List<CheckInMilestoneItem> fetchDataBufferOrderedCheckInMilestones()
            throws RemoteException;

    /**
     * Transaction 82; token-only request returning a typed list of store items.
     */
    List<StoreItem> fetchDataBufferOrderedStoreItems() throws RemoteException;

    /**
     * Transaction 70; token-only request with an int reply.
     */
    int fetchDaysBeforePlanMatcherReady() throws RemoteException;

    /**
     * Transaction 64; nullable single-region result with the 0 or 1 reply marker.
     */
    AvailableRegion fetchDefaultRegion() throws RemoteException;

    /**
     * Transaction 43; the list is written with writeTypedList and has no separate presence marker,
     * because that encoding itself records a null list; the result is a long.
     */
    long fetchEarliestLocationUsageDate(List<PlanConfig> planConfigs)
            throws RemoteException;

    /**
     * Transaction 42; the typed list comes first, then the nullable category behind its own
     * marker; the result is a long.
     */
    long fetchEarliestUsageDate(List<PlanConfig> planConfigs,
            UsageCategoryEnum category) throws RemoteException;

    /**
     * Transaction 77; token-only request with a boolean reply encoded as an int.
     */
    boolean fetchIsDataBufferCheckInRequestInProgress() throws RemoteException;

    /**
     * Transaction 79; note that its code is higher than the milestone variant's 78, so codes do
     * not follow declaration order.
     */
    boolean fetchIsDataBufferCollectBonusRequestInProgress()
            throws RemoteException;

    /**
     * Transaction 78; token-only request with a boolean reply.
     */
    boolean fetchIsDataBufferCollectMilestoneRequestInProgress()
            throws RemoteException;

    /**
     * Transaction 76; token-only request with a boolean reply.
     */
    boolean fetchIsDataBufferRedeemRequestInProgress() throws RemoteException;

    /**
     * Transaction 75; token-only request with a boolean reply.
     */
    boolean fetchIsDataBufferRegisterRequestInProgress() throws RemoteException;

    /**
     * Transaction 80; token-only request with a boolean reply.
     */
    boolean fetchIsDataBufferSyncInProgress() throws RemoteException;

    /**
     * Transaction 71; token-only request with a boolean reply.
     */
    boolean fetchIsOrderingReady() throws RemoteException;

    /**
     * Transaction 72; token-only request with a boolean reply.
     */
    boolean fetchIsPlanPriceUpdateReady() throws RemoteException;

    /**
     * Transaction 67; two nullable parcelables each behind its own marker, config first, then
     * category; a long comes back.
     */
    long fetchMonthlyAverageUsage(PlanConfig planConfig,
            UsageCategoryEnum category) throws RemoteException;

    /**
     * Transaction 5; the enum argument travels behind a presence marker and the result is a typed
     * list of plan configs.
     */
    List<PlanConfig> fetchPlanByType(PlanModeTypeEnum planModeType)
            throws RemoteException;

    /**
     * Transaction 17; key then default value, both as strings that may be null, and a single
     * string back.
     */
    String fetchPreference(String key, String defaultValue) throws RemoteException;

    /**
     * Transaction 61; five values in order: start, end, first flag, second flag, nullable filter;
     * the result is a typed list of plans.
     */
    List<AvailablePlan> fetchRecommendedPlansInRange(int start,
            int end, boolean firstFlag, boolean secondFlag, RecommendedPlanFilter filter)
            throws RemoteException;

    /**
     * Transaction 36; mirrors fetchAlertRuleForPlanByName for shared plans: nullable config, name
     * string, flag int, nullable rule back.
     */
    SharedPlanAlertRule fetchSharedPlanAlertRuleForSharedPlanByName(
            SharedPlanPlanConfig sharedPlanConfig, String name, boolean flag)
            throws RemoteException;

    /**
     * Transaction 35; nullable config in, typed list of shared-plan rules out.
     */
    List<SharedPlanAlertRule> fetchSharedPlanAlertRulesForSharedPlan(
            SharedPlanPlanConfig sharedPlanConfig) throws RemoteException;

    /**
     * Transaction 29; nullable enum in, nullable shared config out.
     */
    SharedPlanPlanConfig fetchSharedPlanConfigForPlanModeType(
            PlanModeTypeEnum planModeType) throws RemoteException;

    /**
     * Transaction 31; token-only request with a nullable device result.
     */
    SharedPlanDevice fetchSharedPlanDevice() throws RemoteException;

    /**
     * Transaction 81; token-only request with an int reply.
     */
    int fetchTimeUntilCheckIn() throws RemoteException;

    /**
     * Transaction 44; the longest argument layout: start long, end long, typed plan list, marker
     * plus category, marker plus filter; the result is a long.
     */
    long fetchTotalUsage(long startTime, long endTime, List<PlanConfig> planConfigs,
            UsageCategoryEnum category, UsageFilterEnum filter)
            throws RemoteException;

    /**
     * Transaction 62; nullable filter in, int count out.
     */
    int fetchUnseenRecommendedPlanCount(RecommendedPlanFilter filter)
            throws RemoteException;

    /**
     * Transaction 46; nullable config in, typed list of app rules out.
     */
    List<ZeroRatedAppRule> fetchZeroRatedAppRulesForPlanConfig(
            PlanConfig planConfig) throws RemoteException;

    /**
     * Transaction 48; nullable config in, typed list of time slots out.
     */
    List<ZeroRatedTimeSlot> fetchZeroRatedTimeSlotsForPlanConfig(
            PlanConfig planConfig) throws RemoteException;

    /**
     * Transaction 39; token-only request with no result.
     */
    void forceUpdateWidgets() throws RemoteException;

    /**
     * Transaction 38; token-only request with a boolean reply.
     */
    boolean getIsSharedPlanActive() throws RemoteException;

    /**
     * Transaction 59; token-only request with a boolean reply.
     */
    boolean getRemoteRequestComplete() throws RemoteException;

    /**
     * Transaction 23; read counterpart of setReportingEnabled, which uses code 24.
     */
    boolean getReportingEnabled() throws RemoteException;

    /**
     * Transaction 51; token-only request with a boolean reply.
     */
    boolean isPhoneInRoamingOnly() throws RemoteException;

    /**
     * Transaction 85; the id travels as a plain int and the boolean answer as an int.
     */
    boolean isSurveyCompleted(int surveyId) throws RemoteException;

    /**
     * Transaction 74; the callback is sent as its binder with writeStrongBinder, and the service
     * side turns it back into an ICallback through ICallback.Stub.asInterface.
     */
    void registerDataBufferListener(ICallback callback)
            throws RemoteException;

    /**
     * Transaction 27; the listener is sent as its binder and rewrapped on the service side with
     * IEngineEventListener.Stub.asInterface; unregisterEventListener uses code 28 with the same
     * layout.
     */
    void registerEventListener(IEngineEventListener listener)
            throws RemoteException;

    /**
     * Transaction 73; same binder-based callback layout as registerDataBufferListener.
     */
    void registerPlanMatcherListener(ICallback callback)
            throws RemoteException;

    /**
     * Transaction 10; nullable rule in, boolean out.
     */
    boolean removeAlertRuleFromPlan(AlertRule alertRule)
            throws RemoteException;

    /**
     * Transaction 7; nullable config in, and a config or null out, so the caller receives a new
     * object built from the reply rather than the one it passed.
     */
    PlanConfig resetPlan(PlanConfig planConfig) throws RemoteException;

    /**
     * Transaction 57; returns only a boolean, unlike clearSharedPlanConfig, which returns the
     * config.
     */
    boolean resetSharedPlanConfig() throws RemoteException;

    /**
     * Transaction 41; the nullable reason goes first behind its marker, then the flag as an int;
     * no result.
     */
    void sendCheckInWithReason(CheckInReasonEnum reason, boolean flag)
            throws RemoteException;

    /**
     * Transaction 25; the flag travels as an int and nothing comes back.
     */
    void setLocationMonitoringEnabled(boolean enabled)
            throws RemoteException;

    /**
     * Transaction 26; nullable component first, then the enabled flag as an int.
     */
    void setPersistentNotificationState(
            PersistentNotificationComponentEnum component, boolean enabled)
            throws RemoteException;

    /**
     * Transaction 24; write counterpart of getReportingEnabled.
     */
    void setReportingEnabled(boolean enabled) throws RemoteException;

    /**
     * Transaction 28; the listener travels as its binder, exactly as in registerEventListener.
     */
    void unregisterEventListener(IEngineEventListener listener)
            throws RemoteException;

    /**
     * Transaction 11; nullable rule in, boolean out.
     */
    boolean updateAlertRuleForPlan(AlertRule alertRule)
            throws RemoteException;

    /**
     * Transaction 69; token-only request with no result.
     */
    void updateAvailablePlanOrder() throws RemoteException;

    /**
     * Transaction 68; token-only request with no result.
     */
    void updateLastSeenAvailablePlanOrder() throws RemoteException;

    /**
     * Transaction 6; nullable config in, boolean out.
     */
    boolean updatePlan(PlanConfig planConfig) throws RemoteException;

    /**
     * Transaction 18; key then value as strings, boolean out.
     */
    boolean updatePreference(String key, String value) throws RemoteException;

    /**
     * Transaction 34; nullable shared-plan rule in, boolean out.
     */
    boolean updateSharedPlanAlertRuleForSharedPlan(
            SharedPlanAlertRule alertRule) throws RemoteException;

    /**
     * Transaction 52; two longs in argument order, boolean out.
     */
    boolean updateSharedPlanAllocations(long firstAllocation, long secondAllocation)
            throws RemoteException;

    /**
     * Transaction 30; nullable shared config in, boolean out.
     */
    boolean updateSharedPlanConfig(SharedPlanPlanConfig sharedPlanConfig)
            throws RemoteException;

    /**
     * Transaction 32; the name travels as a string that may be null; boolean out.
     */
    boolean updateSharedPlanDeviceAndUserDisplayName(String displayName)
            throws RemoteException;

    /**
     * Transaction 37; nullable shared-plan alert in, boolean out.
     */
    boolean updateSharedPlanTriggeredAlert(SharedPlanTriggeredAlert alert)
            throws RemoteException;

    /**
     * Transaction 16; nullable alert in, boolean out.
     */
    boolean updateTriggeredAlert(TriggeredAlert alert) throws RemoteException;

    /**
     * Service-side base class: a concrete service extends Stub, implements the interface methods,
     * and returns the Stub as its IBinder so onTransact can route incoming codes to those methods.
     */
    public static abstract class Stub extends Binder implements ISyncService {
        /**
         * Interface token that both sides write and check; the same string also appears as a
         * literal in every writeInterfaceToken, enforceInterface and queryLocalInterface call, so
         * renaming it means changing all of them at once.
         */
        private static final String DESCRIPTOR = "com.velnovel.android.da.common.sdk.ISyncService";
        /**
         * Each code below equals the literal used in the matching onTransact case and Proxy
         * transact call, for example acceptTermsOfService is 22 in both; a value changed here
         * alone would not change what goes over the wire.
         */
        static final int TRANSACTION_acceptTermsOfService = 22;
        static final int TRANSACTION_acknowledgeDeviceRemoved = 54;
        static final int TRANSACTION_addAlertRuleToPlan = 9;
        static final int TRANSACTION_addWidgetConfig = 53;
        static final int TRANSACTION_cancelAcceptTosNotification = 56;
        static final int TRANSACTION_cancelPlanMatcherNotifications = 55;
        static final int TRANSACTION_cancelRequest = 20;
        static final int TRANSACTION_cancelRequests = 21;
        static final int TRANSACTION_checkDatabaseConnection = 1;
        static final int TRANSACTION_checkIfDataIsEnabled = 19;
        static final int TRANSACTION_clearSharedPlanConfig = 58;
        static final int TRANSACTION_createCompletedSurvey = 84;
        static final int TRANSACTION_createOrUpdateZeroRatedAppRule = 47;
        static final int TRANSACTION_createOrUpdateZeroRatedTimeSlot = 50;
        static final int TRANSACTION_createZeroRatedTimeSlot = 49;
        static final int TRANSACTION_discardSharedPlan = 8;
        static final int TRANSACTION_enableOrDisableAlerts = 12;
        static final int TRANSACTION_enableOrDisableNotifications = 13;
        static final int TRANSACTION_fetchActivePlan = 3;
        static final int TRANSACTION_fetchActiveSubscriber = 2;
        static final int TRANSACTION_fetchAlertRuleForPlanByName = 15;
        static final int TRANSACTION_fetchAlertRulesForPlan = 14;
        static final int TRANSACTION_fetchAllAppVersions = 45;
        static final int TRANSACTION_fetchAllDistinctCarrierNames = 65;
        static final int TRANSACTION_fetchAllPlans = 4;
        static final int TRANSACTION_fetchAllRecommendedPlansWithoutDetails = 60;
        static final int TRANSACTION_fetchAllSharedPlanDevices = 33;
        static final int TRANSACTION_fetchAppOpenCountsForUid = 40;
        static final int TRANSACTION_fetchAvailablePlanCount = 66;
        static final int TRANSACTION_fetchAvailableRegions = 63;
        static final int TRANSACTION_fetchDataBufferGateState = 86;
        static final int TRANSACTION_fetchDataBufferOrderedCheckInMilestones = 83;
        static final int TRANSACTION_fetchDataBufferOrderedStoreItems = 82;
        static final int TRANSACTION_fetchDaysBeforePlanMatcherReady = 70;
        static final int TRANSACTION_fetchDefaultRegion = 64;
        static final int TRANSACTION_fetchEarliestLocationUsageDate = 43;
        static final int TRANSACTION_fetchEarliestUsageDate = 42;
        static final int TRANSACTION_fetchIsDataBufferCheckInRequestInProgress = 77;
        static final int TRANSACTION_fetchIsDataBufferCollectBonusRequestInProgress = 79;
        static final int TRANSACTION_fetchIsDataBufferCollectMilestoneRequestInProgress = 78;
        static final int TRANSACTION_fetchIsDataBufferRedeemRequestInProgress = 76;
        static final int TRANSACTION_fetchIsDataBufferRegisterRequestInProgress = 75;
        static final int TRANSACTION_fetchIsDataBufferSyncInProgress = 80;
        static final int TRANSACTION_fetchIsOrderingReady = 71;
        static final int TRANSACTION_fetchIsPlanPriceUpdateReady = 72;
        static final int TRANSACTION_fetchMonthlyAverageUsage = 67;
        static final int TRANSACTION_fetchPlanByType = 5;
        static final int TRANSACTION_fetchPreference = 17;
        static final int TRANSACTION_fetchRecommendedPlansInRange = 61;
        static final int TRANSACTION_fetchSharedPlanAlertRuleForSharedPlanByName = 36;
        static final int TRANSACTION_fetchSharedPlanAlertRulesForSharedPlan = 35;
        static final int TRANSACTION_fetchSharedPlanConfigForPlanModeType = 29;
        static final int TRANSACTION_fetchSharedPlanDevice = 31;
        static final int TRANSACTION_fetchTimeUntilCheckIn = 81;
        static final int TRANSACTION_fetchTotalUsage = 44;
        static final int TRANSACTION_fetchUnseenRecommendedPlanCount = 62;
        static final int TRANSACTION_fetchZeroRatedAppRulesForPlanConfig = 46;
        static final int TRANSACTION_fetchZeroRatedTimeSlotsForPlanConfig = 48;
        static final int TRANSACTION_forceUpdateWidgets = 39;
        static final int TRANSACTION_getIsSharedPlanActive = 38;
        static final int TRANSACTION_getRemoteRequestComplete = 59;
        static final int TRANSACTION_getReportingEnabled = 23;
        static final int TRANSACTION_isPhoneInRoamingOnly = 51;
        static final int TRANSACTION_isSurveyCompleted = 85;
        static final int TRANSACTION_registerDataBufferListener = 74;
        static final int TRANSACTION_registerEventListener = 27;
        static final int TRANSACTION_registerPlanMatcherListener = 73;
        static final int TRANSACTION_removeAlertRuleFromPlan = 10;
        static final int TRANSACTION_resetPlan = 7;
        static final int TRANSACTION_resetSharedPlanConfig = 57;
        static final int TRANSACTION_sendCheckInWithReason = 41;
        static final int TRANSACTION_setLocationMonitoringEnabled = 25;
        static final int TRANSACTION_setPersistentNotificationState = 26;
        static final int TRANSACTION_setReportingEnabled = 24;
        static final int TRANSACTION_unregisterEventListener = 28;
        static final int TRANSACTION_updateAlertRuleForPlan = 11;
        static final int TRANSACTION_updateAvailablePlanOrder = 69;
        static final int TRANSACTION_updateLastSeenAvailablePlanOrder = 68;
        static final int TRANSACTION_updatePlan = 6;
        static final int TRANSACTION_updatePreference = 18;
        static final int TRANSACTION_updateSharedPlanAlertRuleForSharedPlan = 34;
        static final int TRANSACTION_updateSharedPlanAllocations = 52;
        static final int TRANSACTION_updateSharedPlanConfig = 30;
        static final int TRANSACTION_updateSharedPlanDeviceAndUserDisplayName = 32;
        static final int TRANSACTION_updateSharedPlanTriggeredAlert = 37;
        static final int TRANSACTION_updateTriggeredAlert = 16;

        /**
         * attachInterface stores this object under the descriptor, which is what lets
         * queryLocalInterface in asInterface find it when caller and service share a process.
         */
        public Stub() {
            this.attachInterface(this, "com.velnovel.android.da.common.sdk.ISyncService");
        }

        /**
         * Returns null for a null binder, the local object when the binder was attached in this
         * process, and otherwise a new Proxy that marshals each call.
         */
        public static ISyncService asInterface(IBinder binder) {
            ISyncService service;
            // A null binder gives a null service rather than a Proxy around nothing.
            if(binder == null) {
                service = null;
            } else {
                // queryLocalInterface finds only an interface attached in the current process
                // under this descriptor; for a binder from another process it returns null.
                IInterface localInterface = binder.queryLocalInterface("com.velnovel.android.da.common.sdk.ISyncService");
                // The instanceof check guards the cast in case some other object was attached
                // under the same descriptor.
                if(localInterface != null && localInterface instanceof ISyncService) {
                    service = (ISyncService)localInterface;
                } else {
                    // Each call here builds a new Proxy, so two calls with the same binder give
                    // two distinct objects that share one remote.
                    service = new Proxy(binder);
                }
            }

            return service;
        }

        /**
         * The Stub is itself the Binder, so it returns itself; Proxy returns its remote instead.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Dispatches one incoming transaction: each case checks the interface token, reads
         * arguments in the order Proxy wrote them, calls the implementation, then writes the
         * no-exception marker and the result; returning true tells Binder the code was handled.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Every handled case sets this to true; only the default branch takes its value from
            // the superclass.
            boolean result = false;
            switch(code) {
                // Code 1, checkDatabaseConnection: no arguments to read; the boolean is flattened
                // to 1 or 0 after the no-exception marker.
                case 1: {
                    // enforceInterface reads the token written by Proxy's writeInterfaceToken and
                    // throws a SecurityException if it does not match, so a parcel meant for
                    // another interface never reaches the implementation.
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    boolean connected = this.checkDatabaseConnection();
                    // The marker must come before the result because Proxy calls readException
                    // before it reads any result value.
                    reply.writeNoException();
                    int value;
                    if(connected) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    reply.writeInt(value);
                    result = true;
                    break;
                }
                // Code 2, fetchActiveSubscriber: a non-null result is preceded by 1 and flattened
                // in place; null is written as a lone 0.
                case 2: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    MobileSubscriber subscriber = this.fetchActiveSubscriber();
                    reply.writeNoException();
                    if(subscriber != null) {
                        reply.writeInt(1);
                        // Flag 1 is the platform's return-value flag for writeToParcel, used here
                        // because the object is a result, while Proxy passes 0 when writing
                        // arguments.
                        subscriber.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    result = true;
                    break;
                }
                // Code 3, fetchActivePlan: same 1-then-object or lone-0 reply as code 2.
                case 3: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    PlanConfig planConfig = this.fetchActivePlan();
                    reply.writeNoException();
                    if(planConfig != null) {
                        reply.writeInt(1);
                        planConfig.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    result = true;
                    break;
                }
                // Code 4, fetchAllPlans: writeTypedList writes the size and then each element, or
                // a negative size for null, which Proxy rebuilds with createTypedArrayList.
                case 4: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    List<PlanConfig> plans = this.fetchAllPlans();
                    reply.writeNoException();
                    reply.writeTypedList(plans);
                    result = true;
                    break;
                }
                // Code 5, fetchPlanByType: reads the presence marker first; only a nonzero marker
                // means an enum follows in the parcel.
                case 5: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    PlanModeTypeEnum planModeType;
                    // Reading the marker consumes one int, so a null argument leaves the parcel
                    // positioned at the next argument; this is why both sides must agree on every
                    // marker.
                    if(data.readInt() != 0) {
                        planModeType = PlanModeTypeEnum.CREATOR.createFromParcel(data);
                    } else {
                        planModeType = null;
                    }

                    List<PlanConfig> plans = this.fetchPlanByType(planModeType);
                    reply.writeNoException();
                    reply.writeTypedList(plans);
                    result = true;
                    break;
                }
                // Code 6, updatePlan: nullable config in, boolean written back as 1 or 0.
                case 6: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    PlanConfig planConfig;
                    if(data.readInt() != 0) {
                        planConfig = PlanConfig.CREATOR.createFromParcel(data);
                    } else {
                        planConfig = null;
                    }

                    boolean success = this.updatePlan(planConfig);
                    reply.writeNoException();
                    int value;
                    if(success) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    reply.writeInt(value);
                    result = true;
                    break;
                }
                // Code 7, resetPlan: nullable config in, nullable config out, each side with its
                // own marker.
                case 7: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    PlanConfig planConfig;
                    if(data.readInt() != 0) {
                        planConfig = PlanConfig.CREATOR.createFromParcel(data);
                    } else {
                        planConfig = null;
                    }

                    PlanConfig resetConfig = this.resetPlan(planConfig);
                    reply.writeNoException();
                    if(resetConfig != null) {
                        reply.writeInt(1);
                        resetConfig.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    result = true;
                    break;
                }
                // Code 8, discardSharedPlan: void call, so only the no-exception marker is written
                // to the reply.
                case 8: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    SharedPlanPlanConfig sharedPlanConfig;
                    if(data.readInt() != 0) {
                        sharedPlanConfig = SharedPlanPlanConfig.CREATOR.createFromParcel(data);
                    } else {
                        sharedPlanConfig = null;
                    }

                    this.discardSharedPlan(sharedPlanConfig);
                    reply.writeNoException();
                    result = true;
                    break;
                }
                // Code 9, addAlertRuleToPlan: nullable rule in, boolean out.
                case 9: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    AlertRule alertRule;
                    if(data.readInt() != 0) {
                        alertRule = AlertRule.CREATOR.createFromParcel(data);
                    } else {
                        alertRule = null;
                    }

                    boolean success = this.addAlertRuleToPlan(alertRule);
                    reply.writeNoException();
                    int value;
                    if(success) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    reply.writeInt(value);
                    result = true;
                    break;
                }
                // Code 10, removeAlertRuleFromPlan: same layout as code 9.
                case 10: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    AlertRule alertRule;
                    if(data.readInt() != 0) {
                        alertRule = AlertRule.CREATOR.createFromParcel(data);
                    } else {
                        alertRule = null;
                    }

                    boolean success = this.removeAlertRuleFromPlan(alertRule);
                    reply.writeNoException();
                    int value;
                    if(success) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    reply.writeInt(value);
                    result = true;
                    break;
                }
                // Code 11, updateAlertRuleForPlan: same layout as code 9.
                case 11: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    AlertRule alertRule;
                    if(data.readInt() != 0) {
                        alertRule = AlertRule.CREATOR.createFromParcel(data);
                    } else {
                        alertRule = null;
                    }

                    boolean success = this.updateAlertRuleForPlan(alertRule);
                    reply.writeNoException();
                    int value;
                    if(success) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    reply.writeInt(value);
                    result = true;
                    break;
                }
                // Code 12, enableOrDisableAlerts: any nonzero int is read as true, so a 2 sent by
                // some other writer would also enable.
                case 12: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    boolean enable = data.readInt() != 0;
                    boolean success = this.enableOrDisableAlerts(enable);
                    reply.writeNoException();
                    int value;
                    if(success) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    reply.writeInt(value);
                    result = true;
                    break;
                }
                // Code 13, enableOrDisableNotifications: same flag-in, boolean-out layout as code
                // 12.
                case 13: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    boolean enable = data.readInt() != 0;
                    boolean success = this.enableOrDisableNotifications(enable);
                    reply.writeNoException();
                    int value;
                    if(success) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    reply.writeInt(value);
                    result = true;
                    break;
                }
                // Code 14, fetchAlertRulesForPlan: nullable config in, typed list out.
                case 14: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    PlanConfig planConfig;
                    if(data.readInt() != 0) {
                        planConfig = PlanConfig.CREATOR.createFromParcel(data);
                    } else {
                        planConfig = null;
                    }

                    List<AlertRule> alertRules = this.fetchAlertRulesForPlan(planConfig);
                    reply.writeNoException();
                    reply.writeTypedList(alertRules);
                    result = true;
                    break;
                }
                // Code 15, fetchAlertRuleForPlanByName: reads marker plus config, then the name
                // string, then the flag int, the same order Proxy writes them.
                case 15: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    PlanConfig planConfig;
                    if(data.readInt() != 0) {
                        planConfig = PlanConfig.CREATOR.createFromParcel(data);
                    } else {
                        planConfig = null;
                    }

                    String name = data.readString();
                    boolean flag = data.readInt() != 0;
                    AlertRule alertRule = this.fetchAlertRuleForPlanByName(planConfig, name, flag);
                    reply.writeNoException();
                    if(alertRule != null) {
                        reply.writeInt(1);
                        alertRule.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    result = true;
                    break;
                }
                // Code 16, updateTriggeredAlert: nullable alert in, boolean out.
                case 16: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    TriggeredAlert alert;
                    if(data.readInt() != 0) {
                        alert = TriggeredAlert.CREATOR.createFromParcel(data);
                    } else {
                        alert = null;
                    }

                    boolean success = this.updateTriggeredAlert(alert);
                    reply.writeNoException();
                    int value;
                    if(success) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    reply.writeInt(value);
                    result = true;
                    break;
                }
                // Code 17, fetchPreference: the two readString calls sit inside the argument list,
                // and Java evaluates arguments left to right, so the first string becomes the key
                // and the second the default value.
                case 17: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    String preference = this.fetchPreference(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeString(preference);
                    result = true;
                    break;
                }
                // Code 18, updatePreference: key then value, read inline in left-to-right order as
                // in code 17.
                case 18: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    boolean success = this.updatePreference(data.readString(), data.readString());
                    reply.writeNoException();
                    int value;
                    if(success) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    reply.writeInt(value);
                    result = true;
                    break;
                }
                // Code 19, checkIfDataIsEnabled: no arguments; boolean out.
                case 19: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    boolean dataEnabled = this.checkIfDataIsEnabled();
                    reply.writeNoException();
                    int value;
                    if(dataEnabled) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    reply.writeInt(value);
                    result = true;
                    break;
                }
                // Code 20, cancelRequest: a single string read inline; boolean out.
                case 20: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    boolean success = this.cancelRequest(data.readString());
                    reply.writeNoException();
                    int value;
                    if(success) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    reply.writeInt(value);
                    result = true;
                    break;
                }
                // Code 21, cancelRequests: createStringArrayList turns a negative length into null
                // and a zero length into an empty list.
                case 21: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    boolean success = this.cancelRequests(data.createStringArrayList());
                    reply.writeNoException();
                    int value;
                    if(success) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    reply.writeInt(value);
                    result = true;
                    break;
                }
                // Code 22, acceptTermsOfService: one int read as a boolean; no result after the
                // marker.
                case 22: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    boolean accepted = data.readInt() != 0;
                    this.acceptTermsOfService(accepted);
                    reply.writeNoException();
                    result = true;
                    break;
                }
                // Code 23, getReportingEnabled: no arguments; boolean out.
                case 23: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    boolean reportingEnabled = this.getReportingEnabled();
                    reply.writeNoException();
                    int value;
                    if(reportingEnabled) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    reply.writeInt(value);
                    result = true;
                    break;
                }
                // Code 24, setReportingEnabled: one flag in, nothing out.
                case 24: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    boolean enabled = data.readInt() != 0;
                    this.setReportingEnabled(enabled);
                    reply.writeNoException();
                    result = true;
                    break;
                }
                // Code 25, setLocationMonitoringEnabled: one flag in, nothing out.
                case 25: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    boolean enabled = data.readInt() != 0;
                    this.setLocationMonitoringEnabled(enabled);
                    reply.writeNoException();
                    result = true;
                    break;
                }
                // Code 26, setPersistentNotificationState: the component marker and object are
                // read before the flag, so the flag int sits after however many bytes the
                // component wrote.
                case 26: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    PersistentNotificationComponentEnum component;
                    if(data.readInt() != 0) {
                        component = PersistentNotificationComponentEnum.CREATOR.createFromParcel(data);
                    } else {
                        component = null;
                    }

                    boolean enabled = data.readInt() != 0;
                    this.setPersistentNotificationState(component, enabled);
                    reply.writeNoException();
                    result = true;
                    break;
                }
                // Code 27, registerEventListener: readStrongBinder gives the caller's binder, and
                // IEngineEventListener.Stub.asInterface wraps it so the service can call back
                // across processes.
                case 27:
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    this.registerEventListener(com.velnovel.android.da.common.sdk.IEngineEventListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    result = true;
                    break;
                // Code 28, unregisterEventListener: same binder unwrapping as code 27.
                case 28:
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    this.unregisterEventListener(com.velnovel.android.da.common.sdk.IEngineEventListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    result = true;
                    break;
                // Code 29, fetchSharedPlanConfigForPlanModeType: nullable enum in, nullable shared
                // config out.
                case 29: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    PlanModeTypeEnum planModeType;
                    if(data.readInt() != 0) {
                        planModeType = PlanModeTypeEnum.CREATOR.createFromParcel(data);
                    } else {
                        planModeType = null;
                    }

                    SharedPlanPlanConfig sharedPlanConfig = this.fetchSharedPlanConfigForPlanModeType(planModeType);
                    reply.writeNoException();
                    if(sharedPlanConfig != null) {
                        reply.writeInt(1);
                        sharedPlanConfig.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    result = true;
                    break;
                }
                // Code 30, updateSharedPlanConfig: nullable shared config in, boolean out.
                case 30: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    SharedPlanPlanConfig sharedPlanConfig;
                    if(data.readInt() != 0) {
                        sharedPlanConfig = SharedPlanPlanConfig.CREATOR.createFromParcel(data);
                    } else {
                        sharedPlanConfig = null;
                    }

                    boolean success = this.updateSharedPlanConfig(sharedPlanConfig);
                    reply.writeNoException();
                    int value;
                    if(success) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    reply.writeInt(value);
                    result = true;
                    break;
                }
                // Code 31, fetchSharedPlanDevice: no arguments; nullable device out.
                case 31: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    SharedPlanDevice device = this.fetchSharedPlanDevice();
                    reply.writeNoException();
                    if(device != null) {
                        reply.writeInt(1);
                        device.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    result = true;
                    break;
                }
                // Code 32, updateSharedPlanDeviceAndUserDisplayName: one string in, boolean out.
                case 32: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    boolean success = this.updateSharedPlanDeviceAndUserDisplayName(data.readString());
                    reply.writeNoException();
                    int value;
                    if(success) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    reply.writeInt(value);
                    result = true;
                    break;
                }
                // Code 33, fetchAllSharedPlanDevices: no arguments; typed list out.
                case 33: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    List<SharedPlanDevice> devices = this.fetchAllSharedPlanDevices();
                    reply.writeNoException();
                    reply.writeTypedList(devices);
                    result = true;
                    break;
                }
                // Code 34, updateSharedPlanAlertRuleForSharedPlan: nullable rule in, boolean out.
                case 34: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    SharedPlanAlertRule alertRule;
                    if(data.readInt() != 0) {
                        alertRule = SharedPlanAlertRule.CREATOR.createFromParcel(data);
                    } else {
                        alertRule = null;
                    }

                    boolean success = this.updateSharedPlanAlertRuleForSharedPlan(alertRule);
                    reply.writeNoException();
                    int value;
                    if(success) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    reply.writeInt(value);
                    result = true;
                    break;
                }
                // Code 35, fetchSharedPlanAlertRulesForSharedPlan: nullable shared config in,
                // typed list out.
                case 35: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    SharedPlanPlanConfig sharedPlanConfig;
                    if(data.readInt() != 0) {
                        sharedPlanConfig = SharedPlanPlanConfig.CREATOR.createFromParcel(data);
                    } else {
                        sharedPlanConfig = null;
                    }

                    List<SharedPlanAlertRule> alertRules = this.fetchSharedPlanAlertRulesForSharedPlan(sharedPlanConfig);
                    reply.writeNoException();
                    reply.writeTypedList(alertRules);
                    result = true;
                    break;
                }
                // Code 36, fetchSharedPlanAlertRuleForSharedPlanByName: config, name, flag in that
                // order; nullable rule out.
                case 36: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    SharedPlanPlanConfig sharedPlanConfig;
                    if(data.readInt() != 0) {
                        sharedPlanConfig = SharedPlanPlanConfig.CREATOR.createFromParcel(data);
                    } else {
                        sharedPlanConfig = null;
                    }

                    String name = data.readString();
                    boolean flag = data.readInt() != 0;
                    SharedPlanAlertRule alertRule = this.fetchSharedPlanAlertRuleForSharedPlanByName(sharedPlanConfig, name, flag);
                    reply.writeNoException();
                    if(alertRule != null) {
                        reply.writeInt(1);
                        alertRule.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    result = true;
                    break;
                }
                // Code 37, updateSharedPlanTriggeredAlert: nullable alert in, boolean out.
                case 37: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    SharedPlanTriggeredAlert alert;
                    if(data.readInt() != 0) {
                        alert = SharedPlanTriggeredAlert.CREATOR.createFromParcel(data);
                    } else {
                        alert = null;
                    }

                    boolean success = this.updateSharedPlanTriggeredAlert(alert);
                    reply.writeNoException();
                    int value;
                    if(success) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    reply.writeInt(value);
                    result = true;
                    break;
                }
                // Code 38, getIsSharedPlanActive: no arguments; boolean out.
                case 38: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    boolean sharedPlanActive = this.getIsSharedPlanActive();
                    reply.writeNoException();
                    int value;
                    if(sharedPlanActive) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    reply.writeInt(value);
                    result = true;
                    break;
                }
                // Code 39, forceUpdateWidgets: no arguments and no result.
                case 39:
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    this.forceUpdateWidgets();
                    reply.writeNoException();
                    result = true;
                    break;
                // Code 40, fetchAppOpenCountsForUid: the three readLong calls run left to right,
                // so with Proxy writing 10, 100, 200 the call receives uid 10, start 100, end 200.
                case 40: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    int openCount = this.fetchAppOpenCountsForUid(data.readLong(), data.readLong(), data.readLong());
                    reply.writeNoException();
                    reply.writeInt(openCount);
                    result = true;
                    break;
                }
                // Code 41, sendCheckInWithReason: nullable reason first, then the flag; no result.
                case 41: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    CheckInReasonEnum reason;
                    if(data.readInt() != 0) {
                        reason = CheckInReasonEnum.CREATOR.createFromParcel(data);
                    } else {
                        reason = null;
                    }

                    boolean flag = data.readInt() != 0;
                    this.sendCheckInWithReason(reason, flag);
                    reply.writeNoException();
                    result = true;
                    break;
                }
                // Code 42, fetchEarliestUsageDate: the typed list is read before the category
                // marker, matching Proxy's write order; a long goes back.
                case 42: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    List<PlanConfig> planConfigs = data.createTypedArrayList(PlanConfig.CREATOR);
                    UsageCategoryEnum category;
                    if(data.readInt() != 0) {
                        category = UsageCategoryEnum.CREATOR.createFromParcel(data);
                    } else {
                        category = null;
                    }

                    long earliestDate = this.fetchEarliestUsageDate(planConfigs, category);
                    reply.writeNoException();
                    reply.writeLong(earliestDate);
                    result = true;
                    break;
                }
                // Code 43, fetchEarliestLocationUsageDate: only a typed list in; a long goes back.
                case 43: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    List<PlanConfig> planConfigs = data.createTypedArrayList(PlanConfig.CREATOR);
                    long earliestDate = this.fetchEarliestLocationUsageDate(planConfigs);
                    reply.writeNoException();
                    reply.writeLong(earliestDate);
                    result = true;
                    break;
                }
                // Code 44, fetchTotalUsage: reads start and end into locals first, then the list,
                // then two marker-guarded enums, so the order of these statements must follow
                // Proxy's writes exactly.
                case 44: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    long startTime = data.readLong();
                    long endTime = data.readLong();
                    List<PlanConfig> planConfigs = data.createTypedArrayList(PlanConfig.CREATOR);
                    UsageCategoryEnum category;
                    if(data.readInt() != 0) {
                        category = UsageCategoryEnum.CREATOR.createFromParcel(data);
                    } else {
                        category = null;
                    }

                    UsageFilterEnum filter;
                    if(data.readInt() != 0) {
                        filter = UsageFilterEnum.CREATOR.createFromParcel(data);
                    } else {
                        filter = null;
                    }

                    long totalUsage = this.fetchTotalUsage(startTime, endTime, planConfigs, category, filter);
                    reply.writeNoException();
                    reply.writeLong(totalUsage);
                    result = true;
                    break;
                }
                // Code 45, fetchAllAppVersions: no arguments; typed list out.
                case 45: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    List<AppVersion> appVersions = this.fetchAllAppVersions();
                    reply.writeNoException();
                    reply.writeTypedList(appVersions);
                    result = true;
                    break;
                }
                // Code 46, fetchZeroRatedAppRulesForPlanConfig: nullable config in, typed list
                // out.
                case 46: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    PlanConfig planConfig;
                    if(data.readInt() != 0) {
                        planConfig = PlanConfig.CREATOR.createFromParcel(data);
                    } else {
                        planConfig = null;
                    }

                    List<ZeroRatedAppRule> appRules = this.fetchZeroRatedAppRulesForPlanConfig(planConfig);
                    reply.writeNoException();
                    reply.writeTypedList(appRules);
                    result = true;
                    break;
                }
                // Code 47, createOrUpdateZeroRatedAppRule: rule then flag; boolean out.
                case 47: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    ZeroRatedAppRule appRule;
                    if(data.readInt() != 0) {
                        appRule = ZeroRatedAppRule.CREATOR.createFromParcel(data);
                    } else {
                        appRule = null;
                    }

                    boolean flag = data.readInt() != 0;
                    boolean success = this.createOrUpdateZeroRatedAppRule(appRule, flag);
                    reply.writeNoException();
                    int value;
                    if(success) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    reply.writeInt(value);
                    result = true;
                    break;
                }
                // Code 48, fetchZeroRatedTimeSlotsForPlanConfig: nullable config in, typed list
                // out.
                case 48: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    PlanConfig planConfig;
                    if(data.readInt() != 0) {
                        planConfig = PlanConfig.CREATOR.createFromParcel(data);
                    } else {
                        planConfig = null;
                    }

                    List<ZeroRatedTimeSlot> timeSlots = this.fetchZeroRatedTimeSlotsForPlanConfig(planConfig);
                    reply.writeNoException();
                    reply.writeTypedList(timeSlots);
                    result = true;
                    break;
                }
                // Code 49, createZeroRatedTimeSlot: the implementation's int goes back unchanged
                // with writeInt, not folded to 1 or 0.
                case 49: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    ZeroRatedTimeSlot timeSlot;
                    if(data.readInt() != 0) {
                        timeSlot = ZeroRatedTimeSlot.CREATOR.createFromParcel(data);
                    } else {
                        timeSlot = null;
                    }

                    int created = this.createZeroRatedTimeSlot(timeSlot);
                    reply.writeNoException();
                    reply.writeInt(created);
                    result = true;
                    break;
                }
                // Code 50, createOrUpdateZeroRatedTimeSlot: time slot then flag; boolean out.
                case 50: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    ZeroRatedTimeSlot timeSlot;
                    if(data.readInt() != 0) {
                        timeSlot = ZeroRatedTimeSlot.CREATOR.createFromParcel(data);
                    } else {
                        timeSlot = null;
                    }

                    boolean flag = data.readInt() != 0;
                    boolean success = this.createOrUpdateZeroRatedTimeSlot(timeSlot, flag);
                    reply.writeNoException();
                    int value;
                    if(success) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    reply.writeInt(value);
                    result = true;
                    break;
                }
                // Code 51, isPhoneInRoamingOnly: no arguments; boolean out.
                case 51: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    boolean roamingOnly = this.isPhoneInRoamingOnly();
                    reply.writeNoException();
                    int value;
                    if(roamingOnly) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    reply.writeInt(value);
                    result = true;
                    break;
                }
                // Code 52, updateSharedPlanAllocations: two longs read inline left to right, so
                // the first written is the first argument.
                case 52: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    boolean success = this.updateSharedPlanAllocations(data.readLong(), data.readLong());
                    reply.writeNoException();
                    int value;
                    if(success) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    reply.writeInt(value);
                    result = true;
                    break;
                }
                // Code 53, addWidgetConfig: nullable widget config in, boolean out.
                case 53: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    WidgetConfig widgetConfig;
                    if(data.readInt() != 0) {
                        widgetConfig = WidgetConfig.CREATOR.createFromParcel(data);
                    } else {
                        widgetConfig = null;
                    }

                    boolean success = this.addWidgetConfig(widgetConfig);
                    reply.writeNoException();
                    int value;
                    if(success) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    reply.writeInt(value);
                    result = true;
                    break;
                }
                // Code 54, acknowledgeDeviceRemoved: no arguments and no result.
                case 54:
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    this.acknowledgeDeviceRemoved();
                    reply.writeNoException();
                    result = true;
                    break;
                // Code 55, cancelPlanMatcherNotifications: no arguments and no result.
                case 55:
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    this.cancelPlanMatcherNotifications();
                    reply.writeNoException();
                    result = true;
                    break;
                // Code 56, cancelAcceptTosNotification: no arguments and no result.
                case 56:
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    this.cancelAcceptTosNotification();
                    reply.writeNoException();
                    result = true;
                    break;
                // Code 57, resetSharedPlanConfig: no arguments; boolean out.
                case 57: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    boolean success = this.resetSharedPlanConfig();
                    reply.writeNoException();
                    int value;
                    if(success) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    reply.writeInt(value);
                    result = true;
                    break;
                }
                // Code 58, clearSharedPlanConfig: no arguments; nullable shared config out.
                case 58: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    SharedPlanPlanConfig sharedPlanConfig = this.clearSharedPlanConfig();
                    reply.writeNoException();
                    if(sharedPlanConfig != null) {
                        reply.writeInt(1);
                        sharedPlanConfig.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    result = true;
                    break;
                }
                // Code 59, getRemoteRequestComplete: no arguments; boolean out.
                case 59: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    boolean requestComplete = this.getRemoteRequestComplete();
                    reply.writeNoException();
                    int value;
                    if(requestComplete) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    reply.writeInt(value);
                    result = true;
                    break;
                }
                // Code 60, fetchAllRecommendedPlansWithoutDetails: the flag int comes first, then
                // the filter marker and filter.
                case 60: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    boolean flag;
                    if(data.readInt() != 0) {
                        flag = true;
                    } else {
                        flag = false;
                    }

                    RecommendedPlanFilter filter;
                    if(data.readInt() != 0) {
                        filter = RecommendedPlanFilter.CREATOR.createFromParcel(data);
                    } else {
                        filter = null;
                    }

                    List<AvailablePlan> plans = this.fetchAllRecommendedPlansWithoutDetails(flag, filter);
                    reply.writeNoException();
                    reply.writeTypedList(plans);
                    result = true;
                    break;
                }
                // Code 61, fetchRecommendedPlansInRange: for Proxy writing 0, 10, true, false and
                // a filter, the parcel holds 0, 10, 1, 0, 1 and the filter, and this case reads
                // them back in that order.
                case 61: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    int start = data.readInt();
                    int end = data.readInt();
                    boolean firstFlag;
                    if(data.readInt() != 0) {
                        firstFlag = true;
                    } else {
                        firstFlag = false;
                    }

                    boolean secondFlag;
                    if(data.readInt() != 0) {
                        secondFlag = true;
                    } else {
                        secondFlag = false;
                    }

                    RecommendedPlanFilter filter;
                    if(data.readInt() != 0) {
                        filter = RecommendedPlanFilter.CREATOR.createFromParcel(data);
                    } else {
                        filter = null;
                    }

                    List<AvailablePlan> plans = this.fetchRecommendedPlansInRange(start, end, firstFlag, secondFlag, filter);
                    reply.writeNoException();
                    reply.writeTypedList(plans);
                    result = true;
                    break;
                }
                // Code 62, fetchUnseenRecommendedPlanCount: nullable filter in, int count out.
                case 62: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    RecommendedPlanFilter filter;
                    if(data.readInt() != 0) {
                        filter = RecommendedPlanFilter.CREATOR.createFromParcel(data);
                    } else {
                        filter = null;
                    }

                    int unseenCount = this.fetchUnseenRecommendedPlanCount(filter);
                    reply.writeNoException();
                    reply.writeInt(unseenCount);
                    result = true;
                    break;
                }
                // Code 63, fetchAvailableRegions: no arguments; typed list out.
                case 63: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    List<AvailableRegion> regions = this.fetchAvailableRegions();
                    reply.writeNoException();
                    reply.writeTypedList(regions);
                    result = true;
                    break;
                }
                // Code 64, fetchDefaultRegion: no arguments; nullable region out.
                case 64: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    AvailableRegion region = this.fetchDefaultRegion();
                    reply.writeNoException();
                    if(region != null) {
                        reply.writeInt(1);
                        region.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    result = true;
                    break;
                }
                // Code 65, fetchAllDistinctCarrierNames: writeStringList writes the count and each
                // string, and a null list as a negative count.
                case 65: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    List<String> carrierNames = this.fetchAllDistinctCarrierNames();
                    reply.writeNoException();
                    reply.writeStringList(carrierNames);
                    result = true;
                    break;
                }
                // Code 66, fetchAvailablePlanCount: no arguments; raw int out.
                case 66: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    int planCount = this.fetchAvailablePlanCount();
                    reply.writeNoException();
                    reply.writeInt(planCount);
                    result = true;
                    break;
                }
                // Code 67, fetchMonthlyAverageUsage: two nullable values, each guarded by its own
                // marker, config before category; long out.
                case 67: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    PlanConfig planConfig;
                    if(data.readInt() != 0) {
                        planConfig = PlanConfig.CREATOR.createFromParcel(data);
                    } else {
                        planConfig = null;
                    }

                    UsageCategoryEnum category;
                    if(data.readInt() != 0) {
                        category = UsageCategoryEnum.CREATOR.createFromParcel(data);
                    } else {
                        category = null;
                    }

                    long averageUsage = this.fetchMonthlyAverageUsage(planConfig, category);
                    reply.writeNoException();
                    reply.writeLong(averageUsage);
                    result = true;
                    break;
                }
                // Code 68, updateLastSeenAvailablePlanOrder: no arguments and no result.
                case 68:
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    this.updateLastSeenAvailablePlanOrder();
                    reply.writeNoException();
                    result = true;
                    break;
                // Code 69, updateAvailablePlanOrder: no arguments and no result.
                case 69:
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    this.updateAvailablePlanOrder();
                    reply.writeNoException();
                    result = true;
                    break;
                // Code 70, fetchDaysBeforePlanMatcherReady: no arguments; raw int out.
                case 70: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    int days = this.fetchDaysBeforePlanMatcherReady();
                    reply.writeNoException();
                    reply.writeInt(days);
                    result = true;
                    break;
                }
                // Code 71, fetchIsOrderingReady: no arguments; boolean out.
                case 71: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    boolean orderingReady = this.fetchIsOrderingReady();
                    reply.writeNoException();
                    int value;
                    if(orderingReady) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    reply.writeInt(value);
                    result = true;
                    break;
                }
                // Code 72, fetchIsPlanPriceUpdateReady: no arguments; boolean out.
                case 72: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    boolean priceUpdateReady = this.fetchIsPlanPriceUpdateReady();
                    reply.writeNoException();
                    int value;
                    if(priceUpdateReady) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    reply.writeInt(value);
                    result = true;
                    break;
                }
                // Code 73, registerPlanMatcherListener: the binder is wrapped with
                // ICallback.Stub.asInterface before the call.
                case 73:
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    this.registerPlanMatcherListener(ICallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    result = true;
                    break;
                // Code 74, registerDataBufferListener: same ICallback unwrapping as code 73.
                case 74:
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    this.registerDataBufferListener(ICallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    result = true;
                    break;
                // Code 75, fetchIsDataBufferRegisterRequestInProgress: no arguments; boolean out.
                case 75: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    boolean inProgress = this.fetchIsDataBufferRegisterRequestInProgress();
                    reply.writeNoException();
                    int value;
                    if(inProgress) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    reply.writeInt(value);
                    result = true;
                    break;
                }
                // Code 76, fetchIsDataBufferRedeemRequestInProgress: no arguments; boolean out.
                case 76: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    boolean inProgress = this.fetchIsDataBufferRedeemRequestInProgress();
                    reply.writeNoException();
                    int value;
                    if(inProgress) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    reply.writeInt(value);
                    result = true;
                    break;
                }
                // Code 77, fetchIsDataBufferCheckInRequestInProgress: no arguments; boolean out.
                case 77: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    boolean inProgress = this.fetchIsDataBufferCheckInRequestInProgress();
                    reply.writeNoException();
                    int value;
                    if(inProgress) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    reply.writeInt(value);
                    result = true;
                    break;
                }
                // Code 78, fetchIsDataBufferCollectMilestoneRequestInProgress: no arguments;
                // boolean out.
                case 78: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    boolean inProgress = this.fetchIsDataBufferCollectMilestoneRequestInProgress();
                    reply.writeNoException();
                    int value;
                    if(inProgress) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    reply.writeInt(value);
                    result = true;
                    break;
                }
                // Code 79, fetchIsDataBufferCollectBonusRequestInProgress: no arguments; boolean
                // out.
                case 79: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    boolean inProgress = this.fetchIsDataBufferCollectBonusRequestInProgress();
                    reply.writeNoException();
                    int value;
                    if(inProgress) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    reply.writeInt(value);
                    result = true;
                    break;
                }
                // Code 80, fetchIsDataBufferSyncInProgress: no arguments; boolean out.
                case 80: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    boolean inProgress = this.fetchIsDataBufferSyncInProgress();
                    reply.writeNoException();
                    int value;
                    if(inProgress) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    reply.writeInt(value);
                    result = true;
                    break;
                }
                // Code 81, fetchTimeUntilCheckIn: no arguments; raw int out.
                case 81: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    int timeUntilCheckIn = this.fetchTimeUntilCheckIn();
                    reply.writeNoException();
                    reply.writeInt(timeUntilCheckIn);
                    result = true;
                    break;
                }
                // Code 82, fetchDataBufferOrderedStoreItems: no arguments; typed list out.
                case 82: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    List<StoreItem> storeItems = this.fetchDataBufferOrderedStoreItems();
                    reply.writeNoException();
                    reply.writeTypedList(storeItems);
                    result = true;
                    break;
                }
                // Code 83, fetchDataBufferOrderedCheckInMilestones: no arguments; typed list out.
                case 83: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    List<CheckInMilestoneItem> milestones = this.fetchDataBufferOrderedCheckInMilestones();
                    reply.writeNoException();
                    reply.writeTypedList(milestones);
                    result = true;
                    break;
                }
                // Code 84, createCompletedSurvey: nullable survey in, boolean out.
                case 84: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    CompletedSurvey survey;
                    if(data.readInt() != 0) {
                        survey = CompletedSurvey.CREATOR.createFromParcel(data);
                    } else {
                        survey = null;
                    }

                    boolean success = this.createCompletedSurvey(survey);
                    reply.writeNoException();
                    int value;
                    if(success) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    reply.writeInt(value);
                    result = true;
                    break;
                }
                // Code 85, isSurveyCompleted: a plain int id read inline; boolean out.
                case 85: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    boolean surveyCompleted = this.isSurveyCompleted(data.readInt());
                    reply.writeNoException();
                    int value;
                    if(surveyCompleted) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    reply.writeInt(value);
                    result = true;
                    break;
                }
                // Code 86, fetchDataBufferGateState: no arguments; the enum result goes back
                // behind a presence marker.
                case 86: {
                    data.enforceInterface("com.velnovel.android.da.common.sdk.ISyncService");
                    GateStateEnum gateState = this.fetchDataBufferGateState();
                    reply.writeNoException();
                    if(gateState != null) {
                        reply.writeInt(1);
                        gateState.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    result = true;
                    break;
                }
                // This case runs no enforceInterface and writes no no-exception marker; it only
                // answers with the descriptor string.
                case 1598968902:
                    reply.writeString("com.velnovel.android.da.common.sdk.ISyncService");
                    result = true;
                    break;
                // Codes not listed above go to Binder's own onTransact, which handles
                // platform-level codes and returns false for unknown ones.
                default:
                    result = super.onTransact(code, data, reply, flags);
                    break;
            }

            return result;
        }

        /**
         * Client-side implementation used when the service is in another process: each method
         * builds a request parcel, sends it synchronously through remote and decodes the reply in
         * the order Stub wrote it.
         */
        private static final class Proxy implements ISyncService {
            /**
             * The binder of the remote Stub; every call is sent through it and asBinder hands it
             * out unchanged.
             */
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            /**
             * Returns the wrapped remote binder, so passing this proxy's binder to asInterface
             * again yields another Proxy on the same remote.
             */
            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            /**
             * Sends code 22 with the flag as 1 or 0.
             */
            @Override
            public final void acceptTermsOfService(boolean accepted) throws RemoteException {
                // Both parcels come from the platform pool and are given back in the finally block
                // even when the transaction throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    byte value;
                    if(accepted) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    data.writeInt(value);
                    // Flags 0 make this a two-way call: the thread blocks until the service has
                    // run onTransact and filled the reply.
                    this.remote.transact(22, data, reply, 0);
                    // readException reads the marker Stub wrote and rethrows an exception the
                    // service recorded there; otherwise it moves past the marker to any result.
                    reply.readException();
                } finally {
                    // Recycling returns the parcels to the pool, so neither may be used after this
                    // point.
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 54 with only the token.
             */
            @Override
            public final void acknowledgeDeviceRemoved() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    this.remote.transact(54, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 9 with a marker and the rule; the reply int is mapped to true for any
             * nonzero value.
             */
            @Override
            public final boolean addAlertRuleToPlan(AlertRule alertRule) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    if(alertRule != null) {
                        data.writeInt(1);
                        // Flag 0 is used because the object is an argument; Stub uses 1 when
                        // writing results.
                        alertRule.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.remote.transact(9, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 53; same layout as addAlertRuleToPlan.
             */
            @Override
            public final boolean addWidgetConfig(WidgetConfig widgetConfig) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    if(widgetConfig != null) {
                        data.writeInt(1);
                        widgetConfig.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.remote.transact(53, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 56 with only the token.
             */
            @Override
            public final void cancelAcceptTosNotification() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    this.remote.transact(56, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 55 with only the token.
             */
            @Override
            public final void cancelPlanMatcherNotifications() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    this.remote.transact(55, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 20 with the id as a string.
             */
            @Override
            public final boolean cancelRequest(String requestId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    data.writeString(requestId);
                    this.remote.transact(20, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 21 with the id list; a null list is written so that the service rebuilds
             * it as null.
             */
            @Override
            public final boolean cancelRequests(List<String> requestIds) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    data.writeStringList(requestIds);
                    this.remote.transact(21, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 1; the test is written as == 0 rather than != 0, which gives the same
             * mapping: 0 is false, anything else is true.
             */
            @Override
            public final boolean checkDatabaseConnection() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() == 0) {
                        result = false;
                    } else {
                        result = true;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 19; the same == 0 test as checkDatabaseConnection.
             */
            @Override
            public final boolean checkIfDataIsEnabled() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    this.remote.transact(19, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() == 0) {
                        result = false;
                    } else {
                        result = true;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 58; the result is rebuilt through the CREATOR only when the reply marker
             * is nonzero.
             */
            @Override
            public final SharedPlanPlanConfig clearSharedPlanConfig() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                SharedPlanPlanConfig result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    this.remote.transact(58, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        // The object is built before the finally block recycles the reply, so the
                        // caller gets a standalone copy.
                        result = SharedPlanPlanConfig.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 84 with a marker and the survey.
             */
            @Override
            public final boolean createCompletedSurvey(CompletedSurvey survey) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    if(survey != null) {
                        data.writeInt(1);
                        survey.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.remote.transact(84, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 47: marker and rule, then the flag int, in the order case 47 reads them.
             */
            @Override
            public final boolean createOrUpdateZeroRatedAppRule(ZeroRatedAppRule rule, boolean flag) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    if(rule != null) {
                        data.writeInt(1);
                        rule.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    byte value;
                    if(flag) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    data.writeInt(value);
                    this.remote.transact(47, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 50: marker and time slot, then the flag int.
             */
            @Override
            public final boolean createOrUpdateZeroRatedTimeSlot(ZeroRatedTimeSlot timeSlot, boolean flag) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    if(timeSlot != null) {
                        data.writeInt(1);
                        timeSlot.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    byte value;
                    if(flag) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    data.writeInt(value);
                    this.remote.transact(50, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 49 and returns the reply int as is.
             */
            @Override
            public final int createZeroRatedTimeSlot(ZeroRatedTimeSlot timeSlot) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    if(timeSlot != null) {
                        data.writeInt(1);
                        timeSlot.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.remote.transact(49, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 8 with a marker and the shared config; nothing is read after the
             * exception check.
             */
            @Override
            public final void discardSharedPlan(SharedPlanPlanConfig sharedPlanConfig) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    if(sharedPlanConfig != null) {
                        data.writeInt(1);
                        sharedPlanConfig.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.remote.transact(8, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 12 with the flag, and maps the reply int back to a boolean.
             */
            @Override
            public final boolean enableOrDisableAlerts(boolean enable) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    byte value;
                    if(enable) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    data.writeInt(value);
                    this.remote.transact(12, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 13; same layout as enableOrDisableAlerts.
             */
            @Override
            public final boolean enableOrDisableNotifications(boolean enable) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    byte value;
                    if(enable) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    data.writeInt(value);
                    this.remote.transact(13, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 3 with only the token; returns null when the reply marker is 0.
             */
            @Override
            public final PlanConfig fetchActivePlan() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                PlanConfig result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = PlanConfig.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 2 with only the token; returns null when the reply marker is 0.
             */
            @Override
            public final MobileSubscriber fetchActiveSubscriber() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                MobileSubscriber result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = MobileSubscriber.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 15 as marker plus config, name, then flag.
             */
            @Override
            public final AlertRule fetchAlertRuleForPlanByName(PlanConfig planConfig, String name, boolean flag) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                AlertRule result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    if(planConfig != null) {
                        data.writeInt(1);
                        planConfig.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    data.writeString(name);
                    byte value;
                    if(flag) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    data.writeInt(value);
                    this.remote.transact(15, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = AlertRule.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 14; createTypedArrayList returns null if the service returned null and a
             * new list otherwise.
             */
            @Override
            public final List<AlertRule> fetchAlertRulesForPlan(PlanConfig planConfig) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                List<AlertRule> result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    if(planConfig != null) {
                        data.writeInt(1);
                        planConfig.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.remote.transact(14, data, reply, 0);
                    reply.readException();
                    result = reply.createTypedArrayList(AlertRule.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 45 and rebuilds the typed list of versions.
             */
            @Override
            public final List<AppVersion> fetchAllAppVersions() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                List<AppVersion> result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    this.remote.transact(45, data, reply, 0);
                    reply.readException();
                    result = reply.createTypedArrayList(AppVersion.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 65; createStringArrayList mirrors writeStringList on the service side.
             */
            @Override
            public final List<String> fetchAllDistinctCarrierNames() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                List<String> result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    this.remote.transact(65, data, reply, 0);
                    reply.readException();
                    result = reply.createStringArrayList();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 4 and rebuilds the typed list of plan configs.
             */
            @Override
            public final List<PlanConfig> fetchAllPlans() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                List<PlanConfig> result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                    result = reply.createTypedArrayList(PlanConfig.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 60: the flag int first, then the filter marker and filter.
             */
            @Override
            public final List<AvailablePlan> fetchAllRecommendedPlansWithoutDetails(boolean flag, RecommendedPlanFilter filter) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                List<AvailablePlan> result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    byte value;
                    if(flag) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    data.writeInt(value);
                    if(filter != null) {
                        data.writeInt(1);
                        filter.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.remote.transact(60, data, reply, 0);
                    reply.readException();
                    result = reply.createTypedArrayList(AvailablePlan.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 33 and rebuilds the typed list of devices.
             */
            @Override
            public final List<SharedPlanDevice> fetchAllSharedPlanDevices() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                List<SharedPlanDevice> result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    this.remote.transact(33, data, reply, 0);
                    reply.readException();
                    result = reply.createTypedArrayList(SharedPlanDevice.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 40 with the three longs in parameter order.
             */
            @Override
            public final int fetchAppOpenCountsForUid(long uid, long start, long end) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    data.writeLong(uid);
                    data.writeLong(start);
                    data.writeLong(end);
                    this.remote.transact(40, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 66 and returns the raw int.
             */
            @Override
            public final int fetchAvailablePlanCount() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    this.remote.transact(66, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 63 and rebuilds the typed list of regions.
             */
            @Override
            public final List<AvailableRegion> fetchAvailableRegions() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                List<AvailableRegion> result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    this.remote.transact(63, data, reply, 0);
                    reply.readException();
                    result = reply.createTypedArrayList(AvailableRegion.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 86; the enum is rebuilt through its CREATOR only when the marker is
             * nonzero.
             */
            @Override
            public final GateStateEnum fetchDataBufferGateState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                GateStateEnum result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    this.remote.transact(86, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = GateStateEnum.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 83 and rebuilds the typed list of milestone items.
             */
            @Override
            public final List<CheckInMilestoneItem> fetchDataBufferOrderedCheckInMilestones() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                List<CheckInMilestoneItem> result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    this.remote.transact(83, data, reply, 0);
                    reply.readException();
                    result = reply.createTypedArrayList(CheckInMilestoneItem.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 82 and rebuilds the typed list of store items.
             */
            @Override
            public final List<StoreItem> fetchDataBufferOrderedStoreItems() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                List<StoreItem> result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    this.remote.transact(82, data, reply, 0);
                    reply.readException();
                    result = reply.createTypedArrayList(StoreItem.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 70 and returns the raw int.
             */
            @Override
            public final int fetchDaysBeforePlanMatcherReady() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    this.remote.transact(70, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 64; returns null when the reply marker is 0.
             */
            @Override
            public final AvailableRegion fetchDefaultRegion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                AvailableRegion result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    this.remote.transact(64, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = AvailableRegion.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 43; writeTypedList is called without a separate marker because it encodes
             * null itself.
             */
            @Override
            public final long fetchEarliestLocationUsageDate(List<PlanConfig> planConfigs) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                long result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    data.writeTypedList(planConfigs);
                    this.remote.transact(43, data, reply, 0);
                    reply.readException();
                    result = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 42: the typed list, then the category marker and category.
             */
            @Override
            public final long fetchEarliestUsageDate(List<PlanConfig> planConfigs, UsageCategoryEnum category) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                long result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    data.writeTypedList(planConfigs);
                    if(category != null) {
                        data.writeInt(1);
                        category.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.remote.transact(42, data, reply, 0);
                    reply.readException();
                    result = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 77 and maps the reply int to a boolean.
             */
            @Override
            public final boolean fetchIsDataBufferCheckInRequestInProgress() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    this.remote.transact(77, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 79 and maps the reply int to a boolean.
             */
            @Override
            public final boolean fetchIsDataBufferCollectBonusRequestInProgress() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    this.remote.transact(79, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 78 and maps the reply int to a boolean.
             */
            @Override
            public final boolean fetchIsDataBufferCollectMilestoneRequestInProgress() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    this.remote.transact(78, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 76 and maps the reply int to a boolean.
             */
            @Override
            public final boolean fetchIsDataBufferRedeemRequestInProgress() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    this.remote.transact(76, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 75 and maps the reply int to a boolean.
             */
            @Override
            public final boolean fetchIsDataBufferRegisterRequestInProgress() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    this.remote.transact(75, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 80 and maps the reply int to a boolean.
             */
            @Override
            public final boolean fetchIsDataBufferSyncInProgress() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    this.remote.transact(80, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 71 and maps the reply int to a boolean.
             */
            @Override
            public final boolean fetchIsOrderingReady() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    this.remote.transact(71, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 72 and maps the reply int to a boolean.
             */
            @Override
            public final boolean fetchIsPlanPriceUpdateReady() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    this.remote.transact(72, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 67: config marker and config, then category marker and category; returns
             * the reply long.
             */
            @Override
            public final long fetchMonthlyAverageUsage(PlanConfig planConfig, UsageCategoryEnum category) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                long result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    if(planConfig != null) {
                        data.writeInt(1);
                        planConfig.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    if(category != null) {
                        data.writeInt(1);
                        category.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.remote.transact(67, data, reply, 0);
                    reply.readException();
                    result = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 5 with the enum behind a marker and rebuilds the typed list.
             */
            @Override
            public final List<PlanConfig> fetchPlanByType(PlanModeTypeEnum planModeType) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                List<PlanConfig> result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    if(planModeType != null) {
                        data.writeInt(1);
                        planModeType.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.remote.transact(5, data, reply, 0);
                    reply.readException();
                    result = reply.createTypedArrayList(PlanConfig.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 17 with key then default value; the string read from the reply can be
             * null.
             */
            @Override
            public final String fetchPreference(String key, String defaultValue) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                String result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    data.writeString(key);
                    data.writeString(defaultValue);
                    this.remote.transact(17, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 61: start, end, first flag, second flag, then filter marker and filter.
             */
            @Override
            public final List<AvailablePlan> fetchRecommendedPlansInRange(int start, int end, boolean firstFlag, boolean secondFlag, RecommendedPlanFilter filter) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                List<AvailablePlan> result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    data.writeInt(start);
                    data.writeInt(end);
                    // One local holds each flag in turn; it is written right after each
                    // assignment, so reusing it does not mix the two values.
                    int value;
                    if(firstFlag) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    data.writeInt(value);
                    if(secondFlag) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    data.writeInt(value);
                    if(filter != null) {
                        data.writeInt(1);
                        filter.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.remote.transact(61, data, reply, 0);
                    reply.readException();
                    result = reply.createTypedArrayList(AvailablePlan.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 36 as marker plus shared config, name, then flag.
             */
            @Override
            public final SharedPlanAlertRule fetchSharedPlanAlertRuleForSharedPlanByName(SharedPlanPlanConfig sharedPlanConfig, String name, boolean flag) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                SharedPlanAlertRule result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    if(sharedPlanConfig != null) {
                        data.writeInt(1);
                        sharedPlanConfig.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    data.writeString(name);
                    byte value;
                    if(flag) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    data.writeInt(value);
                    this.remote.transact(36, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = SharedPlanAlertRule.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 35 and rebuilds the typed list of shared-plan rules.
             */
            @Override
            public final List<SharedPlanAlertRule> fetchSharedPlanAlertRulesForSharedPlan(SharedPlanPlanConfig sharedPlanConfig) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                List<SharedPlanAlertRule> result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    if(sharedPlanConfig != null) {
                        data.writeInt(1);
                        sharedPlanConfig.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.remote.transact(35, data, reply, 0);
                    reply.readException();
                    result = reply.createTypedArrayList(SharedPlanAlertRule.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 29 with the enum behind a marker; returns null when the reply marker is
             * 0.
             */
            @Override
            public final SharedPlanPlanConfig fetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum planModeType) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                SharedPlanPlanConfig result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    if(planModeType != null) {
                        data.writeInt(1);
                        planModeType.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.remote.transact(29, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = SharedPlanPlanConfig.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 31 with only the token; returns null when the reply marker is 0.
             */
            @Override
            public final SharedPlanDevice fetchSharedPlanDevice() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                SharedPlanDevice result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    this.remote.transact(31, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = SharedPlanDevice.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 81 and returns the raw int.
             */
            @Override
            public final int fetchTimeUntilCheckIn() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    this.remote.transact(81, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 44: two longs, the typed list, then two marker-guarded enums.
             */
            @Override
            public final long fetchTotalUsage(long startTime, long endTime, List<PlanConfig> planConfigs, UsageCategoryEnum category, UsageFilterEnum filter) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                long result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    data.writeLong(startTime);
                    data.writeLong(endTime);
                    data.writeTypedList(planConfigs);
                    if(category != null) {
                        data.writeInt(1);
                        category.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    if(filter != null) {
                        data.writeInt(1);
                        filter.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.remote.transact(44, data, reply, 0);
                    reply.readException();
                    result = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 62 with the filter behind a marker and returns the raw int.
             */
            @Override
            public final int fetchUnseenRecommendedPlanCount(RecommendedPlanFilter filter) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    if(filter != null) {
                        data.writeInt(1);
                        filter.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.remote.transact(62, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 46 and rebuilds the typed list of app rules.
             */
            @Override
            public final List<ZeroRatedAppRule> fetchZeroRatedAppRulesForPlanConfig(PlanConfig planConfig) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                List<ZeroRatedAppRule> result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    if(planConfig != null) {
                        data.writeInt(1);
                        planConfig.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.remote.transact(46, data, reply, 0);
                    reply.readException();
                    result = reply.createTypedArrayList(ZeroRatedAppRule.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 48 and rebuilds the typed list of time slots.
             */
            @Override
            public final List<ZeroRatedTimeSlot> fetchZeroRatedTimeSlotsForPlanConfig(PlanConfig planConfig) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                List<ZeroRatedTimeSlot> result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    if(planConfig != null) {
                        data.writeInt(1);
                        planConfig.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.remote.transact(48, data, reply, 0);
                    reply.readException();
                    result = reply.createTypedArrayList(ZeroRatedTimeSlot.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 39 with only the token.
             */
            @Override
            public final void forceUpdateWidgets() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    this.remote.transact(39, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 38 and maps the reply int to a boolean.
             */
            @Override
            public final boolean getIsSharedPlanActive() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    this.remote.transact(38, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 59 and maps the reply int to a boolean.
             */
            @Override
            public final boolean getRemoteRequestComplete() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    this.remote.transact(59, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 23 and maps the reply int to a boolean.
             */
            @Override
            public final boolean getReportingEnabled() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    this.remote.transact(23, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 51 and maps the reply int to a boolean.
             */
            @Override
            public final boolean isPhoneInRoamingOnly() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    this.remote.transact(51, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 85 with the id as an int.
             */
            @Override
            public final boolean isSurveyCompleted(int surveyId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    data.writeInt(surveyId);
                    this.remote.transact(85, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 74 with the callback's binder.
             */
            @Override
            public final void registerDataBufferListener(ICallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    IBinder binder;
                    // A null callback is sent as a null binder instead of calling asBinder on
                    // null.
                    if(callback != null) {
                        binder = callback.asBinder();
                    } else {
                        binder = null;
                    }

                    data.writeStrongBinder(binder);
                    this.remote.transact(74, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            /**
             * Sends code 27 with the listener's binder, or a null binder for a null listener.
             */
            @Override
            public final void registerEventListener(IEngineEventListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    IBinder binder;
                    if(listener != null) {
                        binder = listener.asBinder();
                    } else {
                        binder = null;
                    }

                    data.writeStrongBinder(binder);
                    this.remote.transact(27, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            /**
             * Sends code 73 with the callback's binder, or a null binder for a null callback.
             */
            @Override
            public final void registerPlanMatcherListener(ICallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    IBinder binder;
                    if(callback != null) {
                        binder = callback.asBinder();
                    } else {
                        binder = null;
                    }

                    data.writeStrongBinder(binder);
                    this.remote.transact(73, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            /**
             * Sends code 10 with a marker and the rule.
             */
            @Override
            public final boolean removeAlertRuleFromPlan(AlertRule alertRule) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    if(alertRule != null) {
                        data.writeInt(1);
                        alertRule.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.remote.transact(10, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 7; the returned config is a new object rebuilt from the reply, not the
             * argument.
             */
            @Override
            public final PlanConfig resetPlan(PlanConfig planConfig) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                PlanConfig result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    if(planConfig != null) {
                        data.writeInt(1);
                        planConfig.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.remote.transact(7, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = PlanConfig.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 57 and maps the reply int to a boolean.
             */
            @Override
            public final boolean resetSharedPlanConfig() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    this.remote.transact(57, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 41: reason marker and reason, then the flag.
             */
            @Override
            public final void sendCheckInWithReason(CheckInReasonEnum reason, boolean flag) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    if(reason != null) {
                        data.writeInt(1);
                        reason.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    byte value;
                    if(flag) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    data.writeInt(value);
                    this.remote.transact(41, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            /**
             * Sends code 25 with the flag.
             */
            @Override
            public final void setLocationMonitoringEnabled(boolean enabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    byte value;
                    if(enabled) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    data.writeInt(value);
                    this.remote.transact(25, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            /**
             * Sends code 26: component marker and component, then the flag.
             */
            @Override
            public final void setPersistentNotificationState(PersistentNotificationComponentEnum component, boolean enabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    if(component != null) {
                        data.writeInt(1);
                        component.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    byte value;
                    if(enabled) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    data.writeInt(value);
                    this.remote.transact(26, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            /**
             * Sends code 24 with the flag.
             */
            @Override
            public final void setReportingEnabled(boolean enabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    byte value;
                    if(enabled) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    data.writeInt(value);
                    this.remote.transact(24, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            /**
             * Sends code 28 with the listener's binder, encoded as in registerEventListener.
             */
            @Override
            public final void unregisterEventListener(IEngineEventListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    IBinder binder;
                    if(listener != null) {
                        binder = listener.asBinder();
                    } else {
                        binder = null;
                    }

                    data.writeStrongBinder(binder);
                    this.remote.transact(28, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            /**
             * Sends code 11 with a marker and the rule.
             */
            @Override
            public final boolean updateAlertRuleForPlan(AlertRule alertRule) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    if(alertRule != null) {
                        data.writeInt(1);
                        alertRule.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.remote.transact(11, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 69 with only the token.
             */
            @Override
            public final void updateAvailablePlanOrder() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    this.remote.transact(69, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 68 with only the token.
             */
            @Override
            public final void updateLastSeenAvailablePlanOrder() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    this.remote.transact(68, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends code 6 with a marker and the config.
             */
            @Override
            public final boolean updatePlan(PlanConfig planConfig) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    if(planConfig != null) {
                        data.writeInt(1);
                        planConfig.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.remote.transact(6, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 18 with key then value.
             */
            @Override
            public final boolean updatePreference(String key, String value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    data.writeString(key);
                    data.writeString(value);
                    this.remote.transact(18, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 34 with a marker and the rule.
             */
            @Override
            public final boolean updateSharedPlanAlertRuleForSharedPlan(SharedPlanAlertRule alertRule) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    if(alertRule != null) {
                        data.writeInt(1);
                        alertRule.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.remote.transact(34, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 52 with the two longs in parameter order.
             */
            @Override
            public final boolean updateSharedPlanAllocations(long firstAllocation, long secondAllocation) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    data.writeLong(firstAllocation);
                    data.writeLong(secondAllocation);
                    this.remote.transact(52, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 30 with a marker and the shared config.
             */
            @Override
            public final boolean updateSharedPlanConfig(SharedPlanPlanConfig sharedPlanConfig) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    if(sharedPlanConfig != null) {
                        data.writeInt(1);
                        sharedPlanConfig.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.remote.transact(30, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 32 with the name as a string.
             */
            @Override
            public final boolean updateSharedPlanDeviceAndUserDisplayName(String displayName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    data.writeString(displayName);
                    this.remote.transact(32, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 37 with a marker and the alert.
             */
            @Override
            public final boolean updateSharedPlanTriggeredAlert(SharedPlanTriggeredAlert alert) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    if(alert != null) {
                        data.writeInt(1);
                        alert.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.remote.transact(37, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends code 16 with a marker and the alert.
             */
            @Override
            public final boolean updateTriggeredAlert(TriggeredAlert alert) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("com.velnovel.android.da.common.sdk.ISyncService");
                    if(alert != null) {
                        data.writeInt(1);
                        alert.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.remote.transact(16, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }
        }
    }
}
