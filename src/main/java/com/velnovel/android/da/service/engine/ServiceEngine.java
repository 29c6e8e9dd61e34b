/*
 * Central singleton that owns the engine's monitors, collectors and managers, starts and stops
 * them in the order EngineProfile lists them, and relays their events to remote
 * IEngineEventListener clients. Startup takes two steps. onBeforeComponentsStart stores the
 * ServiceHost and attaches the persistent store. onReset runs once the store reports it is usable:
 * it starts the timer manager, then monitors, collectors, managers and the reporter, does install,
 * version and device-identifier bookkeeping, and only then sets componentsStarted. While
 * componentsStarted is false, handleIntent drops system intents and the screen-off handler does
 * nothing. onStop undoes startup, stopping each component list from its last entry back to its
 * first, and every listener broadcast logs a RemoteException instead of propagating it.
 */
package com.velnovel.android.da.service.engine;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.velnovel.android.da.common.EngineConfig;
import com.velnovel.android.da.common.config.RateAppConfig;
import com.velnovel.android.da.common.sdk.IEngineEventListener;
import com.velnovel.android.da.common.sdk.entities.AppOpEnum;
import com.velnovel.android.da.common.sdk.entities.AppOperationStates;
import com.velnovel.android.da.common.sdk.entities.AutomationTaskEnum;
import com.velnovel.android.da.common.sdk.entities.AvailablePlan;
import com.velnovel.android.da.common.sdk.entities.CheckInReasonEnum;
import com.velnovel.android.da.common.sdk.entities.HistoricalUsageInterval;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.MobileNetwork;
import com.velnovel.android.da.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanCostCalculation;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.RecommendedPlanFilter;
import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.da.common.sdk.entities.WidgetConfig;
import com.velnovel.android.da.common.sdk.enums.EngineConfigurationEnum;
import com.velnovel.android.da.common.sdk.enums.IntentTypeEnum;
import com.velnovel.android.da.common.sdk.interfaces.IAlertRule;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.da.common.sdk.interfaces.ITriggeredAlert;
import com.velnovel.android.da.common.util.AppOpsUtil;
import com.velnovel.android.da.common.util.AppUtil;
import com.velnovel.android.da.common.util.JsonPreferences;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.MemoryHog;
import com.velnovel.android.da.common.util.ResettableEvent;
import com.velnovel.android.da.common.util.StringFormatUtil;
import com.velnovel.android.da.common.util.StringUtils;
import com.velnovel.android.da.service.ServiceHost;
import com.velnovel.android.da.service.engine.collector.installation.InstallationCollector;
import com.velnovel.android.da.service.engine.collector.ipport.IpPortCollector;
import com.velnovel.android.da.service.engine.appscreentime.AppScreenTimeCollector;
import com.velnovel.android.da.service.engine.stats.BaseStatsCollector;
import com.velnovel.android.da.service.engine.stats.DataUsageCollector;
import com.velnovel.android.da.service.engine.stats.StatsFileType;
import com.velnovel.android.da.service.engine.telephony.TelephonyUsageCollector;
import com.velnovel.android.da.service.engine.control.Action;
import com.velnovel.android.da.service.engine.control.Engine;
import com.velnovel.android.da.service.engine.control.EngineAware;
import com.velnovel.android.da.service.engine.control.EngineDelegate;
import com.velnovel.android.da.service.engine.control.EngineHost;
import com.velnovel.android.da.service.engine.control.Marker;
import com.velnovel.android.da.service.engine.control.ServerResponseCallback;
import com.velnovel.android.da.service.engine.control.SharedPlanConfigSource;
import com.velnovel.android.da.service.engine.core.control.settings.SubscriberSettings;
import com.velnovel.android.da.service.engine.control.listeners.ListenerRegistry;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;
import com.velnovel.android.da.service.engine.debugdata.DebugDataGenerator;
import com.velnovel.android.da.service.engine.core.events.EventDispatcher;
import com.velnovel.android.da.service.engine.core.events.EventSource;
import com.velnovel.android.da.service.engine.core.events.ListenerCollection;
import com.velnovel.android.da.service.engine.states.CollectorType;
import com.velnovel.android.da.service.engine.states.ImportStage;
import com.velnovel.android.da.service.engine.states.ManagerType;
import com.velnovel.android.da.service.engine.states.MonitorType;
import com.velnovel.android.da.service.engine.states.ToggleState;
import com.velnovel.android.da.service.engine.alarm.AlertManager;
import com.velnovel.android.da.service.engine.alarm.AlertRuleListener;
import com.velnovel.android.da.service.engine.databuffer.DataBufferManager;
import com.velnovel.android.da.service.engine.notification.NotificationManager;
import com.velnovel.android.da.service.engine.planmatcher.PlanMatcherManager;
import com.velnovel.android.da.service.engine.sharedplan.SharedPlanListener;
import com.velnovel.android.da.service.engine.sharedplan.SharedPlanManager;
import com.velnovel.android.da.service.engine.timer.TimerManager;
import com.velnovel.android.da.service.engine.monitor.foreground.ForegroundAppMonitor;
import com.velnovel.android.da.service.engine.monitor.location.LocationMonitor;
import com.velnovel.android.da.service.engine.monitor.location.LocationStateListener;
import com.velnovel.android.da.service.engine.monitor.networkContext.NetworkContextListener;
import com.velnovel.android.da.service.engine.monitor.networkContext.NetworkContextMonitor;
import com.velnovel.android.da.service.engine.monitor.listener.InstalledPackageMonitor;
import com.velnovel.android.da.service.engine.monitor.screenState.ScreenStateMonitor;
import com.velnovel.android.da.service.engine.monitor.screenState.ScreenStateObserver;
import com.velnovel.android.da.service.engine.monitor.time.SystemTimeMonitor;
import com.velnovel.android.da.service.engine.persistentStore.GuidGenerator;
import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreHelper;
import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreListener;
import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreManager;
import com.velnovel.android.da.service.engine.persistentStore.UpgradeHelper;
import com.velnovel.android.da.service.engine.persistentStore.defaults.UsageLimitDefaults;
import com.velnovel.android.da.service.engine.persistentStore.keys.UsageRangeKey;
import com.velnovel.android.da.service.engine.persistentStore.legacy.LegacyImportHelper;
import com.velnovel.android.da.service.engine.reporter.EngineContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Implementation of the Engine Interface.
 * <p/>
 * This manages the collectors, monitors and managers.
 */
public class ServiceEngine implements Engine, EventDispatcher, AlertRuleListener, SharedPlanListener, NetworkContextListener, PersistentStoreListener {
    /**
     * Shared zero-length array. Its only use is as the argument to AppUtil.bytesToString when
     * building the source file for debug command 8.
     */
    private static final byte[] EMPTY_BYTES = new byte[]{};

    /**
     * volatile is required by the double-checked locking in getInstance, so a thread that sees a
     * non-null reference also sees the fully constructed engine.
     */
    private static volatile ServiceEngine instance;
	/**
	 * Set to true by any debug-command intent that passes the secure_code check, and never set
	 * back to false in this class. While true, onStop leaves collectors and monitors running.
	 */
	private boolean debugMode = false;
	/**
	 * Created lazily by getDebugHelper. Only the memory commands of debug case 9 use it.
	 */
	private MemoryHog debugHelper;

    /**
     * Tag passed to Logger.warn and Logger.error. Logger.format calls do not use it.
     */
    private static String TAG = "Engine";

    private boolean shuttingDown = false;

	// primary modules
    PersistentStoreManager persistentStore;

    /**
     * AlertManager that receives usage messages 2001 and 2003 from the data usage listener and
     * 2005 from release. onReset adds the engine as its listener and onStop removes it.
     */
    private AlertManager alarmCollector;
	/**
	 * TimerManager started first in onReset, before any monitor. onStop stops it only after
	 * managers, collectors and monitors have stopped.
	 */
	private TimerManager dataBufferHolder;
	/**
	 * Receives usage, SIM, locale and app-op messages from the engine and also owns the widget
	 * data used by the widget intents.
	 */
	NotificationManager notificationManager;

    /**
     * Location source. The engine registers locationListener on it in onReset and unregisters it
     * in onStop. log and checkAppOpsPermissions query it only when isEnabled is true.
     */
    private LocationMonitor locationMonitor;
    private InstalledPackageMonitor installedPackageMonitor;
	ForegroundAppMonitor foregroundAppMonitor;
    /**
     * Public because other classes read it directly. getSubscriber and refreshPlanConfigs take the
     * current subscriber from its subscriber field.
     */
    public NetworkContextMonitor networkContextMonitor;
    private ScreenStateMonitor screenStateMonitor;
    private SystemTimeMonitor systemTimeMonitor;

    private AppScreenTimeCollector appScreenTimeCollector;
	private DataUsageCollector dataUsageCollector;
    private InstallationCollector appInstallationCollector;
    /**
     * getCollector never returns this IpPortCollector, so the profile-driven start and stop loops
     * cannot reach it. Only debug commands 12 and 13 start and stop it.
     */
    private IpPortCollector telephonyCollectorHelper;
    /**
     * Receives the regular-update message 2003 on every stop() callback of the usage listener,
     * whatever the throttle decides.
     */
    TelephonyUsageCollector telephonyUsageCollector;

	/**
	 * onStop stops it before every other component, and onReset starts it only after all managers.
	 * Check-ins are scheduled and recorded through it.
	 */
	EngineContext reporter;
    private SharedPlanManager sharedPlanManager;
    /**
     * PlanMatcherManager driven by the 2002 messages sent to its scheduler and by debug commands
     * 10 and 19.
     */
    private PlanMatcherManager angelFishManager;
	/**
	 * Its scheduler gets message 2002 on each data-usage session start, and its syncer gate is
	 * refreshed whenever an app op changes.
	 */
	DataBufferManager dataBufferManager;

