/*
 * Checks data-usage alert rules against measured or forecast usage and records, clears and
 * acknowledges the triggered alerts that result. Store and SIM callbacks only post numbered
 * messages. processMessage2 then reloads plan configs and rules, rebuilds automatic rules through
 * AlertRuleManager, or runs checkAlerts. Two lazily loaded in-memory sets mirror the store's
 * unacknowledged and acknowledged alerts, and setting either one to null forces a reload on its
 * next access. onEngineReady must run before any message is handled, because it sets up the store,
 * the helper, the rule list and the mode-to-config map that the handlers read. Registered
 * listeners get onRulesUpdated whenever the visible alert sets may have changed.
 */
package com.velnovel.android.da.service.engine.alarm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Message;

import com.velnovel.android.da.common.util.AlertRuleNames;
import com.velnovel.android.da.common.util.DataRolloverUtil;
import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.PeriodBoundary;
import com.velnovel.android.da.common.util.StringFormatUtil;
import com.velnovel.android.da.common.sdk.entities.AlertRule;
import com.velnovel.android.da.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.RuleTypeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanAlertRule;
import com.velnovel.android.da.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.da.common.sdk.entities.SharedPlanGroup;
import com.velnovel.android.da.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.da.common.sdk.entities.SharedPlanTriggeredAlert;
import com.velnovel.android.da.common.sdk.entities.TriggeredAlert;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.da.common.sdk.interfaces.IAlertRule;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.da.common.sdk.interfaces.ITriggeredAlert;
import com.velnovel.android.da.service.engine.ThreadedComponent;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;
import com.velnovel.android.da.service.engine.control.Engine;
import com.velnovel.android.da.service.engine.control.Marker;
import com.velnovel.android.da.service.engine.control.SharedPlanConfigSource;
import com.velnovel.android.da.service.engine.core.events.EventSource;
import com.velnovel.android.da.service.engine.core.events.ListenerCollection;
import com.velnovel.android.da.service.engine.monitor.networkContext.NetworkContextListener;
import com.velnovel.android.da.service.engine.monitor.networkContext.NetworkContextMonitor;
import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreListener;
import com.velnovel.android.da.service.engine.states.MonitorType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * 
 * AlertManager manages alarms. It directs {@link AlertRuleManager} to create/update
 * the underlying alarm {@link AlertRule}s and checks usage against them. When
 * thresholds are exceeded, it will create instances of
 * {@link TriggeredAlert}s. This manager also deals with querying and
 * acknowledging triggered alarms.
 */
public class AlertManager extends ThreadedComponent implements Marker, PersistentStoreListener {
    /****************************************************************************************
     * SINGLETON INSTANCE
     ****************************************************************************************/
    private static volatile AlertManager     instance                         = null;
    /****************************************************************************************
     * CONSTANTS
     ****************************************************************************************/
    /** Log tag */
    public static final String               TAG                              = "AlarmManager";

    /** The helper for manipulating Automatic rules. */
    private AlertRuleManager                 alertHelper;

    /****************************************************************************************
     * INSTANCE VARIABLES
     ****************************************************************************************/
    /** The store facade. */
    public StoreFacade                       database;

    /** The alert rules. */
    private List<IAlertRule>                 alertRules;
    /** A map from mode types to lists of PlanConfigs */
    private Map<PlanModeTypeEnum, List<IPlanConfig>> planConfigsByMode;

    /** The connectivity manager. */
    private ConnectivityManager              connectivityManager;

    /** A set of triggered alerts */
    private Set<ITriggeredAlert>             triggeredAlerts;
    /** A set of alerts that have been acknowledged */
    private Set<ITriggeredAlert>             acknowledgedAlerts;

    /** A reference to the shared plan config source */
    private SharedPlanConfigSource           settings;

    /** A list of event listeners to notify when the alarms have changed. */
    private ListenerCollection<EventSource>  listeners                        = new ListenerCollection<EventSource>();

    /** A network context listener that refreshes the alarms when the network changes. */
    private NetworkContextListener           networkListener                  = new NetworkContextListener() {
                                                    // Context and tether changes are ignored here; only
                                                    // a SIM change has any effect on alerts.
                                                    @Override
                                                    public final void onContextChanged() {
                                                    }

                                                    @Override
                                                    public final void onTetherChanged() {
                                                    }

                                                    // Posts message 2004, so refreshAlarms later runs
                                                    // through processMessage2 and not inside this
                                                    // callback. The networkChanged flag is never read,
                                                    // so every SIM change causes a full refresh of the
                                                    // automatic rules.
                                                    @Override
                                                    public final void onSimChanged(boolean networkChanged) {
                                                        // Refresh alarms
                                                        sendMessage2(2004, null);
                                                    }
                                                };
                                                
    /****************************************************************************************
     * CONSTRUCTOR
     ****************************************************************************************/
    /** Singleton */
    private AlertManager() {
    }

    /****************************************************************************************
     * SYNCHRONIZATION
     ****************************************************************************************/
    /**
     * Gets the current instance.
     * 
     * @return the instance
     */
    public static AlertManager getInstance() {
        // Double-checked locking. The unlocked test keeps later calls free of the lock. The second
        // test, made under the class lock, stops two racing threads from each building an
        // instance. The volatile field makes the finished object visible to other threads.
        if (instance == null) {
            synchronized (AlertManager.class) {
                if (instance == null) {
                    instance = new AlertManager();
                }
            }
        }
        return instance;
    }

