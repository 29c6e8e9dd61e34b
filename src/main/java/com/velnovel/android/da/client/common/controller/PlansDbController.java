/*
 * Connects plan screens to the data assistant's sync and async services through the
 * IDataManagerServiceActivity interface, and reports results to a PlanRequestCallbacks listener.
 * Sync methods call DataAssistantApplication.getSyncService() and mostly fall back to false, null,
 * 0 or an empty list on RemoteException. Async methods call getAsyncService() with
 * Callback.getInstance(), and the on... methods here handle the responses. A total-usage request
 * starts in requestTotalUsage, which records its guid and config in pendingUsageRequests, and ends
 * in completeUsageRequest, reached from onFetchedTotalUsage or onSharedPlanResponse.
 * checkIsConnectedToEngine and onCheckedDatabaseConnection call each other until a sync database
 * check succeeds and connectedToEngine is set. Many interface members are stubs that return fixed
 * values.
 */
package com.velnovel.android.da.client.common.controller;

import android.os.IBinder;
import android.os.RemoteException;

import com.velnovel.android.da.client.common.application.DataAssistantApplication;
import com.velnovel.android.da.client.common.interfaces.PlanRequestCallbacks;
import com.velnovel.android.da.common.util.PeriodBoundary;
import com.velnovel.android.da.common.util.ErrorReporter;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.AppUtil;
import com.velnovel.android.da.common.sdk.ICallback;
import com.velnovel.android.da.common.sdk.IEngineEventListener;
import com.velnovel.android.da.common.sdk.entities.AlertRule;
import com.velnovel.android.da.common.sdk.entities.AppOperationStates;
import com.velnovel.android.da.common.sdk.entities.AppVersion;
import com.velnovel.android.da.common.sdk.entities.AutomationTaskEnum;
import com.velnovel.android.da.common.sdk.entities.AvailablePlan;
import com.velnovel.android.da.common.sdk.entities.AvailableRegion;
import com.velnovel.android.da.common.sdk.entities.CheckInReasonEnum;
import com.velnovel.android.da.common.sdk.entities.CompletedSurvey;
import com.velnovel.android.da.common.sdk.entities.GeoRegion;
import com.velnovel.android.da.common.sdk.entities.ImportExportResponse;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.MdmDate;
import com.velnovel.android.da.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.da.common.sdk.entities.PersistentNotificationComponentEnum;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanMatcherResponse;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.RecommendedPlanFilter;
import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanAlertRule;
import com.velnovel.android.da.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.da.common.sdk.entities.SharedPlanGroup;
import com.velnovel.android.da.common.sdk.entities.SharedPlanPinRequestTypeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.da.common.sdk.entities.SharedPlanRequestTypeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanResponse;
import com.velnovel.android.da.common.sdk.entities.SharedPlanTriggeredAlert;
import com.velnovel.android.da.common.sdk.entities.SharedPlanUser;
import com.velnovel.android.da.common.sdk.entities.TimestampResponse;
import com.velnovel.android.da.common.sdk.entities.TriggeredAlert;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.da.common.sdk.entities.UsageResponse;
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
import com.velnovel.android.da.common.sdk.implementation.AsyncHandler;
import com.velnovel.android.da.common.sdk.implementation.Callback;
import com.velnovel.android.da.common.sdk.interfaces.IDataManagerServiceActivity;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides IDataManagerServiceActivity to query local and remote data.
 */
public final class PlansDbController implements IDataManagerServiceActivity {
    /**
     * Package-private and never assigned in this class, so it must be set from outside before
     * loadCurrentPlanConfig runs. A null value is passed straight through to the service lookups.
     */
    PlanModeTypeEnum activePlanModeType;
    /**
     * Set only by the constructor and may be null. Every notification here checks it for null
     * first, so a controller built with null still issues service calls but reports nothing.
     */
    private PlanRequestCallbacks listener;
    /**
     * Maps the guid of each outstanding total-usage request to the config it was issued for.
     * requestTotalUsage adds entries and completeUsageRequest removes them. A request that fails,
     * or never gets a response, keeps its entry. This is a plain HashMap with no locking in this
     * class.
     */
    public Map<String, IPlanConfig> pendingUsageRequests;
    /**
     * Volatile so a true value written on one thread is seen by the others. Only
     * checkIsConnectedToEngine sets it, always to true, and nothing in this class resets it to
     * false.
     */
    public volatile boolean connectedToEngine = false;

    /**
     * The listener may be null, and every callback below then becomes silent. The map starts
     * empty, so no response is treated as pending until requestTotalUsage runs.
     */
    public PlansDbController(PlanRequestCallbacks listener) {
        this.listener = listener;
        this.pendingUsageRequests = new HashMap<String, IPlanConfig>();
    }

    /**
     * Reads activePlanModeType, which must be set before this is called. On the local path, get(0)
     * takes the first plan of that mode. If there is none, or the service call failed (on either
     * path), the listener is not called, since onPlanConfigFetched dereferences the config.
     */
    public final void loadCurrentPlanConfig(boolean isSharedPlan) {
        // The shared path returns whatever the service holds for the mode, or null on
        // RemoteException. The local path goes through firstPlanOfType, which gives null for an
        // empty list. Both nulls end at the check below.
        IPlanConfig config = isSharedPlan ? syncFetchSharedPlanConfigForPlanModeType(activePlanModeType)
                                          : firstPlanOfType(activePlanModeType);
        if (this.listener != null && config != null) {
            this.listener.onPlanConfigFetched(config);
        }
    }

    /**
     * Picks the update path from getIsShared(), so the runtime class must match the flag: a shared
     * config must be a SharedPlanPlanConfig and any other must be a PlanConfig, or the cast throws
     * ClassCastException. config must not be null. The result is the service's boolean, or false
     * when the remote call throws RemoteException.
     */
    public final boolean updatePlanConfig(IPlanConfig config) {
        return config.getIsShared() ? syncUpdateSharedPlanConfig((SharedPlanPlanConfig) config)
                                    : syncUpdatePlan((PlanConfig) config);
    }