    /**
     * Ordered lists of monitor, collector and manager types, fixed at construction from
     * EngineConfig.engineType. Start loops walk them forwards and onStop walks them backwards.
     */
    private EngineProfile engineProfile;
	/**
	 * The subscriber that planConfigs was loaded for. refreshPlanConfigs compares the monitor's
	 * current subscriber against it. onStop sets it to null so the next non-null subscriber is
	 * treated as new.
	 */
	private MobileSubscriber subscriber;

    /**
     * Assigned in onBeforeComponentsStart. getContext dereferences it, so that method must run
     * before anything that needs a Context.
     */
    public ServiceHost service;

    /**
     * Public and never assigned here. onPlanConfigChanged2 and onReset use it to move work onto
     * its looper thread and only log an error when it is null.
     */
    public Handler handler;


    // Engine state
	private boolean componentsStarted;
	/**
	 * Cached copy of are_google_services_suppressed. onReset loads it, and log() updates it when
	 * the membership test changes its result.
	 */
	private boolean googleServicesSuppressed;
	/**
	 * Cached plan configurations for subscriber. A null value means they must be reloaded from the
	 * store.
	 */
	private List<PlanConfig> planConfigs;
    /**
     * Time of the last usage broadcast. stop() sends its regular update only when more than 60 s
     * have passed since this time.
     */
    private long lastUsageUpdate = 0L;

    /**
	 * An event that is signalled while the engine components are started
	 */
	private ResettableEvent componentsStartedEvent;

    /**
	 * An event that is signalled once the persistent store is ready, and reset when the engine stops
	 */
	public ResettableEvent startupLog;

    /**
	 * Screen state listener interface implementation.
	 * Consumes screen on/off, then fires off a collapsing task if the screen has turned off while
	 * charging and it has not already run in the last 24 hours.
	 */
    private ScreenStateObserver screenStateListener = new ScreenStateObserver() {
        // Last seen screen state. It starts as null, so the first on or off event is always acted
        // on, and after that a repeat of the same event is ignored.
        private ToggleState state;

        @Override
        public final void onScreenOn() {
            // Only a change from Off, or the first event, clears the collapsing state. A second
            // ScreenOn in a row does nothing.
            if (state == ToggleState.Off || state == null) {
                state = ToggleState.On;
                PersistentStoreManager.resetCollapsing();
            }
        }

        @Override
        public final void onScreenOff() {
            // Same toggle rule as onScreenOn. The work below runs only on a real change to Off.
            if (state == ToggleState.On || state == null) {
                state = ToggleState.Off;
                // isBusy returns componentsStarted, so nothing happens before onReset has started
                // the components or after onStop has begun.
                if (isBusy()) {
                    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                    // Registering with a null receiver returns the current sticky
                    // ACTION_BATTERY_CHANGED intent without subscribing. A missing status extra
                    // yields -1, which counts as not charging.
                    int status = getContext().registerReceiver(null, ifilter).getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                            status == BatteryManager.BATTERY_STATUS_FULL;
                    if (isCharging) {

                        long currentTime = System.currentTimeMillis();
                        // Despite its name, this is the time elapsed since the last trim check.
                        // For example, last check at 1,000 and now 86,401,001 gives 86,400,001,
                        // which is more than 24 h, so collapsing runs. A negative value means the
                        // clock moved back, and it also triggers collapsing.
                        long timeToNextCollapse = currentTime - persistentStore.getLongValue("last_db_trim_check_time", 0L);
                        if (timeToNextCollapse > 86400000L || timeToNextCollapse < 0L) {
                            persistentStore.performAsyncCollapsing();
                            // Passes the current time under the same key read above, so another
                            // screen-off while charging within 24 h skips the collapse.
                            persistentStore.getContextByKey("last_db_trim_check_time", String.valueOf(currentTime));
                        }
                    }
                }
            }
        }
			};

    /**
	 * Data usage collector listener.
	 * Receives usage updates, session resets and regular updates.
	 */
    private BaseStatsCollector engineEventListener = new BaseStatsCollector() {

        // Runs when the data usage collector starts a new session. It clears the host session,
        // drops cached totals no longer valid, pokes the installation collector, plan matcher and
        // data buffer with message 2002, and reports the notification state.
        @Override
        public final void start() {
            service.clearSession();

            PersistentStoreHelper databaseHelper = persistentStore.databaseHelper;
            long currentTime = System.currentTimeMillis();
            Logger.format("--> pruneCaches(%d)", currentTime);
            // Holds the cache's own monitor while scanning. Removal goes through the iterator,
            // because removing through the map during iteration would throw
            // ConcurrentModificationException.
            synchronized (databaseHelper.totalUsageCache) {
                Iterator<? extends Map.Entry<?, ?>> iterator = databaseHelper.totalUsageCache.entrySet().iterator();
                while (iterator.hasNext()) {
                    UsageRangeKey key = (UsageRangeKey) iterator.next().getKey();
                    // Each cache key is a UsageRangeKey. Entries whose range does not cover the
                    // current time are discarded.
                    if (!key.isValidAt(currentTime)) {
                        Logger.format("Removing [%s]", new Object[]{key.key});
                        iterator.remove();
                    }
                }
            }

            appInstallationCollector.sendMessage2(2002, null);

            // The schedulers can be null when those managers are not running, so each is checked
            // before a message is posted.
            if (angelFishManager.getScheduler() != null) {
                angelFishManager.getScheduler().sendMessage(angelFishManager.getScheduler().obtainMessage(2002));
            }
            if (dataBufferManager.getScheduler() != null) {
                dataBufferManager.getScheduler().sendMessage(dataBufferManager.getScheduler().obtainMessage(2002));
            }
            updatePersistentNotification();
        }

        @Override
        public final void setPlanMode(PlanModeTypeEnum planMode_) {
            // Stamps the update time first, so a stop() callback arriving within the next 60 s
            // skips its duplicate broadcast.
            ServiceEngine.this.lastUsageUpdate = System.currentTimeMillis();
            alarmCollector.sendMessage2(2001, planMode_);
            notificationManager.sendMessage2(2001, planMode_);

            Logger.format("<--> fireUsageUpdated(%s)", planMode_ == null ? null : planMode_.name());
            // Each registered listener gets onUsageUpdated. A RemoteException from one is logged
            // and the loop moves on to the next.
            for (IEngineEventListener listener : engineEventListeners) {
                try {
                    listener.onUsageUpdated();
                } catch (RemoteException e) {
                    Logger.format("Failed to communicate with engine event listener [%s]", e.getMessage());
                }
            }
        }

        @Override
        public final void stop() {
            long time = System.currentTimeMillis();

            // Throttle. For example, last update at 100,000 ms and now 130,000 ms gives 30,000,
            // which is not above 60,000, so the alert, notification and listener updates are
            // skipped. A negative gap from a clock change forces the update.
            long timeSinceLastUpdate = time - ServiceEngine.this.lastUsageUpdate;
            Logger.format("<--> onRegularUpdate(%d)", timeSinceLastUpdate);
            if (timeSinceLastUpdate > 60000L || timeSinceLastUpdate < 0L) {
                ServiceEngine.this.lastUsageUpdate = time;
                alarmCollector.sendMessage2(2003, null);
                notificationManager.sendMessage2(2003, null);

                Logger.format("<--> fireUsageUpdated(%s)", ((PlanModeTypeEnum) null));
                for (IEngineEventListener listener : engineEventListeners) {
                    try {
                        listener.onUsageUpdated();
                    } catch (RemoteException e) {
                        Logger.format("Failed to communicate with engine event listener [%s]", e.getMessage());
                    }
                }
            }
            // Outside the throttle block, so the telephony collector gets 2003 on every regular
            // update.
            telephonyUsageCollector.sendMessage2(2003, null);
        }

			};

    /**
	 * Location monitor listener interface implementation.
	 * Listens for changes to location status and fires the engine event.
	 */
    private LocationStateListener locationListener = new LocationStateListener() {
        @Override
        public final void onLocationAvailabilityChanged(boolean isLocationAvailable) {
            // The log label says engine state, but listeners receive onLocationSettingsChanged
            // with the new availability.
            Logger.format("<--> fireEngineStateChanged(%s)", String.valueOf(isLocationAvailable));
            for (IEngineEventListener listener : engineEventListeners) {
                try {
                    listener.onLocationSettingsChanged(isLocationAvailable);
                } catch (RemoteException e) {
                    Logger.format("Failed to communicate with engine event listener [%s]", e.getMessage());
                }
            }
        }


			};

    /**
	 * Receives events generated by the engine on the application side.
	 */
    ListenerCollection<IEngineEventListener> engineEventListeners = new ListenerCollection() {
        @Override
        public final boolean matches(Object registeredObject, Object comparisonObject) {
            // Listeners are remote proxies, so two entries are treated as the same registration
            // when their asBinder() objects are equal, not when the proxy objects are identical.
            IEngineEventListener source = (IEngineEventListener) registeredObject;
            IEngineEventListener target = (IEngineEventListener) comparisonObject;

            return source.asBinder().equals(target.asBinder());
        }
    };


    /**
     * Created in onReset on API 21 and above. onStop stops watching with it and sets it to null.
     */
    private AppOpsManager.OnOpChangedListener appOpsListener;