    /****************************************************************************************
     * ThreadedComponent IMPLEMENTATION
     ****************************************************************************************/
    @Override
    protected final void processMessage2(Message message) {
        // The base class sees every message first. The switch then handles only the codes this
        // manager owns.
        super.processMessage2(message);
        switch (message.what) {
        // Nothing is checked while the "alerts_enabled" setting is false. Listeners are notified
        // only when checkAlerts reports that an alert was added, removed or acknowledged.
        case 2: // Check alerts
            if (!alertsEnabled()) {
                return;
            }
            if (checkAlerts()) {
                notifyListeners();
            }
            break;
        case 2004: // Refresh alarms
            refreshAlarms();
            break;
        // Rebuilds alertRules and planConfigsByMode from the store and always notifies, because
        // the rules behind the shown alerts may have changed.
        case 1: // Reload plan configs
            reloadPlanConfigs();
            notifyListeners();
            break;
        case 3: // Plan config changed
            // message.obj is the config passed to onPlanConfigChanged2. Non-shared configs are
            // checked with isPlanConfigActive and shared ones go through removeSharedPlan. The
            // rest of this case runs only when that call returns true.
            IPlanConfig source = (IPlanConfig) message.obj;
            boolean removed = false;
            if (!source.getIsShared()) {
                removed = database.isPlanConfigActive((PlanConfig) source);
            } else {
                removed = database.removeSharedPlan((SharedPlanPlanConfig) source);
            }
            if (removed) {
                PlanModeTypeEnum modeType = source.getPlanModeType();
                // The first entry for the source's mode is taken as the config currently in place
                // for that mode. With no cached config for the mode, the source itself is used.
                List<IPlanConfig> modeConfigs = planConfigsByMode.get(modeType);
                IPlanConfig ce = (modeConfigs == null || modeConfigs.isEmpty()) ? source : modeConfigs.get(0);
                // When the cached config and the source differ in being shared, and both are
                // configured, arePlansLinked is called with true and the source as partner. If
                // either is unconfigured, nothing is linked.
                if (ce.getIsShared() != source.getIsShared()) {
                    // Switching between shared and non-shared
                    if(ce.getIsConfigured() && source.getIsConfigured()) {
                        database.arePlansLinked(ce, true, source);
                    }
                } else {
                    boolean sourceIsConfigured = source.getIsConfigured();
                    // The two are of the same kind. If the cached config is configured but the
                    // source is not, arePlansLinked is called with false and no partner. Every
                    // rule whose mode list contains the source then loses its current-period
                    // alerts.
                    if(ce.getIsConfigured() && !sourceIsConfigured) {
                        database.arePlansLinked(ce, false, null);
                    }
                    for (IAlertRule rule : alertRules) {
                        if (planConfigsByMode.get(rule.getPlanConfig().getPlanModeType()).contains(source)) {
                            // Alerts of rules on the changed plan's mode must be wiped
                            removeAlerts(getAlertsForRule(rule));
                        }
                    }
                }
                
                // Nulling both caches makes the next triggeredAlertSet or acknowledgedAlertSet
                // call reload from the store, which picks up the deletions above. The lock is the
                // one the synchronized accessors use, so no reader sees only one cache reset.
                // Automatic rules are rebuilt only for a configured source.
                synchronized(this) {
                    triggeredAlerts = null;
                    acknowledgedAlerts = null;
                    if (source.getIsConfigured()) {
                        alertHelper.createOrUpdateAutomaticRules(source, false);
                    }
                }
            }
            // A reload is queued as message 1 even when the store call returned false, so the rule
            // list and the mode map catch up with the changed config.
            sendMessage2(1, null);
            break;
        case 4: // Alert rule changed
            // The rule's current-period alerts are deleted unless it is an enabled Time rule. A
            // changed threshold rule therefore has no alert left, and hasTriggeredAlert lets it
            // fire again on the next check. A disabled Time rule also matches, because getEnabled
            // is false.
            IAlertRule rule = (IAlertRule) message.obj;
            for (IAlertRule r : alertRules) {
                if (r.equals(rule)) {
                    if (rule.getRuleType() != RuleTypeEnum.Time || !rule.getEnabled()) {
                        removeAlerts(getAlertsForRule(r));
                    }
                }
            }
            
            // As with plan changes, the rule list is reloaded afterwards through message 1 rather
            // than here.
            sendMessage2(1, null);
            break;
        // These three codes do no work of their own; each one just queues an alert check as
        // message 2.
        case 2001:
        case 2003:
        case 2005:
            sendMessage2(2, null);
            break;
        default:
            // Unknown codes are logged and otherwise dropped, with no further effect.
            Logger.error(TAG, Logger.format("We shouldn't be here! Received unexpected message [%s] ", message));
            break;
        }
    }

    /****************************************************************************************
     * PUBLIC IMPLEMENTATION
     ****************************************************************************************/
    /**
     * Registers the specified listener to listen to alerts.
     * 
     * @param listener the listener to register.
     */
    public final void addListener(EventSource listener) {
        listeners.register(listener);
    }

    /**
     * Unregisters the specified listener from listening to alerts.
     * 
     * @param listener the listener to unregister.
     */
    public final void removeListener(EventSource listener) {
        listeners.unregister(listener);
    }

    /**
     * Gets the triggered alerts.
     * 
     * @return the collection of triggered alerts.
     */
    public final synchronized List<ITriggeredAlert> getTriggeredAlerts() {
        // Before the component has started, a fresh empty list is returned and the cache is
        // neither read nor loaded from the store.
        if(!isStarted()) {
            return new ArrayList<ITriggeredAlert>();
        }
        
        // Copy the set for synchronization reasons. The caller is free to 
        // mutate this as he pleases.
        return new ArrayList<ITriggeredAlert>(triggeredAlertSet());
    }

    /**
     * Acknowledges the specified TriggeredAlert.
     * 
     * @param alert The triggered alert to acknowledge.
     */
    public final synchronized void acknowledgeAlert(ITriggeredAlert alert) {
        // Unlike the silent acknowledgements made while pruning, this one persists the flag, moves
        // the alert into the acknowledged set and notifies listeners.
        markAcknowledged(alert, false, true);
    }
    
    /**
     * @return true if alerts are enabled
     */
    public final boolean alertsEnabled() {
        // A missing setting counts as enabled, so alert checks run by default.
        return database.getBooleanValue("alerts_enabled", true);
    }
    
    /**
     * @return true if notifications are enabled
     */
    public final boolean notificationsEnabled() {
        // Uses the same default-true rule as alertsEnabled, keyed on "notifications_enabled".
        return database.getBooleanValue("notifications_enabled", true);
    }
    
    @Override
    public final void onEngineReady(Engine engine) {
        // The helper needs the store and the shared-plan source first. refreshAlarms does nothing
        // until alertHelper exists. reloadPlanConfigs fills alertRules and planConfigsByMode
        // before the store listener is attached and can post messages 3 and 4.
        super.onEngineReady(engine);
        // The connectivity manager is used only in createTriggeredAlert, to switch mobile data off
        // for rules that ask for it.
        connectivityManager = (ConnectivityManager) getEngine().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        database = engine.getEngine();
        settings = engine.getSharedPlanConfigSource();
        
        alertHelper = new AlertRuleManager(this, settings, database, engine);
        refreshAlarms();
        reloadPlanConfigs();
        database.attachPersistentStore(this);
        
        NetworkContextMonitor monitor = (NetworkContextMonitor)getEngine().getListenerRegistry(MonitorType.NetworkContextMonitor);
        // The network monitor may be absent. In that case the SIM listener is not registered and
        // SIM changes never refresh alarms.
        if (monitor != null) {
            monitor.register(networkListener);
        }
    }
    