    /**
     * Issues one async total-usage request for the current period of config and records its guid.
     * It returns before the usage is known; the total later reaches
     * listener.onTotalCycleUsageFetched through completeUsageRequest. For a shared config, the
     * device count picks between a group-wide request and a request for the local plan of the same
     * mode.
     */
    public final void requestTotalUsage(IPlanConfig config) {
        // Both period bounds are taken from this single instant, so they are clamped against the
        // same moment even if the call runs across a boundary.
        final Date today = new Date();
        final long startPeriod = config.clampToPeriodBoundary(today, PeriodBoundary.StartBoundary, true).getTime();
        final long endPeriod = config.clampToPeriodBoundary(today, PeriodBoundary.EndBoundary, true).getTime();
        String guid;
        if (config.getIsShared()) {
            List<SharedPlanDevice> devices = syncFetchAllSharedPlanDevices();
            // Worked cases: 0 devices goes to the group request, 1 device goes to the local plan,
            // and 3 devices go to the group request. A RemoteException in
            // syncFetchAllSharedPlanDevices yields an empty list and so takes the group path.
            if (devices.size() != 1) {
                // The cast requires getGroup() on a shared config to return a SharedPlanGroup. The
                // group usage response comes back through onSharedPlanResponse under
                // FetchUsageForSharedPlanGroup.
                final SharedPlanGroup group = (SharedPlanGroup) config.getGroup();
                guid = asyncFetchUsageForSharedPlanGroup(group, startPeriod, endPeriod);
            } else {
                // A shared plan with a single device uses the local plan of the same mode
                config = firstPlanOfType(config.getPlanModeType());
                // With no local plan of that mode, nothing is requested and nothing is recorded,
                // so the listener never receives a total for this call.
                if (config == null) {
                    return;
                }
                // The cast is safe here because firstPlanOfType returns a PlanConfig. The list
                // holds exactly that one plan, and the request counts Data usage with
                // NonZeroRatedOnly.
                guid = asyncFetchTotalUsage(startPeriod, endPeriod, Arrays.asList((PlanConfig) config),
                                          UsageCategoryEnum.Data, UsageFilterEnum.NonZeroRatedOnly);
            }
        } else {
            guid = asyncFetchTotalUsage(startPeriod, endPeriod, Arrays.asList((PlanConfig) config),
                    UsageCategoryEnum.Data, UsageFilterEnum.NonZeroRatedOnly);
        }
        // The value stored is the config actually queried: on the single-device path it is the
        // local PlanConfig, not the shared config passed in. The fetch methods return their guid
        // even when the service call threw, so an entry is recorded in that case too.
        pendingUsageRequests.put(guid, config);
    }

    /**
     * Returns the first element of the service's list for the mode, or null when the list is
     * empty. A RemoteException in syncFetchPlanByType produces an empty list and therefore null.
     */
    private PlanConfig firstPlanOfType(PlanModeTypeEnum type) {
        final List<PlanConfig> plans = syncFetchPlanByType(type);
        return plans.isEmpty() ? null : plans.get(0);
    }

    /**
     * Shared end point for total-usage responses. Worked example: requestTotalUsage records guid
     * g1, then a success for g1 with 500 removes g1 and passes 500 to the listener. A second
     * success for g1 is only logged. A failure leaves g1 in the map and notifies no one.
     */
    private void completeUsageRequest(final boolean wasSuccessful, final String guid, final long totalUsage) {
        if (wasSuccessful) {
            // A guid not in the map was either never recorded by requestTotalUsage or was already
            // completed. It is dropped here, so the listener hears about each recorded request at
            // most once.
            if (!pendingUsageRequests.containsKey(guid)) {
                Logger.format("Request [%s] no longer required", new Object[]{guid});
                return;
            }

            // The guid is removed before the listener is called, so a repeated response for the
            // same guid, even one triggered from inside the listener, takes the early return
            // above.
            pendingUsageRequests.remove(guid);
            if (listener != null) {
                listener.onTotalCycleUsageFetched(totalUsage);
            }
        }
    }

    /**
     * Does nothing once connectedToEngine is true. Both services must be bound and AsyncHandler
     * not paused; otherwise neither check runs and the flag stays false. listener.onConnectedToEngine
     * fires only on the call that sets the flag.
     */
    @Override
    public final void checkIsConnectedToEngine() {
        if (!this.connectedToEngine) {
            boolean success = false;
            if (DataAssistantApplication.isSyncServiceBound() &&
                    DataAssistantApplication.isAsyncServiceBound() &&
                    !AsyncHandler.getInstance().getIsPaused()) {
                // The sync check runs first, and only its result can set the flag on this call.
                success = syncCheckDatabaseConnection();

                if (!success) {
                    // When the sync check fails, an async check is fired. Its result arrives at
                    // onCheckedDatabaseConnection, which calls back into this method or retries
                    // the async check.
                    asyncCheckDatabaseConnection();
                }
            }

            if (success) {
                this.connectedToEngine = true;
                if (listener != null) {
                    listener.onConnectedToEngine();
                }
            }
        }
    }

    /**
     * These engine event callbacks, through onSharedPlanUsageUpdated, are empty, so such events
     * change no state here and never reach the listener.
     */
    @Override
    public final void onEngineStateChanged(boolean isRunning) throws RemoteException {
    }

    @Override
    public final void onDatabaseAvailable() throws RemoteException {
    }

    @Override
    public final void onDatabaseMigrationProgress(int progressPercent) throws RemoteException {
    }

    @Override
    public final void onAlertsTriggered() throws RemoteException {
    }

    @Override
    public final void onUsageUpdated() throws RemoteException {
    }

    @Override
    public final void onConfigurationChanged() throws RemoteException {
    }

    @Override
    public final void onSharedPlanUsageUpdated(ServerResponseCodeEnum responseCode) throws RemoteException {
    }

