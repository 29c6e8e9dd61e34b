/*
 * Answers the ISyncService binder interface, so each method here runs when a remote client calls
 * it, and most of the work is handed on to other objects. There are four targets: the ServiceHost
 * given to the constructor and the Engine it returns from getMonitorRegistry (scheduler,
 * notification manager, monitors, data buffer controller), the PersistentStoreManager singleton
 * (plans, preferences, rules, usage, store items), the SharedPlanManager singleton (group plans),
 * and the static AlertRules helpers. The host is the only state passed in; the plan repository is
 * built from it once, and the installed package monitor is looked up on first use and then reused.
 * Many setters pass a key and a new value to getContextByKey and then schedule a check-in or
 * redraw a notification.
 */
package com.velnovel.android.da.service;

import android.os.RemoteException;

import com.velnovel.android.da.common.sdk.ICallback;
import com.velnovel.android.da.common.sdk.IEngineEventListener;
import com.velnovel.android.da.common.sdk.ISyncService;
import com.velnovel.android.da.common.sdk.entities.AlertRule;
import com.velnovel.android.da.common.sdk.entities.AppVersion;
import com.velnovel.android.da.common.sdk.entities.AvailablePlan;
import com.velnovel.android.da.common.sdk.entities.AvailableRegion;
import com.velnovel.android.da.common.sdk.entities.CheckInReasonEnum;
import com.velnovel.android.da.common.sdk.entities.CompletedSurvey;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.da.common.sdk.entities.PersistentContext;
import com.velnovel.android.da.common.sdk.entities.PersistentNotificationComponentEnum;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.RecommendedPlanFilter;
import com.velnovel.android.da.common.sdk.entities.SharedPlanAlertRule;
import com.velnovel.android.da.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.da.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.da.common.sdk.entities.SharedPlanTriggeredAlert;
import com.velnovel.android.da.service.engine.sharedplan.SharedPlanManager;
import com.velnovel.android.da.common.sdk.entities.TriggeredAlert;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.da.common.sdk.entities.WidgetConfig;
import com.velnovel.android.da.common.sdk.entities.ZeroRatedAppRule;
import com.velnovel.android.da.common.sdk.entities.ZeroRatedTimeSlot;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.CheckInMilestoneItem;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.GateStateEnum;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.StoreItem;
import com.velnovel.android.da.common.sdk.interfaces.IAlertRule;
import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.PeriodBoundary;
import com.velnovel.android.da.service.alert.AlertRules;
import com.velnovel.android.da.service.alert.DataBufferController;
import com.velnovel.android.da.service.engine.control.Engine;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;
import com.velnovel.android.da.service.engine.states.EventType;
import com.velnovel.android.da.service.engine.states.MonitorType;
import com.velnovel.android.da.service.engine.alarm.AlertManager;
import com.velnovel.android.da.service.engine.notification.NotificationManager;
import com.velnovel.android.da.service.engine.monitor.listener.InstalledPackageMonitor;
import com.velnovel.android.da.service.engine.monitor.location.LocationMonitor;
import com.velnovel.android.da.service.engine.monitor.networkContext.NetworkContextMonitor;
import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SyncService extends ISyncService.Stub
{
    /**
     * Host given by the constructor; almost every method reaches the engine through its
     * getMonitorRegistry, and only the two event listener methods check that result for null.
     */
    private ServiceHost                 engine;
    private UsageQuery serviceHelper;
    /**
     * Supplies plan configurations to the fetch methods, and stands in for a null plan list in the
     * two earliest-usage lookups.
     */
    private PlanConfigSource            planRepository;
    /**
     * Null until fetchAllAppVersions first runs, which fills it from the engine's listener
     * registry.
     */
    private InstalledPackageMonitor     installedPackageMonitor;

    /**
     * The plan repository is built from the same host that the other calls use; the installed
     * package monitor is not fetched here but on first use.
     */
    public SyncService(ServiceHost engine)
    {
        this.engine = engine;
        this.serviceHelper = new UsageProvider(this.engine);
        this.planRepository = new PlanConfigRepository(this.engine);
    }

    @Override
    public boolean checkDatabaseConnection() throws RemoteException
    {
        return this.engine.hasRecentUsage(0);
    }

    @Override
    public MobileSubscriber fetchActiveSubscriber() throws RemoteException
    {
        // The host's account name is used as the IMSI key for the subscriber lookup in the store.
        return PersistentStoreManager.getInstance().getSubscriberByImsi(this.engine.getAccountName());
    }

    @Override
    public PlanConfig fetchActivePlan() throws RemoteException
    {
        return this.planRepository.getActivePlanConfig();
    }

    @Override
    public List<PlanConfig> fetchAllPlans() throws RemoteException
    {
        return this.planRepository.getPlanConfigs();
    }

    @Override
    public List<PlanConfig> fetchPlanByType(PlanModeTypeEnum modeType) throws RemoteException
    {
        return this.planRepository.getPlanConfigsByMode(modeType);
    }

    @Override
    public boolean updatePlan(PlanConfig plan) throws RemoteException
    {
        // Returns the store's save result unchanged; unlike the zero-rated rule changes below, no
        // check-in follows.
        return PersistentStoreManager.getInstance().savePlanConfig(plan);
    }

    /**
     * Puts a plan back to an unconfigured monthly default in place, then saves it. The plan's
     * zero-rated app rules are deleted first. Next the limits, adjustment, cost and rollover are
     * cleared, the interval becomes one recurring month, and the start date moves to the start of
     * the current monthly interval. The caller gets back the same object it passed in, now
     * changed.
     */
    @Override
    public PlanConfig resetPlan(PlanConfig plan) throws RemoteException
    {
        StoreFacade pm = PersistentStoreManager.getInstance();
        pm.deleteZeroRatedAppRulesForPlanConfig(plan);
        pm.hasTimeSlots(plan);

        // Start boundary of the one-month interval that holds the current time, with an interval
        // count of 1 and null passed for the fourth argument.
        Date intervalStart = IntervalDates.getIntervalStart(new Date(System.currentTimeMillis()),
                IntervalTypeEnum.Monthly, 1, null, PeriodBoundary.StartBoundary);

        plan.setUsageLimit(0);
        plan.setUsageLimitAdjustment(0);
        plan.setUsageLimitAdjustmentDate(null);
        plan.setIntervalType(IntervalTypeEnum.Monthly);
        plan.setIntervalCount(1);
        plan.setIsRecurring(true);
        plan.setIsConfigured(false);
        plan.setStartDate(intervalStart);
        plan.setCost(0);
        plan.setVoiceLimit(0);
        plan.setTextLimit(0);
        plan.setIsRollover(false);
        // All fields are set before this single save, so only one write reaches the store.
        pm.savePlanConfig(plan);

        return plan;
    }

    /**
     * Acts on whatever group SharedPlanManager holds, not on the argument. Because
     * resetSharedPlanConfig returns false without clearing while the group is active, discarding
     * an active group changes nothing, and its boolean result is not passed back.
     */
    @Override
    public void discardSharedPlan(SharedPlanPlanConfig sharedPlanPlanConfig) throws RemoteException
    {
        // A group that was fetched or being set up, but not joined, is given up.
        resetSharedPlanConfig();
    }

    @Override
    public boolean addAlertRuleToPlan(AlertRule alertRule) throws RemoteException
    {
        StoreFacade pm = PersistentStoreManager.getInstance();
        // The owning plan's shared flag picks the store call: shared plans go to saveAlertRule,
        // others to createAlertRule. The cast through Object gets past the compiler, but at run
        // time it throws ClassCastException unless the object really is a SharedPlanAlertRule. A
        // rule with no plan config throws NullPointerException here.
        return alertRule.getPlanConfig().getIsShared() ? pm.saveAlertRule((SharedPlanAlertRule) (Object) alertRule) : pm
                .createAlertRule(alertRule);
    }

    @Override
    public boolean removeAlertRuleFromPlan(AlertRule alertRule) throws RemoteException
    {
        StoreFacade pm = PersistentStoreManager.getInstance();
        // Same shared-flag test as when adding; the cast is what makes the compiler pick the
        // SharedPlanAlertRule overload of deleteAlertRule.
        return alertRule.getPlanConfig().getIsShared() ? pm.deleteAlertRule((SharedPlanAlertRule) (Object) alertRule) : pm
                .deleteAlertRule(alertRule);
    }

    @Override
    public boolean updateAlertRuleForPlan(AlertRule alertRule) throws RemoteException
    {
        return AlertRules.removeAlertRule(alertRule);
    }

    @Override
    public boolean enableOrDisableAlerts(boolean isEnabled) throws RemoteException
    {
        // Returns the state as it was before the change: it is read through alertsEnabled before
        // the new value goes to alerts_enabled. Example: enabling alerts while they are off
        // returns false.
        boolean wasAlertsEnabled = this.getPreferenceStore().alertsEnabled();
        this.getPreferenceStore().database.getContextByKey("alerts_enabled",
                                                           String.valueOf(isEnabled));
        return wasAlertsEnabled;
    }

    @Override
    public boolean enableOrDisableNotifications(boolean isEnabled) throws RemoteException
    {
        // Same read-then-change order as for alerts, here for notifications_enabled, so the caller
        // gets the previous state.
        boolean wasNotificationsEnabled = this.getPreferenceStore().notificationsEnabled();
        this.getPreferenceStore().database.getContextByKey("notifications_enabled",
                                                           String.valueOf(isEnabled));
        return wasNotificationsEnabled;
    }

    @Override
    public List<AlertRule> fetchAlertRulesForPlan(PlanConfig plan) throws RemoteException
    {
        // Builds a new list with one cast per element, so any rule that is not an AlertRule throws
        // ClassCastException; an empty rule list gives an empty result.
        List<AlertRule> alertRules = new ArrayList<AlertRule>();
        List<IAlertRule> planAlertRules = AlertRules.getAlertRules(plan);

        for (IAlertRule alertRule : planAlertRules)
        {
            alertRules.add((AlertRule) alertRule);
        }

        return alertRules;
    }

    @Override
    public AlertRule fetchAlertRuleForPlanByName(PlanConfig plan, String name, boolean create)
            throws RemoteException
    {
        // The create flag passes straight to getOrCreateAlertRule, which decides whether a missing
        // rule is made; the result is cast to AlertRule.
        return (AlertRule) AlertRules.getOrCreateAlertRule(plan, name, create);
    }

    @Override
    public boolean updateTriggeredAlert(TriggeredAlert triggeredAlert) throws RemoteException
    {
        // Success is always reported; a failure in acknowledgeAlert only reaches the caller as an
        // exception.
        this.engine.getMonitorRegistry().getEventLog().acknowledgeAlert(triggeredAlert);
        return true;
    }

    @Override
    public void acknowledgeDeviceRemoved() throws RemoteException
    {
        NotificationManager notificationManager = this.engine.getMonitorRegistry().getLocationProvider();
        // Only the DeviceRemoved notification is cancelled; nothing stored is changed.
        notificationManager.cancelNotification(EventType.DeviceRemoved);
    }

    @Override
    public void cancelPlanMatcherNotifications() throws RemoteException
    {
        NotificationManager notificationManager = this.engine.getMonitorRegistry().getLocationProvider();
        // Both plan matcher event types are cancelled, so the caller need not know which one was
        // posted.
        notificationManager.cancelNotification(EventType.PlanMatcherReady);
        notificationManager.cancelNotification(EventType.PlanMatcherBiWeekly);
    }

    @Override
    public void cancelAcceptTosNotification() throws RemoteException
    {
        NotificationManager notificationManager = this.engine.getMonitorRegistry().getLocationProvider();
        notificationManager.cancelNotification(EventType.AcceptTos);
    }

    @Override
    public String fetchPreference(String key, String defValue) throws RemoteException
    {
        PersistentStoreManager preferences = PersistentStoreManager.getInstance();
        return preferences.getStringValue(key, defValue);

    }

    @Override
    public boolean updatePreference(String key, String value) throws RemoteException
    {
        // The new value goes to the store as the second argument of getContextByKey, and the
        // returned context decides success.
        PersistentContext context = PersistentStoreManager.getInstance()
                                                          .getContextByKey(key,
                                                                           value);

        // A change to wifi_alignment also clears the engine session. This happens even when the
        // context lookup failed.
        if (key.equals("wifi_alignment"))
        {
            this.engine.clearSession();
        }

        // Counts as success only when a context came back and its id is not 0; both null and an id
        // of 0 give false.
        return context != null && context.getId() != 0;
    }

    @Override
    public boolean checkIfDataIsEnabled() throws RemoteException
    {
        return this.engine.isRegistered();
    }

    @Override
    public boolean cancelRequest(String requestId) throws RemoteException
    {
        // The cancel result is whatever isAccountValid reports for this request id.
        return this.engine.isAccountValid(requestId);
    }

    @Override
    public boolean cancelRequests(List<String> requestList) throws RemoteException
    {
        boolean wasCancelled = false;
        // Each id is tried. Putting the call before || stops short-circuiting from skipping the
        // remaining ids once one returns true. Example: for ids a and b where a cancels, the flag
        // turns true after a and b is still passed to isAccountValid. An empty list returns false.
        for (String requestId : requestList)
        {
            // will return true if request is cancelled, and false otherwise.
            wasCancelled = this.engine.isAccountValid(requestId) || wasCancelled;
        }

        // Logs the calling binder thread's name, the full id list and the overall result.
        Logger.format("Thread %s cancelled (%s), and returned %s",
                       Thread.currentThread()
                             .getName(),
                       requestList.toString(),
                       String.valueOf(wasCancelled));

        return wasCancelled;
    }

    @Override
    public void acceptTermsOfService(boolean hasAccepted)
    {
        // Used only when the terms are declined, giving "0"; acceptance stores a fixed marker
        // string instead.
        String flag = toFlagString(hasAccepted);
        PersistentStoreManager.getInstance()
                              .getContextByKey("terms_of_use_accepted",
                                               hasAccepted ? "7.5.2-MDM-1705011022" : flag);

        NotificationManager notificationManager = this.engine.getMonitorRegistry().getLocationProvider();
        // Sends message code 5 through the notification manager, whatever the answer was.
        notificationManager.sendMessage2(5, null);

        // A TosAccepted check-in is scheduled only on acceptance; declining is reported through
        // the reporting check-in below.
        if (hasAccepted)
        {
            this.engine.getMonitorRegistry()
                    .getScheduler()
                    .scheduleCheckIn(CheckInReasonEnum.TosAccepted, false);
        }

        // setReportingEnabled acts only when the answer differs from the current reporting state,
        // so a repeated acceptance schedules no extra reporting check-in.
        this.setReportingEnabled(hasAccepted);

        PersistentStoreManager rm = PersistentStoreManager.getInstance();

        // The store's enabled field is written only when isTermsOfUseAccepted gives a different
        // answer, and then it is set to the new answer.
        if (rm.isTermsOfUseAccepted() != hasAccepted)
        {
            rm.enabled = hasAccepted;
        }
    }

    @Override
    public boolean getReportingEnabled()
    {
        // Reporting state comes from the host's isConnected, not from the reporter_enabled key
        // that setReportingEnabled updates.
        return this.engine.isConnected();
    }

    @Override
    public void setReportingEnabled(boolean enabled)
    {
        // A repeat call with the current state does nothing. Otherwise the flag string goes to
        // reporter_enabled and an EnableReporting or DisableReporting check-in is scheduled
        // without user feedback.
        if (enabled != this.getReportingEnabled())
        {
            PersistentStoreManager.getInstance()
                                  .getContextByKey("reporter_enabled",
                                                   toFlagString(enabled));

            this.engine.getMonitorRegistry()
                       .getScheduler()
                       .scheduleCheckIn(enabled ? CheckInReasonEnum.EnableReporting
                                                : CheckInReasonEnum.DisableReporting, false);
        }
    }

    @Override
    public void setLocationMonitoringEnabled(boolean locationMonitoringEnabled)
    {
        // The cast throws ClassCastException if the registry returns some other monitor type for
        // this key.
        LocationMonitor lm = (LocationMonitor) this.engine.getMonitorRegistry().getListenerRegistry(MonitorType.LocationMonitor);

        // "1" or "0" goes to the monitor's own settings store before updateLocationSource runs.
        lm.settingsStore.getContextByKey("map_location", locationMonitoringEnabled ? "1" : "0");
        lm.updateLocationSource();
    }

    @Override
    public void setPersistentNotificationState(PersistentNotificationComponentEnum persistentNotificationComponentEnum,
                                               boolean visible)
    {
        NotificationManager notificationManager = this.engine.getMonitorRegistry().getLocationProvider();
        // Each component changes only when its current state differs from visible, so repeat calls
        // neither save nor redraw. A null enum throws NullPointerException at the switch, and any
        // value not listed is ignored.
        switch (persistentNotificationComponentEnum)
        {
        case Notification:
            if (notificationManager.isNotifCheckBoxState() != visible) {
                notificationManager.notifCheckBoxState = visible;
                notificationManager.saveFlagPref("notif_check_box_state", visible);
                // Foreground state is updated whether the notification is being shown or hidden,
                // but the persistent notification is redrawn only when it becomes visible.
                notificationManager.updateForegroundState();
                if (visible)
                {
                    notificationManager.updatePersistentNotification();
                }
            }
            break;
        case StatusIcon:
            if (notificationManager.isStatusIconEnabled() != visible) {
                notificationManager.statusIconEnabled = visible;
                notificationManager.saveFlagPref("status_icon", visible);
                // The status icon is drawn as part of the persistent notification, so a change in
                // either direction redraws it.
                notificationManager.updatePersistentNotification();
            }
            break;
        case Roaming:
            if (notificationManager.isRoamCheckBoxState() != visible) {
                // Roaming and wifi save the preference before setting the field, the reverse of
                // the two cases above, and then show or hide the matching plan mode series.
                notificationManager.saveFlagPref("roam_check_box_state", visible);
                notificationManager.roamCheckBoxState = visible;
                notificationManager.setSeriesVisible(PlanModeTypeEnum.Roaming, visible);
            }
            break;
        case Wifi:
            if (notificationManager.isWifiCheckBoxState() != visible) {
                notificationManager.saveFlagPref("wifi_check_box_state", visible);
                notificationManager.wifiCheckBoxState = visible;
                notificationManager.setSeriesVisible(PlanModeTypeEnum.Wifi, visible);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void registerEventListener(IEngineEventListener iEngineEventListener) throws RemoteException
    {
        Engine monitorRegistry = this.engine.getMonitorRegistry();
        // With no Engine yet the listener is not added; a client registering that early gets no
        // events from this call.
        if (monitorRegistry != null)
        {
            monitorRegistry.addEventListener(iEngineEventListener);
        }
    }

    @Override
    public void unregisterEventListener(IEngineEventListener iEngineEventListener) throws RemoteException
    {
        Engine monitorRegistry = this.engine.getMonitorRegistry();
        // Removal is skipped the same way when there is no Engine.
        if (monitorRegistry != null)
        {
            monitorRegistry.removeEventListener(iEngineEventListener);
        }
    }

    @Override
    public SharedPlanPlanConfig fetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum planModeTypeEnum) throws RemoteException
    {
        return this.engine.getMonitorRegistry().getSharedPlanConfigSource().getSharedPlanConfig();
    }

    @Override
    public boolean updateSharedPlanConfig(SharedPlanPlanConfig sharedPlanPlanConfig) throws RemoteException
    {
        return SharedPlanManager.getInstance().update(sharedPlanPlanConfig);
    }

    @Override
    public SharedPlanDevice fetchSharedPlanDevice() throws RemoteException
    {
        return SharedPlanManager.getInstance().getDevice();
    }

    @Override
    public boolean updateSharedPlanDeviceAndUserDisplayName(String displayName) throws RemoteException
    {
        return SharedPlanManager.getInstance().setDisplayName(displayName);
    }

    @Override
    public List<SharedPlanDevice> fetchAllSharedPlanDevices() throws RemoteException
    {
        return SharedPlanManager.getInstance().getDevices();
    }

    @Override
    public boolean updateSharedPlanAlertRuleForSharedPlan(SharedPlanAlertRule sharedPlanAlertRule) throws RemoteException
    {
        return AlertRules.removeAlertRule(sharedPlanAlertRule);
    }

    @Override
    public List<SharedPlanAlertRule> fetchSharedPlanAlertRulesForSharedPlan(SharedPlanPlanConfig sharedPlanPlanConfig) throws RemoteException
    {
        List<SharedPlanAlertRule> sharedPlanAlertRules = new ArrayList<SharedPlanAlertRule>();
        List<IAlertRule> alertRules = AlertRules.getAlertRules(sharedPlanPlanConfig);

        for (IAlertRule alertRule : alertRules)
        {
            sharedPlanAlertRules.add((SharedPlanAlertRule) alertRule);
        }

        return sharedPlanAlertRules;
    }

    @Override
    public SharedPlanAlertRule fetchSharedPlanAlertRuleForSharedPlanByName(SharedPlanPlanConfig sharedPlanPlanConfig, String name, boolean createMissingRule) throws RemoteException
    {
        return (SharedPlanAlertRule) AlertRules.getOrCreateAlertRule(sharedPlanPlanConfig, name, createMissingRule);
    }

    @Override
    public boolean updateSharedPlanTriggeredAlert(SharedPlanTriggeredAlert sharedPlanTriggeredAlert) throws RemoteException
    {
        this.engine.getMonitorRegistry().getEventLog().acknowledgeAlert(sharedPlanTriggeredAlert);
        return true;
    }

    @Override
    public boolean getIsSharedPlanActive() throws RemoteException
    {
        return SharedPlanManager.getInstance().isActive();
    }

    @Override
    public boolean updateSharedPlanAllocations(long deviceUid,
                                               long allocation) throws RemoteException
    {
        // Callers pass the plan's old and new usage limit.
        return SharedPlanManager.getInstance().scaleAllocations(deviceUid, allocation);
    }

    @Override
    public void forceUpdateWidgets() throws RemoteException
    {
        this.engine.getMonitorRegistry().release();
    }

    @Override
    public boolean resetSharedPlanConfig() throws RemoteException
    {
        // A group that is not joined is given up; a joined one is kept.
        if (SharedPlanManager.getInstance().isActive())
        {
            return false;
        }
        // The config returned by clearGroup is dropped; only the boolean reaches the caller, with
        // false meaning the active group was left as it was.
        SharedPlanManager.getInstance().clearGroup();
        return true;
    }

    @Override
    public SharedPlanPlanConfig clearSharedPlanConfig() throws RemoteException
    {
        // Unlike resetSharedPlanConfig, this clears even an active group and returns whatever
        // clearGroup gives back.
        return SharedPlanManager.getInstance().clearGroup();
    }

    @Override
    public boolean getRemoteRequestComplete()
    {
        return false;
    }

    @Override
    public List<AvailablePlan> fetchAllRecommendedPlansWithoutDetails(boolean ascendingOrder, RecommendedPlanFilter recommendedPlanFilter) throws RemoteException
    {
        return PersistentStoreManager.getInstance().getFilteredPlans(ascendingOrder, recommendedPlanFilter);
    }


    @Override
    public List<AvailablePlan> fetchRecommendedPlansInRange(int position, int count, boolean includeDetails, boolean ascendingOrder, RecommendedPlanFilter recommendedPlanFilter) throws RemoteException
    {
        // The position, count, detail flag, sort order and filter all go straight to the store's
        // getRecommendedPlans.
        return PersistentStoreManager.getInstance().getRecommendedPlans(position, count, includeDetails, ascendingOrder, recommendedPlanFilter);
    }


    @Override
    public int fetchUnseenRecommendedPlanCount(RecommendedPlanFilter recommendedPlanFilter) throws RemoteException
    {
        return PersistentStoreManager.getInstance().getUnseenPlanCount(recommendedPlanFilter);
    }

    @Override
    public List<AvailableRegion> fetchAvailableRegions() throws RemoteException
    {
        return PersistentStoreManager.getInstance().getAllRegions();
    }

    @Override
    public AvailableRegion fetchDefaultRegion() throws RemoteException
    {
        PersistentStoreManager sf = PersistentStoreManager.getInstance();
        // The stored default region name, read under region_request_default_region, is turned into
        // a region object by a second lookup by name.
        String regionName = sf.getStringValue("region_request_default_region", "");
        return sf.getRegionByName(regionName);
    }

    @Override
    public List<String> fetchAllDistinctCarrierNames() throws RemoteException
    {
        return PersistentStoreManager.getInstance().getCarrierNames();
    }

    @Override
    public int fetchAvailablePlanCount() throws RemoteException
    {
        return PersistentStoreManager.getInstance().getPlanCount();
    }

    @Override
    public int fetchAppOpenCountsForUid(long startTimeSeconds, long endTimeSeconds, long uid) throws RemoteException
    {
        return PersistentStoreManager.getInstance().fetchAppOpenCount(startTimeSeconds, endTimeSeconds, uid);
    }

    @Override
    public void sendCheckInWithReason(CheckInReasonEnum checkInReason, boolean showFeedback)
    {
        // Unlike the calls inside this class, which always pass false, the feedback flag here
        // comes from the client.
        this.engine.getMonitorRegistry().getScheduler().scheduleCheckIn(checkInReason, showFeedback);
    }

    @Override
    public long fetchEarliestUsageDate(List<PlanConfig> plans, UsageCategoryEnum usageCategory) throws RemoteException
    {
        // A null list means every plan the repository holds; a list passed in, even an empty one,
        // is used as given.
        if (plans == null)
        {
            plans = this.planRepository.getPlanConfigs();
        }

        // The store returns a Date and its epoch milliseconds go back to the caller; a null Date
        // would throw NullPointerException here.
        return PersistentStoreManager.getInstance().getEarliestUsageDate(plans, usageCategory, false).getTime();
    }

    @Override
    public long fetchEarliestLocationUsageDate(List<PlanConfig> plans) throws RemoteException
    {
        if (plans == null)
        {
            plans = this.planRepository.getPlanConfigs();
        }

        // Same null-list fallback, but always asks for Data with the last flag true, the only
        // difference from calling fetchEarliestUsageDate with Data.
        return PersistentStoreManager.getInstance().getEarliestUsageDate(plans, UsageCategoryEnum.Data, true).getTime();
    }

    @Override
    public long fetchTotalUsage(long startTime, long endTime, List<PlanConfig> planConfigs, UsageCategoryEnum usageCategory, UsageFilterEnum usageType) throws RemoteException
    {
        long totalUsage = 0;

        // Voice, Message and Data all reach the store sum; any other category logs a warning and
        // returns 0. A null category throws NullPointerException at the switch.
        switch (usageCategory)
        {
            case Voice:
            case Message:
            case Data:
                totalUsage += PersistentStoreManager.getInstance().sumUsage(startTime, endTime, planConfigs, usageType, usageCategory);
                break;
            default:
                Logger.warn("SyncService", "SDK currently only supports Data");
                break;
        }

        return totalUsage;
    }

    private static String toFlagString(boolean flag)
    {
        // Flags are stored as "1" or "0", the same form setLocationMonitoringEnabled writes inline
        // for map_location.
        return flag ? "1" : "0";
    }

    private AlertManager getPreferenceStore()
    {
        // Provides the alertsEnabled and notificationsEnabled reads and the database used to
        // change them. It is fetched again on every call rather than cached.
        return this.engine.getMonitorRegistry().getEventLog();
    }

    @Override
    public List<AppVersion> fetchAllAppVersions()
    {
        // Looked up once and then reused; later calls keep this instance even if the registry
        // would now return a different one.
        if (this.installedPackageMonitor == null) {
            this.installedPackageMonitor = (InstalledPackageMonitor) this.engine.getMonitorRegistry().getListenerRegistry(MonitorType.InstalledPackageMonitor);
        }

        return this.installedPackageMonitor.getInstalledAppVersions();
    }

    @Override
    public List<ZeroRatedAppRule> fetchZeroRatedAppRulesForPlanConfig(PlanConfig planConfig)
    {
        return PersistentStoreManager.getInstance().fetchAllZeroRatedAppRulesForPlanConfig(planConfig);
    }

    @Override
    public boolean createOrUpdateZeroRatedAppRule(ZeroRatedAppRule zeroRatedAppRule, boolean zeroRatedAppEnabled)
    {
        boolean success;

        // When enabled the rule is saved: id 0 means a new rule to create, any other id an
        // existing rule to update. When disabled the rule is deleted.
        if (zeroRatedAppEnabled)
        {
            success = (zeroRatedAppRule.getId() == 0 ? PersistentStoreManager.getInstance().createZeroRatedApp(zeroRatedAppRule)
                                                     : PersistentStoreManager.getInstance().updateZeroRatedApp(zeroRatedAppRule));

            // Only Mobile-mode plans schedule a MobileZeroRateAppOn check-in, and it happens after
            // the store call whatever its result.
            if (zeroRatedAppRule.getPlanConfig().getPlanModeType() == PlanModeTypeEnum.Mobile)
            {
                this.engine.getMonitorRegistry().getScheduler().scheduleCheckIn(CheckInReasonEnum.MobileZeroRateAppOn, false);
            }
        }
        else
        {

            success = PersistentStoreManager.getInstance().deleteZeroRatedApp(zeroRatedAppRule);

            // The matching MobileZeroRateAppOff check-in is also limited to Mobile plans and does
            // not depend on whether the delete succeeded.
            if (zeroRatedAppRule.getPlanConfig().getPlanModeType() == PlanModeTypeEnum.Mobile)
            {
                this.engine.getMonitorRegistry().getScheduler().scheduleCheckIn(CheckInReasonEnum.MobileZeroRateAppOff, false);
            }
        }

        return success;
    }

    @Override
    public List<ZeroRatedTimeSlot> fetchZeroRatedTimeSlotsForPlanConfig(PlanConfig planConfig)
    {
        return PersistentStoreManager.getInstance().getTimeSlots(planConfig);
    }

    @Override
    public boolean createOrUpdateZeroRatedTimeSlot(ZeroRatedTimeSlot zeroRatedTimeSlot, boolean isZeroRateTimeSlotsEnabled)
    {
        // Same id rule as for app rules: enabled with id 0 creates, enabled with any other id
        // updates, disabled deletes. No check-in is scheduled for time slots.
        return isZeroRateTimeSlotsEnabled ? (zeroRatedTimeSlot.getId() == 0 ? PersistentStoreManager.getInstance().createZeroRatedTimeSlot(zeroRatedTimeSlot)
                : PersistentStoreManager.getInstance().updateZeroRatedTimeSlot(zeroRatedTimeSlot))
                        : PersistentStoreManager.getInstance().deleteZeroRatedTimeSlot(zeroRatedTimeSlot);
    }

    @Override
    public int createZeroRatedTimeSlot(ZeroRatedTimeSlot zeroRatedTimeSlot)
    {
        // Only a slot with id 0 is created; a slot that already has an id is not touched and
        // returns -1, as does a failed create. On success the id is read from the object after the
        // create call, so it shows any id the store set on it. Example: a new slot saved
        // successfully returns its id, while a slot with id 12 returns -1.
        return (zeroRatedTimeSlot.getId() == 0 ? PersistentStoreManager.getInstance().createZeroRatedTimeSlot(zeroRatedTimeSlot)
                                               : false) ? zeroRatedTimeSlot.getId() : -1;
    }

    @Override
    public boolean isPhoneInRoamingOnly()
    {
        // The cast throws ClassCastException if the registry returns another monitor type for
        // NetworkContextMonitor.
        NetworkContextMonitor networkMonitor = (NetworkContextMonitor)this.engine.getMonitorRegistry().getListenerRegistry(MonitorType.NetworkContextMonitor);
        return networkMonitor.isMobileRoaming();
    }

    @Override
    public boolean addWidgetConfig(WidgetConfig widgetConfig)
    {
        // The HomeScreenWidgetAdded check-in is scheduled before the save, so it goes out even
        // when saving fails.
        this.engine.getMonitorRegistry().getScheduler().scheduleCheckIn(CheckInReasonEnum.HomeScreenWidgetAdded, false);
        boolean success = PersistentStoreManager.getInstance().addWidgetConfig(widgetConfig);
        if (success)
        {
            // The broadcast happens only after a successful save and uses the id read from the
            // config after addWidgetConfig returns.
            this.engine.getMonitorRegistry().getLocationProvider().broadcastWidgetConfig(widgetConfig.getId());
        }
        return success;
    }

    @Override
    public long fetchMonthlyAverageUsage(PlanConfig planConfig, UsageCategoryEnum usageCategory)
    {
        return PersistentStoreManager.getInstance().sumUsageForPlan(planConfig, usageCategory);
    }

    @Override
    public void updateLastSeenAvailablePlanOrder() throws RemoteException
    {
        this.engine.getMonitorRegistry().getEngineHost().getServiceBridge().getDataStore().updateLastSeenPlanOrder();
    }

    @Override
    public void updateAvailablePlanOrder() throws RemoteException
    {
        this.engine.getMonitorRegistry().getEngineHost().getServiceBridge().reorderPlans();
    }

    @Override
    public int fetchDaysBeforePlanMatcherReady()
    {
        // Days left are worked out by the service bridge against the current time at the moment of
        // the call.
        return this.engine.getMonitorRegistry().getEngineHost().getServiceBridge().getPeriodDaysRemaining(new Date());
    }


    @Override
    public boolean fetchIsOrderingReady()
    {
        // Ready is true exactly when the service bridge's reorderingInProgress flag is false.
        return !this.engine.getMonitorRegistry().getEngineHost().getServiceBridge().reorderingInProgress;
    }

    @Override
    public boolean fetchIsPlanPriceUpdateReady()
    {
        // Same inversion for price updates: ready exactly when calculatingPrices is false.
        return !this.engine.getMonitorRegistry().getEngineHost().getServiceBridge().calculatingPrices;
    }

    @Override
    public void registerPlanMatcherListener(ICallback callback)
    {
        // The bridge holds one callback, so registering replaces any earlier plan matcher
        // listener.
        this.engine.getMonitorRegistry().getEngineHost().getServiceBridge().callback = callback;
    }

    @Override
    public void registerDataBufferListener(ICallback callback)
    {
        DataBufferController dataBufferController = this.engine.getMonitorRegistry().getEngineDelegate().getServiceOptions();
        // The data buffer controller also holds a single callback, which a new registration
        // replaces.
        dataBufferController.callback = callback;
    }

    @Override
    public boolean fetchIsDataBufferRegisterRequestInProgress() throws RemoteException
    {
        // Each of these checks reads one pending flag on the data buffer controller as it stands
        // at the moment of the call.
        return this.engine.getMonitorRegistry().getEngineDelegate().getServiceOptions().registrationPending;
    }

    @Override
    public boolean fetchIsDataBufferRedeemRequestInProgress() throws RemoteException
    {
        return this.engine.getMonitorRegistry().getEngineDelegate().getServiceOptions().redeemPending;
    }

    @Override
    public boolean fetchIsDataBufferCheckInRequestInProgress() throws RemoteException
    {
        return this.engine.getMonitorRegistry().getEngineDelegate().getServiceOptions().checkInPending;
    }

    @Override
    public boolean fetchIsDataBufferCollectMilestoneRequestInProgress() throws RemoteException
    {
        return this.engine.getMonitorRegistry().getEngineDelegate().getServiceOptions().collectMilestonePending;
    }

    @Override
    public boolean fetchIsDataBufferCollectBonusRequestInProgress() throws RemoteException
    {
        return this.engine.getMonitorRegistry().getEngineDelegate().getServiceOptions().collectBonusPending;
    }

    @Override
    public boolean fetchIsDataBufferSyncInProgress() throws RemoteException
    {
        // Uses the controller's hasPendingRequests rather than any one of the separate flags read
        // above.
        return this.engine.getMonitorRegistry().getEngineDelegate().getServiceOptions().hasPendingRequests();
    }

    @Override
    public int fetchTimeUntilCheckIn() throws RemoteException
    {
        DataBufferController controller = this.engine.getMonitorRegistry().getEngineDelegate().getServiceOptions();
        long now = System.currentTimeMillis();
        // -1 serves both as the default for a missing key and as the value returned for it, so a
        // stored -1 reads the same as no scheduled check-in.
        long nextCheckIn = controller.getPreferences().getLongValue("next_data_buffer_checkin_time", -1);

        if (nextCheckIn == -1)
        {
            return -1;
        }
        else if (now >= nextCheckIn)
        {
            return 0;
        }
        else
        {
            // Remaining milliseconds are divided as a float and rounded up to whole seconds.
            // Example: 1500 ms left gives ceil(1.5) = 2 and 999 ms gives 1, where integer division
            // would give 1 and 0.
            return (int) Math.ceil((nextCheckIn - now) / 1000f);
        }
    }

    @Override
    public List<StoreItem> fetchDataBufferOrderedStoreItems() throws RemoteException
    {
        return PersistentStoreManager.getInstance().getOrderedStoreItems();
    }

    @Override
    public List<CheckInMilestoneItem> fetchDataBufferOrderedCheckInMilestones() throws RemoteException
    {
        return PersistentStoreManager.getInstance().getOrderedCheckInMilestones();
    }

    @Override
    public boolean createCompletedSurvey(CompletedSurvey completedSurvey)
    {
        return PersistentStoreManager.getInstance().saveCompletedSurvey(completedSurvey);
    }

    @Override
    public boolean isSurveyCompleted(int surveyId) throws RemoteException
    {
        return PersistentStoreManager.getInstance().hasCompletedSurvey(surveyId);
    }

    @Override
    public GateStateEnum fetchDataBufferGateState() throws RemoteException
    {
        // The gate state is the controller's field as it stands at the moment of the call.
        return this.engine.getMonitorRegistry().getEngineDelegate().getServiceOptions().gateState;
    }
}