    @Override
    public final void run2() {
        // Teardown runs in the reverse order of onEngineReady. The SIM listener goes first so no
        // new 2004 messages are posted, and stopAndWait comes before the helper is cleared. With
        // alertHelper null, any later refreshAlarms call does nothing.
        NetworkContextMonitor monitor = (NetworkContextMonitor)getEngine().getListenerRegistry(MonitorType.NetworkContextMonitor);
        if (monitor != null) {
            monitor.unregister(networkListener);
        }
        stopAndWait();
        alertHelper = null;
        database.detachPersistentStore(this);
        super.run2();
    }
    
    /****************************************************************************************
     * INTERNAL IMPLEMENTATION
     ****************************************************************************************/
    /**
     * Load the set of triggered alerts from Store.
     * 
     * @return the set of triggered alerts
     */
    private Set<ITriggeredAlert> loadTriggeredAlerts() {
        Set<ITriggeredAlert> alerts = new HashSet<ITriggeredAlert>();
        // Orphaned alerts, those whose rule or plan config is missing, are deleted from the store
        // and dropped from the result. Cached alerts can then be dereferenced through
        // getAlertRule().getPlanConfig() elsewhere without meeting null.
        alerts.addAll(database.getAllTriggeredAlerts());
        for(Iterator<ITriggeredAlert> it = alerts.iterator(); it.hasNext();) {
            ITriggeredAlert z = it.next();
            if(z.getAlertRule() == null || z.getAlertRule().getPlanConfig() == null) {
                database.removeTriggeredAlert((TriggeredAlert)z);
                it.remove();
            }
        }
        return alerts;
    }

    /**
     * Gets the triggered alert set.
     * 
     * @return the triggered alert set.
     */
    private synchronized Set<ITriggeredAlert> triggeredAlertSet() {
        // Lazy load: the first call after a reset to null reads the store once. Later calls return
        // the same set, and callers change it in place.
        if (triggeredAlerts == null) {
            triggeredAlerts = new HashSet<ITriggeredAlert>();
            triggeredAlerts.addAll(loadTriggeredAlerts());
        }
        return triggeredAlerts;
    }

    /**
     * Gets the acknowledged alert set.
     * 
     * @return the acknowledged alert set.
     */
    private synchronized Set<ITriggeredAlert> acknowledgedAlertSet() {
        if (acknowledgedAlerts == null) {
            // Same lazy rule. Its contents come from alertRules, so reloadPlanConfigs must have
            // run before the first call.
            acknowledgedAlerts = new HashSet<ITriggeredAlert>(collectAcknowledgedAlerts());
        }
        return acknowledgedAlerts;
    }

    /**
     * Collects the acknowledged alerts.
     * 
     * @return a list of acknowledged alerts.
     */
    private List<ITriggeredAlert> collectAcknowledgedAlerts() {
        List<ITriggeredAlert> alerts = new ArrayList<ITriggeredAlert>();
        Date date = new Date();
        // Only rules active now are considered. For each, only alerts flagged acknowledged that
        // the store returns for the rule's current period bounds are kept, so an acknowledged
        // alert from the previous period is left out.
        for (IAlertRule rule : alertRules) {
            if (rule.isActiveAtTime(date)) {
                long startDateValue = rule.clampToPeriodBoundary(date, PeriodBoundary.StartBoundary).getTime();
                long endDateValue = rule.clampToPeriodBoundary(date, PeriodBoundary.EndBoundary).getTime();
                // The rule's plan config decides between the shared and non-shared store query and
                // which entity cast is made.
                if (rule.getPlanConfig().getIsShared()) {
                    List<SharedPlanTriggeredAlert> sharedAlerts = new ArrayList<SharedPlanTriggeredAlert>(database.getTriggeredAlerts(
                            (SharedPlanAlertRule) rule, startDateValue, endDateValue));
                    for (ITriggeredAlert alert : sharedAlerts) {
                        if (alert.getAcknowledged()) {
                            alerts.add(alert);
                        }
                    }
                } else {
                    List<TriggeredAlert> triggeredAlerts = new ArrayList<TriggeredAlert>(database.getTriggeredAlertsForRule(
                            (AlertRule) rule, startDateValue, endDateValue));
                    for (ITriggeredAlert alert : triggeredAlerts) {
                        if (alert.getAcknowledged()) {
                            alerts.add(alert);
                        }
                    }
                }
            }
        }
        return alerts;
    }

    /**
     * Notifies the registered listeners that the alerts changed.
     */
    private void notifyListeners() {
        // The unchecked cast means every registered EventSource must also be an AlertRuleListener.
        // Any other kind throws ClassCastException here. The loop holds the lock that register and
        // unregister take, so a listener added on another thread meanwhile does not break it.
        synchronized (listeners) {
            for (AlertRuleListener listener : (ListenerCollection<AlertRuleListener>) (ListenerCollection) listeners) {
                listener.onRulesUpdated();
            }
        }
    }
 
    /**
     * Reloads all PlanConfigs from the store into a map by PlanModeType
     */
    private void reloadPlanConfigs() {
        // A new map is built and then swapped in with a single assignment. Configs are grouped by
        // mode type in store order, and other methods take the first config of a mode as its
        // representative.
        Map<PlanModeTypeEnum, List<IPlanConfig>> configsByMode = new HashMap<PlanModeTypeEnum, List<IPlanConfig>>();

        for (PlanConfig pc : database.getPlanConfigs(getEngine().getSubscriber())) {
            PlanModeTypeEnum modeType = pc.getPlanModeType();
            if (!(modeType == PlanModeTypeEnum.Mobile && modeType != PlanModeTypeEnum.Mobile)) {
                List<IPlanConfig> configs = configsByMode
                    .get(pc.getPlanModeType());
                // A mode's list is created the first time a config of that mode is seen. The put
                // is repeated for later configs and only stores the same list again.
                if (configs == null) {
                    configs = new ArrayList<IPlanConfig>();
                }
                configs.add(pc);
                configsByMode.put(pc.getPlanModeType(), configs);
            }
        }
        planConfigsByMode = configsByMode;
        
        MobileSubscriber subscriber = getEngine().getSubscriber();
        // The rule list is rebuilt from two store queries: rules from
        // fetchAlertRulesForMobileSubscriber2 first, then those from getAlertRulesForSubscriber.
        // Nothing removes a rule that both queries return.
        alertRules = new ArrayList<IAlertRule>();
        for (AlertRule rule : database.fetchAlertRulesForMobileSubscriber2(subscriber)) {
            rule.getPlanConfig().getPlanModeType();
            alertRules.add(rule);
        }
        alertRules.addAll(database.getAlertRulesForSubscriber(subscriber));
    }