    /**
     * Ok reports SendGroupSyncRequest as succeeded, every other code as failed. responseCode
     * must not be null, because equals is called on it.
     */
    @Override
    public final void onSharedPlanGroupDetailsUpdated(ServerResponseCodeEnum responseCode) throws RemoteException {
        if (listener != null) {
            if (responseCode.equals(ServerResponseCodeEnum.Ok)) {
                listener.onSharedPlanRequestSucceeded(SharedPlanRequestTypeEnum.SendGroupSyncRequest);
            } else {
                listener.onSharedPlanRequestFailed(SharedPlanRequestTypeEnum.SendGroupSyncRequest);
            }
        }
    }

    @Override
    public final void onLocationSettingsChanged(boolean locationEnabled) throws RemoteException {
    }

    @Override
    public final void onAppOpsModeChanged(AppOperationStates modeStateAppOps) throws RemoteException {
    }

    /**
     * Forwards the task unchanged to the listener, if there is one. onDebugGenerateDataComplete,
     * further down, does not forward.
     */
    @Override
    public final void onAutomationHelper(AutomationTaskEnum automationTask)  throws RemoteException {
        if (listener != null) {
            listener.onAutomationTask(automationTask);
        }
    }

    @Override
    public final IBinder asBinder() {
        // Returns no binder, so this object is not exposed through Binder by this method.
        return null;
    }

    @Override
    public final boolean syncCheckIfDataIsEnabled() {
        // Always reports data as disabled without asking the service.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String syncFetchPreference(String preferenceName, String defaultValue) {
        // Seeding with the caller's default means that either caught exception returns
        // defaultValue.
        String preferenceValue = defaultValue;
        try {
            preferenceValue = DataAssistantApplication.getSyncService().fetchPreference(preferenceName, defaultValue);
        } catch (RemoteException e) {
            Logger.error("PlansDbController", "Failed to communicate with service");
        } catch (NullPointerException e) {
            // Of the methods here, only this one catches NullPointerException from the service
            // call. The others catch only RemoteException, so a null service there would throw to
            // the caller.
            ErrorReporter.logError(e, "getSyncService() returned null");
        }
        return preferenceValue;
    }

    @Override
    public final boolean syncUpdatePreference(String preferenceName, String preferenceValue) {
        // Stays false if the remote call throws, so callers cannot tell a refused update from a
        // communication failure.
        boolean success = false;
        try {
            success = DataAssistantApplication.getSyncService().updatePreference(preferenceName, preferenceValue);
        } catch (RemoteException e) {
            // An error occurred while updating preference, success will be false.
        }
        return success;
    }

