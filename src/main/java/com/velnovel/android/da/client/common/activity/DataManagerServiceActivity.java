/*
 * Abstract base activity that connects screens to the data engine through two bound services. The
 * sync* wrappers call the sync service directly and return a fixed fallback when it throws
 * RemoteException. The async* wrappers pass the shared Callback singleton to the async service,
 * and the ones that return a request id generate it locally. onResume hands this activity to
 * AsyncHandler and checks the engine connection, calling onConnectedToEngine at most once per
 * resume; onPause reverses this and drops queued dialogs. Dialogs go through a first-in-first-out
 * queue with only the front one shown, and a delayed loading spinner covers shared-plan server
 * requests whose responses are filtered before reaching the subclass success and failure hooks.
 */
package com.velnovel.android.da.client.common.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.application.DataAssistantApplication;
import com.velnovel.android.da.client.common.dialog.BaseDialogFragment;
import com.velnovel.android.da.client.common.dialog.DialogType;
import com.velnovel.android.da.client.common.dialog.LoadingSpinnerDialog;
import com.velnovel.android.da.client.common.dialog.SharedPlanServerErrorDialog;
import com.velnovel.android.da.client.common.interfaces.DialogEventListener;
import com.velnovel.android.da.client.common.report.Report;
import com.velnovel.android.da.client.common.report.ReportFactory;
import com.velnovel.android.da.client.common.report.ReportType;
import com.velnovel.android.da.common.sdk.ICallback;
import com.velnovel.android.da.common.sdk.IEngineEventListener;
import com.velnovel.android.da.common.sdk.entities.AlertRule;
import com.velnovel.android.da.common.sdk.entities.AppVersion;
import com.velnovel.android.da.common.sdk.entities.AutomationTaskEnum;
import com.velnovel.android.da.common.sdk.entities.AvailablePlan;
import com.velnovel.android.da.common.sdk.entities.AvailableRegion;
import com.velnovel.android.da.common.sdk.entities.CheckInReasonEnum;
import com.velnovel.android.da.common.sdk.entities.CompletedSurvey;
import com.velnovel.android.da.common.sdk.entities.GeoRegion;
import com.velnovel.android.da.common.sdk.entities.ImportExportResponse;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.LeanplumEventsEnum;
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
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferRequestTypeEnum;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.GateStateEnum;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.StoreItem;
import com.velnovel.android.da.common.sdk.implementation.AsyncHandler;
import com.velnovel.android.da.common.sdk.interfaces.IDataManagerServiceActivity;
import com.velnovel.android.da.common.util.AppUtil;
import com.velnovel.android.da.common.util.AppsFlyerUtil;
import com.velnovel.android.da.common.util.ErrorReporter;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.VersionUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Subclasses supply onConnectedToEngine, onLastSeenAvailablePlanOrderUpdated,
 * handleSharedPlanSuccess and handleSharedPlanFailure, and may override the empty callback methods
 * further down to receive results of the async requests they start.
 */
public abstract class DataManagerServiceActivity extends BaseActivity implements DialogEventListener, IDataManagerServiceActivity {
    /**
     * Static, so it is shared by every instance of every subclass. onResume sets it by comparing
     * the stored "last_activity" class name with this class's name: stored MainActivity while
     * SettingsActivity resumes gives true, while a missing value or the same name gives false.
     */
    static boolean activityChanged = false;
    /**
     * Index 0 is the dialog on screen whenever dialogShowing is true; later entries wait their
     * turn and are shown one by one from onDialogClosed.
     */
    List<BaseDialogFragment> dialogQueue = new ArrayList<>();
    /**
     * Created in onCreate and used for the delayed spinner show and dismiss runnables; onPause
     * removes everything still posted to it.
     */
    private Handler handler;
    /**
     * True from a successful show() of the front dialog until onDialogClosed runs; enqueueDialog
     * only shows a new front dialog while this is false.
     */
    private boolean dialogShowing = false;
    /**
     * Set to true once onConnectedToEngine has been called and reset in onResume, which limits
     * that hook to one call per resume however many connection checks succeed.
     */
    private boolean connectionCheckPending = false;
    /**
     * Last requested spinner visibility; setLoadingSpinnerVisible does work only when a request
     * differs from this value, so repeated show or hide requests collapse into one.
     */
    private boolean loadingSpinnerRequested = false;
    /**
     * Time in milliseconds at which the spinner dialog was enqueued; the dismiss path uses it to
     * keep the spinner up for at least 1000 ms.
     */
    private long loadingSpinnerShownAt;

    /**
     * When false, enqueueDialog drops any AlarmDialog instead of queueing it, whether or not
     * duplicates are allowed.
     */
    boolean alarmDialogAllowed = true;
    /**
     * Only the six-argument asyncSendGroupUpdateRequest assigns this, and it keeps its value for
     * all later shared-plan responses on this instance. While it is true, responses bypass the
     * spinner logic and failures go to handleSharedPlanFailure without an error dialog.
     */
    private boolean sharedPlanSilentMode = false;