    /**
     * Refresh the alarms for every pre-existing plan config.
     */
    private synchronized void refreshAlarms() {
        // Does nothing before onEngineReady or after run2, when alertHelper is null. Otherwise
        // every plan config of the subscriber gets its automatic rules created or updated, with
        // true passed as the second argument.
        if (alertHelper != null) {
            MobileSubscriber subscriber = getEngine().getSubscriber();
            AlertRuleManager helper = alertHelper;
            for (PlanConfig config : helper.usageStore.getPlanConfigs(subscriber)) {
                helper.createOrUpdateAutomaticRules(config, true);
            }
        }
    }

    /**
     * Handles this manager's checked alert.
     * 
     * @return true if an alarm was triggered.
     */
    private synchronized boolean checkAlerts() {
        long start = System.currentTimeMillis();
        Date currentDate = new Date();
        Logger.format("--> onCheckAlerts(Count [%d] @ [%d])", alertRules.size(), currentDate.getTime());

        boolean alertsModified = false;
        // Both caches are loaded, from the store if needed, before pruning, so the whole check
        // works on the same two sets.
        Set<ITriggeredAlert> triggeredAlerts = triggeredAlertSet();
        Set<ITriggeredAlert> acknowledgedAlerts = acknowledgedAlertSet();
        
        // Cleanup triggered alarms if needed
        alertsModified |= pruneObsoleteAlerts(currentDate, triggeredAlerts, acknowledgedAlerts);

        for (IAlertRule rule : alertRules) {
            AlertRuleNames aval = AlertRuleNames.parseRule(rule.getRuleName());
            // A rule counts as triggered if any alert in either set belongs to it. An acknowledged
            // alert still blocks a repeat alert for the rest of its period.
            boolean alreadyTriggered = hasTriggeredAlert(rule, triggeredAlerts, acknowledgedAlerts);
            switch (rule.getRuleType()) {
                case AbsoluteThreshold:
                case PercentageThreshold: {
                    boolean recalculate = false;
                    boolean isUsageForecast = aval == AlertRuleNames.AUTOMATIC_RULE_PLAN_FORECAST;
                    boolean isLotsOfData = aval == AlertRuleNames.AUTOMATIC_RULE_PLAN_LOTS_OF_DATA;
                    // Threshold rules are evaluated only while active. A rule that already
                    // triggered is skipped unless it is a forecast or lots-of-data rule, because
                    // those alerts can be withdrawn below.
                    if (rule.isActiveAtTime(currentDate)
                            && (!alreadyTriggered || isUsageForecast || isLotsOfData)
                            && (!alreadyTriggered || isUsageForecast || isLotsOfData)) {
                        long ruleThreshold = rule.getThreshold();
                        // Daily and legacy rules use the stored threshold unchanged, while plan
                        // rules add rollover bytes. For example, a 1,000 MB threshold with 200 MB
                        // of rollover is compared at 1,200 MB.
                        switch (aval) {
                        case AUTOMATIC_RULE_DAILY:
                        case LEGACY_RULE_DAILY:
                        case LEGACY_RULE_PLAN_LOWER:
                        case LEGACY_RULE_PLAN_UPPER:
                            break;
                        case AUTOMATIC_RULE_PLAN:
                        case AUTOMATIC_RULE_PLAN_FORECAST:
                        case AUTOMATIC_RULE_PLAN_LOTS_OF_DATA:
                            ruleThreshold += DataRolloverUtil.getRolloverBytes(rule.getPlanConfig(), getEngine().getServiceConfig().getSyncService());
                            break;
                        // The plan-threshold rule adds only 90% of the rollover: 900 MB + 0.9 ×
                        // 200 MB = 1,080 MB. The compound assignment narrows the float sum back to
                        // long.
                        case AUTOMATIC_RULE_PLAN_THRESHOLD:
                            ruleThreshold += (0.9f  * DataRolloverUtil.getRolloverBytes(rule.getPlanConfig(), getEngine().getServiceConfig().getSyncService()));  
                            break;
                        }

                        // Usage is counted only inside the rule's current period, found by
                        // clamping the current date to the period's start and end.
                        long startDateValue = rule.clampToPeriodBoundary(currentDate,
                            PeriodBoundary.StartBoundary).getTime();
                        long endDateValue = rule.clampToPeriodBoundary(currentDate,
                            PeriodBoundary.EndBoundary).getTime();

                        long usage = 0;
                        if (rule.getPlanConfig().getIsShared()) {
                            isUsageForecast = aval == AlertRuleNames.AUTOMATIC_RULE_PLAN_FORECAST;
                            isLotsOfData = aval == AlertRuleNames.AUTOMATIC_RULE_PLAN_LOTS_OF_DATA;
                            // For shared plans, the mode's first config supplies the group. With
                            // an empty list for the mode, usage stays 0 and only the adjustment
                            // added below counts.
                            List<IPlanConfig> configs = planConfigsByMode.get(rule.getPlanConfig().getPlanModeType());
                            if (configs.size() > 0) {
                                SharedPlanGroup group = (SharedPlanGroup) configs.get(0).getGroup();
                                if (aval == AlertRuleNames.AUTOMATIC_RULE_DAILY) {
                                    // Daily shared rules refresh the day first, then read shared
                                    // usage for the period without a group argument. Other shared
                                    // rules either take the forecast from the first config or sum
                                    // usage for its group.
                                    alertHelper.refreshOnNewDay(rule.getPlanConfig());
                                    usage = database.getSharedPlanUsage(startDateValue, endDateValue);
                                } else {
                                    if (isUsageForecast || isLotsOfData) {
                                        usage = alertHelper.estimateUsageForecast(configs.get(0));
                                    } else {
                                        usage = database.getSharedPlanUsage(startDateValue, endDateValue, group);
                                    }
                                }
                            }
                        } else {
                            usage = calculateUsage(rule, aval, startDateValue, endDateValue);
                        }
                        // The plan adjustment at the current time is added to the usage. For
                        // example, 800 MB measured plus a 150 MB adjustment gives 950 MB, which is
                        // then compared with the threshold.
                        usage += rule.getAssociatedPlanAdjustmentValueAtTime(currentDate);
                        if (!alreadyTriggered) {
                            // A new alert is already saved by createTriggeredAlert. Adding it to
                            // the cache makes hasTriggeredAlert block it on later checks.
                            ITriggeredAlert triggeredAlert = createTriggeredAlert(rule, ruleThreshold, usage, currentDate);
                            if (triggeredAlert != null) {
                                triggeredAlerts.add(triggeredAlert);
                                recalculate = true;
                                new StringBuilder(
                                        "New threshold based alert triggered. triggeredAlert: ")
                                        .append(triggeredAlert);
                            }
                        } else if (isUsageForecast && alreadyTriggered) {
                            // If usage is forecasted to be below the threshold, they should no longer receive an alert
                            if (usage < ruleThreshold) {
                                // A forecast alert is withdrawn once projected usage falls below
                                // the threshold; for example, a 1.1 GB forecast against 1.2 GB
                                // deletes it. The rule can then fire again on a later check.
                                removeAlerts(getAlertsForRule(rule));
                                recalculate = true;
                            }
                        } else if (isLotsOfData && alreadyTriggered) {
                            // Wipe alarm once lots of data rule is met
                            if (usage > ruleThreshold) {
                                // A lots-of-data alert is raised only while usage is at or below
                                // the threshold, so it is deleted once usage passes the threshold.
                                removeAlerts(getAlertsForRule(rule));
                                recalculate = true;
                            }
                        }
                    }
                    alertsModified = recalculate || alertsModified;
                    break;
                }
                case Time: {
                    boolean recalculate = false;
                    if (rule.getPlanConfig() != null) {
                        // Time rules are tried only when enabled and not yet triggered. Usage is
                        // passed as 0, and the threshold is read as a timestamp in milliseconds.
                        if (!alreadyTriggered && rule.getEnabled()) {
                            ITriggeredAlert triggeredAlert = createTriggeredAlert(rule,
                                    rule.getThreshold(), 0, currentDate);
                            if (triggeredAlert != null) {
                                triggeredAlerts.add(triggeredAlert);
                                recalculate = true;
                                new StringBuilder(
                                        "New time based alert triggered. triggeredAlert: ")
                                        .append(triggeredAlert);
                            }
                        }
                    }
                    alertsModified = recalculate || alertsModified;
                    break;
                }
            }
        }

        Logger.format("<-- onCheckAlerts(alertsModified [%s], duration [%d])", String.valueOf(alertsModified),
                System.currentTimeMillis() - start);
        // True means at least one alert was pruned, created or withdrawn during this check.
        return alertsModified;
    }