    @Override
    public final void syncAcceptTermsOfService(boolean packageNeedsInstall) {
        //no-op but required by the interface
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean syncGetReportingEnabled() {
        boolean enabled = false;
        try {
            // The service's answer is returned as is. RemoteException leaves the false default.
            enabled = DataAssistantApplication.getSyncService().getReportingEnabled();
        } catch (RemoteException e) {
            // An error occurred while getting the reporting enabled status, so return the default (false)
        }
        return enabled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void syncSetReportingEnabled(boolean enabled) {
        try {
            // A RemoteException is swallowed, and the caller gets no sign that the setting was not
            // applied.
            DataAssistantApplication.getSyncService().setReportingEnabled(enabled);
        } catch (RemoteException e) {
            // An error occurred while updating reporting enabled status.
        }
    }

    @Override
    public final void syncSetLocationMonitoringEnabled(boolean enabled) {
        //no-op
    }

    @Override
    public final void syncSetPersistentNotificationState(PersistentNotificationComponentEnum component, boolean enabled) {
        //no-op
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final SharedPlanPlanConfig syncFetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum planModeType) {
        SharedPlanPlanConfig config = null;
        try {
            // Null on RemoteException. loadCurrentPlanConfig relies on this null to skip
            // onPlanConfigFetched.
            config = DataAssistantApplication.getSyncService().fetchSharedPlanConfigForPlanModeType(planModeType);
        } catch (RemoteException e) {
            Logger.error("PlansDbController", "Failed to communicate with service");
        }
        return config;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean syncUpdateSharedPlanConfig(SharedPlanPlanConfig config) {
        boolean success = false;
        try {
            // The service's result is returned directly. updatePlanConfig uses this method for
            // shared configs.
            success = DataAssistantApplication.getSyncService().updateSharedPlanConfig(config);
        } catch (RemoteException e) {
            // An error occurred while updating shared plan config, success will be false.
        }
        return success;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final SharedPlanDevice syncFetchSharedPlanDevice() {
        SharedPlanDevice device = null;
        try {
            // Null when the remote call throws, and nothing is logged on that path.
            device = DataAssistantApplication.getSyncService().fetchSharedPlanDevice();
        } catch (RemoteException e) {
            // An error occurred while retrieving shared plan device.
        }
        return device;
    }

    @Override
    public final boolean syncUpdateSharedPlanDeviceAndUserDisplayName(String displayName) {
        boolean success = false;
        try {
            success = DataAssistantApplication.getSyncService().updateSharedPlanDeviceAndUserDisplayName(displayName);
        } catch (RemoteException e) {
            // An error occurred while updating shared plan device / user display name.
        }
        return success;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final List<SharedPlanDevice> syncFetchAllSharedPlanDevices() {
        List<SharedPlanDevice> sharedPlanDevices;
        try {
            // Replacing a failed fetch with an empty list gives requestTotalUsage a size of 0
            // rather than a null, which sends it down the group path.
            sharedPlanDevices = DataAssistantApplication.getSyncService().fetchAllSharedPlanDevices();
        } catch (RemoteException e) {
            // An error occurred while retrieving all shared-plan devices.
            sharedPlanDevices = new ArrayList<SharedPlanDevice>();
        }
        return sharedPlanDevices;
    }

    /**
     * Shared-plan alert methods through syncUpdateSharedPlanTriggeredAlert are stubs: updates
     * report false and fetches return null without contacting the service.
     */
    @Override
    public final boolean syncUpdateSharedPlanAlertRuleForSharedPlan(SharedPlanAlertRule alert) {
        return false;
    }

    @Override
    public final List<SharedPlanAlertRule> syncFetchSharedPlanAlertRulesForSharedPlan(SharedPlanPlanConfig plan) {
        return null;
    }

    @Override
    public final SharedPlanAlertRule syncFetchSharedPlanAlertRuleForSharedPlanByName(SharedPlanPlanConfig plan, String alertName, boolean expand) {
        return null;
    }

    @Override
    public final boolean syncUpdateSharedPlanTriggeredAlert(SharedPlanTriggeredAlert alert) {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean syncGetIsSharedPlanActive() {
        boolean isActive = false;
        try {
            // A RemoteException is logged and the method reports the shared plan as inactive.
            isActive = DataAssistantApplication.getSyncService().getIsSharedPlanActive();
        } catch (RemoteException e) {
            // An error occurred while getting shared plan status, so return the default value (false).
            Logger.error("PlansDbController", "Failed to communicate with service");
        }
        return isActive;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean syncResetSharedPlanConfig() {
        boolean success = false;
        try {
            // Returns the service's boolean, or false after logging the exception with its stack.
            success = DataAssistantApplication.getSyncService().resetSharedPlanConfig();
        } catch (RemoteException e) {
            Logger.errorWithException("PlansDbController", "Failed to communicate with service", e);
        }
        return success;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final SharedPlanPlanConfig syncClearSharedPlanConfig() {
        SharedPlanPlanConfig config = null;
        try {
            // Returns the config the service gives back, or null when the call throws.
            config = DataAssistantApplication.getSyncService().clearSharedPlanConfig();
        } catch (RemoteException e) {
            Logger.errorWithException("PlansDbController", "Failed to communicate with service", e);
        }
        return config;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean syncGetRemoteRequestComplete() {
        boolean returnValue = false;

        try {
            // False on RemoteException, so a failed query looks the same as an unfinished request.
            returnValue = DataAssistantApplication.getSyncService().getRemoteRequestComplete();
        } catch (RemoteException e) {
            // An error occurred while getting remote request status, so return the default (false)
        }

        return returnValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void syncForceUpdateWidgets() {
        //no-op
    }

    @Override
    public final int syncFetchAppOpenCountsForUid(long validationRevision, long startPeriod, long endPeriod) {
        // Always 0, without asking the service.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void syncSendCheckInWithReason(CheckInReasonEnum reason) {
        // Convenience overload that sends the check-in with retry set to false.
        syncSendCheckInWithReason(reason, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void syncSendCheckInWithReason(CheckInReasonEnum reason, boolean retry) {
        try {
            // A failed check-in is swallowed, and the caller has no return value to check.
            DataAssistantApplication.getSyncService().sendCheckInWithReason(reason, retry);
        } catch (RemoteException e) {
            // An error occurred while sending check-in with given reason.
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final List<AppVersion> syncFetchAllAppVersions() {
        // App-version and zero-rated methods through syncCreateOrUpdateZeroRatedTimeSlot return
        // null, false or 0 without asking the service.
        return null;
    }

    @Override
    public final List<ZeroRatedAppRule> syncFetchZeroRatedAppRulesForPlanConfig(PlanConfig arg0) {
        return null;
    }

    @Override
    public final boolean syncCreateOrUpdateZeroRatedAppRule(ZeroRatedAppRule arg0, boolean arg1) {
        return false;
    }

    @Override
    public final List<ZeroRatedTimeSlot> syncFetchZeroRatedTimeSlotsForPlanConfig(PlanConfig arg0) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int syncCreateZeroRatedTimeSlot(ZeroRatedTimeSlot arg0) {
        return 0;
    }

    @Override
    public final boolean syncCreateOrUpdateZeroRatedTimeSlot(ZeroRatedTimeSlot arg0, boolean arg1) {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean syncIsPhoneInRoamingOnly() {
        boolean result = false;
        try {
            // Defaults to not roaming if the remote call throws.
            result = DataAssistantApplication.getSyncService().isPhoneInRoamingOnly();
        } catch (RemoteException e) {
            // An error occurred while checking the roaming state, so return the default (false)
        }
        return result;
    }

    @Override
    public final boolean updateSharedPlanAllocations(long sharedPlanConfigId, long maximumLimit) {
        boolean success = false;
        try {
            // Both values go to the service unchanged. False if the call throws.
            success = DataAssistantApplication.getSyncService().updateSharedPlanAllocations(sharedPlanConfigId, maximumLimit);
        } catch (RemoteException e) {
            // An error occurred while updating shared plan config allocations, success will be false.
        }
        return success;
    }

    @Override
    public final void asyncExportDatabase(String exportFileGuid) {
        //no-op
    }

    @Override
    public final void asyncImportDatabase(String importFileGuid, long importFileHash) {
        //no-op
    }

    @Override
    public final void asyncSendGenericSyncRequest() {
        // Convenience overload that sends the sync with signInRequest false.
        asyncSendGenericSyncRequest(false);
    }

    @Override
    public final void asyncSendGenericSyncRequest(boolean signInRequest) {
        try {
            DataAssistantApplication.getAsyncService().sendGenericSyncRequest(signInRequest);
        } catch (RemoteException e) {
            // An error occurred while sending generic sync request.
        }
    }

    @Override
    public final void asyncSendGroupSyncRequest() {
        //no-op
    }

    @Override
    public final void asyncSendGroupFetchRequestWithPin(String pin) {
        try {
            // The result is forwarded to the listener when onSharedPlanResponse receives a
            // SendGroupFetchRequestWithPin response.
            DataAssistantApplication.getAsyncService().sendGroupFetchRequestWithPin("", pin, Callback.getInstance());
        } catch (RemoteException e) {
            // An error occurred while sending group fetch request with pin.
        }
    }

    @Override
    public final void asyncSendGroupFetchServerIdOnlyRequestWithPin(String pin) {
        //no-op
    }

    @Override
    public final void asyncSendGroupUpdateRequest(String sharedPlanGroupServerId, String pin, SharedPlanPlanConfig planConfig,
                                            boolean replaceAllOldAlerts, List<SharedPlanDevice> devices, boolean includedDisabledAlertRules) {
        // Forwards to the five-argument overload, and includedDisabledAlertRules is dropped.
        asyncSendGroupUpdateRequest(sharedPlanGroupServerId, pin, planConfig, replaceAllOldAlerts, devices);
    }

    @Override
    public final void asyncSendGroupUpdateRequest(String sharedPlanGroupServerId, String pin, SharedPlanPlanConfig planConfig,
                                            boolean replaceAllOldAlerts, List<SharedPlanDevice> devices) {
        try {
            // Success or failure reaches the listener through onSharedPlanResponse under
            // SendGroupUpdateRequest.
            DataAssistantApplication.getAsyncService().sendGroupUpdateRequest(sharedPlanGroupServerId, pin, planConfig, replaceAllOldAlerts, devices, Callback.getInstance());
        } catch (RemoteException e) {
            Logger.errorWithException("PlansDbController", "Failed to communicate with service", e);
        }
    }

    @Override
    public final void asyncSendGroupUpdateRequest(String sharedPlanGroupServerId, String pin, SharedPlanPlanConfig planConfig,
                                            boolean replaceAllOldAlerts, boolean changesOnly) {
        try {
            // This variant sends no device list. It calls a separate service method and passes
            // changesOnly in its place.
            DataAssistantApplication.getAsyncService().sendGroupUpdateRequestWithLocalDevices(sharedPlanGroupServerId, pin, planConfig, replaceAllOldAlerts, changesOnly, Callback.getInstance());
        } catch (RemoteException e) {
            Logger.errorWithException("PlansDbController", "Failed to communicate with service", e);
        }
    }

    @Override
    public final void asyncSendGroupDeleteRequest(String pin) {
        //no-op
    }

    @Override
    public final void asyncSendGroupCreateRequest(String pin) {
        try {
            // The result reaches the listener through onSharedPlanResponse under
            // SendGroupCreateRequest.
            DataAssistantApplication.getAsyncService().sendGroupCreateRequest(pin, Callback.getInstance());
        } catch (RemoteException e) {
            Logger.error("PlansDbController", "Failed to communicate with service");
        }
    }

    @Override
    public final void asyncSendGroupPinUpdateRequest(String pin, SharedPlanPinRequestTypeEnum pinRequestType) {
        //no-op
    }

    @Override
    public final void asyncSendGroupJoinRequest() {
        //no-op
    }

    @Override
    public final void asyncSendDeviceRegisterRequest() {
        //no-op
    }

    @Override
    public final void asyncSendDeviceDeletionRequest(String pin, SharedPlanDevice device) {
        try {
            // The result reaches the listener through onSharedPlanResponse under
            // SendDeviceDeletionRequest. A RemoteException here is swallowed without logging.
            DataAssistantApplication.getAsyncService().sendDeviceDeletionRequest(pin, device, Callback.getInstance());
        } catch (RemoteException e) {
            // An error occurred while sending device deletion request.
        }
    }

    @Override
    public final void asyncSendCombinedJoinAndRegisterRequest() {
        try {
            // The result reaches the listener through onSharedPlanResponse under
            // SendCombinedJoinAndRegisterRequest.
            DataAssistantApplication.getAsyncService().sendCombinedJoinAndRegisterRequest(Callback.getInstance());
        } catch (RemoteException e) {
            Logger.error("PlansDbController", "Failed to communicate with service");
        }
    }

    @Override
    public final void asyncSendGroupLeaveRequest(String pin) {
        try {
            // onSharedPlanResponse has no case for a leave request, so the outcome of this call is
            // not forwarded to the listener by that method.
            DataAssistantApplication.getAsyncService().sendGroupLeaveRequest(pin, Callback.getInstance());
        } catch (RemoteException e) {
            // An error occurred while sending group leave request.
        }
    }

    @Override
    public final void asyncSendStatsFetchRequest(long startPeriod, long endPeriod) {
        //no-op
    }

    @Override
    public final void asyncSendStatsDetailFetchRequest(SharedPlanDevice device, long startPeriod, long endPeriod) {
        //no-op
    }

    @Override
    public final void asyncSendStatsReportRequest() {
        try {
            // The result reaches the listener through onSharedPlanResponse under
            // SendStatsReportRequest.
            DataAssistantApplication.getAsyncService().sendStatsReportRequest(Callback.getInstance());
        } catch (RemoteException e) {
            Logger.errorWithException("PlansDbController", "Failed to communicate with service", e);
        }
    }

    /**
     * Returns null and issues no request, so no guid exists for a caller to track.
     */
    @Override
    public final String asyncFetchUsageForSharedPlanUser(SharedPlanUser user, long startDate, long endDate) {
        return null;
    }

    @Override
    public final String asyncFetchUsageForSharedPlanDevice(SharedPlanDevice localDevice, long startDate, long endDate) {
        return null;
    }

    @Override
    public final String asyncFetchUsageForSharedPlanGroup(SharedPlanGroup group, long startDate, long endDate) {
        // The guid is made before the call so it can travel with the request and come back in the
        // response. It is returned even when the call throws, and requestTotalUsage then records
        // it anyway.
        final String guid = AppUtil.randomUuid();
        try {
            DataAssistantApplication.getAsyncService().fetchUsageForSharedPlanGroup(guid, group, startDate, endDate, Callback.getInstance());
        } catch (RemoteException e) {
            // An error occurred while fetching usage for shared plan group.
            Logger.error("PlansDbController", "Failed to communicate with service");
        }
        return guid;
    }

    @Override
    public final void asyncFetchAllSharedPlanTriggeredAlerts() {
        //no-op
    }

    @Override
    public final void asyncFetchDatabaseExtract(long databaseExtractHash, long startTime) {
        //no-op
    }

    @Override
    public final void asyncFetchDebugPackage(long debugPackageHash, long startTime) {
        //no-op
    }

    @Override
    public final void onExportedDatabase(ImportExportResponse exportResponse) {
        //no-op
    }

    @Override
    public final void onImportedDatabase(ImportExportResponse importResponse) {
        //no-op
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onSharedPlanResponse(SharedPlanResponse sharedPlanResponse) {
        // The request type must not be null, since a switch on a null enum throws
        // NullPointerException. Types without a case fall through and are ignored.
        switch (sharedPlanResponse.getRequestType()) {
            case SendGroupUpdateRequest:
            case SendGroupCreateRequest:
            case SendDeviceDeletionRequest:
            case SendGroupFetchRequestWithPin:
            case SendCombinedJoinAndRegisterRequest:
            case SendStatsReportRequest:
                // The six group and device request types share this branch. The response's success
                // flag alone decides which listener method receives the type.
                if (listener != null) {
                final SharedPlanRequestTypeEnum requestType = sharedPlanResponse.getRequestType();
                    if (sharedPlanResponse.getWasSuccessful()) {
                        this.listener.onSharedPlanRequestSucceeded(requestType);
                    } else {
                        this.listener.onSharedPlanRequestFailed(requestType);
                    }
                }
            break;
            case FetchUsageForSharedPlanGroup:
                // Group usage reuses the guid bookkeeping from requestTotalUsage. An unsuccessful
                // response reaches completeUsageRequest with false and leaves its guid in the map.
                completeUsageRequest(sharedPlanResponse.getWasSuccessful(),
                                     sharedPlanResponse.getGuid(), sharedPlanResponse.getUsage());
            break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onFetchedDatabaseExtract(String databaseExtractGuid) {
        //no-op
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onFetchedDebugPackage(String debugPackageGuid) {
        //no-op
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onPlanMatcherResponse(PlanMatcherResponse response) {
        //no-op
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean syncCheckDatabaseConnection() {
        boolean isConnected = false;
        try {
            // checkIsConnectedToEngine calls this on every attempt. A RemoteException counts as
            // not connected and triggers the async retry there.
            isConnected = DataAssistantApplication.getSyncService().checkDatabaseConnection();
        } catch (RemoteException e) {
            // An error occurred while checking the connection to the database, so default to 'not connected'.
            Logger.error("PlansDbController", "Failed to communicate with service");
        }
        return isConnected;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final MobileSubscriber syncFetchActiveSubscriber() {
        // The next three fetches return null without asking the service.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final PlanConfig syncFetchActivePlan() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final List<PlanConfig> syncFetchAllPlans() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final List<PlanConfig> syncFetchPlanByType(PlanModeTypeEnum type) {
        List<PlanConfig> planConfigs = null;
        try {
            // The list comes back from the service unchecked. firstPlanOfType calls isEmpty on it.
            planConfigs = DataAssistantApplication.getSyncService().fetchPlanByType(type);
        } catch (RemoteException e) {
            Logger.error("PlansDbController", "Failed to communicate with service");
            // An empty list on failure lets firstPlanOfType answer null rather than fail.
            planConfigs = new ArrayList<PlanConfig>();
        }
        return planConfigs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean syncUpdatePlan(PlanConfig plan) {
        boolean success = false;
        try {
            // Used by updatePlanConfig for non-shared configs. False after a logged
            // RemoteException.
            success = DataAssistantApplication.getSyncService().updatePlan(plan);
        } catch (RemoteException e) {
            // An error occurred while updating plan, success will be false.
            Logger.error("PlansDbController", "Failed to communicate with service");
        }
        return success;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final PlanConfig syncResetPlan(PlanConfig plan) {
        PlanConfig planConfig = null;
        try {
            // The service returns the reset plan. Null if the call throws.
            planConfig = DataAssistantApplication.getSyncService().resetPlan(plan);
        } catch (RemoteException e) {
            // An error occurred while resetting plan.
            Logger.errorWithException("PlansDbController", "Failed to communicate with service", e);
        }
        return planConfig;
    }

    @Override
    public final void syncDiscardSharedPlan(SharedPlanPlanConfig sharedPlanPlanConfig) {
        try {
            // A failure is logged with its exception, and the caller gets nothing back to check.
            DataAssistantApplication.getSyncService().discardSharedPlan(sharedPlanPlanConfig);
        } catch (RemoteException e) {
            // An error occurred while discarding shared plan.
            Logger.errorWithException("PlansDbController", "Failed to communicate with service", e);
        }
    }

    @Override
    public final boolean syncAddAlertRuleToPlan(AlertRule alertRule) {
        // The alert and notification methods through syncUpdateTriggeredAlert are stubs that
        // report false or null without contacting the service.
        return false;
    }

    @Override
    public final boolean syncRemoveAlertRuleFromPlan(AlertRule alertRule) {
        return false;
    }

    @Override
    public final boolean syncUpdateAlertRuleForPlan(AlertRule alertRule) {
        return false;
    }

    @Override
    public final boolean syncEnableOrDisableAlerts(boolean enable) {
        return false;
    }

    @Override
    public final boolean syncEnableOrDisableNotifications(boolean enable) {
        return false;
    }

    @Override
    public final List<AlertRule> syncFetchAlertRulesForPlan(PlanConfig plan) {
        return null;
    }

    @Override
    public final AlertRule syncFetchAlertRuleForPlanByName(PlanConfig plan, String alertName, boolean expand) {
        return null;
    }

    @Override
    public final boolean syncUpdateTriggeredAlert(TriggeredAlert triggeredAlert) {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean syncCancelRequest(String string) {
        //no-op
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean syncCancelRequests(List<String> requestGuids){

    boolean returnValue = false;

    try {
        // Passes the guids to the service. Cancelling does not remove them from
        // pendingUsageRequests, so a late response for a cancelled guid is still handled by
        // completeUsageRequest.
        returnValue = DataAssistantApplication.getSyncService().cancelRequests(requestGuids);
    } catch (RemoteException e) {
        // An error occurred while cancelling the requests, so return default (false)
    }

    return returnValue;
    }

    @Override
    public final void syncRegisterEventListener(IEngineEventListener listener) {
        //no-op
    }

    @Override
    public final void syncUnregisterEventListener(IEngineEventListener listener) {
        //no-op
    }

    @Override
    public final long syncFetchEarliestUsageDate(List<PlanConfig> planList) {
        // Both earliest-date queries return 0 without asking the service.
        return 0;
    }

    @Override
    public final long syncFetchEarliestLocationUsageDate(List<PlanConfig> planList) {
        return 0;
    }

    @Override
    public final long syncFetchTotalUsage(long startPeriod, long endPeriod,
            List<PlanConfig> plans, UsageCategoryEnum usageCategory,
            UsageFilterEnum usageFilter) {
        // Always 0. Total usage here comes only from the async path that requestTotalUsage uses.
        return 0;
    }

    /**
     * The next three calls are empty and do nothing.
     */
    @Override
    public final void syncAcknowledgeDeviceRemoved() {
    }

    @Override
    public final void syncCancelPlanMatcherNotifications() {
    }

    @Override
    public final void syncCancelAcceptTosNotification() {
    }

    @Override
    public final List<AvailablePlan> syncAllRecommendedPlansWithoutDetails(boolean useCacheOnly, RecommendedPlanFilter recommendedFilter) {
        // Recommendation and region queries through syncIsPlanOrderingReady return null, 0, -1 or
        // false without contacting the service.
        return null;
    }

    @Override
    public final List<AvailablePlan> syncFetchRecommendedPlans(int startRank, int pageSize, boolean useCacheOnly, boolean orderByPriceAscending, RecommendedPlanFilter recommendedFilter) {
        return null;
    }

    @Override
    public final int syncFetchUnseenRecommendedPlanCount(RecommendedPlanFilter recommendedFilter) {
        // The only recommendation count here that returns -1 rather than 0.
        return -1;
    }

    @Override
    public final List<AvailableRegion> syncFetchAvailableRegions() {
        return null;
    }

    @Override
    public final void asyncSendPlansFetchRequest() {
        //no-op
    }

    @Override
    public final AvailableRegion syncFetchDefaultRegion() {
        return null;
    }

    @Override
    public final List<String> syncFetchAllDistinctCarrierNames() {
        return null;
    }

    @Override
    public final int syncFetchAvailablePlanCount() {
        return 0;
    }

    @Override
    public final boolean planRecommendationIsAvailable() {
        return false;
    }

    @Override
    public final boolean syncIsPlanOrderingReady() {
        return false;
    }

    @Override
    public final void asyncCheckDatabaseConnection() {
        try {
            // The answer arrives at onCheckedDatabaseConnection with the connection flag.
            DataAssistantApplication.getAsyncService().checkDatabaseConnection(Callback.getInstance());
        } catch (RemoteException e) {
            // An error occurred while checking connection to the database.
            Logger.error("PlansDbController", "Failed to communicate with service");
        }
    }

    @Override
    public final void asyncFetchAllTriggeredAlerts() {
        //no-op
    }

    @Override
    public final void asyncFetchTriggeredAlertsForPlan(PlanConfig plan) {
        //no-op
    }

    @Override
    public final String asyncFetchRawUsage(long filterUid, long packageTypeBitmask,
            List<PlanConfig> plans, UsageCategoryEnum usageCategory, UsageFilterEnum usageFilter) {
        // Returns null and issues no request.
        return null;
    }

    @Override
    public final String asyncFetchUsage(long startPeriod, long endPeriod,
            List<PlanConfig> plans, UsageCategoryEnum usageCategory,
            UsageFilterEnum usageFilter, boolean onePlan,
            boolean combined, IntervalTypeEnum utilizationicationType,
            int bucketCount, Date anchorDate) {
        // The guid is returned even if the call throws. The usage response goes to onFetchedUsage,
        // which does nothing here, so no listener hears of it.
        final String guid = AppUtil.randomUuid();
        try {
            DataAssistantApplication.getAsyncService().fetchUsage(guid, startPeriod, endPeriod,
                    plans, usageCategory, usageFilter, onePlan,
                    combined, utilizationicationType, bucketCount, MdmDate.fromDate(anchorDate),
                    Callback.getInstance());
        } catch (RemoteException e) {
            Logger.error("PlansDbController", "Failed to communicate with service");
        }
        return guid;
    }

    @Override
    public final String asyncFetchUsageInRegion(long startPeriod, long endPeriod,
                                       GeoRegion region, List<PlanConfig> plans,
                                       UsageCategoryEnum usageCategory, UsageFilterEnum usageFilter,
                                       boolean onePlan) {
        return null;
    }

    @Override
    public final String asyncFetchTotalUsage(long startPeriod, long endPeriod,
                                                    List<PlanConfig> plans,
                                                    UsageCategoryEnum usageCategory, UsageFilterEnum usageFilter) {
        // This guid becomes the pendingUsageRequests key in requestTotalUsage and comes back in
        // the response handled by onFetchedTotalUsage.
        final String guid = AppUtil.randomUuid();
        try {
            DataAssistantApplication.getAsyncService().fetchTotalUsage(guid, startPeriod, endPeriod,
                    plans, usageCategory, usageFilter, Callback.getInstance());
        } catch (RemoteException e) {
            Logger.error("PlansDbController", "Failed to communicate with service");
        }
        return guid;
    }

    @Override
    public final String asyncFetchEarliestUsageDate(List<PlanConfig> planList, UsageCategoryEnum usageCategory){
        // Both async earliest-date fetches return null and issue no request.
        return null;
    }

    @Override
    public final String asyncFetchEarliestLocationUsageDate(List<PlanConfig> planList) {
        return null;
    }

    /**
     * Closes the connection loop. On true it runs checkIsConnectedToEngine, which does its own
     * sync check rather than trusting this flag. On false it fires another async check at once,
     * with no delay or limit in this code. The loop stops once connected, or when
     * checkIsConnectedToEngine skips its checks because a service is unbound or AsyncHandler is
     * paused.
     */
    @Override
    public final void onCheckedDatabaseConnection(boolean databaseConnected) {
        if (databaseConnected) {
            checkIsConnectedToEngine();
        } else {
            asyncCheckDatabaseConnection();
        }
    }

    /**
     * The next response handlers, through onFetchedUsageInRegion, do nothing, so results for those
     * requests are dropped.
     */
    @Override
    public final void onFetchedAllTriggeredAlerts(List<TriggeredAlert> triggeredAlerts) {
        //no-op
    }

    @Override
    public final void onFetchedAllTriggeredAlertsForPlan(List<TriggeredAlert> triggeredAlerts) {
        //no-op
    }

    @Override
    public final void onFetchedRawUsage(UsageResponse usageResponse) {
        //no-op
    }

    @Override
    public final void onFetchedUsage(UsageResponse usageResponse) {
        //no-op
    }

    @Override
    public final void onFetchedUsageInRegion(UsageResponse usageResponse) {
        //no-op
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onFetchedTotalUsage(UsageResponse usageResponse) {
        // Total-usage responses always count as successful here, so any guid still pending
        // completes. usageResponse must not be null.
        completeUsageRequest(true, usageResponse.getGuid(), usageResponse.getTotalUsage());
    }

    @Override
    public final void onFetchedEarliestUsageDate(TimestampResponse response) {
        //no-op
    }

    @Override
    public final long syncFetchMonthlyAverageUsage(PlanConfig plan, UsageCategoryEnum usageCategory) {
        // Returns 0 without asking the service, as does the next method.
        return 0;
    }

    @Override
    public final int syncFetchDaysBeforePlanMatcherReady() {
        return 0;
    }

    @Override
    public final void syncUpdateLastSeenAvailablePlanOrder() {
        //no-op
    }

    @Override
    public final void syncUpdateAvailablePlanOrder() {
        try {
            // A failure is logged under a message naming syncUpdatePlanOrder and is otherwise
            // ignored.
            DataAssistantApplication.getSyncService().updateAvailablePlanOrder();
        } catch (RemoteException e) {
            Logger.error("PlansDbController", "syncUpdatePlanOrder()");
        }
    }

    @Override
    public final void asyncFetchRecommendedPlansInRange(int startRank, int endRank, boolean orderByPriceAscending, boolean getTop, RecommendedPlanFilter recommendedFilter) {
        //no-op
    }

    /**
     * The response handlers from here through onDataBufferCollectBonusResponse do nothing.
     */
    @Override
    public final void onFetchedRecommendedPlansInRange(List<AvailablePlan> plans) {
        //no-op
    }

    @Override
    public final void onDebugGenerateDataComplete(AutomationTaskEnum automationTask) {
        //no-op
    }

    @Override
    public final void onDataBufferResponse(DataBufferResponse dataBufferResponse) {
        //no-op
    }

    @Override
    public final void onDataBufferRegistrationResponse(DataBufferRegistrationResponse dataBufferRegistrationResponse) {
        //no-op
    }

    @Override
    public final void onDataBufferRedeemResponse(DataBufferRedeemResponse dataBufferRedeemResponse) {
        //no-op
    }

    @Override
    public final void onDataBufferCheckInResponse(DataBufferCheckInResponse dataBufferCheckInResponse) {
        //no-op
    }

    @Override
    public final void onDataBufferCheckInMilestoneResponse(DataBufferCollectMilestoneResponse dataBufferCollectMilestoneResponse) {
        //no-op
    }

    @Override
    public final void onDataBufferCollectBonusResponse(DataBufferCollectBonusResponse dataBufferCollectBonusResponse) {
        //no-op
    }

    @Override
    public final void asyncStartUpdatePlanOrder() {
        try {
            // Passes a null callback, so this code receives no completion notice for the
            // plan-order update.
            DataAssistantApplication.getAsyncService().updatePlanOrder(null);
        } catch (RemoteException e) {
            // An error occurred while starting update of plan order.
        }
    }

    /**
     * The next four calls are empty, and their arguments are ignored.
     */
    @Override
    public final void asyncUpdateAvailablePlanPricesIfNecessary() {
    }

    @Override
    public final void asyncStartDebugDataGeneration(long startPeriod, long endPeriod,
            int maxUidCount, int operatorsPerUid, String[] identifiers,
            int maxThreadCount, boolean zeroRatedEnabled, ICallback callback) {
    }

    @Override
    public final void asyncHandlePermissionsChange(String[] permissionsToLose, int[] gainedAppTypeArray) {
    }

    @Override
    public final void syncRegisterPlanMatcherListener() {
    }

    @Override
    public final boolean syncIsDataBufferRegistrationRequestRunning() {
        // Each data buffer status query below reports false without asking the service.
        return false;
    }

    @Override
    public final boolean syncIsDataBufferRedeemRequestRunning() {
        return false;
    }

    @Override
    public final boolean syncIsDataBufferCheckInRequestRunning() {
        return false;
    }

    @Override
    public final boolean syncIsDataBufferCollectMilestoneRequestRunning() {
        return false;
    }

    @Override
    public final boolean syncIsDataBufferCollectBonusRequestRunning() {
        return false;
    }

    @Override
    public final boolean syncIsDataBufferSyncInProgress() {
        return false;
    }

    @Override
    public final void syncRegisterDataBufferListener() {
    }

    @Override
    public final List<StoreItem> syncFetchOrderedDataBufferStore() {
        // The data buffer store, milestones and gate state below come back as null.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final List<CheckInMilestoneItem> syncFetchOrderedDataBufferCheckInMilestones() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final GateStateEnum syncFetchDataBufferGateState() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean syncCreateCompletedSurvey(CompletedSurvey completedSurvey) {
        // No survey is stored. The method reports false.
        return false;
    }

    @Override
    public final boolean syncIsPriceUpdateReady() {
        // Always reports that no price update is ready.
        return false;
    }
}