    /**
     * Bit field that starts with the value 2; setDialogFlag sets or clears single bits in it.
     */
    int dialogFlags = 2;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Handler binds to the looper of the thread running onCreate, so the spinner runnables
        // posted later run on that same thread.
        handler = new Handler();
    }

    @Override
    protected void onResume() {
        Logger.format("onResume(%s)", getClass().getSimpleName());
        super.onResume();

        // Clearing the guard lets checkIsConnectedToEngine call onConnectedToEngine again after
        // every resume, even if it already ran before the last pause.
        connectionCheckPending = false;
        try {
            // The activity is registered and AsyncHandler unpaused before the connection check,
            // because checkDatabaseConnectionIfReady reports not-ready while AsyncHandler is
            // paused.
            AsyncHandler.getInstance().setActivity(this);
            AsyncHandler.getInstance().setPaused(false);

            // Mode 0 is the private mode. This class only reads "last_activity" and never writes
            // it, so its value depends on whatever else stores it.
            SharedPreferences pref = getSharedPreferences("mdm_preferences", 0);
            final String lastActivityClass = pref.getString("last_activity", null);
            if (lastActivityClass != null && !lastActivityClass.equals(this.getClass().getName())) {
                activityChanged = true;
            } else {
                activityChanged = false;
            }
            // Either calls onConnectedToEngine right away, or starts an async database check whose
            // callback, onCheckedDatabaseConnection, retries until the engine reports it is up.
            checkIsConnectedToEngine();
        } catch (SecurityException ex) {
            // The failure is only logged; the activity keeps running without a connection check,
            // so onConnectedToEngine is not called on this resume.
            Logger.warn("DataManagerActivity", "Application does not have permission to access services");
        }
    }

    @Override
    protected void onPause() {
        Logger.format("onPause(%s)", getClass().getSimpleName());
        super.onPause();
        // Pausing and detaching first makes checkDatabaseConnectionIfReady return false from here
        // on, so no connection check or onConnectedToEngine runs while the activity is in the
        // background.
        AsyncHandler.getInstance().setPaused(true);
        AsyncHandler.getInstance().setActivity(null);
        // Resets loadingSpinnerRequested to false so the next request to show the spinner after
        // resume is treated as a change. The runnable this posts is removed by the next line; a
        // spinner already on screen is dismissed with the front dialog below.
        setLoadingSpinnerVisible(false, true);
        // Drops every pending spinner show and dismiss runnable on this handler, so none of them
        // touches the dialog queue after the pause.
        handler.removeCallbacksAndMessages(null);
        // Only the front dialog can be on screen, so only that one needs dismissing; the rest
        // exist only in the list.
        if (dialogShowing && getCurrentDialog() != null) {
            getCurrentDialog().dismiss();
        }
        // Queued dialogs are discarded rather than kept for the next resume; a later
        // onDialogClosed for the dismissed dialog then finds an empty queue and only logs a
        // warning.
        dialogQueue.clear();
    }

    @Override
    public boolean syncCheckDatabaseConnection() {
        boolean result = false;
        try {
            result = DataAssistantApplication.getSyncService().checkDatabaseConnection();
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public boolean syncCheckIfDataIsEnabled() {
        // False is returned both when data is disabled and when the service call fails; callers
        // cannot tell the two apart.
        boolean result = false;
        try {
            result = DataAssistantApplication.getSyncService().checkIfDataIsEnabled();
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public MobileSubscriber syncFetchActiveSubscriber() {
        // Null on a failed remote call, so callers must null-check before using the subscriber.
        MobileSubscriber result = null;
        try {
            result = DataAssistantApplication.getSyncService().fetchActiveSubscriber();
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public PlanConfig syncFetchActivePlan() {
        PlanConfig result = null;
        try {
            result = DataAssistantApplication.getSyncService().fetchActivePlan();
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public List<PlanConfig> syncFetchAllPlans() {
        // An empty list, not null, is the fallback, so callers can iterate over the result after a
        // failed call.
        List<PlanConfig> result = new ArrayList<>();

        try {
            result = DataAssistantApplication.getSyncService().fetchAllPlans();
        } catch (RemoteException ex) {
            // Ignore

        } finally {
        }
        return result;
    }

    @Override
    public List<PlanConfig> syncFetchPlanByType(final PlanModeTypeEnum mode) {
        // Fallback is an empty list when the remote call throws, whatever mode was asked for.
        List<PlanConfig> result = new ArrayList<>();
        try {
            result = DataAssistantApplication.getSyncService().fetchPlanByType(mode);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public boolean syncUpdatePlan(PlanConfig plan) {
        // False means either the service refused the update or the call failed.
        boolean result = false;
        try {
            result = DataAssistantApplication.getSyncService().updatePlan(plan);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public PlanConfig syncResetPlan(PlanConfig plan) {
        // Null when the remote call throws; otherwise whatever the service returns for the reset
        // plan.
        PlanConfig result = null;
        try {
            result = DataAssistantApplication.getSyncService().resetPlan(plan);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public boolean syncAddAlertRuleToPlan(AlertRule alertRule) {
        // The three alert-rule edit wrappers below all fall back to false on a failed remote call.
        boolean result = false;
        try {
            result = DataAssistantApplication.getSyncService().addAlertRuleToPlan(alertRule);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public boolean syncRemoveAlertRuleFromPlan(AlertRule alertRule) {
        boolean result = false;
        try {
            result = DataAssistantApplication.getSyncService().removeAlertRuleFromPlan(alertRule);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public boolean syncUpdateAlertRuleForPlan(AlertRule alertRule) {
        boolean result = false;
        try {
            result = DataAssistantApplication.getSyncService().updateAlertRuleForPlan(alertRule);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public boolean syncEnableOrDisableAlerts(boolean isEnabled) {
        // False on failure, which matches "not changed" rather than "disabled".
        boolean result = false;
        try {
            result = DataAssistantApplication.getSyncService().enableOrDisableAlerts(isEnabled);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public boolean syncEnableOrDisableNotifications(final boolean isEnabled) {
        // Unlike the other boolean wrappers, the fallback here is true, so a failed remote call
        // reports success to the caller.
        boolean result = true;
        try {
            result = DataAssistantApplication.getSyncService().enableOrDisableNotifications(isEnabled);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public List<AlertRule> syncFetchAlertRulesForPlan(PlanConfig plan) {
        // Empty list when the remote call throws.
        List<AlertRule> result = new ArrayList<>();
        try {
            result = DataAssistantApplication.getSyncService().fetchAlertRulesForPlan(plan);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public AlertRule syncFetchAlertRuleForPlanByName(PlanConfig plan, String alertRuleName, boolean isMonthly) {
        // Null after a failed remote call; a null can also come from the service itself.
        AlertRule result = null;
        try {
            result = DataAssistantApplication.getSyncService().fetchAlertRuleForPlanByName(plan, alertRuleName, isMonthly);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public boolean syncUpdateTriggeredAlert(TriggeredAlert alert) {
        // False if the service call throws.
        boolean result = false;

        try {
            result = DataAssistantApplication.getSyncService().updateTriggeredAlert(alert);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public void syncAcknowledgeDeviceRemoved() {
        // Void wrappers give the caller no sign of failure; a RemoteException is swallowed and the
        // call simply has no effect.
        try {
            DataAssistantApplication.getSyncService().acknowledgeDeviceRemoved();
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
    }

    @Override
    public void syncCancelPlanMatcherNotifications() {
        try {
            DataAssistantApplication.getSyncService().cancelPlanMatcherNotifications();
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
    }

    @Override
    public String syncFetchPreference(String key, String defValue) {
        // defValue is returned both on RemoteException and when getSyncService() yields null, in
        // which case the NullPointerException is reported through ErrorReporter. This is the only
        // wrapper here that catches that case, so getGuid and isMdmVersionCurrent get their
        // defaults, for example "" for "guid", instead of crashing while the service is
        // unavailable.
        String result = defValue;
        try {
            result = DataAssistantApplication.getSyncService().fetchPreference(key, defValue);
        } catch (RemoteException ex) {
            // Ignore
        } catch (NullPointerException ex) {
            ErrorReporter.logError(ex, "getSyncService() returned null");
        } finally {
        }
        return result;
    }

    @Override
    public boolean syncUpdatePreference(String key, String value) {
        // False on failure; callers such as asyncSendGroupFetchServerIdOnlyRequestWithPin ignore
        // this result.
        boolean result = false;
        try {
            result = DataAssistantApplication.getSyncService().updatePreference(key, value);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public boolean syncCancelRequest(String requestId) {
        // Takes an id returned by one of the async* methods that generate a request id; false if
        // the remote call fails.
        boolean result = false;
        try {
            result = DataAssistantApplication.getSyncService().cancelRequest(requestId);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public boolean syncCancelRequests(List<String> requestIds) {
        // Batch form of syncCancelRequest, with the same false fallback.
        boolean result = false;
        try {
            result = DataAssistantApplication.getSyncService().cancelRequests(requestIds);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public void syncAcceptTermsOfService(boolean acceptedEula) {
        new StringBuilder("--> syncAcceptTermsOfService(").append(acceptedEula ? "true" : "false").append(")");
        try {
            // The acceptance is sent to the service first; if it throws, control jumps to the
            // catch and neither tracking call below runs.
            DataAssistantApplication.getSyncService().acceptTermsOfService(acceptedEula);
            // Tracking happens only for an accepted agreement: a Leanplum check-in, sent only when
            // the engine is ready, and an AppsFlyer event whose value is the string "true".
            if (acceptedEula) {
                sendLeanplumCheckInEvent(LeanplumEventsEnum.EVENT_ACCEPT_TOS);
                AppsFlyerUtil.trackEvent(this.getApplicationContext(), LeanplumEventsEnum.EVENT_ACCEPT_TOS.getEventName(), String.valueOf(acceptedEula));
            }
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
    }

    @Override
    public boolean syncGetReportingEnabled() {
        // False on failure, which reads as reporting disabled.
        boolean result = false;
        try {
            result = DataAssistantApplication.getSyncService().getReportingEnabled();
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public void syncSetReportingEnabled(boolean reportingEnabled) {
        try {
            // The result of setting reporting is not reported back; use syncGetReportingEnabled to
            // read the state.
            DataAssistantApplication.getSyncService().setReportingEnabled(reportingEnabled);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
    }

    @Override
    public void syncSetLocationMonitoringEnabled(final boolean enabled) {
        try {
            DataAssistantApplication.getSyncService().setLocationMonitoringEnabled(enabled);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
    }

    @Override
    public void syncSetPersistentNotificationState(PersistentNotificationComponentEnum pnce, boolean enabled) {
        try {
            // Turns one persistent-notification component on or off; failures are silent.
            DataAssistantApplication.getSyncService().setPersistentNotificationState(pnce, enabled);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
    }

    @Override
    public void syncRegisterEventListener(IEngineEventListener listener) {
        try {
            // Pair each registration with syncUnregisterEventListener; both swallow
            // RemoteException, so a failed registration goes unnoticed.
            DataAssistantApplication.getSyncService().registerEventListener(listener);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
    }

    @Override
    public void syncUnregisterEventListener(IEngineEventListener listener) {
        try {
            DataAssistantApplication.getSyncService().unregisterEventListener(listener);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
    }

    @Override
    public SharedPlanPlanConfig syncFetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum planModeType) {
        // Null when the remote call fails or when the service returns no shared-plan config for
        // that mode.
        SharedPlanPlanConfig result = null;
        try {
            result = DataAssistantApplication.getSyncService().fetchSharedPlanConfigForPlanModeType(planModeType);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public boolean syncUpdateSharedPlanConfig(SharedPlanPlanConfig sharedPlanPlanConfig) {
        boolean result = false;
        try {
            result = DataAssistantApplication.getSyncService().updateSharedPlanConfig(sharedPlanPlanConfig);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public SharedPlanDevice syncFetchSharedPlanDevice() {
        // Null on failure.
        SharedPlanDevice result = null;
        try {
            result = DataAssistantApplication.getSyncService().fetchSharedPlanDevice();
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public boolean syncUpdateSharedPlanDeviceAndUserDisplayName(String displayName) {
        boolean result = false;
        try {
            result = DataAssistantApplication.getSyncService().updateSharedPlanDeviceAndUserDisplayName(displayName);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public List<SharedPlanDevice> syncFetchAllSharedPlanDevices() {
        // Empty list when the remote call throws.
        List<SharedPlanDevice> result = new ArrayList<>();
        try {
            result = DataAssistantApplication.getSyncService().fetchAllSharedPlanDevices();
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public boolean syncUpdateSharedPlanAlertRuleForSharedPlan(final SharedPlanAlertRule sharedPlanAlertRule) {
        boolean result = false;
        try {
            result = DataAssistantApplication.getSyncService().updateSharedPlanAlertRuleForSharedPlan(sharedPlanAlertRule);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public List<SharedPlanAlertRule> syncFetchSharedPlanAlertRulesForSharedPlan(SharedPlanPlanConfig sharedPlanPlanConfig) {
        // Empty list if the remote call fails.
        List<SharedPlanAlertRule> result = new ArrayList<>();

        try {
            result = DataAssistantApplication.getSyncService().fetchSharedPlanAlertRulesForSharedPlan(sharedPlanPlanConfig);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public SharedPlanAlertRule syncFetchSharedPlanAlertRuleForSharedPlanByName(SharedPlanPlanConfig sharedPlanPlanConfig, String name, boolean alertRuleTypeMonthly) {
        // Null on failure; monthly and non-monthly rules are looked up separately through the
        // boolean flag.
        SharedPlanAlertRule result = null;

        try {
            result = DataAssistantApplication.getSyncService().fetchSharedPlanAlertRuleForSharedPlanByName(sharedPlanPlanConfig, name, alertRuleTypeMonthly);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public boolean syncUpdateSharedPlanTriggeredAlert(SharedPlanTriggeredAlert alert) {
        boolean result = false;

        try {
            result = DataAssistantApplication.getSyncService().updateSharedPlanTriggeredAlert(alert);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public boolean syncGetIsSharedPlanActive() {
        // False on failure, so a broken connection looks the same as having no active shared plan.
        boolean result = false;
        try {
            result = DataAssistantApplication.getSyncService().getIsSharedPlanActive();
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public boolean updateSharedPlanAllocations(long base, long roaming) {
        // Same wrapper pattern as the sync* methods despite the name; base and roaming are passed
        // through unchanged and false is returned on failure.
        boolean result = false;
        try {
            result = DataAssistantApplication.getSyncService().updateSharedPlanAllocations(base, roaming);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public void syncForceUpdateWidgets() {
        try {
            DataAssistantApplication.getSyncService().forceUpdateWidgets();
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
    }

    @Override
    public int syncFetchAppOpenCountsForUid(long startTimeLocal, long endTimeLocal, long UID) {
        // Zero on failure, which is the same value as "never opened" in that range.
        int result = 0;
        try {
            result = DataAssistantApplication.getSyncService().fetchAppOpenCountsForUid(startTimeLocal, endTimeLocal, UID);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public void syncSendCheckInWithReason(final CheckInReasonEnum reason) {
        // Convenience overload that sends the check-in without a bonus update.
        syncSendCheckInWithReason(reason, false);
    }

    @Override
    public void syncSendCheckInWithReason(final CheckInReasonEnum reason, final boolean updateBonus) {
        try {
            DataAssistantApplication.getSyncService().sendCheckInWithReason(reason, updateBonus);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
    }

    @Override
    public long syncFetchEarliestUsageDate(List<PlanConfig> selectedPlans) {
        // The usage category is fixed to Data here; the async variant lets the caller choose it. 0
        // is returned on failure.
        long result = 0;
        try {
            result = DataAssistantApplication.getSyncService().fetchEarliestUsageDate(selectedPlans, UsageCategoryEnum.Data);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public long syncFetchEarliestLocationUsageDate(List<PlanConfig> selectedPlans) {
        // 0 on failure, the same value an empty history would give if the service returns 0.
        long result = 0;
        try {
            result = DataAssistantApplication.getSyncService().fetchEarliestLocationUsageDate(selectedPlans);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public long syncFetchTotalUsage(long startTimeLocal, long endTimeLocal, List<PlanConfig> selectedPlans, UsageCategoryEnum UsageCategory, UsageFilterEnum UsageFilter) {
        // 0 on failure is indistinguishable from no usage in the range.
        long result = 0;
        try {
            result = DataAssistantApplication.getSyncService().fetchTotalUsage(startTimeLocal, endTimeLocal, selectedPlans, UsageCategory, UsageFilter);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public List<AppVersion> syncFetchAllAppVersions() {
        // Empty list on failure.
        List<AppVersion> result = new ArrayList<>();
        try {
            result = DataAssistantApplication.getSyncService().fetchAllAppVersions();
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public List<ZeroRatedAppRule> syncFetchZeroRatedAppRulesForPlanConfig(PlanConfig planConfig) {
        // Empty list when the remote call fails.
        List<ZeroRatedAppRule> result = new ArrayList<>();
        try {
            result = DataAssistantApplication.getSyncService().fetchZeroRatedAppRulesForPlanConfig(planConfig);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public boolean syncCreateOrUpdateZeroRatedAppRule(final ZeroRatedAppRule rule, final boolean isUpdate) {
        boolean result = false;
        try {
            // isUpdate selects between updating an existing rule and creating a new one; false on
            // failure.
            result = DataAssistantApplication.getSyncService().createOrUpdateZeroRatedAppRule(rule, isUpdate);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public List<ZeroRatedTimeSlot> syncFetchZeroRatedTimeSlotsForPlanConfig(final PlanConfig planConfig) {
        List<ZeroRatedTimeSlot> result = new ArrayList<>();
        try {
            result = DataAssistantApplication.getSyncService().fetchZeroRatedTimeSlotsForPlanConfig(planConfig);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public int syncCreateZeroRatedTimeSlot(final ZeroRatedTimeSlot newTimeSlot) {
        // The fallback here is -1 rather than 0.
        int result = -1;
        try {
            result = DataAssistantApplication.getSyncService().createZeroRatedTimeSlot(newTimeSlot);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public boolean syncCreateOrUpdateZeroRatedTimeSlot(final ZeroRatedTimeSlot timeSlot, final boolean isUpdate) {
        // False on failure.
        boolean result = false;
        try {
            result = DataAssistantApplication.getSyncService().createOrUpdateZeroRatedTimeSlot(timeSlot, isUpdate);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public boolean syncIsPhoneInRoamingOnly() {
        // False on failure.
        boolean result = false;
        try {
            result = DataAssistantApplication.getSyncService().isPhoneInRoamingOnly();
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public List<AvailablePlan> syncAllRecommendedPlansWithoutDetails(boolean sorted, RecommendedPlanFilter filter) {
        // Empty list on failure; the filter and sort flag are passed through unchanged.
        List<AvailablePlan> result = new ArrayList<>();
        try {
            result = DataAssistantApplication.getSyncService().fetchAllRecommendedPlansWithoutDetails(sorted, filter);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public List<AvailablePlan> syncFetchRecommendedPlans(int startIndex, int endIndex, boolean sorted, boolean countRecoFilterPlans, RecommendedPlanFilter filter) {
        List<AvailablePlan> result = new ArrayList<>();
        try {
            // The wrapper's name differs from the service method name, which is the range variant;
            // the indexes are passed through unchanged. Empty list on failure.
            result = DataAssistantApplication.getSyncService().fetchRecommendedPlansInRange(startIndex, endIndex, sorted, countRecoFilterPlans, filter);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public int syncFetchUnseenRecommendedPlanCount(final RecommendedPlanFilter filter) {
        // -1 on failure, whereas syncFetchAvailablePlanCount falls back to 0.
        int result = -1;
        try {
            result = DataAssistantApplication.getSyncService().fetchUnseenRecommendedPlanCount(filter);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public List<AvailableRegion> syncFetchAvailableRegions() {
        // Empty list on failure.
        List<AvailableRegion> result = new ArrayList<>();
        try {
            result = DataAssistantApplication.getSyncService().fetchAvailableRegions();
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public AvailableRegion syncFetchDefaultRegion() {
        // Null on failure.
        AvailableRegion result = null;
        try {
            result = DataAssistantApplication.getSyncService().fetchDefaultRegion();
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public List<String> syncFetchAllDistinctCarrierNames() {
        // Empty list on failure.
        List<String> result = new ArrayList<>();
        try {
            result = DataAssistantApplication.getSyncService().fetchAllDistinctCarrierNames();
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public int syncFetchAvailablePlanCount() {
        // 0 when the remote call fails.
        int planCount = 0;
        try {
            planCount = DataAssistantApplication.getSyncService().fetchAvailablePlanCount();
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return planCount;
    }

    @Override
    public long syncFetchMonthlyAverageUsage(PlanConfig plan, UsageCategoryEnum category) {
        long result = 0;
        try {
            result = DataAssistantApplication.getSyncService().fetchMonthlyAverageUsage(plan, category);
        } catch (RemoteException ex) {
            // This group of plan-matcher wrappers logs the exception instead of ignoring it
            // silently; the fallback is still 0.
            Logger.errorWithException("DataManagerActivity", "Failed to communicate with service", ex);
        } finally {
        }
        return result;
    }

    @Override
    public int syncFetchDaysBeforePlanMatcherReady() {
        int result = 0;
        try {
            result = DataAssistantApplication.getSyncService().fetchDaysBeforePlanMatcherReady();
        } catch (RemoteException ex) {
            Logger.errorWithException("DataManagerActivity", "Failed to communicate with service", ex);
        } finally {
            // The finally block logs the returned value on both paths, so a failure shows up in
            // the log as 0 days.
            Logger.format("<-- syncFetchDaysBeforePlanMatcherReady(%d)", result);
        }
        return result;
    }

    @Override
    public void syncUpdateLastSeenAvailablePlanOrder() {
        try {
            DataAssistantApplication.getSyncService().updateLastSeenAvailablePlanOrder();
            // The subclass hook runs only after the remote update returns without throwing; on
            // RemoteException only an error is logged.
            onLastSeenAvailablePlanOrderUpdated();
        } catch (RemoteException ex) {
            Logger.error("DataManagerActivity", "updateLastSeenAvailablePlanOrderIfNecessary()");
        } finally {
        }
    }

    @Override
    public void syncUpdateAvailablePlanOrder() {
        try {
            DataAssistantApplication.getSyncService().updateAvailablePlanOrder();
        } catch (RemoteException ex) {
            // Failure is logged and otherwise ignored.
            Logger.error("DataManagerActivity", "syncUpdatePlanOrder()");
        } finally {
        }
    }

    @Override
    public boolean syncIsPlanOrderingReady() {
        boolean result = false;
        try {
            // False on failure, so ordering is treated as not ready.
            result = DataAssistantApplication.getSyncService().fetchIsOrderingReady();
        } catch (RemoteException ex) {
            Logger.errorWithException("DataManagerActivity", "Failed to communicate with service", ex);
        } finally {
        }
        return result;
    }

    @Override
    public boolean syncIsPriceUpdateReady() {
        boolean result = false;
        try {
            // False on failure.
            result = DataAssistantApplication.getSyncService().fetchIsPlanPriceUpdateReady();
        } catch (RemoteException ex) {
            Logger.errorWithException("DataManagerActivity", "Failed to communicate with service", ex);
        } finally {
        }
        return result;
    }

    @Override
    public List<StoreItem> syncFetchOrderedDataBufferStore() {
        // The data-buffer wrappers fall back to null rather than an empty list, so their callers
        // must null-check.
        List<StoreItem> result = null;
        try {
            result = DataAssistantApplication.getSyncService().fetchDataBufferOrderedStoreItems();
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public GateStateEnum syncFetchDataBufferGateState() {
        // Null when the remote call fails.
        GateStateEnum result = null;

        try {
            result = DataAssistantApplication.getSyncService().fetchDataBufferGateState();
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public List<CheckInMilestoneItem> syncFetchOrderedDataBufferCheckInMilestones() {
        // Null on failure.
        List<CheckInMilestoneItem> result = null;
        try {
            result = DataAssistantApplication.getSyncService().fetchDataBufferOrderedCheckInMilestones();
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    /**
     * Static, so it can be called without an activity instance; it depends only on the
     * application's sync service and returns -1 on failure.
     */
    public static int syncFetchTimeUntilCheckIn() {
        int result = -1;
        try {
            result = DataAssistantApplication.getSyncService().fetchTimeUntilCheckIn();
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public boolean syncCreateCompletedSurvey(CompletedSurvey completedSurvey) {
        boolean result = false;
        try {
            result = DataAssistantApplication.getSyncService().createCompletedSurvey(completedSurvey);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    /**
     * Static like syncFetchTimeUntilCheckIn; it passes the fixed value 21 to the service and
     * returns false on failure.
     */
    public static boolean syncIsSurveyCompleted() {
        boolean result = false;
        try {
            result = DataAssistantApplication.getSyncService().isSurveyCompleted(21);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public void syncRegisterDataBufferListener() {
        try {
            // Registers the process-wide Callback singleton, not this activity, so the
            // registration is not tied to this activity's lifecycle.
            DataAssistantApplication.getSyncService().registerDataBufferListener(com.velnovel.android.da.common.sdk.implementation.Callback.getInstance());
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
    }

    @Override
    public boolean syncIsDataBufferSyncInProgress() {
        boolean result = false;
        try {
            // False on failure, so a broken connection reads as "no sync running".
            result = DataAssistantApplication.getSyncService().fetchIsDataBufferSyncInProgress();
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public boolean syncResetSharedPlanConfig() {
        boolean result = false;
        try {
            // Logs and returns false on failure.
            result = DataAssistantApplication.getSyncService().resetSharedPlanConfig();
        } catch (RemoteException ex) {
            Logger.errorWithException("DataManagerActivity", "Failed to communicate with service", ex);
        } finally {
        }
        return result;
    }

    @Override
    public SharedPlanPlanConfig syncClearSharedPlanConfig() {
        SharedPlanPlanConfig result = null;
        try {
            // Null on failure, logged with the exception.
            result = DataAssistantApplication.getSyncService().clearSharedPlanConfig();
        } catch (RemoteException ex) {
            Logger.errorWithException("DataManagerActivity", "Failed to communicate with service", ex);
        } finally {
        }
        return result;
    }

    @Override
    public boolean syncGetRemoteRequestComplete() {
        boolean result = false;
        try {
            // False on failure.
            result = DataAssistantApplication.getSyncService().getRemoteRequestComplete();
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public void syncRegisterPlanMatcherListener() {
        try {
            // Like the data-buffer listener, this registers the shared Callback singleton.
            DataAssistantApplication.getSyncService().registerPlanMatcherListener(com.velnovel.android.da.common.sdk.implementation.Callback.getInstance());
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
    }

    @Override
    public boolean syncIsDataBufferRegistrationRequestRunning() {
        boolean result = false;
        try {
            // The data-buffer request-in-progress checks below all fall back to false, so a failed
            // call reads as "not running".
            result = DataAssistantApplication.getSyncService().fetchIsDataBufferRegisterRequestInProgress();
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public boolean syncIsDataBufferRedeemRequestRunning() {
        boolean result = false;
        try {
            result = DataAssistantApplication.getSyncService().fetchIsDataBufferRedeemRequestInProgress();
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public boolean syncIsDataBufferCheckInRequestRunning() {
        boolean result = false;
        try {
            result = DataAssistantApplication.getSyncService().fetchIsDataBufferCheckInRequestInProgress();
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public boolean syncIsDataBufferCollectMilestoneRequestRunning() {
        boolean result = false;
        try {
            result = DataAssistantApplication.getSyncService().fetchIsDataBufferCollectMilestoneRequestInProgress();
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public boolean syncIsDataBufferCollectBonusRequestRunning() {
        boolean result = false;
        try {
            result = DataAssistantApplication.getSyncService().fetchIsDataBufferCollectBonusRequestInProgress();
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return result;
    }

    @Override
    public void asyncFetchDatabaseExtract(long startTime, long endTime) {
        // The async wrappers hand the shared Callback singleton to the async service; results
        // arrive later through the matching callback method. When the call throws RemoteException,
        // no callback will ever arrive.
        try {
            DataAssistantApplication.getAsyncService().fetchDatabaseExtract(startTime, endTime, com.velnovel.android.da.common.sdk.implementation.Callback.getInstance());
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
    }

    @Override
    public void asyncFetchDebugPackage(long startTime, long endTime) {
        try {
            // Same pattern; the debug package path is delivered through onFetchedDebugPackage.
            DataAssistantApplication.getAsyncService().fetchDebugPackage(startTime, endTime, com.velnovel.android.da.common.sdk.implementation.Callback.getInstance());
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
    }

    @Override
    public void asyncCheckDatabaseConnection() {
        try {
            // The result comes back through onCheckedDatabaseConnection, which either retries the
            // connection check or asks again.
            DataAssistantApplication.getAsyncService().checkDatabaseConnection(com.velnovel.android.da.common.sdk.implementation.Callback.getInstance());
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
    }

    @Override
    public void asyncFetchAllTriggeredAlerts() {
        try {
            // Results are delivered to onFetchedAllTriggeredAlerts.
            DataAssistantApplication.getAsyncService().fetchAllTriggeredAlerts(com.velnovel.android.da.common.sdk.implementation.Callback.getInstance());
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
    }

    @Override
    public void asyncFetchTriggeredAlertsForPlan(PlanConfig plan) {
        try {
            // Results for one plan are delivered to onFetchedAllTriggeredAlertsForPlan.
            DataAssistantApplication.getAsyncService().fetchTriggeredAlertsForPlan(plan, com.velnovel.android.da.common.sdk.implementation.Callback.getInstance());
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
    }

    @Override
    public String asyncFetchRawUsage(long startTimeLocal, long endTimeLocal, List<PlanConfig> selectedPlans, UsageCategoryEnum UsageCategory, UsageFilterEnum UsageFilter) {
        // The id is created before the remote call, so it is returned even when the call fails, in
        // which case no response carries it. Callers can match responses by this id or pass it to
        // syncCancelRequest.
        String requestId = AppUtil.randomUuid();
        try {
            DataAssistantApplication.getAsyncService().fetchRawUsage(requestId, startTimeLocal, endTimeLocal, selectedPlans,
                    UsageCategory, UsageFilter, com.velnovel.android.da.common.sdk.implementation.Callback.getInstance());
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return requestId;
    }

    @Override
    public String asyncFetchUsage(long startTimeLocal, long endTimeLocal, List<PlanConfig> selectedPlans, UsageCategoryEnum UsageCategory, UsageFilterEnum UsageFilter, boolean compareWithPrevious, boolean timezoneAdjustmentNeeded, IntervalTypeEnum desiredIntervalType, int desiredIntervalCount, Date trackingDate) {
        String requestId = AppUtil.randomUuid();
        try {
            // The tracking date is converted through MdmDate.fromDate before crossing the service
            // boundary; all other arguments pass through unchanged.
            DataAssistantApplication.getAsyncService().fetchUsage(requestId, startTimeLocal, endTimeLocal, selectedPlans, UsageCategory, UsageFilter,
                    compareWithPrevious, timezoneAdjustmentNeeded, desiredIntervalType, desiredIntervalCount,
                    MdmDate.fromDate(trackingDate), com.velnovel.android.da.common.sdk.implementation.Callback.getInstance());
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return requestId;
    }

    @Override
    public String asyncFetchUsageInRegion(long startTimeUTC, long endTimeUTC, GeoRegion geoRegion, List<PlanConfig> selectedPlans, UsageCategoryEnum UsageCategory, UsageFilterEnum UsageFilter, boolean timezoneAdjustmentNeeded) {
        String requestId = AppUtil.randomUuid();
        try {
            // Takes UTC bounds, unlike the local-time bounds of the other usage fetches; the
            // region and timezone flag pass straight through.
            DataAssistantApplication.getAsyncService().fetchUsageInRegion(requestId, startTimeUTC, endTimeUTC, geoRegion, selectedPlans, UsageCategory, UsageFilter, timezoneAdjustmentNeeded, com.velnovel.android.da.common.sdk.implementation.Callback.getInstance());
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return requestId;
    }

    @Override
    public String asyncFetchTotalUsage(long startTimeLocal, long endTimeLocal, List<PlanConfig> selectedPlans, UsageCategoryEnum UsageCategory, UsageFilterEnum UsageFilter) {
        String requestId = AppUtil.randomUuid();
        try {
            // The async counterpart of syncFetchTotalUsage; the total arrives through
            // onFetchedTotalUsage under the returned request id.
            DataAssistantApplication.getAsyncService().fetchTotalUsage(requestId, startTimeLocal, endTimeLocal, selectedPlans, UsageCategory, UsageFilter, com.velnovel.android.da.common.sdk.implementation.Callback.getInstance());
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return requestId;
    }

    @Override
    public String asyncFetchEarliestUsageDate(List<PlanConfig> selectedPlans, UsageCategoryEnum usageCategory) {
        String requestId = AppUtil.randomUuid();
        try {
            // Unlike syncFetchEarliestUsageDate, the usage category is chosen by the caller.
            DataAssistantApplication.getAsyncService().fetchEarliestUsageDate(requestId, selectedPlans, usageCategory, com.velnovel.android.da.common.sdk.implementation.Callback.getInstance());
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return requestId;
    }

    @Override
    public String asyncFetchEarliestLocationUsageDate(List<PlanConfig> selectedPlans) {
        String requestId = AppUtil.randomUuid();
        try {
            DataAssistantApplication.getAsyncService().fetchEarliestLocationUsageDate(requestId, selectedPlans, com.velnovel.android.da.common.sdk.implementation.Callback.getInstance());
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return requestId;
    }

    @Override
    public void asyncExportDatabase(String exportDirectory) {
        try {
            // The outcome arrives as an ImportExportResponse in onExportedDatabase.
            DataAssistantApplication.getAsyncService().exportDatabase(exportDirectory, com.velnovel.android.da.common.sdk.implementation.Callback.getInstance());
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
    }

    @Override
    public void asyncImportDatabase(String importDirectory, long maxCommitSize) {
        try {
            // maxCommitSize is passed through unchanged; the outcome arrives in
            // onImportedDatabase.
            DataAssistantApplication.getAsyncService().importDatabase(importDirectory, maxCommitSize, com.velnovel.android.da.common.sdk.implementation.Callback.getInstance());
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
    }

    @Override
    public void asyncSendGenericSyncRequest() {
        // The default overload does not allow non-Wi-Fi networks.
        asyncSendGenericSyncRequest(false);
    }

    @Override
    public void asyncSendGenericSyncRequest(final boolean allowsNonWifi) {
        try {
            // No callback is passed for this request, so its completion is not reported to this
            // activity.
            DataAssistantApplication.getAsyncService().sendGenericSyncRequest(allowsNonWifi);
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
    }

    /**************************************************************************
     For SharedPlan
    **************************************************************************/
    @Override
    public void asyncSendGroupSyncRequest() {
        // Each gated shared-plan request first calls canSendSharedPlanRequest, which either shows
        // the no-internet dialog and blocks the send, or asks for the spinner. A RemoteException
        // hides the spinner again, because no response will arrive to do it.
        try {
            if (canSendSharedPlanRequest(SharedPlanRequestTypeEnum.SendGroupSyncRequest)) {
                // The device guid comes from the "guid" preference and is "" when absent or when
                // the preference read fails.
                DataAssistantApplication.getAsyncService().sendGroupSyncRequest(getGuid(), com.velnovel.android.da.common.sdk.implementation.Callback.getInstance());
            }
        } catch (RemoteException ex) {
            setLoadingSpinnerVisible(false, false);
        } finally {
        }
    }

    @Override
    public void asyncSendGroupFetchRequestWithPin(String pin) {
        try {
            if (canSendSharedPlanRequest(SharedPlanRequestTypeEnum.SendGroupFetchRequestWithPin)) {
                // The pin is sent together with the guid; a Gone or NotFound failure for this type
                // later produces the pin-not-recognized dialog.
                DataAssistantApplication.getAsyncService().sendGroupFetchRequestWithPin(getGuid(), pin, com.velnovel.android.da.common.sdk.implementation.Callback.getInstance());
            }
        } catch (RemoteException ex) {
            setLoadingSpinnerVisible(false, false);
        } finally {
        }
    }

    @Override
    public void asyncSendGroupFetchServerIdOnlyRequestWithPin(String pin) {
        try {
            if (canSendSharedPlanRequest(SharedPlanRequestTypeEnum.SendGroupFetchServerIdOnlyRequestWithPin)) {
                // The stored server id is cleared only after the network check passes, so an old
                // id does not stay behind while this request is in flight. The result of the clear
                // is not checked.
                syncUpdatePreference("remote_shared_plan_server_id", "");
                DataAssistantApplication.getAsyncService().sendGroupFetchServerIdOnlyRequestWithPin(pin, com.velnovel.android.da.common.sdk.implementation.Callback.getInstance());
            }
        } catch (RemoteException ex) {
            setLoadingSpinnerVisible(false, false);
        } finally {
        }
    }

    @Override
    public void asyncSendGroupUpdateRequest(String groupName, String groupUID, SharedPlanPlanConfig sharedPlanPlanConfig, boolean isRecurring, List<SharedPlanDevice> devices, boolean isSilentSync) {
        // The flag stays set for every later shared-plan response on this activity, not just the
        // one for this request, until this overload is called again with false.
        sharedPlanSilentMode = isSilentSync;
        asyncSendGroupUpdateRequest(groupName, groupUID, sharedPlanPlanConfig, isRecurring, devices);
    }

    @Override
    public void asyncSendGroupUpdateRequest(String groupName, String groupUID, SharedPlanPlanConfig sharedPlanPlanConfig, boolean isRecurring, boolean addToExistingDevices) {
        try {
            if (canSendSharedPlanRequest(SharedPlanRequestTypeEnum.SendGroupUpdateRequest)) {
                // This overload lets the service use its local devices; addToExistingDevices is
                // passed through instead of an explicit device list.
                DataAssistantApplication.getAsyncService().sendGroupUpdateRequestWithLocalDevices(groupName, groupUID, sharedPlanPlanConfig, isRecurring, addToExistingDevices, com.velnovel.android.da.common.sdk.implementation.Callback.getInstance());
            }
        } catch (RemoteException ex) {
            setLoadingSpinnerVisible(false, false);
        } finally {
        }
    }

    @Override
    public void asyncSendGroupUpdateRequest(String groupName, String groupUID, SharedPlanPlanConfig sharedPlanPlanConfig, boolean isRecurring, List<SharedPlanDevice> devices) {
        try {
            if (canSendSharedPlanRequest(SharedPlanRequestTypeEnum.SendGroupUpdateRequest)) {
                // This overload sends an explicit device list instead.
                DataAssistantApplication.getAsyncService().sendGroupUpdateRequest(groupName, groupUID, sharedPlanPlanConfig, isRecurring, devices, com.velnovel.android.da.common.sdk.implementation.Callback.getInstance());
            }
        } catch (RemoteException ex) {
            setLoadingSpinnerVisible(false, false);
        } finally {
        }
    }

    @Override
    public void asyncSendGroupDeleteRequest(String groupUID) {
        try {
            if (canSendSharedPlanRequest(SharedPlanRequestTypeEnum.SendGroupDeleteRequest)) {
                // Gated like the other group requests; the outcome reaches
                // handleSharedPlanResponse through onSharedPlanResponse.
                DataAssistantApplication.getAsyncService().sendGroupDeleteRequest(groupUID, com.velnovel.android.da.common.sdk.implementation.Callback.getInstance());
            }
        } catch (RemoteException ex) {
            setLoadingSpinnerVisible(false, false);
        } finally {
        }
    }

    @Override
    public void asyncSendGroupCreateRequest(String displayName) {
        try {
            if (canSendSharedPlanRequest(SharedPlanRequestTypeEnum.SendGroupCreateRequest)) {
                // Gated and spinner-covered; the display name is passed through unchanged.
                DataAssistantApplication.getAsyncService().sendGroupCreateRequest(displayName, com.velnovel.android.da.common.sdk.implementation.Callback.getInstance());
            }
        } catch (RemoteException ex) {
            setLoadingSpinnerVisible(false, false);
        } finally {
        }
    }

    @Override
    public void asyncSendGroupPinUpdateRequest(String pin, SharedPlanPinRequestTypeEnum sharedPlanPinRequestType) {
        try {
            if (canSendSharedPlanRequest(SharedPlanRequestTypeEnum.SendGroupPinUpdateRequest)) {
                // The pin request type tells the service which pin operation to perform; the
                // gating is the same as for the other group requests.
                DataAssistantApplication.getAsyncService().sendGroupPinUpdateRequest(pin, sharedPlanPinRequestType, com.velnovel.android.da.common.sdk.implementation.Callback.getInstance());
            }
        } catch (RemoteException ex) {
            setLoadingSpinnerVisible(false, false);
        } finally {
        }
    }

    @Override
    public void asyncSendGroupJoinRequest() {
        try {
            if (canSendSharedPlanRequest(SharedPlanRequestTypeEnum.SendGroupJoinRequest)) {
                // No arguments beyond the callback; the service supplies the group details.
                DataAssistantApplication.getAsyncService().sendGroupJoinRequest(com.velnovel.android.da.common.sdk.implementation.Callback.getInstance());
            }
        } catch (RemoteException ex) {
            setLoadingSpinnerVisible(false, false);
        } finally {
        }
    }

    @Override
    public void asyncSendDeviceRegisterRequest() {
        try {
            if (canSendSharedPlanRequest(SharedPlanRequestTypeEnum.SendDeviceRegisterRequest)) {
                // Gated like the group requests.
                DataAssistantApplication.getAsyncService().sendDeviceRegisterRequest(com.velnovel.android.da.common.sdk.implementation.Callback.getInstance());
            }
        } catch (RemoteException ex) {
            setLoadingSpinnerVisible(false, false);
        } finally {
        }
    }

    @Override
    public void asyncSendDeviceDeletionRequest(String groupUID, SharedPlanDevice deviceToDelete) {
        try {
            if (canSendSharedPlanRequest(SharedPlanRequestTypeEnum.SendDeviceDeletionRequest)) {
                // The device to remove is passed as a whole SharedPlanDevice together with its
                // group's UID.
                DataAssistantApplication.getAsyncService().sendDeviceDeletionRequest(groupUID, deviceToDelete, com.velnovel.android.da.common.sdk.implementation.Callback.getInstance());
            }
        } catch (RemoteException ex) {
            setLoadingSpinnerVisible(false, false);
        } finally {
        }
    }

    @Override
    public void asyncSendCombinedJoinAndRegisterRequest() {
        try {
            if (canSendSharedPlanRequest(SharedPlanRequestTypeEnum.SendCombinedJoinAndRegisterRequest)) {
                // One request covering both join and register.
                DataAssistantApplication.getAsyncService().sendCombinedJoinAndRegisterRequest(com.velnovel.android.da.common.sdk.implementation.Callback.getInstance());
            }
        } catch (RemoteException ex) {
            setLoadingSpinnerVisible(false, false);
        } finally {
        }
    }

    @Override
    public void asyncSendGroupLeaveRequest(String groupUID) {
        try {
            // Group leave is the one type canSendSharedPlanRequest exempts: it skips the network
            // check and starts no spinner, so this request goes out even while offline.
            if (canSendSharedPlanRequest(SharedPlanRequestTypeEnum.SendGroupLeaveRequest)) {
                DataAssistantApplication.getAsyncService().sendGroupLeaveRequest(groupUID, com.velnovel.android.da.common.sdk.implementation.Callback.getInstance());
            }
        } catch (RemoteException ex) {
            setLoadingSpinnerVisible(false, false);
        } finally {
        }
    }

    @Override
    public void asyncSendStatsFetchRequest(long startTimeLocal, long endTimeLocal) {
        try {
            // A PendingServerResponse for this type is neither handled nor allowed to stop the
            // spinner in onSharedPlanResponse.
            if (canSendSharedPlanRequest(SharedPlanRequestTypeEnum.SendStatsFetchRequest)) {
                DataAssistantApplication.getAsyncService().sendStatsFetchRequest(startTimeLocal, endTimeLocal, com.velnovel.android.da.common.sdk.implementation.Callback.getInstance());
            }
        } catch (RemoteException ex) {
            setLoadingSpinnerVisible(false, false);
        } finally {
        }
    }

    @Override
    public void asyncSendStatsDetailFetchRequest(SharedPlanDevice promoteDevice, long startTimeUTCMin, long endTimeUTCMin) {
        try {
            if (canSendSharedPlanRequest(SharedPlanRequestTypeEnum.SendStatsDetailFetchRequest)) {
                // Takes UTC minute bounds, unlike the local-time bounds of
                // asyncSendStatsFetchRequest.
                DataAssistantApplication.getAsyncService().sendStatsDetailFetchRequest(promoteDevice, startTimeUTCMin, endTimeUTCMin, com.velnovel.android.da.common.sdk.implementation.Callback.getInstance());
            }
        } catch (RemoteException ex) {
            setLoadingSpinnerVisible(false, false);
        } finally {
        }
    }

    @Override
    public void asyncSendStatsReportRequest() {
        try {
            if (canSendSharedPlanRequest(SharedPlanRequestTypeEnum.SendStatsReportRequest)) {
                // Gated like the stats fetch and with the same pending-response handling.
                DataAssistantApplication.getAsyncService().sendStatsReportRequest(com.velnovel.android.da.common.sdk.implementation.Callback.getInstance());
            }
        } catch (RemoteException ex) {
            setLoadingSpinnerVisible(false, false);
        } finally {
        }
    }

    @Override
    public String asyncFetchUsageForSharedPlanUser(SharedPlanUser sharedPlanUser, long startTimeLocal, long endTimeLocal) {
        // This usage fetch is not gated and starts no spinner, and onSharedPlanResponse leaves the
        // spinner alone for its response as well.
        String requestId = AppUtil.randomUuid();
        try {
            DataAssistantApplication.getAsyncService().fetchUsageForSharedPlanUser(requestId, sharedPlanUser, startTimeLocal, endTimeLocal, com.velnovel.android.da.common.sdk.implementation.Callback.getInstance());
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return requestId;
    }

    @Override
    public void asyncSendPlansFetchRequest() {
        try {
            // Not gated by the network check and starts no spinner; failures are silent.
            DataAssistantApplication.getAsyncService().sendPlansFetchRequest(com.velnovel.android.da.common.sdk.implementation.Callback.getInstance());
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
    }

    @Override
    public String asyncFetchUsageForSharedPlanDevice(SharedPlanDevice sharedPlanDevice, long startTimeLocal, long endTimeLocal) {
        String requestId = AppUtil.randomUuid();
        try {
            // Same shape as the user variant: a local request id and no spinner.
            DataAssistantApplication.getAsyncService().fetchUsageForSharedPlanDevice(requestId, sharedPlanDevice, startTimeLocal, endTimeLocal, com.velnovel.android.da.common.sdk.implementation.Callback.getInstance());
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return requestId;
    }

    @Override
    public String asyncFetchUsageForSharedPlanGroup(SharedPlanGroup sharedPlanGroup, long startTimeLocal, long endTimeLocal) {
        String requestId = AppUtil.randomUuid();
        try {
            // Same shape again, for a whole group.
            DataAssistantApplication.getAsyncService().fetchUsageForSharedPlanGroup(requestId, sharedPlanGroup, startTimeLocal, endTimeLocal, com.velnovel.android.da.common.sdk.implementation.Callback.getInstance());
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
        return requestId;
    }

    @Override
    public void asyncFetchAllSharedPlanTriggeredAlerts() {
        try {
            // Not gated; its response type is one of those that leave the spinner alone.
            DataAssistantApplication.getAsyncService().fetchAllSharedPlanTriggeredAlerts(com.velnovel.android.da.common.sdk.implementation.Callback.getInstance());
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
    }

    @Override
    public void asyncFetchRecommendedPlansInRange(int startIndex, int endIndex, boolean sorted, boolean countRecoFilterPlans,
            RecommendedPlanFilter filter) {
        try {
            // The async form of syncFetchRecommendedPlans; results arrive in
            // onFetchedRecommendedPlansInRange.
            DataAssistantApplication.getAsyncService().fetchRecommendedPlansInRange(startIndex, endIndex, sorted, countRecoFilterPlans, filter, com.velnovel.android.da.common.sdk.implementation.Callback.getInstance());
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
    }

    @Override
    public void asyncStartUpdatePlanOrder() {
        try {
            // Progress or completion goes to the shared Callback singleton.
            DataAssistantApplication.getAsyncService().updatePlanOrder(com.velnovel.android.da.common.sdk.implementation.Callback.getInstance());
        } catch (RemoteException ex) {
            // Ignore
        } finally {
        }
    }

    @Override
    public void asyncUpdateAvailablePlanPricesIfNecessary() {
        try {
            // No callback is passed; failures are only logged.
            DataAssistantApplication.getAsyncService().updateAvailablePlanPricesIfNecessary();
        } catch (RemoteException ex) {
            Logger.error("DataManagerActivity", "syncUpdateAvailablePlanPricesIfNecessary()");
        } finally {
        }
    }

    @Override
    public void asyncStartDebugDataGeneration(long startTimeUTC, long endTimeUTC,
            int appInstallationEvent, int numberOfApplication,
            String[] selectedPlans, int alertRuleType, boolean generateExtraInterval,
            ICallback callback) {
        try {
            // Uses the callback supplied by the caller instead of the shared singleton.
            DataAssistantApplication.getAsyncService().debugGenerateData(startTimeUTC, endTimeUTC, appInstallationEvent, numberOfApplication, selectedPlans, alertRuleType, generateExtraInterval, callback);
        } catch (RemoteException ex) {
            Logger.error("DataManagerActivity", "syncUpdateAvailablePlanPricesIfNecessary()");
        } finally {
        }
    }

    public static void asyncDebugCreateInstallationEvent(String[] packageNames, int numDays, ICallback callback) {
        try {
            // Static and given an explicit callback, so it can be used without an activity
            // instance.
            DataAssistantApplication.getAsyncService().debugCreateInstallationEvent(packageNames, numDays, callback);
        } catch (RemoteException ex) {
            Logger.error("DataManagerActivity", "asyncCreateAppInstallationEvents()");
        } finally {
        }
    }


    /**********************************************************************************
        Callback Methods
     **********************************************************************************/
    @Override
    public final void onCheckedDatabaseConnection(boolean isEngineUp) {
        // When the engine is up, the normal connection check is retried, which may call
        // onConnectedToEngine. When it is down, another async check is requested at once, so the
        // checks repeat, each one triggering the next, until the engine reports it is up.
        if (isEngineUp) {
            checkIsConnectedToEngine();
        } else {
            asyncCheckDatabaseConnection();
        }
    }

    /**
     * The empty callbacks below are defaults; subclasses override only the results they ask for.
     */
    @Override
    public void onFetchedAllTriggeredAlerts(List<TriggeredAlert> allTriggeredAlerts) { }

    @Override
    public void onFetchedAllTriggeredAlertsForPlan(List<TriggeredAlert> alerts) { }

    @Override
    public void onFetchedRawUsage(UsageResponse usageResponse) { }

    @Override
    public void onFetchedUsage(UsageResponse usageResponse) { }

    @Override
    public void onFetchedUsageInRegion(UsageResponse usageResponse) { }

    @Override
    public void onFetchedTotalUsage(UsageResponse usageResponse) { }

    @Override
    public void onFetchedEarliestUsageDate(TimestampResponse timestampResponse) { }

    @Override
    public void onExportedDatabase(ImportExportResponse importExportResponse) { }

    @Override
    public void onImportedDatabase(ImportExportResponse importExportResponse) { }

    /**
     * Receives Shared Plan requests that require server-side interaction (eg fetch shared plan config from server)
     * for given SharedPlanResponse and handles appropriately.
     *
     * @param sharedPlanResponse received Shared Plan response
     */
    @Override
    public final void onSharedPlanResponse(SharedPlanResponse sharedPlanResponse) {
        // In silent mode every response goes straight to the handler: no spinner change, no
        // filtering of pending responses and no log line.
        if (sharedPlanSilentMode) {
            handleSharedPlanResponse(sharedPlanResponse);
        } else {
            boolean shouldHandle = true;
            boolean shouldStopSpinner = true;

            // The request type decides two things: whether the spinner stops and whether the
            // response is handled.
            switch (sharedPlanResponse.getRequestType()) {
                case FetchAllSharedPlanTriggeredAlerts:
                case FetchUsageForSharedPlanDevice:
                case FetchUsageForSharedPlanGroup:
                case FetchUsageForSharedPlanUser:
                    // These fetches were never started through canSendSharedPlanRequest, so they
                    // have no spinner of their own to stop; one raised by another request stays
                    // up.
                    shouldStopSpinner = false;
                    break;
                case SendGroupSyncRequest:
                case SendStatsFetchRequest:
                case SendStatsDetailFetchRequest:
                case SendStatsReportRequest:
                    // A pending server answer for sync or stats requests is dropped and the
                    // spinner kept; only a non-pending response for these types reaches the
                    // handler. Example: SendStatsFetchRequest with PendingServerResponse leaves
                    // both flags false.
                    if (sharedPlanResponse.getServerResponseCode() == ServerResponseCodeEnum.PendingServerResponse) {
                        shouldHandle = false;
                        shouldStopSpinner = false;
                    }
                    break;

                // Every other type stops the spinner and is handled.
                default:
                    break;
            }

            if (shouldStopSpinner) {
                // Non-immediate hide: a spinner that is on screen stays up for at least 1000 ms
                // after it was shown, and one not yet shown is cancelled.
                setLoadingSpinnerVisible(false, false);
            }

            if (shouldHandle) {
                handleSharedPlanResponse(sharedPlanResponse);
            }

            // The null check on the server code is needed because responses built in
            // onDialogClosed and other failures may carry none.
            Logger.format("<--> onSharedPlanResponse(%s => %s)",
                    sharedPlanResponse.getRequestType().name(),
                    sharedPlanResponse.getServerResponseCode() != null ? sharedPlanResponse.getServerResponseCode().name() : "null");
        }
    }

    @Override
    public void onSharedPlanUsageUpdated(ServerResponseCodeEnum code) throws RemoteException {
        // Hides the spinner whatever the code; the code itself is not used here.
        setLoadingSpinnerVisible(false, false);
    }

    @Override
    public void onSharedPlanGroupDetailsUpdated(ServerResponseCodeEnum code) throws RemoteException {
        // Same as onSharedPlanUsageUpdated: only the spinner is affected.
        setLoadingSpinnerVisible(false, false);
    }

    @Override
    public void onFetchedDatabaseExtract(String databaseExtractPath) { }

    @Override
    public void onFetchedDebugPackage(String debugPackagePath) { }

    @Override
    public void onPlanMatcherResponse(PlanMatcherResponse planMatcherResponse) { }

    @Override
    public void onFetchedRecommendedPlansInRange(List<AvailablePlan> plans) { }

    @Override
    public void onDataBufferRegistrationResponse(DataBufferRegistrationResponse registrationResponse) { }

    @Override
    public void onDataBufferRedeemResponse(DataBufferRedeemResponse redeemResponse) { }

    @Override
    public void onDataBufferCheckInResponse(DataBufferCheckInResponse response) { }

    @Override
    public void onDataBufferCheckInMilestoneResponse(DataBufferCollectMilestoneResponse response) { }

    @Override
    public void onDataBufferCollectBonusResponse(DataBufferCollectBonusResponse response) { }

    @Override
    public void onDataBufferResponse(DataBufferResponse dataBufferResponse) {
        // Only a phone-number-disconnected response is acted on here; other data-buffer responses
        // are ignored unless a subclass overrides this method.
        if (dataBufferResponse.getRequestType() == DataBufferRequestTypeEnum.PhoneNumberDisconnected) {
            Intent registrationIntent = new Intent(this, DataBufferGateActivity.class);
            startActivity(registrationIntent);
            // Finishing this activity removes it from the back stack, so the gate activity
            // replaces it rather than stacking on top of it.
            finish();
            // The toast is shown after finish() using this activity as context, with a fixed
            // English message rather than a string resource.
            Toast.makeText(this, "The entered phone number is registered to a different device", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAutomationHelper(AutomationTaskEnum automationTask) throws RemoteException {
        Report report = null;
        // Four automation tasks map one-to-one to report types; any other task leaves report null
        // and nothing is exported.
        switch (automationTask) {
            case BuildConfiguration:
                report = ReportFactory.create(ReportType.BuildConfiguration, this);
                break;
            case AppsFlyer:
                report = ReportFactory.create(ReportType.AppsFlyer, this);
                break;
            case Leanplum:
                report = ReportFactory.create(ReportType.Leanplum, this);
                break;
            case Network:
                report = ReportFactory.create(ReportType.Network, this);
                break;
            default:
                break;
        }

        if (report != null) {
            report.export();
        }
    }

    @Override
    public void onDebugGenerateDataComplete(AutomationTaskEnum task) { }

    @Override
    public IBinder asBinder() {
        return null;
    }

    // -------------------------------------------------------------------------------------------------------------------------
    // SHARED PLAN RESPONSE HANDLER
    // -------------------------------------------------------------------------------------------------------------------------

    private void handleSharedPlanResponse(SharedPlanResponse sharedPlanResponse) {
        // Successes always go to the subclass directly. Failures go directly in silent mode;
        // otherwise they are usually turned into an error dialog first.
        if (sharedPlanResponse.getWasSuccessful()) {
            handleSharedPlanSuccess(sharedPlanResponse);
        } else {
            if (sharedPlanSilentMode) {
                handleSharedPlanFailure(sharedPlanResponse);
            } else {
                String dialogMessage = null;
                Resources resources = getResources();
                // The two pin-based fetch types get a dedicated message for Gone or NotFound
                // codes.
                boolean isPinRequest = sharedPlanResponse.getRequestType() == SharedPlanRequestTypeEnum.SendGroupFetchRequestWithPin
                        || sharedPlanResponse.getRequestType() == SharedPlanRequestTypeEnum.SendGroupFetchServerIdOnlyRequestWithPin;
                // Example: SendGroupFetchRequestWithPin failing with NotFound gives the
                // pin-not-recognized text, while SendGroupSyncRequest failing with NotFound falls
                // to the generic "something went wrong" text.
                if (isPinRequest && (sharedPlanResponse.getServerResponseCode() == ServerResponseCodeEnum.Gone
                        || sharedPlanResponse.getServerResponseCode() == ServerResponseCodeEnum.NotFound)) {
                    dialogMessage = resources.getString(R.string.OnBoarding_Shared_PinNotRecognized);
                } else if (sharedPlanResponse.getServerResponseCode() == ServerResponseCodeEnum.DataIsRoamingOnly) {
                    // A roaming-only failure shows no dialog and goes straight to the subclass.
                    // Every other failure reaches handleSharedPlanFailure only after its error
                    // dialog is dismissed, through onDialogClosed.
                    handleSharedPlanFailure(sharedPlanResponse);
                } else {
                    dialogMessage = resources.getString(R.string.Notification_Error_SomethingWentWrongMessage);
                }
                // dialogMessage stays null only on the roaming-only path, so every other
                // non-silent failure shows exactly one error dialog.
                if (dialogMessage != null) {
                    // The request type and response are stored on the dialog, so onDialogClosed
                    // can read them back from its arguments and call handleSharedPlanFailure once
                    // the user dismisses it.
                    BaseDialogFragment dialog = SharedPlanServerErrorDialog.newInstance(dialogMessage, sharedPlanResponse.getRequestType(), sharedPlanResponse);
                    // Duplicates are allowed, so two failures in a row queue two error dialogs,
                    // and each triggers its own failure callback when it closes.
                    showDialogInstance(dialog);
                }
            }
        }
    }

    // -------------------------------------------------------------------------------------------------------------------------
    // UTILITY METHODS
    // -------------------------------------------------------------------------------------------------------------------------

    protected final boolean checkDatabaseConnectionIfReady() {
        // Not ready means either service is unbound or AsyncHandler is paused; in that case false
        // is returned and no async check is scheduled, so a later checkIsConnectedToEngine call is
        // needed. When ready but the sync check fails, an async check is started whose callback
        // retries.
        boolean connected;
        if (DataAssistantApplication.isSyncServiceBound() && DataAssistantApplication.isAsyncServiceBound() && !AsyncHandler.getInstance().getIsPaused()) {
            connected = syncCheckDatabaseConnection();
            if (!connected) {
                asyncCheckDatabaseConnection();
            }
        } else {
            connected = false;
        }
        return connected;
    }

    @Override
    public void checkIsConnectedToEngine() {
        // The guard stops repeat calls. Example: onResume finds the database up, sets the flag and
        // calls onConnectedToEngine; a later onCheckedDatabaseConnection(true) in the same resume
        // then does nothing.
        if (!connectionCheckPending && checkDatabaseConnectionIfReady()) {
            connectionCheckPending = true;
            onConnectedToEngine();
        }
    }

    /**
     * Called once per resume, once both services are bound and the database check succeeds.
     */
    protected abstract void onConnectedToEngine();

    /**
     * True once onConnectedToEngine has run for the current resume and both engine services are
     * still bound.
     */
    public final boolean isConnectedToEngine() {
        // Both bindings are checked again because they can be lost after onConnectedToEngine ran,
        // while connectionCheckPending stays true until the next resume.
        return connectionCheckPending && DataAssistantApplication.isSyncServiceBound()
                && DataAssistantApplication.isAsyncServiceBound();
    }

    public final boolean showNoInternetDialogIfNeeded() {
        // Uses the inherited isNetworkUnavailable; the return value is true when the caller should
        // not proceed.
        boolean result = isNetworkUnavailable();
        if (result) {
            // The single-instance variant keeps several blocked requests in a row from queueing
            // several no-internet dialogs.
            showSingleDialogByType(DialogType.NoInternetDialog);
        }
        return result;
    }

    public final void sendLeanplumCheckInEvent(LeanplumEventsEnum leanplumEvent) {
        // Check-ins are sent only when the engine is ready, and only for events that map to a
        // check-in reason; others are ignored.
        if (checkDatabaseConnectionIfReady()) {
            CheckInReasonEnum reason = leanplumEvent.getCheckInReason();
            if (reason != null) {
                syncSendCheckInWithReason(reason);
            }
        }
    }

    protected final boolean isMdmVersionCurrent() {
        // The fixed default is used when the preference is missing or cannot be read; the result
        // depends only on VersionUtil.isNonEmpty of that value. Each call makes a sync service
        // request.
        String mdmVersion = syncFetchPreference("last_mdmversion", "7.5.2-MDM-1705011022");
        return VersionUtil.isNonEmpty(mdmVersion);
    }

    protected final String getGuid() {
        return syncFetchPreference("guid", "");
    }

    private boolean canSendSharedPlanRequest(SharedPlanRequestTypeEnum type) {
        // Group leave returns true without any side effect. Every other type either shows the
        // no-internet dialog and returns false, or requests the spinner and returns true.
        boolean result = true;

        switch (type) {
            case SendGroupLeaveRequest:
                break;

            default:
                if (showNoInternetDialogIfNeeded()) {
                    result = false;
                } else {
                    // The spinner is only requested here; it appears after 1000 ms if no response
                    // has hidden it by then.
                    setLoadingSpinnerVisible(true, false);
                }
                break;
        }
        return result;
    }

    // -------------------------------------------------------------------------------------------------------------------------
    // DIALOG GATE
    // For utilizing the dialog gate feature of this base activity.
    // -------------------------------------------------------------------------------------------------------------------------

    public final boolean isDialogShowing() {
        // Reflects whether the front dialog was successfully shown and has not yet reported
        // closing.
        return dialogShowing;
    }

    /**
     * Creates dialog by type and enqueues it, even if one of the same type is already queued
     *
     * @param dialogType The type of dialog to create.
     */
    protected final void showDialogByType(DialogType dialogType) {
        // The spinner uses this variant, so a new spinner may be queued behind one that is still
        // waiting.
        BaseDialogFragment dialog = BaseDialogFragment.create(dialogType);
        enqueueDialog(dialog, true);
    }

    /**
     * Creates dialog by type; does nothing if already exists
     *
     * @param dialogType The type of dialog to create.
     */
    protected final void showSingleDialogByType(DialogType dialogType) {
        // Not creating a dialog at all is not what happens: the dialog is always created and then
        // dropped in enqueueDialog if one of its type is queued.
        BaseDialogFragment dialog = BaseDialogFragment.create(dialogType);
        enqueueDialog(dialog, false);
    }

    /**
     * Enqueues the given dialog; with null, only shows the next queued dialog
     *
     * @param dialog The dialog to enqueue
     */
    protected final void showDialogInstance(BaseDialogFragment dialog) {
        // Passing null only triggers the show-next step; onDialogClosed relies on this to advance
        // the queue.
        enqueueDialog(dialog, true);
    }

    /**
     * Adds dialog to queue
     *
     * @param dialog                 The dialog to enqueue
     * @param allowMultipleInstances If true, allows more than one queued dialog of the same type
     */
    protected final void enqueueDialog(final BaseDialogFragment dialog, final boolean allowMultipleInstances) {
        // A null dialog skips queueing but still reaches the show step at the end, which shows the
        // front dialog if none is on screen.
        if (dialog != null) {
            DialogType dialogType = dialog.getDialogType();

            boolean isAlreadyQueued = false;
            // A match at any position counts, including the front dialog that may be on screen.
            for (BaseDialogFragment queuedDialog : dialogQueue) {
                if (queuedDialog.getDialogType() == dialogType) {
                    isAlreadyQueued = true;
                    break;
                }
            }

            // A duplicate is dropped only when duplicates are disallowed.
            boolean preventsMultipleInstances = isAlreadyQueued && !allowMultipleInstances;
            if (!preventsMultipleInstances) {
                // don't show alarm dialog if not allowed
                preventsMultipleInstances = DialogType.AlarmDialog.equals(dialogType) && !alarmDialogAllowed;
            }

            // skip the zero-rating dialog while the first-time usage pop-up flag is still set
            if (!preventsMultipleInstances && isMdmVersionCurrent() && getSharedPreferences("mdm_preferences", 0)
                    .getBoolean("first_time_usage_popup", true) && !DialogType.UsagePermissionDialog.equals(dialogType)) {
                // Suppression applies only when nothing else blocked the dialog, the stored MDM
                // version is non-empty, "first_time_usage_popup" is true (true when absent), and
                // the dialog is not the usage-permission one. Then on SDK levels above 21 a
                // zero-rating dialog is dropped. Example: SDK 23 with the flag absent drops
                // ZeroRatingAvailableDialog; SDK 21 keeps it.
                preventsMultipleInstances = (android.os.Build.VERSION.SDK_INT > 21) ?
                        dialog.getDialogType().equals(DialogType.ZeroRatingAvailableDialog) : false;
            }

            if (!preventsMultipleInstances) {
                Logger.format("showDialog(allowMultipleInstancesPerType [%s], dialogClass [%s], queueLength [%d]",
                        String.valueOf(allowMultipleInstances), dialog.getClass().getSimpleName(), dialogQueue.size());
                // Appended at the end, so dialogs appear in the order they were enqueued.
                dialogQueue.add(dialog);
            }
        }

        // if not showing, show
        if (!dialogShowing && !dialogQueue.isEmpty()) {
            // Only the front dialog is ever shown, so a dialog enqueued behind others waits until
            // those are closed.
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            try {
                getCurrentDialog().show(ft, "dialog");
                // dialogShowing is set only after show() succeeds; if it throws
                // IllegalStateException, the dialog stays queued and the next enqueue or
                // showDialogInstance(null) tries again.
                dialogShowing = true;
            } catch (IllegalStateException ex) {
                // commit was called after activity was paused
            }
        }
    }

    /**
     * @return The dialog at the front of the queue, or null if empty
     */
    protected final BaseDialogFragment getCurrentDialog() {
        // May return a dialog that is queued but not yet on screen; check dialogShowing to tell
        // the two apart.
        return !dialogQueue.isEmpty() ? dialogQueue.get(0) : null;
    }

    /**
     * Dismisses the showing dialog of the given type, and removes queued ones of that type.
     *
     * @param dialogType Dialog type to remove.
     */
    protected final void dismissDialogsByType(DialogType dialogType) {
        // The loop runs from the end so that removing entry i does not shift the entries still to
        // be visited. A matching front entry that is on screen is only dismissed here and stays
        // queued; onDialogClosed removes it. A matching front entry that is not on screen is
        // removed directly.
        for (int i = dialogQueue.size() - 1; i >= 0; i--) {
            BaseDialogFragment queuedDialog = dialogQueue.get(i);
            if (queuedDialog.getDialogType() == dialogType) {
                // Only index 0 can be on screen, so only that entry is dismissed rather than
                // removed.
                if (i == 0 && dialogShowing) {
                    queuedDialog.dismiss(); // dismiss currently showing dialog
                } else {
                    dialogQueue.remove(i); // remove from queue
                }
            }
        }
    }

    @Override
    public void onDialogClosed(BaseDialogFragment dialog) {
        // Cleared first so the show-next step can run, whether or not the queue matches.
        dialogShowing = false;

        // remove and show next
        if (dialogQueue.isEmpty()) {
            Logger.warn("DataManagerActivity", "Empty dialog queue");
        } else {
            // Identity comparison: only the exact dialog that closed is removed. Example: a dialog
            // closing after onPause cleared the queue finds it empty and only logs.
            if (getCurrentDialog() == dialog) {
                dialogQueue.remove(0); // remove from front of queue
            } else {
                Logger.warn("DataManagerActivity", "Dialog queue mismatch");
            }

            // if more in queue post new dialog and show
            if (!dialogQueue.isEmpty()) {
                // Posting to a new Handler shows the next dialog after this close callback
                // returns, not in the middle of it; this Handler is not the activity's handler
                // field, so onPause does not remove this post.
                new Handler().post(new Runnable() { @Override public void run() { showDialogInstance(null); } });
            }
        }

        // specific handlers
        if (dialog.getDialogType() == DialogType.SharedPlanServerErrorDialog) {
            Bundle args = dialog.getArguments();
            // When the arguments hold no response, a failed response is built from the request
            // type alone, with no server code.
            SharedPlanRequestTypeEnum requestType = args.getParcelable("ARG_REQUEST_TYPE");
            SharedPlanResponse response = args.getParcelable("ARG_RESPONSE");
            if (response == null) {
                response = new SharedPlanResponse(null, requestType);
                response.setWasSuccessful(false);
            }
            // This is the deferred failure path for non-silent, non-roaming errors queued by
            // handleSharedPlanResponse.
            handleSharedPlanFailure(response);
        } else if (dialog.getDialogType() == DialogType.DataBufferForceUpdateDialog) {
            // record the minimal app version as the last promoted one
            syncUpdatePreference("last_promoted_version", syncFetchPreference("app_minimal_version", ""));
        }
    }

    public final void setDialogFlag(int flag, boolean enabled) {
        if (enabled) {
            // Example: with dialogFlags at 2, setDialogFlag(4, true) gives 6, and setDialogFlag(2,
            // false) then gives 4.
            dialogFlags |= flag;
        } else {
            dialogFlags &= ~flag;
        }
    }

    /**********************************************************************************
        Loading Spinner
     **********************************************************************************/

    private void setLoadingSpinnerVisible(boolean isVisible, boolean immediately) {
        // Only changes act. Two back-to-back spinner requests produce one show, and the first hide
        // request then cancels or dismisses it for both.
        if (loadingSpinnerRequested != isVisible) {
            loadingSpinnerRequested = isVisible;
            if (isVisible) {
                // Delaying the show by 1000 ms keeps short requests from flashing a spinner at
                // all.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Rechecked when the runnable fires. Example: a response that hides the
                        // spinner 400 ms after the request leaves this false, so no spinner
                        // appears.
                        if (loadingSpinnerRequested) {
                            showDialogByType(DialogType.LoadingSpinner);
                            // The time is taken when the spinner is enqueued, which may be before
                            // it is on screen if other dialogs are ahead of it.
                            loadingSpinnerShownAt = System.currentTimeMillis();
                        }
                    }
                }, 1000);
            } else {
                final Runnable dismissRunnable = new Runnable() {
                    @Override
                    public void run() {
                        BaseDialogFragment dialog = getCurrentDialog();
                        // Only a spinner at the front is dismissed; any other front dialog is left
                        // alone.
                        if (dialog instanceof LoadingSpinnerDialog) {
                            dialog.dismiss();
                        }
                    }
                };
                // A spinner already at the front is checked at once; otherwise the check waits
                // 1000 ms.
                boolean shouldDelay = !(getCurrentDialog() instanceof LoadingSpinnerDialog);
                long delayMillis = shouldDelay ? 1000 : 0;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // If the spinner is no longer at the front when this runs, nothing is
                        // dismissed.
                        if (getCurrentDialog() instanceof LoadingSpinnerDialog) {
                            // The immediate path, used by onPause, dismisses without waiting for
                            // the minimum display time.
                            if (immediately) {
                                dismissRunnable.run();
                            } else {
                                // Keeps the spinner up for at least 1000 ms. Example: shown at
                                // t=5000 and checked at t=5300 gives max(0, 1000 - 5300 + 5000) =
                                // 700 ms more; checked at t=6500 gives 0.
                                long millis = Math.max(0, 1000 - System.currentTimeMillis() + loadingSpinnerShownAt);
                                handler.postDelayed(dismissRunnable, millis);
                            }
                        }
                    }
                }, delayMillis);
            }
        }
    }

    /**********************************************************************************
        Methods to override
     **********************************************************************************/

    protected abstract void onLastSeenAvailablePlanOrderUpdated();

    /**
     * Called for every successful shared-plan response that is handled, in both silent and normal
     * mode.
     */
    protected abstract void handleSharedPlanSuccess(SharedPlanResponse sharedPlanResponse);

    /**
     * In silent mode and for roaming-only failures this is called directly; for other failures it
     * is called from onDialogClosed once the error dialog is dismissed, sometimes with a response
     * built there that has no server code.
     */
    protected abstract void handleSharedPlanFailure(SharedPlanResponse sharedPlanResponse);
}