    /**
     * Works out the compared usage for non-shared rules from every config in the rule's mode list.
     * These are cast to PlanConfig, which is the only type reloadPlanConfigs puts in the map.
     */
    private long calculateUsage(IAlertRule rule, AlertRuleNames aval, long startDateValue, long endDateValue) {   
        long usage;
        boolean isUsageForecast = aval == AlertRuleNames.AUTOMATIC_RULE_PLAN_FORECAST;
        boolean isLotsOfData = aval == AlertRuleNames.AUTOMATIC_RULE_PLAN_LOTS_OF_DATA;

        List<PlanConfig> configs = new ArrayList<PlanConfig>();
        for (IPlanConfig f : planConfigsByMode.get(rule.getPlanConfig().getPlanModeType())) {
            configs.add((PlanConfig)f);
        }
        if (configs.size() > 0) {
            // Daily rules refresh the day and then fall through to the sum. Forecast and
            // lots-of-data rules return the first config's estimate at once. All other rules sum
            // non-zero-rated data usage over every config of the mode in the period.
            if (aval == AlertRuleNames.AUTOMATIC_RULE_DAILY) {
                alertHelper.refreshOnNewDay(rule.getPlanConfig());
            } else if (isUsageForecast || isLotsOfData) {
                return alertHelper.estimateUsageForecast(configs.get(0));
            }
            usage = database.sumUsage(startDateValue, endDateValue, configs,
                UsageFilterEnum.NonZeroRatedOnly, UsageCategoryEnum.Data);
        } else {
            // With no configs for the mode, usage is 0 and the caller only adds the plan
            // adjustment.
            usage = 0;
        }
        return usage;
    }