    // Engine constructor
    private ServiceEngine() {
        // Both events exist before any component is fetched, so setComponentsStarted and the
        // startupLog checks never see null.
        startupLog = new ResettableEvent();
        componentsStartedEvent = new ResettableEvent();

        // Only collects each component's singleton. Nothing is started until onReset.
        notificationManager = NotificationManager.getInstance();
        persistentStore = PersistentStoreManager.getInstance();
        alarmCollector = AlertManager.getInstance();
        dataBufferHolder = TimerManager.getInstance();
        locationMonitor = LocationMonitor.getInstance();
        installedPackageMonitor = InstalledPackageMonitor.getInstance();
        foregroundAppMonitor = ForegroundAppMonitor.getInstance();
        networkContextMonitor = NetworkContextMonitor.getInstance();
        screenStateMonitor = ScreenStateMonitor.getInstance();
        systemTimeMonitor = SystemTimeMonitor.getInstance();
        dataUsageCollector = DataUsageCollector.getInstance();
        appScreenTimeCollector = AppScreenTimeCollector.getInstance();
        appInstallationCollector = InstallationCollector.getInstance();
        telephonyCollectorHelper = IpPortCollector.getInstance();
        telephonyUsageCollector = TelephonyUsageCollector.getInstance();
        reporter = EngineContext.getInstance();
        sharedPlanManager = SharedPlanManager.getInstance();
        angelFishManager = PlanMatcherManager.getInstance();
        dataBufferManager = DataBufferManager.getInstance();

        // The profile is chosen once here, so the engine type must be set in EngineConfig before
        // the first getInstance call.
        engineProfile = new EngineProfile(EngineConfig.engineType);
    }

    /**
     * Singleton accessor
     *
     * @return the engine instance
     */
    public static ServiceEngine getInstance() {
        // Double-checked locking: the unsynchronized test skips the lock once the instance exists,
        // and the second test inside the lock stops two racing threads from both constructing it.
        if (instance == null) {
            synchronized (ServiceEngine.class) {
                if (instance == null) {
                    instance = new ServiceEngine();
                }
            }
        }

        return instance;
    }

    /**
     * First step of startup. It must run before onReset, because it sets service, which getContext
     * depends on.
     */
    public final void onBeforeComponentsStart(ServiceHost syncService) {
        this.service = syncService;

        long start = System.currentTimeMillis();
        // Marks the components as stopped before the store is touched, so intents arriving during
        // store startup are ignored.
        setComponentsStarted(false);
        Logger.format("<-- onBeforeComponentsStart(%d ms)", System.currentTimeMillis() - start);

        start = System.currentTimeMillis();
        // Starts the store and attaches the engine as its listener, so the store can later call
        // onReset and onStoreChanged.
        persistentStore.onEngineReady(this);
        persistentStore.attachPersistentStore(this);
        // When the store is already usable, its helper listeners are reset here. Otherwise the
        // import or upgrade path leaves the store to call onReset once it finishes.
        if (checkPersistentStoreAvailable()) {
            persistentStore.databaseHelper.resetListeners();
        }

        Logger.format("<-- startPersistentStoreManager(%d ms)", System.currentTimeMillis() - start);
    }

    /**
     * This method stops all monitors/collectors and managers as well as timers
     */
    public final void onStop() {
        // Clients are told the engine is offline before anything is torn down.
        fireEngineStateChanged2(false);

        // Flips componentsStarted first, so handleIntent and the screen-off handler stop acting
        // while components are being stopped.
        setComponentsStarted(false);

        // Stop reporting before the rest of the components are torn down
        long startTime = System.currentTimeMillis();
        reporter.run2();
        Logger.format("<-- stopReporter(%d ms)", System.currentTimeMillis() - startTime);

        startTime = System.currentTimeMillis();
        // A ListIterator created at size() starts past the last element, so calling previous()
        // stops managers in the reverse of their start order.
        ListIterator<ManagerType> managers = engineProfile.managers.listIterator(engineProfile.managers.size());
        while (managers.hasPrevious()) {
            stopComponent(managers.previous());
        }
        Logger.format("<-- stopManagers(%d ms)", System.currentTimeMillis() - startTime);


        // In debug mode collectors and monitors keep running, and only managers, timers and the
        // store are stopped.
        if (!debugMode) {
            startTime = System.currentTimeMillis();
            ListIterator<CollectorType> collectors = engineProfile.collectors.listIterator(engineProfile.collectors.size());
            while (collectors.hasPrevious()) {
                stopComponent(collectors.previous());
            }
            Logger.format("<-- stopCollectors(%d ms)", System.currentTimeMillis() - startTime);

            startTime = System.currentTimeMillis();
            ListIterator<MonitorType> monitors = engineProfile.monitors.listIterator(engineProfile.monitors.size());
            while (monitors.hasPrevious()) {
                stopComponent(monitors.previous());
            }
            Logger.format("<-- stopMonitors(%d ms)", System.currentTimeMillis() - startTime);
        }

        // The timer manager is stopped after the component lists, mirroring onReset, which starts
        // it before them.
        dataBufferHolder.run2();

        // After reset, awaitSignal(0) in onPlanConfigChanged2 returns false until the next onReset
        // signals again.
        startupLog.reset();

        persistentStore.run2();

        // Stop watching app-op changes
        if (android.os.Build.VERSION.SDK_INT >= 21 && appOpsListener != null) {
            AppOpsManager mAppOps = (AppOpsManager) getContext().getSystemService(Context.APP_OPS_SERVICE);
            mAppOps.stopWatchingMode(appOpsListener);
            appOpsListener = null;
        }

        // The engine stops listening to the store, alerts, network context and location, so no
        // callbacks reach a stopped engine.
        persistentStore.detachPersistentStore(this);
        alarmCollector.removeListener(this);
        networkContextMonitor.unregister(this);
        locationMonitor.unregister(locationListener);
        // Clearing subscriber makes the next refreshPlanConfigs discard any cached plan
        // configurations.
        subscriber = null;
	}

	/**
	 * Creates the MemoryHog on first use and reuses it afterwards, so allocations from earlier
	 * debug commands stay reachable until cleared.
	 */
	private MemoryHog getDebugHelper() {
		if (debugHelper == null) {
			debugHelper = new MemoryHog();
		}
		return debugHelper;
	}

    /**
	 * Get the running context.
	 *
	 * @return the base context.
	 */
    @Override
	public final Context getContext() {
		// Delegates to the ServiceHost. Calling it before onBeforeComponentsStart fails because
		// service is still null.
		return service.getContext();
	}

    @Override
    public final ServiceHost getServiceConfig() {
        return service;
    }

    /**
     * Maps a collector type to its singleton field. Any type not listed returns null, which
     * startComponent and stopComponent log as unavailable.
     */
    @Override
    public final SubscriberSettings getCollector(CollectorType type_) {
        switch (type_) {
            case DataUsageCollector:
                return dataUsageCollector;

            case AppScreenTimeCollector:
                return appScreenTimeCollector;

            case AppInstallationEventCollector:
                return appInstallationCollector;

            case TelephonyUsageCollector:
                return telephonyUsageCollector;

            default:
                return null;
        }
    }


    /**
     * Maps a monitor type to its singleton. handleIntent uses it to forward intents to the
     * matching monitor's intent callback.
     */
    @Override
    public final ListenerRegistry getListenerRegistry(MonitorType type_) {
        switch (type_) {
            case ForegroundAppMonitor:
                return foregroundAppMonitor;

            case ScreenStateMonitor:
                return screenStateMonitor;

            case NetworkContextMonitor:
                return networkContextMonitor;

            case LocationMonitor:
                return locationMonitor;

            case InstalledPackageMonitor:
                return installedPackageMonitor;

            case SystemTimeMonitor:
                return systemTimeMonitor;

            default:
                return null;

        }
    }

    /**
     * Manager counterpart of getCollector, used only by startComponent and stopComponent.
     */
    private Marker getManager(ManagerType managerType) {
        switch (managerType) {
            case AlarmManager:
                return alarmCollector;

            case AngelFishManager:
                return angelFishManager;

            case DataBufferManager:
                return dataBufferManager;

            case NotificationManager:
                return notificationManager;

            case SharedPlanManager:
                return sharedPlanManager;
            default:
                return null;
        }
    }

    /**
     * Each accessor from here to getEngineDelegate returns one of the component fields set in the
     * constructor, whatever the method name suggests.
     */
    @Override
	public final AlertManager getEventLog() {
		return alarmCollector;
	}

	@Override
	public final EngineContext getScheduler() {
		return reporter;
	}

	@Override
	public final StoreFacade getEngine() {
		return persistentStore;
	}

	@Override
	public final TimerManager getNetworkMonitor() {
		return dataBufferHolder;
	}

    @Override
    public final NotificationManager getLocationProvider() {
        return notificationManager;
    }

	@Override
	public final SharedPlanConfigSource getSharedPlanConfigSource() {
		return sharedPlanManager;
	}

    @Override
    public final EngineHost getEngineHost() {
        return angelFishManager;
	}

    @Override
    public final EngineDelegate getEngineDelegate() {
		return dataBufferManager;
	}