    /**
     * Acknowledges triggered alerts outside the current period, and all but the
     * highest threshold alert per plan config and period. Drops acknowledged
     * alerts outside the current period.
     * 
     * @param date The current date.
     * @param triggeredAlerts A set of triggered alerts.
     * @param acknowledgedAlerts The set of acknowledge alerts.
     * @return true if any triggered alert was acknowledged.
     */
    private synchronized boolean pruneObsoleteAlerts(Date date, Set<ITriggeredAlert> triggeredAlerts, Set<ITriggeredAlert> acknowledgedAlerts) {

        Map<String, ITriggeredAlert> maxThresholdAlerts = new HashMap<String, ITriggeredAlert>();
        boolean alertsModified = false;

        // Remove triggered alerts unless they belong to the current period
        // Also, only show the one with the highest threshold per PlanConfg/RuleModeType
        for (ITriggeredAlert alert : new ArrayList<ITriggeredAlert>(triggeredAlerts)) {
            IAlertRule rule = alert.getAlertRule();
            long startDate = rule.clampToPeriodBoundary(date, PeriodBoundary.StartBoundary).getTime();
            long endDate = rule.clampToPeriodBoundary(date, PeriodBoundary.EndBoundary).getTime();
            long triggeredDate = alert.getTriggerTimestamp().getTime();

            // The period is half-open, [start, end), so an alert stamped exactly at the end falls
            // outside it. Such an alert leaves the triggered set without joining the acknowledged
            // set, and no listener is told.
            if (triggeredDate < startDate || triggeredDate >= endDate) {
                markAcknowledged(alert, true, false);
                new StringBuilder("pruneObseleteTriggeredAlerts - AcknowledgeTriggeredAlert: ").append(alert);
                alertsModified = true;
                continue;
            }

            // Ok, this alert fits in the current period, but only show the highest threshold for each plan/mode type
            IPlanConfig config = rule.getPlanConfig();
            // The key joins the shared flag, config id and period bounds, such as
            // "false|7|start|end". Shared and non-shared configs with the same id therefore stay
            // apart.
            String key = StringFormatUtil.format("%s|%d|%d|%d", String.valueOf(config.getIsShared()), config.getId(), startDate, endDate);

            ITriggeredAlert previousAlert = maxThresholdAlerts.get(key);
            if (previousAlert == null) {
                maxThresholdAlerts.put(key, alert);
            } else {
                ITriggeredAlert removedAlert = alert;
                // With 500 MB and 1 GB alerts on one key, the 1 GB alert is kept. The comparison
                // is strict, so on equal thresholds the alert met later in the set's iteration
                // order is the one acknowledged.
                if (rule.getThresholdAsByteCount() > previousAlert.getAlertRule().getThresholdAsByteCount()) {
                    maxThresholdAlerts.put(key, alert);
                    removedAlert = previousAlert;
                }

                // The losing alert is acknowledged silently and added to the acknowledged set, so
                // it still counts for hasTriggeredAlert within the period.
                markAcknowledged(removedAlert, false, false);
                alertsModified = true;
            }
        }

        // Remove the acknowledged alerts if not in the current period
        for (ITriggeredAlert alert : new ArrayList<ITriggeredAlert>(acknowledgedAlerts)) {
            IAlertRule rule = alert.getAlertRule();
            long startDate = rule.clampToPeriodBoundary(date, PeriodBoundary.StartBoundary).getTime();
            long endDate = rule.clampToPeriodBoundary(date, PeriodBoundary.EndBoundary).getTime();
            long triggeredDate = alert.getTriggerTimestamp().getTime();
            // Acknowledged alerts outside the current period leave only the in-memory set. Their
            // stored rows are not changed here.
            if (triggeredDate < startDate || triggeredDate >= endDate) {
                acknowledgedAlerts.remove(alert);
            }
        }
        return alertsModified;
    }

    /**
     * Scans the triggered and acknowledged alerts for an alert under the given rule.
     * 
     * @param rule A rule object.
     * @param triggeredAlerts A set of triggered alerts.
     * @param acknowledgedAlerts The set of acknowledge alerts.
     * @return true if a triggered or acknowledged alert belongs to the rule.
     */
    private static boolean hasTriggeredAlert(IAlertRule rule,
            Set<ITriggeredAlert> triggeredAlerts, Set<ITriggeredAlert> acknowledgedAlerts) {
        boolean result = false;
        // Each loop stops at the first alert whose rule equals the given one, and the second loop
        // is skipped once the first finds a match.
        for (Iterator<ITriggeredAlert> it = triggeredAlerts.iterator(); it.hasNext() && !result;) {
            result = it.next().getAlertRule().equals(rule);
        }
        for (Iterator<ITriggeredAlert> it = acknowledgedAlerts.iterator(); it.hasNext() && !result;) {
            result = it.next().getAlertRule().equals(rule);
        }
        return result;
    }

    /**
     * Sets the triggered alert's acknowledged status to "true."
     * 
     * @param triggeredAlert the triggered alert to acknowledge.
     * @param overrideAcknowledgedCheck true to not add the alert to the acknowledged set.
     * @param callListeners true to notify the listeners.
     */
    private synchronized void markAcknowledged(ITriggeredAlert triggeredAlert, boolean overrideAcknowledgedCheck, boolean callListeners) {
        // A repeated acknowledgement is only logged as a warning. The flag is set and stored again
        // anyway.
        if(triggeredAlert.getAcknowledged()) {
            Logger.warn(TAG, Logger.format("Double acknowledge of triggeredAlert [%d]", triggeredAlert.getId()));
        }
        triggeredAlert.setAcknowledged(true);
        // The update call and cast follow the shared flag of the alert's plan config, so the alert
        // must have a rule with a plan config.
        if (triggeredAlert.getAlertRule().getPlanConfig().getIsShared()) {
            database.updateTriggeredAlert((SharedPlanTriggeredAlert) triggeredAlert);
        } else {
            database.updateTriggeredAlert((TriggeredAlert) triggeredAlert);
        }
        // The alert always leaves the triggered set. It joins the acknowledged set unless
        // overrideAcknowledgedCheck is true. Either accessor may first load its set from the
        // store.
        triggeredAlertSet().remove(triggeredAlert);
        if (!overrideAcknowledgedCheck) {
            acknowledgedAlertSet().add(triggeredAlert);
        }
        if(callListeners) {
            notifyListeners();
        }
    }

    /**
     * Returns all alerts triggered by the given rule.
     * 
     * @param rule the rule.
     * @return the alerts triggered by the given rule.
     */
    private List<ITriggeredAlert> getAlertsForRule(IAlertRule rule) {
        // Only alerts inside the rule's current period are returned, so callers that delete these
        // leave earlier periods' alerts in the store.
        Date currentDate = new Date();
        long startDate = rule.clampToPeriodBoundary(currentDate, PeriodBoundary.StartBoundary).getTime();
        long endDate = rule.clampToPeriodBoundary(currentDate, PeriodBoundary.EndBoundary).getTime();
        List<ITriggeredAlert> alerts = new ArrayList<ITriggeredAlert>();
        if(rule.getPlanConfig().getIsShared()) {
            alerts.addAll(database.getTriggeredAlerts((SharedPlanAlertRule) rule, startDate, endDate));
        } else {
            alerts.addAll(database.getTriggeredAlertsForRule((AlertRule)rule, startDate, endDate));
        }
        return alerts;
    }
    
    /**
     * Deletes the given triggered alerts
     * 
     * @param alerts The alerts to remove
     */
    private synchronized void removeAlerts(List<ITriggeredAlert> alerts) {
        // Each alert is removed from both caches and deleted from the store using the entity type
        // that matches its plan config.
        Set<ITriggeredAlert> triggeredAlerts = triggeredAlertSet();
        Set<ITriggeredAlert> acknowledgedAlerts = acknowledgedAlertSet();
        for (ITriggeredAlert alert : alerts) {
            triggeredAlerts.remove(alert);
            acknowledgedAlerts.remove(alert);
            if(alert.getAlertRule().getPlanConfig().getIsShared()) {
                database.removeTriggeredAlert((SharedPlanTriggeredAlert) alert);
            } else {
                database.removeTriggeredAlert((TriggeredAlert) alert);
            }
        }
    }

    /**
     * Creates a trigger alert for the given rule if the accumulated usage
     * warrants an alarm.
     * 
     * @param rule The rule in question.
     * @param ruleThreshold The alarm threshold.
     * @param usage The accumulated usage.
     * @param currentDate The current date.
     * @return a TriggeredAlert object if an alarm has been triggered.
     */
    private ITriggeredAlert createTriggeredAlert(IAlertRule rule, long ruleThreshold, long usage, Date currentDate) {
        // Decides whether the rule fires. If it does, the method builds an alert with a
        // description specific to the rule, saves it, and may switch off mobile data. It returns
        // null when nothing fires.
        boolean triggerAlert = false;
        switch (rule.getRuleType()) {
            case Time: {
                IPlanConfig config = rule.getPlanConfig();
                if (config != null) {
                    String name = rule.getRuleName();
                    AlertRuleNames ruleName = AlertRuleNames.parseRule(name);
                    // Among Time rules, only the billing-cycle-summary rule with a non-zero
                    // threshold can fire. ruleThreshold − 1 is used as a date; if now is before
                    // the start of that date's period, the threshold is reset and nothing fires.
                    if(ruleName == AlertRuleNames.AUTOMATIC_RULE_PLAN_BILLING_CYCLE_SUMMARY && ruleThreshold != 0) {
                        Date nextBillingCycle = new Date();
                        Date lastDate = new Date(ruleThreshold - 1);
                        long billingCycle = IntervalDates.getPeriodStart(config, lastDate).getTime();
                        if (nextBillingCycle.getTime() < billingCycle) {
                            alertHelper.resetBillingCycleThreshold(rule);
                        } else if(config.isActiveAtTime(new Date(ruleThreshold - 1))) {
                            if (!config.getIsShared()) {
                                // A non-shared plan fires as soon as the current time is past the
                                // threshold timestamp.
                                if (currentDate.getTime() > ruleThreshold) {
                                    triggerAlert = true;
                                }
                            } else {
                                // 86400000 ms is one day
                                if (currentDate.getTime() > ruleThreshold && currentDate.getTime() < ruleThreshold 
                                        + 86400000L) {
                                    // Within the first day after the threshold, a shared plan
                                    // fires only if allDevicesUpdatedSince returns true. Once a
                                    // full day has passed it fires anyway. With threshold T, T+3h
                                    // depends on the devices and T+25h always fires.
                                    triggerAlert = allDevicesUpdatedSince(ruleThreshold);
                                } else if (currentDate.getTime() >= ruleThreshold 
                                        + 86400000L) {
                                    triggerAlert = true;
                                }
                            }
                        }
                    }
                }
                break;
            }
            case AbsoluteThreshold:
            case PercentageThreshold: {
                if (AlertRuleNames.parseRule(rule.getRuleName()) == AlertRuleNames.AUTOMATIC_RULE_PLAN_LOTS_OF_DATA) { 
                    // Only in the second half of a period in which usage did not start
                    IPlanConfig config = rule.getPlanConfig();
                    boolean inSecondHalf = false;
                    // Lots-of-data rules fire only in the second half of an active period. With
                    // start at day 0 and end at day 30 the midpoint is day 15, so day 20 qualifies
                    // if usage is at most the threshold and usage did not start in this period.
                    if (config.getIsConfigured() && config.isActiveAtTime(currentDate)) {
                        long startDate = config.clampToPeriodBoundary(currentDate, PeriodBoundary.StartBoundary).getTime();
                        long endDate = config.clampToPeriodBoundary(currentDate, PeriodBoundary.EndBoundary).getTime();
                        boolean usageStartedInPeriod = false;
                        // With an adjustment date set, usageStartedInPeriod stays false. An
                        // earliest usage time of 0 is replaced by now, which lies inside the
                        // period, so no alert fires in a period where data use had not started
                        // before.
                        if (config.getUsageLimitAdjustmentDate() == null) {
                            Date firstUsageDate = alertHelper.usageStore.getEarliestUsageDate(
                                    Arrays.asList(new PlanConfig[] {(PlanConfig) config}), UsageCategoryEnum.Data, false);
                            if (firstUsageDate.getTime() == 0) {
                                firstUsageDate = currentDate;
                            }
                            usageStartedInPeriod = firstUsageDate.getTime() >= startDate && firstUsageDate.getTime() <= endDate;
                        }
                        long midPeriod = startDate + (endDate - startDate) / 2;
                        inSecondHalf = !usageStartedInPeriod && currentDate.getTime() > midPeriod
                                && currentDate.getTime() < endDate;
                    }
                    triggerAlert = inSecondHalf && usage <= ruleThreshold;
                } else {
                    boolean isUsageForecast = AlertRuleNames.parseRule(rule.getRuleName()) == AlertRuleNames.AUTOMATIC_RULE_PLAN_FORECAST;
                    boolean isAutomatic = AlertRuleNames.parseRule(rule.getRuleName()) == AlertRuleNames.AUTOMATIC_RULE_DAILY;
                    // Other threshold rules fire once usage reaches the threshold, inclusive: 1 GB
                    // used against 1 GB fires. Forecast and daily rules also require the plan
                    // adjustment at the current time to be no greater than the usage limit.
                    if (usage >= ruleThreshold
                            && (!(isUsageForecast || isAutomatic) 
                                    || rule.getPlanConfig().getPlanAdjustmentValueAtTime(currentDate) <= rule.getPlanConfig().getUsageLimit())) {
                        triggerAlert = true;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }

        ITriggeredAlert triggeredAlert = null;
        if (triggerAlert) {
            Logger.format("AlertRule [%d], threshold [%d], usage [%d]", rule.getId(), ruleThreshold, usage);
            // The entity type follows the plan config's shared flag, matching the store calls used
            // for it everywhere in this class.
            triggeredAlert = rule.getPlanConfig().getIsShared() ? new SharedPlanTriggeredAlert() : new TriggeredAlert();
            IPlanConfig config = rule.getPlanConfig();

            triggeredAlert.setAlertRule(rule);
            switch (AlertRuleNames.parseRule(rule.getRuleName())) {
            case AUTOMATIC_RULE_PLAN_FORECAST:
                // The forecast alert's description holds the projected usage as a decimal string
                // of bytes.
                triggeredAlert.setDescription(String.valueOf(usage));
                break;
            case AUTOMATIC_RULE_PLAN_LOTS_OF_DATA:
                Date now = new Date();
                long usageSoFar = config.getIsConfigured() && config.isActiveAtTime(now)
                        ? alertHelper.getUsage(config, config.clampToPeriodBoundary(now, PeriodBoundary.StartBoundary).getTime(),
                                config.clampToPeriodBoundary(now, PeriodBoundary.EndBoundary).getTime())
                        : 0;
                long usageLimit = config.getUsageLimit();
                long currentAdjustment = config.getPlanAdjustmentValueAtTime(new Date());
                // Remaining data is the limit minus the adjustment, floored at 0, minus usage so
                // far. With a 2 GB limit, a 500 MB adjustment and 1 GB used, this gives 0.5 GB. It
                // turns negative once usage passes the adjusted limit.
                long usageRemaining = Math.max(0, usageLimit - currentAdjustment) - usageSoFar;
                new StringBuilder("Lots of data left alert. usage limit: ").append(usageLimit).append(". data left: ").append(usageRemaining);
                triggeredAlert.setDescription(String.valueOf(usageRemaining));
                break;
            case AUTOMATIC_RULE_PLAN_BILLING_CYCLE_SUMMARY:
                // The summary covers the period containing threshold − 1, with its usage counted
                // by shared group or by single config as the plan requires.
                Date periodDate = new Date(triggeredAlert.getAlertRule().getThreshold() - 1);
                long periodUsage = 0;
                if (config.getIsConfigured() && config.isActiveAtTime(periodDate)) {
                    long periodStart = config.clampToPeriodBoundary(periodDate, PeriodBoundary.StartBoundary).getTime();
                    long periodEnd = config.clampToPeriodBoundary(periodDate, PeriodBoundary.EndBoundary).getTime();
                    periodUsage = config.getIsShared()
                            ? alertHelper.usageStore.getSharedPlanUsage(periodStart, periodEnd, (SharedPlanGroup) config.getGroup())
                            : alertHelper.getUsage(config, periodStart, periodEnd);
                }
                long usageLimitPlusRollover = config.getUsageLimit() + DataRolloverUtil.getRolloverBytesAt(rule.getPlanConfig(), 
                        getEngine().getServiceConfig().getSyncService(), periodDate.getTime());
                // For example, a 2,000 MB limit plus 300 MB rollover, minus a 100 MB adjustment
                // and 1,500 MB of use, leaves 700 MB as the description.
                long remainingUsage = usageLimitPlusRollover - config.getPlanAdjustmentValueAtTime(periodDate) - periodUsage;
                new StringBuilder("Billing cycle summary alarms. usage limit: ").append(usageLimitPlusRollover).append(". data left: ").append(remainingUsage);
                triggeredAlert.setDescription(String.valueOf(remainingUsage));
                // The threshold is reset once the summary fires, so this rule is not simply raised
                // again for the same cycle.
                alertHelper.resetBillingCycleThreshold(rule);
                break;
            default:
                triggeredAlert.setDescription("AlarmManager");
                break;
            }

            // The time and the local zone offset at that instant, which includes any daylight
            // saving, are stored with the alert before it is saved.
            triggeredAlert.setTriggerTimestamp(currentDate);
            triggeredAlert.setTimestampOffset(TimeZone.getDefault().getOffset(currentDate.getTime()));
            if(rule.getPlanConfig().getIsShared()) {
                database.saveTriggeredAlert((SharedPlanTriggeredAlert) triggeredAlert);
            } else {
                database.saveTriggeredAlert((TriggeredAlert) triggeredAlert);
            }

            // Rules flagged to disable data call setMobileDataEnabled(false) on the connectivity
            // manager through reflection. Any exception is only logged, and the saved alert is
            // still returned.
            if (rule.getDisableData()) {
                if (connectivityManager != null) {
                    try {
                        boolean enabled = false;
                        @SuppressWarnings("rawtypes")
                        Class cmClass = connectivityManager.getClass();
                        @SuppressWarnings("unchecked")
                        Method method = cmClass.getDeclaredMethod("setMobileDataEnabled", boolean.class);
                        if (method != null) {
                            method.invoke(connectivityManager, enabled);
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, Logger.format("Error attempting to set data enabled [%s], error [%s]", "false", e.getMessage()));
                    }
                }
            }

        }
        return triggeredAlert;
    }

    private static boolean allDevicesUpdatedSince(long ruleThreshold) {
        for (SharedPlanDevice device : (List<SharedPlanDevice>) null) {
            if (device.getLastUpdateTimestamp() != null 
                    && device.getLastUpdateTimestamp().getTime() < ruleThreshold) {
                return false;
            }
        }
        return true;
    }

    /****************************************************************************************
     * PersistentStoreListener IMPLEMENTATION
     ****************************************************************************************/
    @Override
    public final void onReset() {
    }
    
    @Override
    public final void onStoreChanged(int code) {
        // Store-wide change codes are only logged; they do not change any cached state.
        Logger.format("<--> onPersistentStoreMigrationProgress", code);
    }
    
    @Override
    public final void onPlanConfigChanged2(IPlanConfig source) {
        Logger.format("<--> onPlanConfigChanged(PlanConfig [%s])", new Object[] {source.toString()});
        sendMessage2(3, source);
    }

    @Override
    public final void onAlertRuleChanged2(IAlertRule rule) {
        Logger.format("<--> onAlertRuleChanged(AlertRule [%s])", new Object[] {rule.toString()});
        sendMessage2(4, rule);
    }
    
    @Override
    public final void onTriggeredAlertChanged2(ITriggeredAlert alert) {
        Logger.format("<--> onTriggeredAlertChanged(TriggeredAlert [%s])", new Object[] {alert.toString()});
        
        // Keeps the caches in line with stored alert changes by adding a missing alert to the set
        // that matches its flag. Nothing is removed from the other set here. The accessors may
        // load a set from the store before the test.
        if(alert.getAcknowledged() && !acknowledgedAlertSet().contains(alert)) {
            acknowledgedAlertSet().add(alert);
        } else if(!alert.getAcknowledged() && !triggeredAlertSet().contains(alert)) {
            triggeredAlertSet().add(alert);
        }
    }

}