    /**
	 * Handle system intents.
	 *
	 * @param receiveIntent Intent to handle.
	 */
    @Override
    public final void handleIntent(Intent receiveIntent) {
        // The action is mapped to an IntentTypeEnum once. Its name is used in the log on both the
        // handled and the ignored path.
        IntentTypeEnum intentType = IntentTypeEnum.fromAction(receiveIntent.getAction());

        // Intents are processed only while components are started. Otherwise they are logged and
        // dropped.
        if (isBusy()) {
            Logger.format("--> handleReceiverIntent(%s)", intentType.name());
            switch (intentType) {
                case DebugCommands: {
                    String secureCode = receiveIntent.getStringExtra("secure_code");
                    // Both integer extras default to -1 when absent. Several commands below treat
                    // -1 as "no sub-task".
                    int commandID = receiveIntent.getIntExtra("debug_cmd_id", -1);
                    String subTaskExtra = receiveIntent.getStringExtra("sub_task_extra");
                    int subTaskID = receiveIntent.getIntExtra("sub_task_id", -1);

                    // The commands run only when the secure_code extra equals the literal compared
                    // here. Any other value, including a missing extra, skips the block. A
                    // matching code also turns on debugMode for the rest of the engine's life.
                    if ("".equals(secureCode)) {
                        this.debugMode = true;
                        switch (commandID) {
                            case 1:
                                reporter.sendMessage2(3, null);
                                break;
                            case 2: {
                                // Deliberately crash
                                String crashTrigger = null;
                                crashTrigger.equals("crash now.");
                                break;
                            }
                            case 4: {
                                // Back up the database; when subTaskID is 1 the google_analytics_v4.db file is backed up
                                String databaseName = null;
                                String backupDirName;
                                String googleAnalyticsDB = "google_analytics_v4.db";
                                // With sub-task 1 the named database file is backed up into a
                                // directory of the same name, or one named by the extra. Otherwise
                                // databaseName stays null, and the directory name comes from the
                                // extra or from the current time.
                                if (subTaskID == 1) {
                                    databaseName = googleAnalyticsDB;
                                    backupDirName = googleAnalyticsDB;
                                    if (!TextUtils.isEmpty(subTaskExtra)) {
                                        backupDirName = subTaskExtra;
                                    }
                                } else if (TextUtils.isEmpty(subTaskExtra)) {
                                    backupDirName = StringFormatUtil.format("", System.currentTimeMillis());
                                } else {
                                    backupDirName = subTaskExtra;
                                }
                                PersistentStoreManager.getInstance().backupDatabase(databaseName, backupDirName);
                                break;
                            }
                            case 5:
                                service.hasPreference("/sdcard/mdm/backup/mbm.db");
                                break;
                            case 6:
                                service.hasPreference("/sdcard/mdm/backup/mdm.db");
                                break;
                            case 7:
                                SharedPlanManager.getInstance();
                                break;
                            case 8: {
                                // Copy a file into the external backup directory
                                File directoryName = new File(Environment.getExternalStorageDirectory() +
                                        "/mdm/backup");
                                // The backup directory and its parents are created first. If it
                                // already exists, mkdirs returns false, which is ignored here.
                                directoryName.mkdirs();
                                // The destination file name is built from the current time through
                                // StringFormatUtil.
                                String dbName = StringFormatUtil.format("", System.currentTimeMillis());
                                File file1 = new File(directoryName, dbName);
                                File file2 = new File(AppUtil.bytesToString(EMPTY_BYTES));
                                AppUtil.copyFile2(file2, file1);
                                break;
                            }
                            case 9:
                                // A numeric extra wins. A positive number allocates that amount
                                // and zero clears. With no numeric extra, a positive sub-task id
                                // is read as a percentage of free memory, and sub-task 0 clears.
                                if (StringUtils.isNumeric(subTaskExtra)) {
                                    int bufferSpace = Integer.parseInt(subTaskExtra);
                                    if (bufferSpace > 0) {
                                        getDebugHelper().allocate(bufferSpace);
                                    } else {
                                        getDebugHelper().clear();
                                    }
                                } else if (subTaskID > 0) {
                                    // Allocate the given percentage of the free memory
                                    MemoryHog memoryHog = getDebugHelper();
                                    int percent = Math.max(0, subTaskID);
                                    if (percent > 0) {
                                        // Free memory is capped to Integer.MAX_VALUE before the
                                        // cast. For example, 50,000,000 bytes free and 10 percent
                                        // gives 50,000,000 / 100 = 500,000, times 10 = 5,000,000
                                        // bytes allocated.
                                        memoryHog.allocate(percent * (int) (Math.min(2147483647L, Runtime.getRuntime().freeMemory()) / 100L));
                                    }
                                } else if (subTaskID == 0) {
                                    getDebugHelper().clear();
                                }
                                break;
                            case 10:
                                angelFishManager.sendMessage2(2006, null);
                                new StringBuilder("Default Market Package is ").append(AppUtil.getMarketPackageName(getContext()));
                                break;
                            case 11:
                                // File logging is on only for sub-task 1. The value is passed
                                // under log_to_file, which onReset reads back to restore the
                                // setting at the next start.
                                Logger.setFileLoggingEnabled(subTaskID == 1);
                                PersistentStoreManager.getInstance().getContextByKey("log_to_file", String.valueOf(subTaskID));
                                break;
                            case 12:
                                // Starts the IpPortCollector only when it is not already running.
                                // Command 13 stops it.
                                if (!telephonyCollectorHelper.running) {
                                    telephonyCollectorHelper.onEngineReady(this);
                                }
                                break;
                            case 13:
                                telephonyCollectorHelper.run2();
                                break;
                            case 15: {
                                // Log the current network context
                                MobileNetwork mobileNetwork_ = networkContextMonitor.mobileNetwork;
                                String networkCountryIso = networkContextMonitor.getCountryIso();
                                // "-1" stands in for the codes when the monitor holds no mobile
                                // network.
                                String networkMcc = mobileNetwork_ == null ? "-1" : mobileNetwork_.getMcc();
                                String networkMnc = mobileNetwork_ == null ? "-1" : mobileNetwork_.getMnc();
                                Logger.warn(TAG, String.format("isWifiConnected = %s, networkCountryIso = %s, networkMcc = %s, networkMnc = %s",
                                        String.valueOf(networkContextMonitor.contextState.wifiConnected), networkCountryIso, networkMcc, networkMnc));
                                break;
                            }
                            case 16: {
                                // Log the usage stats of the last subTaskID milliseconds
                                long endTimestamp = System.currentTimeMillis();
                                // The sub-task id is read as a window in milliseconds. For
                                // example, 60,000 logs the usage stats of the last minute.
                                long startTimestamp = endTimestamp - subTaskID;

                                foregroundAppMonitor.logUsageStats(startTimestamp, endTimestamp);
                                break;
                            }
                            case 17: {
                                // The extra has the form "taskId" or "taskId,arg". For example,
                                // "3,120" selects fromTaskId(3) with integer argument 120, and a
                                // non-numeric arg is passed as a string argument.
                                String[] splitSubTaskExtra = subTaskExtra.split(",");

                                if (splitSubTaskExtra.length > 0) {
                                    String sTaskID = splitSubTaskExtra[0];
                                    AutomationTaskEnum task = AutomationTaskEnum.fromTaskId(Integer.parseInt(sTaskID));

                                    if (splitSubTaskExtra.length == 2) {
                                        String value = splitSubTaskExtra[1];
                                        if (StringUtils.isNumeric(value)) {
                                            try {
                                                // isNumeric can accept digit strings too long for an
                                                // int, such as eleven digits. parseInt then throws,
                                                // and the exception is logged without stopping the
                                                // command.
                                                int intArg = Integer.parseInt(value);
                                                task.setDebugIntArgument(intArg);
                                            } catch (NumberFormatException nfe) {
                                                Logger.errorWithException(TAG, nfe.getMessage(), nfe);
                                            }
                                        } else {
                                            task.setDebugStringArgument(value);
                                        }
                                    }


                                    // TosNotificationInterval is applied directly to the
                                    // notification manager's week duration, using the debug int
                                    // argument. Every other task is broadcast to the listeners.
                                    if (task == AutomationTaskEnum.TosNotificationInterval) {
                                        notificationManager.weekDurationMillis = task.getDebugIntArgument();
                                    } else {
                                        fireAutomationHelper2(task);
                                    }
                                }
                                break;
                            }
                            case 18:
                                angelFishManager.planUpdater.getContext();
                                break;
                            case 19:
                                // Plan matcher tests
                                switch (subTaskID) {
                                    case 1:
                                        // Sub-task 1 registers a response callback with the plan
                                        // matcher. Sub-tasks 2 and 3 request plans and plan
                                        // details with their own callbacks.
                                        angelFishManager.addResponseCallback(new ServerResponseCallback() {
                                            @Override
                                            public final void onResponseCode(ServerResponseCodeEnum responseCode) {
                                                ServerResponseCodeEnum expected = ServerResponseCodeEnum.Ok;
                                            }
                                        });
                                        break;

                                    case 2: // Update the available plans
                                        angelFishManager.requestPlans("", new ServerResponseCallback() {
                                            @Override
                                            public final void onResponseCode(ServerResponseCodeEnum responseCode) {
                                                ServerResponseCodeEnum expected = ServerResponseCodeEnum.Ok;
                                            }
                                        });
                                        break;

                                    case 3: { // Request the plan details for a fixed set of plans
                                        List<String> planIds = new ArrayList<String>();
                                        planIds.add("8");
                                        planIds.add("7");
                                        planIds.add("5");

                                        angelFishManager.requestPlanDetails(planIds, new ServerResponseCallback() {
                                            @Override
                                            public final void onResponseCode(ServerResponseCodeEnum responseCode) {
                                                ServerResponseCodeEnum expected = ServerResponseCodeEnum.Ok;
                                            }
                                        });
                                        break;
                                    }

                                    case 4: // Reset the next plan matcher tick
                                        angelFishManager.resetPlanMatcher();
                                        break;

                                    case 5: { // Enable debug mode for plan matcher
                                        // The extra is "country[,region]". The first field is
                                        // passed under debug_plan_matcher_iso_country, an optional
                                        // second field under the region key, and plan-matcher
                                        // debug mode is on. A null extra turns debug mode off.
                                        List<String> debugData = null;
                                        if (subTaskExtra != null) {
                                            debugData = Arrays.asList(subTaskExtra.split(","));
                                        }

                                        if (debugData != null && debugData.size() > 0) {

                                            PersistentStoreManager.getInstance().getContextByKey("debug_plan_matcher_iso_country", debugData.get(0));
                                            if (debugData.size() >= 2) {
                                                PersistentStoreManager.getInstance().getContextByKey("debug_plan_matcher_region", debugData.get(1));
                                            }
                                            angelFishManager.debugMode = true;
                                        } else {
                                            angelFishManager.debugMode = false;
                                        }
                                        break;
                                    }
                                    case 6: {
                                        // Remove the cost calculations of every plan and update the plan
                                        List<AvailablePlan> allPlans = persistentStore.getAllPlans();
                                        for (AvailablePlan plan : allPlans) {
                                            List<PlanCostCalculation> planCosts = persistentStore.getPlanCosts(plan.getId());
                                            if (planCosts != null) {
                                                for (PlanCostCalculation planCostCalculation : planCosts) {
                                                    persistentStore.removePlanCost(planCostCalculation);
                                                }
                                            }
                                            persistentStore.updatePlan(plan);
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            case 20:
                                // Reset next hourly collapse
                                PersistentStoreManager.getInstance().getContextByKey("next_hourly_collapse_start_time", "0");
                                PersistentStoreManager.getInstance().performAsyncCollapsing();
                                break;
                            case 21: {
                                // Re-sync all of the call log and sms log events
                                TelephonyUsageCollector telephonyCollector = this.telephonyUsageCollector;
                                // Zeroing all three sync markers makes collectAll gather the SMS,
                                // MMS and call logs from the beginning.
                                telephonyCollector.setLastSyncTime(0L, "last_sms_log_insert");
                                telephonyCollector.setLastSyncTime(0L, "last_mms_log_insert");
                                telephonyCollector.setLastSyncTime(0L, "last_call_log_sync");
                                telephonyCollector.collectAll();
                                break;
                            }
                            case 22: {
                                // DB data generation commands
                                DebugDataGenerator generator = new DebugDataGenerator();
                                switch (subTaskID) {
                                    case 1:
                                        generator.generateDefault(false);
                                        break;
                                    case 2: { // Daily data
                                        // extendedMode is set before the task runs: false pairs
                                        // with the daily buckets and true with the hourly buckets.
                                        generator.extendedMode = false;
                                        DebugDataGenerator.GenerateParams request = new DebugDataGenerator.GenerateParams(generator.dailyBuckets);
                                        generator.new GenerateTask().execute(new DebugDataGenerator.GenerateParams[]{request});
                                        break;
                                    }
                                    case 3: { // Hourly data
                                        generator.extendedMode = true;
                                        DebugDataGenerator.GenerateParams request = new DebugDataGenerator.GenerateParams(generator.hourlyBuckets);
                                        generator.new GenerateTask().execute(new DebugDataGenerator.GenerateParams[]{request});
                                        break;
                                    }
                                    case 4:
                                        generator.importPlans();
                                        break;
                                    case 5:
                                        generator.generateDefault(true);
                                        break;
                                    case 6: { // Generate custom data and save it to DB
                                        // Needs at least ten comma-separated fields in this order:
                                        // iteration count, base duration, base transfer amount,
                                        // fluctuation rate, success rate, timestamp gap, hourly
                                        // increase, RAT success rate, fluctuation duration, and a
                                        // profile-preset flag where only "1" means true.
                                        String[] csvParams = subTaskExtra.split(",");
                                        int csvIterationsCount = Integer.parseInt(csvParams[0]);
                                        long durationBaseTime = Long.parseLong(csvParams[1]);
                                        long txTransferBaseAmount = Long.parseLong(csvParams[2]);
                                        int iterationsPerBucket = csvIterationsCount;
                                        int txFluctuatingRatePercent = Integer.parseInt(csvParams[3]);
                                        int txSuccessRatePercent = Integer.parseInt(csvParams[4]);
                                        int txTimestampGapPercent = Integer.parseInt(csvParams[5]);
                                        int hourlyUsagePercentIncreased = Integer.parseInt(csvParams[6]);
                                        int RATsuccessRatePercent = Integer.parseInt(csvParams[7]);
                                        int txFluctuatingRateDurationPercent = Integer.parseInt(csvParams[8]);
                                        boolean isProfilePreset = csvParams[9].equals("1");

                                        generator.generateCustom(durationBaseTime, txTransferBaseAmount, iterationsPerBucket, txFluctuatingRatePercent, txSuccessRatePercent,
                                                txTimestampGapPercent, hourlyUsagePercentIncreased, RATsuccessRatePercent, txFluctuatingRateDurationPercent, isProfilePreset);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 23:
                                switch (subTaskID) {
                                    case 1: // Set the debug survey region
                                        PersistentStoreManager.getInstance().getContextByKey("debug_survey_region", subTaskExtra);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 24:
                                switch (subTaskID) {
                                    case 1:
                                        // Sub-tasks 1 to 4 pick which state the data buffer's
                                        // state sender sends. Any other value does nothing.
                                        dataBufferManager.getStateSender().sendSimState();
                                        break;
                                    case 2:
                                        dataBufferManager.getStateSender().sendDeviceInfo();
                                        break;
                                    case 3:
                                        dataBufferManager.getStateSender().sendCarrierInfo();
                                        break;
                                    case 4:
                                        dataBufferManager.getStateSender().sendNetworkInfo();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 25:
                                // Store the network stats polling debug flag and ping the data usage collector
                                PersistentStoreManager.getInstance().getContextByKey("debug_force_network_stats_polling", Integer.toString(subTaskID));
                                dataUsageCollector.sendMessage2(2006, null);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                case WidgetConfigChanged: {
                    // The config comes from the widget_config parcelable. Type 0 is added as a new
                    // config, and any other type updates an existing one.
                    if (receiveIntent != null && receiveIntent.hasExtra("widget_config")) {
                        WidgetConfig widgetConfig = (WidgetConfig) receiveIntent.getParcelableExtra("widget_config");
                        if (widgetConfig.getType() == 0) {
                            notificationManager.getEngine().getEngine().addWidgetConfig(widgetConfig);
                        } else {
                            notificationManager.getEngine().getEngine().updateWidgetConfig(widgetConfig);
                        }
                        // Widget usage data is computed first when none exists yet, so the
                        // broadcast for this widget has data to send.
                        if (notificationManager.widgetData == null) {
                            notificationManager.updateWidgetUsageData();
                        }
                        notificationManager.broadcastWidgetConfig(widgetConfig.getId());
                    }
                    break;
                }
                case WidgetConfigRemoved: {
                    if (receiveIntent != null && receiveIntent.hasExtra("widget_config_ids")) {
                        // Only the ids are known, so each removal is a bare WidgetConfig with just
                        // its id set. A check-in is scheduled once per intent, not per widget.
                        int[] widgetIds = receiveIntent.getIntArrayExtra("widget_config_ids");
                        if (widgetIds.length > 0) {
                            List<WidgetConfig> removedConfigs = new ArrayList<>();
                            for (int widgetId : widgetIds) {
                                WidgetConfig config = new WidgetConfig();
                                config.setId(widgetId);
                                removedConfigs.add(config);
                            }
                            notificationManager.getEngine().getScheduler().scheduleCheckIn(CheckInReasonEnum.HomeScreenWidgetRemoved, false);
                            notificationManager.getEngine().getEngine().deleteWidgetConfigs(removedConfigs);
                        }
                    }
                    break;
                }
                case PackageRemoved:
                case PackageReplaced:
                case PackageAdded:
                    // Package add, remove and replace intents go to the installed-package
                    // monitor's intent callback.
                    getListenerRegistry(MonitorType.InstalledPackageMonitor).getIntentCallback().onIntent(receiveIntent);
                    break;
                case SystemLocaleChanged:
                    getListenerRegistry(MonitorType.InstalledPackageMonitor).getIntentCallback().onIntent(receiveIntent);
                    // A locale change is forwarded to the package monitor and also sent to the
                    // notification manager as message 6.
                    notificationManager.sendMessage2(6, null);
                    break;
                case SystemDateChanged:
                case SystemTimeChanged:
                case SystemTimeZoneChanged:
                    getListenerRegistry(MonitorType.SystemTimeMonitor).getIntentCallback().onIntent(receiveIntent);
                    break;
                case ConnectivityChanged:
                case TetherStateChanged:
                case SimStateChanged:
                case RatStateChanged:
                    // Connectivity, tethering, SIM and RAT changes all go to the network context
                    // monitor, which in turn calls onContextChanged, onSimChanged or
                    // onTetherChanged on the engine.
                    getListenerRegistry(MonitorType.NetworkContextMonitor).getIntentCallback().onIntent(receiveIntent);
                    break;
                case LocationProviderChanged:
                    getListenerRegistry(MonitorType.LocationMonitor).getIntentCallback().onIntent(receiveIntent);
                    break;
                case ScreenOn:
                case ScreenOff:
                    getListenerRegistry(MonitorType.ScreenStateMonitor).getIntentCallback().onIntent(receiveIntent);
                    break;
                default:
                    break;
            }
        } else {
            Logger.warn(TAG, Logger.format("<--> Ignoring receiver intent(%s)", intentType.name()));
        }

    }

    @Override
    public final PlanConfig createDefaultPlanConfig(PlanModeTypeEnum planMode_, boolean isRoaming_) {
        refreshPlanConfigs();

        if (planConfigs == null) {
            planConfigs = loadPlanConfigs(subscriber);
        }
        return findPlanConfig(planConfigs, planMode_, isRoaming_);
    }

    @Override
    public final PlanConfig createPlanConfig(MobileSubscriber subscriber_, PlanModeTypeEnum planMode_, boolean isRoaming_) {
        return findPlanConfig(loadPlanConfigs(subscriber_), planMode_, isRoaming_);
    }

    @Override
    public final void log(String packageName) {
        String[] setOfResultPackages = {""};
        boolean currentState = false;
        for (String currentPackage : setOfResultPackages) {
            if (currentPackage.equals(packageName)) {
                currentState = true;
                break;
            }
        }

        if (currentState != googleServicesSuppressed) {
            // State changed - react
            persistentStore.getContextByKey("are_google_services_suppressed", currentState ? "1" : "0");
            if (locationMonitor != null && locationMonitor.isEnabled()) {
                locationMonitor.updateLocationSource();
            }
            googleServicesSuppressed = currentState;
        }
    }


    @Override
    public final String formatPeriod(long startTime, long endTime) {
        String returnString = "";

        File dir = new File(Environment.getExternalStorageDirectory() + "/mdm/backup/debug");
        dir.mkdirs();
        String extractDB = PersistentStoreManager.extractDatabase(startTime, endTime);

        File extractedMdmDb = new File(extractDB);

        // The extract is copied in as extract.db. The original extract file is then deleted, so
        // only the zipped copy remains.
        if (extractedMdmDb.exists()) {
            File destExtractFile = new File(dir, "extract.db");
            AppUtil.copyFile2(extractedMdmDb, destExtractFile);

            // Before deleting the database we need to delete the associated journal file
            File extractedMdmDb2 = new File(extractedMdmDb.getAbsolutePath() + "-journal");
            if (extractedMdmDb2.exists()) {
                extractedMdmDb2.delete();
            }

            extractedMdmDb.delete();
        }

        dataUsageCollector.exportStats(dir.getAbsolutePath(), StatsFileType.stats, StatsFileType.iface_stat_all,
                StatsFileType.wireless, StatsFileType.uid_stat, StatsFileType.version , StatsFileType.statsFromOwnProcessDir);
        File zipFile = new File(Environment.getExternalStorageDirectory() + "/mdm/backup/debug.info");
        boolean isZipped = AppUtil.zipDirectory(dir, zipFile);
        if (isZipped) {
            returnString = zipFile.getAbsolutePath();
        }

        // Remove the temporary debug directory
        AppUtil.deleteRecursively(dir);

        return returnString;
    }

    /**
     * Linear scan that returns the first config whose plan mode and roaming flag both match, or
     * null when none does.
     */
    private static PlanConfig findPlanConfig(List<PlanConfig> planConfigs_, PlanModeTypeEnum planMode_, boolean isRoaming_) {
        for (PlanConfig planConfig : planConfigs_) {
            if (planConfig.getPlanModeType() == planMode_ && planConfig.getIsRoaming() == isRoaming_) {
                return planConfig;
            }
        }
        return null;
    }

    /**
	 * Accessor for mobile subscriber info
	 *
	 * @return subscriber data
	 */
    @Override
	public final MobileSubscriber getSubscriber() {
		// Reads the monitor's live subscriber, not the cached subscriber field used for plan
		// configs.
		return networkContextMonitor.subscriber;
	}

	@Override
	public final void addEventListener(IEngineEventListener listener) {
		EngineContext engineReporter = this.reporter;
		// When the reporter's scheduler exists, it posts message 6 to run 10 s later. Registration
		// happens either way.
		if (engineReporter.getScheduler() != null) {
			engineReporter.getScheduler().sendMessageDelayed(engineReporter.getScheduler().obtainMessage(6, null), 10000L);
		}
		engineEventListeners.register(listener);
	}

	@Override
	public final void removeEventListener(IEngineEventListener listener) {
		engineEventListeners.unregister(listener);
	}

	@Override
	public final void release() {
		alarmCollector.sendMessage2(2005, null);
        notificationManager.sendMessage2(2005, null);
    }

    @Override
	public final boolean isActive() {
		// True only when the static engine type is EngineConfigTypeMDM.
		return EngineConfig.engineType == EngineConfigurationEnum.EngineConfigTypeMDM;
	}

    /**
     * Starts the given component
     *
     * @param componentType the monitor, collector or manager type to start
     */
    private void startComponent(Object componentType) {
        // Resolves the type through the matching getter and casts the result to EngineAware, so
        // each component in a profile list must implement it. An unknown object, or a getter
        // returning null, is logged instead of started.
        EngineAware component = null;
        if (componentType instanceof MonitorType) {
            component = (EngineAware) getListenerRegistry((MonitorType) componentType);
        } else if (componentType instanceof CollectorType) {
            component = (EngineAware) getCollector((CollectorType) componentType);
        } else if (componentType instanceof ManagerType) {
            component = (EngineAware) getManager((ManagerType) componentType);
        } else {
            Logger.error(TAG, "Unable to get startable component. componentType: " + componentType);
        }
        if (component != null) {
            component.onEngineReady(this);
        } else
            Logger.error(TAG, "Unable to start component. componentType: " + componentType);
    }

    /**
     * Stops the given component
     *
     * @param componentType the monitor, collector or manager type to stop
     */
    private void stopComponent(Object componentType) {
        // Mirror of startComponent: the component is cast to Action and stopped with run2. An
        // unknown or null component is only logged.
        Action component = null;
        if (componentType instanceof MonitorType) {
            component = (Action) getListenerRegistry((MonitorType) componentType);
        } else if (componentType instanceof CollectorType) {
            component = (Action) getCollector((CollectorType) componentType);
        } else if (componentType instanceof ManagerType) {
            component = (Action) getManager((ManagerType) componentType);
        } else
            Logger.error(TAG, "Unable to get stoppable component. componentType: " + componentType);
        if (component != null)
            component.run2();
        else
            Logger.error(TAG, "Unable to stop component. componentType: " + componentType);
    }

    /**
     * Checks the persistent store for:
     * Legacy database import
     * Incremental updates
     *
     * Returns true if the store is available for usage elsewhere in the engine
     *
     * @return boolean indicating if store is available
     */
    private boolean checkPersistentStoreAvailable() {
        boolean isAvailable;
        long startTime = System.currentTimeMillis();

        // The stored stage name is parsed with ImportStage.valueOf. A name that is not a constant
        // throws IllegalArgumentException. With nothing stored, the default is NotStarted.
        String importStateString = persistentStore.getStringValue("import_legacy_database_status", ImportStage.NotStarted.name());
        ImportStage importState = ImportStage.valueOf(importStateString);

        // For example, a stored ImportingPlans restarts the synchronous legacy import. A result of
        // NotRequired or DatabaseVersionTooOld ensures a GUID and makes the store available. Any
        // other result starts the background task and returns false until the store calls onReset
        // again.
        switch (importState) {
            case NotStarted: // Legacy import has not been started, do it now
            case Error:
            case ImportingOperators:
            case ImportingPlans:
            case ImportingContextValues:
            case ImportingLocations:
            case ImportingPackages:
            case ImportingWifiNetworks: {

                // Perform synchronous legacy database import
                ImportStage importResult = LegacyImportHelper.getInstance().importLegacyDatabase(persistentStore.engine.getContext());

                // Check whether import can continue as normal
                if (importResult != ImportStage.NotRequired && importResult != ImportStage.DatabaseVersionTooOld) {
                    // Engine initialization cannot continue until the asynchronous task has completed
                    persistentStore.executeBackgroundTask();
                    isAvailable = false;
                    break;
                }
                new GuidGenerator(this).ensureGuid();
                isAvailable = true;
                break;
            }

            case NotRequired:
            case DatabaseVersionTooOld:
                isAvailable = true;
                break;

            case SynchronousImportComplete:
            case ImportingHistoricUsage:
                // The synchronous import has completed, but initialization must not carry on
                // until the asynchronous task has completed
                persistentStore.executeBackgroundTask();
                isAvailable = false;
                break;

            default:
                isAvailable = true;
                break;
        }

        // Check for incremental updates
        if (isAvailable) {
            // A positive async_upgrade_version means an incremental upgrade is pending. -1 is
            // returned when the key is absent.
            int upgradeFromVersion = persistentStore.getIntValue("async_upgrade_version", -1);
            if (upgradeFromVersion > 0) {
                UpgradeHelper upgradeHelper = UpgradeHelper.getInstance();
                PersistentStoreHelper databaseHelper = persistentStore.databaseHelper;
                Logger.format("--> performAsyncIncrementalUpdate([%d])", upgradeFromVersion);
                // Only versions 69 to 72 have an upgrade task. For example, 70 runs UpgradeTask
                // and 80 is logged as unexpected, but both end with isAvailable false.
                if (upgradeFromVersion > 68 && upgradeFromVersion <= 72) {
                    upgradeHelper.new UpgradeTask((byte) 0).execute(new PersistentStoreHelper[]{databaseHelper});
                } else {
                    Logger.format("Unexpected version [%d]", upgradeFromVersion);
                }
                isAvailable = false;
            }
        }
        Logger.format("<-- checkIsPersistentStoreAvailable(%d ms)", System.currentTimeMillis() - startTime);
        return isAvailable;
    }

    /**
     * Checks if there is a subscriber and, if it changed, drops the cached plan configurations
     */
    private void refreshPlanConfigs() {
        // A null subscriber keeps the current cache. Only a non-null subscriber that differs from
        // the cached one clears planConfigs and becomes the new reference.
        MobileSubscriber subscriber_ = networkContextMonitor.subscriber;

        if (subscriber_ != null && !subscriber_.equals(subscriber)) {
            planConfigs = null;
            subscriber = subscriber_;
        }
    }

    private List<PlanConfig> loadPlanConfigs(MobileSubscriber subscriber_) {
        // Loaded straight from the store for the given subscriber. Callers cache it or search it
        // immediately.
        return persistentStore.getPlanConfigs(subscriber_);
    }

    /**
     * Broadcast the engine being online/offline to all registered listeners.
     *
     * @param online Whether or not engine is online.
     */
    private void fireEngineStateChanged2(boolean online) {
        // Every registered listener is told whether the engine is online. A failing listener is
        // logged and skipped.
        Logger.format("<--> fireEngineStateChanged(%s)", String.valueOf(online));
        for (IEngineEventListener listener : engineEventListeners) {
            try {
                listener.onEngineStateChanged(online);
            } catch (RemoteException e) {
                Logger.format("Failed to communicate with engine event listener [%s]", e.getMessage());
            }
        }
    }

    /**
     * Handle automation helper command
     *
     * @param command Automation task enum.
     */
    private void fireAutomationHelper2(AutomationTaskEnum command) {
        // Passes an automation task from debug command 17 to every registered listener.
        Logger.format("<--> fireAutomationHelper(%s)", command);
        for (IEngineEventListener listener : engineEventListeners) {
            try {
                listener.onAutomationHelper(command);
            } catch (RemoteException e) {
                Logger.format("Failed to communicate with engine event listener [%s]", e.getMessage());
            }
        }
    }

    /**
     * Tells the registered listeners how syncing the shared plan group with the server went.
     */
    public final void fireSharedPlanGroupDetailsUpdated(ServerResponseCodeEnum code) {
        // Passes the server response code of a shared plan group sync to every registered
        // listener.
        for (IEngineEventListener listener : engineEventListeners) {
            try {
                listener.onSharedPlanGroupDetailsUpdated(code);
            } catch (RemoteException e) {
                Logger.format("Failed to communicate with engine event listener [%s]", e.getMessage());
            }
        }
    }

    @Override
    public final void onContextChanged() {
        // A network context change may bring a different subscriber, so the plan config cache is
        // checked.
        refreshPlanConfigs();
    }

    @Override
    public final void onSimChanged(boolean isAllowed_) {
        // After the subscriber check, the store helper's caches are cleared and the notification
        // manager is sent message 2004.
        refreshPlanConfigs();

        persistentStore.databaseHelper.clearCaches2();

        notificationManager.sendMessage2(2004, null);
    }

    @Override
    public final void onTetherChanged() {
        // Nothing to do here
    }

    @Override
    public final void onPlanConfigChanged2(final IPlanConfig planConfig_) {
        Logger.format("<--> onPlanConfigChanged(PlanConfig [%s])", planConfig_.toString());

        // The work is posted to the handler's thread. Without a handler it is only logged and no
        // listener is told.
        if (handler == null) {
            Logger.error(TAG, "onPlanConfigChanged was invoked with a null handler object in the engine.");
        } else {
            handler.post(new Runnable() {
                             @Override
                             public final void run() {
                                 if (planConfig_ != null) {
                                     // Broadcast changes to host system
                                     if (startupLog.awaitSignal(0L) && planConfig_.getPlanModeType() != PlanModeTypeEnum.Wifi) {
                                         service.clearSession();
                                     }


                                     Logger.format("<--> firePlanConfigChanged(%d)", planConfig_.getId());
                                     for (IEngineEventListener listener : engineEventListeners) {
                                         try {
                                             listener.onConfigurationChanged();
                                         } catch (RemoteException e) {
                                             Logger.format("Failed to communicate with engine event listener [%s]", e.getMessage());
                                         }
                                     }
                                 } else {
                                     Logger.error(TAG, "handlePlanConfigChanged was invoked with a null planConfig object.");
                                 }
                             }
                         }
            );
        }
    }

    @Override
    public final void onAlertRuleChanged2(IAlertRule alertRule_) {
        // Nothing to do here
    }

    @Override
    public final void onTriggeredAlertChanged2(ITriggeredAlert triggeredAlert_) {
        // Nothing to do here
    }


    /**
     * Called by the persistent store to indicate that a transient state has finished and that the
     * store is available
     */
    @Override
    public final void onReset() {
        // Runs only once the store is usable. When it is not, the method returns without
        // signalling startupLog, and the store calls it again after its background work.
        if (checkPersistentStoreAvailable()) {
            // Components are started only once. A later call, such as after a migration, skips
            // straight to signalling startupLog and notifying listeners.
            if (!isBusy()) {
                // Ensure we are executing on the handler's thread (may not be if in an async upgrade task)
                if (handler == null) {
                    Logger.error(TAG, "onPersistentStoreReady was invoked with a null handler object in the 1engine.");
                } else if (!handler.getLooper().getThread().equals(Thread.currentThread())) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            onReset();
                        }
                    });
                    return;
                }

                // The timer manager starts before any monitor, and onStop stops it only after
                // every list has stopped.
                dataBufferHolder.onEngineReady(this);

                // Start all of the monitors
                long startTime = System.currentTimeMillis();
                // Monitors start first, in profile order, so collectors and managers started after
                // them can rely on monitor state.
                for (Object name : engineProfile.monitors) {
                    startComponent(name);
                }
                Logger.format("<-- startMonitors(%d ms)", System.currentTimeMillis() - startTime);

                // Runs after the network context monitor has started, so its subscriber can seed
                // the plan config cache before collectors start.
                refreshPlanConfigs();

                // Start all of the collectors
                startTime = System.currentTimeMillis();
                for (Object name : engineProfile.collectors) {
                    startComponent(name);
                }
                Logger.format("<-- startCollectors(%d ms)", System.currentTimeMillis() - startTime);

                // Start all of the managers
                startTime = System.currentTimeMillis();
                for (Object name : engineProfile.managers) {
                    startComponent(name);
                }
                Logger.format("<-- startManagers(%d ms)", System.currentTimeMillis() - startTime);

                // Start the reporting service
                startTime = System.currentTimeMillis();
                reporter.onEngineReady(this);
                Logger.format("<-- startReporter(%d ms)", System.currentTimeMillis() - startTime);

                // Start listening for context changes
                networkContextMonitor.register(this);

                startTime = System.currentTimeMillis();

                // The GuidGenerator is also used as a holder for the engine's accessors in the
                // bookkeeping below. ensureGuid runs before the version checks.
                GuidGenerator guidGenerator = new GuidGenerator(this);
                StoreFacade store = guidGenerator.engine.getEngine();
                EngineContext checkInReporter = guidGenerator.engine.getScheduler();
                NetworkContextMonitor networkMonitor = (NetworkContextMonitor) guidGenerator.engine.getListenerRegistry(MonitorType.NetworkContextMonitor);
                Context appContext = guidGenerator.engine.getContext();
                guidGenerator.ensureGuid();

                // Detect a new install or an update of the application
                String installedVersion = AppUtil.getPackageVersion(appContext, appContext.getPackageName());
                String mdmVersion = store.getStringValue("mdmversion", "");
                String buildTag = store.getStringValue("engine_build_tag", "");
                boolean isNewInstall;
                // No stored version and no build tag means a first run. The NewInstall check-in is
                // scheduled only when AppUtil also reports a fresh install.
                if (mdmVersion.isEmpty() && buildTag.isEmpty()) {
                    if (AppUtil.isFreshInstall(guidGenerator.engine.getContext())) {
                        checkInReporter.scheduleCheckIn(CheckInReasonEnum.NewInstall, false);
                    }
                    isNewInstall = true;
                } else {
                    // A stored version that differs from the installed one counts as an update.
                    // For example, stored 2.1 and installed 2.2 schedules MdmUpdate, passes 2.1 as
                    // last_mdmversion, and resets the rate-app choice unless it is NEVER.
                    if (!mdmVersion.equals(installedVersion)) {
                        checkInReporter.scheduleCheckIn(CheckInReasonEnum.MdmUpdate, false);
                        store.getContextByKey("last_mdmversion", !mdmVersion.isEmpty() ? mdmVersion : buildTag);
                        if (store.getIntValue("rate_app_user_preference", RateAppConfig.RateAppChoice.UNKNOWN.ordinal())
                                != RateAppConfig.RateAppChoice.NEVER.ordinal()) {
                            store.getContextByKey("rate_app_user_preference",
                                    String.valueOf(RateAppConfig.RateAppChoice.UNKNOWN.ordinal()));
                            store.getContextByKey("rate_app_epoch_time", "0");
                        }
                        if (!store.getBooleanValue("on_boarding_survey_presented", false)) {
                            store.getContextByKey("on_boarding_survey_epoch_time", String.valueOf(System.currentTimeMillis()));
                        }
                        guidGenerator.engine.getLocationProvider().onAppUpdated();
                    }
                    isNewInstall = false;
                }
                // The installed version is passed under mdmversion on every start, so the next
                // start compares against it.
                store.getContextByKey("mdmversion", installedVersion);

                // Keep the stored device identifiers up to date
                String imei = networkMonitor.getImei();
                // Each identifier is normalised from null to empty and passed to the store only
                // when it differs from the stored value.
                if (imei == null || imei.isEmpty()) {
                    imei = "";
                }
                if (!store.getStringValue("imei", "").equals(imei)) {
                    store.getContextByKey("imei", imei);
                }
                String androidId = AppUtil.getAndroidId(appContext);
                if (androidId == null || androidId.isEmpty()) {
                    androidId = "";
                }
                if (!store.getStringValue("androidid", "").equals(androidId)) {
                    store.getContextByKey("androidid", androidId);
                }
                String macAddress = networkMonitor.getMacAddress2();
                if (macAddress == null || macAddress.isEmpty() || "".equals(macAddress)) {
                    macAddress = "";
                }
                if (!store.getStringValue("macaddress", "").equals(macAddress)) {
                    store.getContextByKey("macaddress", macAddress);
                }

                // The default plan filter is created only when the telephony collector is running
                // and no filter is stored yet.
                if (((TelephonyUsageCollector) guidGenerator.engine.getCollector(CollectorType.TelephonyUsageCollector)).isStarted()) {
                    System.out.println("initDefaultFilterIfRequired");
                    StoreFacade filterStore = guidGenerator.engine.getEngine();
                    Gson gson = new Gson();
                    if (TextUtils.isEmpty(filterStore.getStringValue("recommended_plan_filter", ""))) {
                        RecommendedPlanFilter filter = new RecommendedPlanFilter();
                        SharedPlanConfigSource sharedPlanSource = guidGenerator.engine.getSharedPlanConfigSource();
                        sharedPlanSource.getSharedPlanConfig().getIsShared();
                        // The stored line count is parsed with Integer.valueOf, which throws on
                        // non-numeric text. The filter allows at least two lines: "0" gives 2 and
                        // "3" gives 3.
                        int userLineCount = Integer.valueOf(filterStore.getStringValue("my_plan_line_count", "0"));
                        filter.setMaxLines(Math.max(Math.max(0, userLineCount), 2));
                        filterStore.getContextByKey("recommended_plan_filter", gson.toJson(filter));
                        System.out.println("shared_count: 0 - userEntered: " + userLineCount);
                    }
                }

                // Initialise the usage data limits when they are not set yet
                if (JsonPreferences.read("historical_usage_data_limit", HistoricalUsageInterval.class,
                        guidGenerator.engine.getServiceConfig().getSyncService()) == null) {
                    UsageLimitDefaults limitDefaults = UsageLimitDefaults.getInstance();
                    JsonPreferences.write("historical_usage_data_limit",
                            isNewInstall ? UsageLimitDefaults.toInterval(limitDefaults.historicalLimit)
                                    : new HistoricalUsageInterval(IntervalTypeEnum.Monthly, -1), HistoricalUsageInterval.class,
                            guidGenerator.engine.getServiceConfig().getSyncService());
                }
                if (JsonPreferences.read("hourly_usage_data_limit", HistoricalUsageInterval.class,
                        guidGenerator.engine.getServiceConfig().getSyncService()) == null) {
                    UsageLimitDefaults limitDefaults = UsageLimitDefaults.getInstance();
                    JsonPreferences.write("hourly_usage_data_limit",
                            isNewInstall ? UsageLimitDefaults.toInterval(limitDefaults.hourlyLimit)
                                    : new HistoricalUsageInterval(IntervalTypeEnum.Monthly, -1), HistoricalUsageInterval.class,
                            guidGenerator.engine.getServiceConfig().getSyncService());
                }

                // Report an OS update
                boolean storeOsVersion = false;
                // No stored OS version just stores the current one. A different, non-empty current
                // version schedules an OsUpdate check-in and then stores it. For example, stored
                // 13 and current 14 reports an update.
                String osVersion = Build.VERSION.RELEASE;
                String lastKnownOsVersion = persistentStore.getStringValue("last_known_os_version", null);
                if (TextUtils.isEmpty(lastKnownOsVersion)) {
                    storeOsVersion = true;
                } else if (!TextUtils.isEmpty(osVersion) && !lastKnownOsVersion.equals(osVersion)) {
                    reporter.scheduleCheckIn(CheckInReasonEnum.OsUpdate, false);
                    storeOsVersion = true;
                }
                if (storeOsVersion) {
                    persistentStore.getContextByKey("last_known_os_version", osVersion);
                }

                // The engine's own listeners are attached only after every component has started,
                // so their callbacks can use those components.
                alarmCollector.addListener((EventSource) this);
                dataUsageCollector.addEntry(engineEventListener);
                locationMonitor.register(locationListener);
                screenStateMonitor.register(screenStateListener);

                ImportStage.valueOf(persistentStore.getStringValue("import_legacy_database_status", ImportStage.NotStarted.name()));

                // Broadcast changes to host system
                setComponentsStarted(true);

                // The flag is restored from the store, so the first log call after startup
                // compares against the persisted state.
                googleServicesSuppressed = persistentStore.getIntValue("are_google_services_suppressed", 0) != 0;

                // Add a listener for AppOps changes
                if (android.os.Build.VERSION.SDK_INT >= 21) {
                    final Context context = getContext();
                    AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);

                    // On each app-op change, a known op records its granted or revoked check-in,
                    // or a full permission check when no reason exists. It then refreshes the data
                    // buffer gate and broadcasts the current states to clients and to the
                    // notification manager, foreground monitor and telephony collector.
                    appOpsListener = new AppOpsManager.OnOpChangedListener() {
                        @Override
                        public final void onOpChanged(String op, String packageName) {
                            new StringBuilder("").append(op).append(". packageName: ").append(packageName);
                            // If we actually know the app op we can then log the state change
                            AppOpEnum appOp = AppOpEnum.fromOpString(op);
                            if (appOp != null) {
                                // Retrieve the CheckinReasonEnum that corresponds to the approval/rejection depending on what the mode is now
                                CheckInReasonEnum checkinReason = AppOpsUtil.getAppOpStates(context).getOpState(appOp).equals(AppOperationStates.Mode.Granted) ? appOp.getPermissionGrantedCheckin() : appOp.getPermissionRevokedCheckin();
                                if (checkinReason == null) {
                                    checkAppOpsPermissions();
                                } else {
                                    // Usage stats are only reported when app ops are reliable
                                    if (appOp != AppOpEnum.GetUsageStats || AppOpsUtil.isAppOpsReliable(getContext())) {
                                        reporter.recordCheckIn(checkinReason);
                                    }
                                }
                                dataBufferManager.syncer.updateGateState();
                            }

                            AppOperationStates opStates = AppOpsUtil.getAppOpStates(getContext());
                            Logger.format("<--> fireAppOpsModeChanged(%s, %s, %s)", opStates.getOpState(AppOpEnum.GetUsageStats).name(),
                                    opStates.getOpState(AppOpEnum.ReadPhoneState).name(), opStates.getOpState(AppOpEnum.CoarseLocation).name());
                            boolean usageStatsPermission = opStates.getOpState(AppOpEnum.GetUsageStats).equals(AppOperationStates.Mode.Granted);
                            // Passes "1" or "0" for show_data_usage_popup_summary, depending on
                            // whether usage stats access is granted.
                            persistentStore.getContextByKey("show_data_usage_popup_summary", usageStatsPermission ? "1" : "0");
                            for (IEngineEventListener listener : engineEventListeners) {
                                try {
                                    listener.onAppOpsModeChanged(opStates);
                                } catch (RemoteException e) {
                                    Logger.format("Failed to communicate with engine event listener [%s]", e.getMessage());
                                }
                            }
                            notificationManager.sendMessage2(2007, opStates);
                            foregroundAppMonitor.sendMessage2(2007, opStates);
                            telephonyUsageCollector.sendMessage2(5, opStates);
                        }
                    };
                    // Only the usage stats op is watched. A null package name makes AppOpsManager
                    // report changes for any package.
                    mAppOps.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, null, appOpsListener);
                }

                Logger.format("<-- onAfterComponentsStart(%d ms)", System.currentTimeMillis() - startTime);

                reporter.scheduleCheckIn(CheckInReasonEnum.EngineStarted, false);
                checkAppOpsPermissions();

                // ensure we get the available device storage on startup
                if (persistentStore.getContext("available_device_storage") == null) {
                    persistentStore.getContextByKey("available_device_storage", String.valueOf(AppUtil.getAvailableDataBytes()));
                }

                fireEngineStateChanged2(true);
            }
            // Signalled whenever the store is available, including on repeat calls after the
            // components are already running.
            startupLog.signal();

            for (IEngineEventListener listener : engineEventListeners) {
                try {
                    // Clients are told the database is available after startupLog is signalled.
                    listener.onDatabaseAvailable();
                } catch (RemoteException e) {
                    Logger.format("Failed to communicate with engine event listener [%s]", e.getMessage());
                }
            }

            // Restores the file-logging setting that debug command 11 passes under log_to_file.
            Logger.setFileLoggingEnabled(persistentStore.getIntValue("log_to_file", 0) == 1);
        }
    }

    /**
     * Receives the migration progress of the persistent store and forwards it to the listeners.
     * @param progress migration progress
     */
    @Override
    public final void onStoreChanged(int progress) {
        // Relays each migration progress value from the store to every registered listener.
        Logger.format("<--> onPersistentStoreMigrationProgress(%d)", progress);
        for (IEngineEventListener listener : engineEventListeners) {
            try {
                listener.onDatabaseMigrationProgress(progress);
            } catch (RemoteException e) {
                Logger.format("Failed to communicate with engine event listener [%s]", e.getMessage());
            }
        }
    }

    @Override
    public final void onRulesUpdated() {
        for (IEngineEventListener listener : engineEventListeners) {
            try {
                // Alert rule updates reach clients as onAlertsTriggered.
                listener.onAlertsTriggered();
            } catch (RemoteException e) {
                Logger.format("Failed to communicate with engine event listener [%s]", e.getMessage());
            }
        }
    }

    @Override
    public final synchronized boolean isBusy() {
        return componentsStarted;
    }

    /**
     * The flag and componentsStartedEvent change under the same lock, so they never disagree for a
     * reader holding it.
     */
    private synchronized void setComponentsStarted(boolean componentsStarted) {
        this.componentsStarted = componentsStarted;
        if (componentsStarted) {
            componentsStartedEvent.signal();
        } else {
            componentsStartedEvent.reset();
        }
    }

    /**
     * Permission Checker. Sends pertinent permission checkins out.
     */
    final void checkAppOpsPermissions() {

        // Refresh the location availability
        if (locationMonitor.isEnabled()) {
            locationMonitor.updateLocationAvailability();
        }

        // Report the current permission states
        AppOperationStates appOpStates = AppOpsUtil.getAppOpStates(getContext());
        new StringBuilder("AppOpsStates: Usage: ").append(appOpStates.getOpState(AppOpEnum.GetUsageStats).name())
                .append(" Location: ").append(appOpStates.getOpState(AppOpEnum.CoarseLocation).name()).append(" Phone: ")
                .append(appOpStates.getOpState(AppOpEnum.ReadPhoneState).name());

        reporter.recordCheckIn(appOpStates.getOpState(AppOpEnum.ReadPhoneState).equals(AppOperationStates.Mode.Granted) ? CheckInReasonEnum.PhoneStatePermissionGranted : CheckInReasonEnum.PhoneStatePermissionNotGranted);

        // The usage stats state is reported only where app ops are reliable. The phone-state
        // check-in above is recorded in every case.
        if (AppOpsUtil.isAppOpsReliable(getContext())) {
            reporter.recordCheckIn(appOpStates.getOpState(AppOpEnum.GetUsageStats).equals(AppOperationStates.Mode.Granted) ? CheckInReasonEnum.UsageStatsPermissionGranted : CheckInReasonEnum.UsageStatsPermissionNotGranted);
        }

        updatePersistentNotification();
    }

    /**
     * Reports whether the persistent notification is shown
     */
    private void updatePersistentNotification() {
        // The notification counts as on only when the system allows posting and
        // notif_check_box_state is 1, which is the default when absent. For example, allowed with
        // a stored 0 records PersistentNotificationOff.
        boolean allowed = AppOpsUtil.isPostNotificationAllowed(getContext());
        boolean userAllowed = persistentStore.getIntValue("notif_check_box_state", 1) == 1;
        reporter.recordCheckIn(allowed && userAllowed ? CheckInReasonEnum.PersistentNotificationOn : CheckInReasonEnum.PersistentNotificationOff);
    }
}
