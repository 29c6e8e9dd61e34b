/*
 * Coordinates the plan-matcher feature as a singleton engine component. onEngineReady wires up
 * monitors and request handlers, and run2 tears them down. Timer, clock, screen and SIM events
 * become messages handled on the worker thread. processMessage2 decides when to upload device info
 * (about once a day) and when to look for new plans, while startSession, addResponseCallback and
 * requestPlanDetails build JSON bodies and post them through ServiceHttpClient. Plan details are
 * fetched in chained batches, and the registered ICallback hears the outcome through
 * notifyResponse. Timestamps and flags live in the StoreFacade and are cached lazily in fields,
 * where zero or null means not yet loaded.
 */
package com.velnovel.android.da.service.engine.planmatcher;

import android.content.Context;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.gson.Gson;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.velnovel.android.da.common.sdk.ICallback;
import com.velnovel.android.da.common.sdk.entities.AvailablePlan;
import com.velnovel.android.da.common.sdk.entities.AvailableRegion;
import com.velnovel.android.da.common.sdk.entities.Location;
import com.velnovel.android.da.common.sdk.entities.MobileNetwork;
import com.velnovel.android.da.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.da.common.sdk.entities.PlanMatcherRequestTypeEnum;
import com.velnovel.android.da.common.sdk.entities.PlanMatcherResponse;
import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.da.common.sdk.entities.planRecommender.PlanDetailsRequest;
import com.velnovel.android.da.common.sdk.entities.planRecommender.PlansRequest;
import com.velnovel.android.da.common.sdk.entities.planRecommender.RegionsRequest;
import com.velnovel.android.da.common.util.AppUtil;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringUtils;
import com.velnovel.android.da.service.alert.PlanRecommenderController;
import com.velnovel.android.da.service.alert.PlanUpdateRunnable;
import com.velnovel.android.da.service.engine.ThreadedComponent;
import com.velnovel.android.da.service.engine.control.BooleanCallback;
import com.velnovel.android.da.service.engine.control.Engine;
import com.velnovel.android.da.service.engine.control.EngineHost;
import com.velnovel.android.da.service.engine.control.Marker;
import com.velnovel.android.da.service.engine.control.RetryPolicy;
import com.velnovel.android.da.service.engine.control.ServerResponseCallback;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;
import com.velnovel.android.da.service.engine.core.http.RequestHeaders;
import com.velnovel.android.da.service.engine.http.ServiceHttpClient;
import com.velnovel.android.da.service.engine.core.http.ServiceRequest;
import com.velnovel.android.da.service.engine.core.events.EventSource;
import com.velnovel.android.da.service.engine.core.events.ListenerCollection;
import com.velnovel.android.da.service.engine.states.EventType;
import com.velnovel.android.da.service.engine.states.MonitorType;
import com.velnovel.android.da.service.engine.notification.NotificationManager;
import com.velnovel.android.da.service.engine.planmatcher.requests.plans.handlers.PlanDetailsHandler;
import com.velnovel.android.da.service.engine.planmatcher.requests.plans.handlers.PlansHandler;
import com.velnovel.android.da.service.engine.planmatcher.requests.plans.handlers.PlansRequestErrorHandler;
import com.velnovel.android.da.service.engine.planmatcher.requests.plans.handlers.RegionsHandler;
import com.velnovel.android.da.service.engine.planmatcher.requests.update.handlers.UpdateHandler;
import com.velnovel.android.da.service.engine.timer.TimerManager;
import com.velnovel.android.da.service.engine.timer.TimerTask;
import com.velnovel.android.da.service.engine.monitor.location.LocationMonitor;
import com.velnovel.android.da.service.engine.monitor.networkContext.NetworkContextListener;
import com.velnovel.android.da.service.engine.monitor.networkContext.NetworkContextMonitor;
import com.velnovel.android.da.service.engine.monitor.screenState.ScreenStateObserver;
import com.velnovel.android.da.service.engine.monitor.time.SystemTimeListener;
import com.velnovel.android.da.service.engine.monitor.time.SystemTimeMonitor;
import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PlanMatcherManager extends ThreadedComponent implements EngineHost, Marker {

    // Plan Matcher
    private static volatile PlanMatcherManager instance;

    /**
     * Fourteen days in milliseconds: 1000*60*60*24*14 = 1,209,600,000, which still fits in an int
     * (limit 2,147,483,647).
     */
    private static final int BI_WEEK = 1000 * 60 * 60 * 24 * 14;

    /**
     * Message codes dispatched in processMessage2; the listeners below post codes 1, 2 and 4, and
     * timerQueue is bound to code 3.
     */
    private static final int MSG_DATE_TIME_SET = 1;
    private static final int MSG_TIME_ZONE_CHANGED = 2;
    private static final int MSG_TIMER_ELAPSED = 3;
    private static final int MSG_SCREEN_ON = 4;
    private static final int MSG_PLAN_MATCHER_REFRESH = 2006;

    private static final String TAG = "AngelFishManager";

    /**
     * Package-private, like requestFactory, deviceGuid, notifier and settings, because
     * DeviceInfoUploadTask and UpdateCheckCallback read these fields directly.
     */
    NetworkContextMonitor networkContextMonitor;
    private LocationMonitor locationMonitor;

    UpdateHandler requestFactory;
    private PlansHandler plansRequester;
    private PlanDetailsHandler plansDetailsRequester;
    private RegionsHandler regionsRequester;

    /**
     * Filled lazily by DeviceInfoUploadTask from the stored guid and reused after that.
     */
    String deviceGuid;

    private ICallback callback;
    NotificationManager notifier;
    public PlanRecommenderController planUpdater;

    StoreFacade settings;

    /**
     * Boxed so that null can mean not yet read; isRunning loads it from the store once, and
     * setEnabled overwrites it.
     */
    private Boolean planRecommendationAvailable;
    /**
     * Zero in these two times means not yet loaded; the lazy getters below replace it with the
     * stored time or the current time.
     */
    private long lastUpdateCheckTime;
    private long lastBiweeklyNotificationTime;
    private long lastPlanFetchTime;

    private MobileSubscriber subscriber;

    /**
     * Periodic timer created in onEngineReady and removed in run2; it drives MSG_TIMER_ELAPSED
     * through timerQueue.
     */
    private RetryPolicy updateTimer;
    private TimerTask timerQueue;
    /**
     * When true, startSession and addResponseCallback take the country, and for plans the region,
     * from debug settings instead of the network.
     */
    public boolean debugMode = false;

    /**
     * These listeners only post messages, so the actual work runs later on the worker thread in
     * processMessage2 and not on the notifying thread.
     */
    private SystemTimeListener systemTimeListener = new SystemTimeListener() {
        @Override
        public final void onTimeChanged() {
            sendMessage2(MSG_DATE_TIME_SET, null);
        }

        @Override
        public final void onTimeZoneChanged() {
            sendMessage2(MSG_TIME_ZONE_CHANGED, null);
        }
    };

    private ScreenStateObserver screenStateListener = new ScreenStateObserver() {
        @Override
        public final void onScreenOn() {
            sendMessage2(MSG_SCREEN_ON, null);
        }

        @Override
        public final void onScreenOff() {
        }
    };

    private NetworkContextListener networkContextListener = new NetworkContextListener() {
        @Override
        public final void onContextChanged() {
        }

        @Override
        public final void onTetherChanged() {
        }

        // Unlike the other listeners, this one calls checkSubscriberChange directly on the
        // notifying thread instead of posting a message.
        @Override
        public final void onSimChanged(boolean isNewSim) {
            checkSubscriberChange();
        }
    };

    private ListenerCollection<EventSource> listeners = new ListenerCollection<EventSource>();

    private PlanMatcherManager() {
    }

    /**
     * The unsynchronized null check avoids taking the lock once the instance exists; the second
     * check inside the lock keeps two threads that both saw null from creating two managers.
     */
    public static PlanMatcherManager getInstance() {
        if (instance == null) {
            synchronized (PlanMatcherManager.class) {
                if (instance == null) {
                    instance = new PlanMatcherManager();
                }
            }
        }
        return instance;
    }

    /**
     * Instead of a constructor
     *
     * @param engine
     */
    @Override
    public final void onEngineReady(Engine engine) {
        // The base class is initialised before any field below, because several of them are read
        // through super.getEngine() and getScheduler().
        super.onEngineReady(engine);

        this.planUpdater = new PlanRecommenderController(this);
        // settings must be set before checkSubscriberChange runs at the end of this method,
        // because that method reads it immediately.
        this.settings = engine.getEngine();

        this.networkContextMonitor = (NetworkContextMonitor) engine.getListenerRegistry(MonitorType.NetworkContextMonitor);
        this.notifier = engine.getLocationProvider();
        this.locationMonitor = (LocationMonitor) engine.getListenerRegistry(MonitorType.LocationMonitor);

        this.requestFactory = new UpdateHandler(this);
        this.plansRequester = new PlansHandler(this);
        this.plansDetailsRequester = new PlanDetailsHandler(this);
        this.regionsRequester = new RegionsHandler(this);

        // Seeds the cached times from the store. On the very first run each is set to now and
        // written back, so the first daily update check and the first biweekly reminder are both
        // measured from that moment.
        this.lastUpdateCheckTime = getLastUpdateCheckTime();
        this.lastBiweeklyNotificationTime = getLastBiweeklyNotificationTime();
        this.lastPlanFetchTime = 0;

        this.timerQueue = new TimerTask(getScheduler(), MSG_TIMER_ELAPSED);

        // Give ourselves a random start delay 0..3600 seconds
        int randomStartDelay = AppUtil.randomInRange(0, 3600);
        long initialDelay = (long) randomStartDelay * 1000;
        // Example: a random delay of 1800 gives a first tick after 1,800,000 ms and then one tick
        // every DateUtils.HOUR_IN_MILLIS (3,600,000 ms).
        this.updateTimer = TimerManager.createPeriodicTimer(this.timerQueue, initialDelay, DateUtils.HOUR_IN_MILLIS);
        TimerManager.startTimer(this.updateTimer, 1000);

        // Registration (true) here is paired with unregistration (false) of the same three
        // listeners in run2.
        dispatchToMonitor(MonitorType.SystemTimeMonitor, systemTimeListener, true);
        dispatchToMonitor(MonitorType.NetworkContextMonitor, networkContextListener, true);
        dispatchToMonitor(MonitorType.ScreenStateMonitor, screenStateListener, true);

        // Runs once at start-up as well as on SIM changes, so a subscriber change that happened
        // while the service was down is still detected.
        checkSubscriberChange();
    }

    @Override
    public final void run2() {
        // The worker is stopped before the handlers and monitors that its queued tasks use are set
        // to null.
        super.stopAndWait();
        TimerManager.removeTimer(this.updateTimer);
        this.updateTimer = null;
        this.requestFactory = null;
        this.plansRequester = null;
        this.plansDetailsRequester = null;
        this.regionsRequester = null;

        dispatchToMonitor(MonitorType.SystemTimeMonitor, systemTimeListener, false);
        dispatchToMonitor(MonitorType.NetworkContextMonitor, networkContextListener, false);
        dispatchToMonitor(MonitorType.ScreenStateMonitor, screenStateListener, false);

        this.locationMonitor = null;
        this.networkContextMonitor = null;

        this.settings = null;

        this.lastPlanFetchTime = 0;

        super.run2();
    }

    @Override
    public final void stopAndWait() {
        super.stopAndWait();
    }

    @Override
    public final void registerCallback(ICallback callback) {
        // The callback is stored before the request is made, so the SendPlansRequest response
        // built below can reach it through notifyResponse.
        this.callback = callback;
        AvailableRegion currentRegion = this.settings.getCurrentRegion();
        // This is always a forced refresh of the current region; with no stored region an empty
        // code is passed, and startSession then leaves the region field out.
        this.requestPlans(currentRegion == null ? "" : currentRegion.getRegionCode(), new ServerResponseCallback() {
            @Override
            public final void onResponseCode(ServerResponseCodeEnum responseCode) {
                new StringBuilder("responseCode: ").append(responseCode);
                PlanMatcherResponse response = new PlanMatcherResponse(PlanMatcherRequestTypeEnum.SendPlansRequest);
                response.setWasSuccessful(responseCode == ServerResponseCodeEnum.Ok);
                response.setServerResponseCode(responseCode);
                notifyResponse(response);
            }
        });
    }

    /**
     * Sorts the ids, joins them with commas into one PlanDetailsRequest body and posts it to
     * PLAN_DETAILS_PATH on the worker thread; for example ["b","a"] becomes "a,b". A null or empty
     * list sends nothing and reports BadRequest. The sort happens in place, so when a subList is
     * passed, that slice of the caller's list is reordered.
     */
    public final void requestPlanDetails(final List<String> planIds, final ServerResponseCallback callback) {
        runOnWorkerThread(new Runnable() {
            @Override
            public final void run() {
                PlanDetailsHandler handler = plansDetailsRequester;
                Gson gson = new Gson();
                PlanDetailsRequest request = new PlanDetailsRequest();
                String json;
                if (planIds != null && !planIds.isEmpty()) {
                    Collections.sort(planIds);
                    request.setPlanIds(StringUtils.join(planIds, ","));
                    json = gson.toJson(request);
                } else {
                    json = null;
                }

                boolean requested;
                if (json == null) {
                    requested = false;
                } else {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put(RequestHeaders.AUTHORIZATION, handler.getAuthorization());
                    ServiceHttpClient.enqueue(new ServiceRequest(callback,
                            handler.new PlanDetailsResponseParser(), null)
                            .post(getContext(), ServiceRequest.PLAN_DETAILS_PATH, json, headers));
                    requested = true;
                }

                if (!requested) {
                    callback.onResponseCode(ServerResponseCodeEnum.BadRequest);
                }
            }
        });
    }

    /**
     * A convenience entry point that always skips the If-Modified-Since header and passes no
     * completion callback.
     */
    public final void requestPlans(String regionCode, ServerResponseCallback callback) {
        startSession(regionCode, true, callback, null);
    }

    @Override
    public final void startSession(final String region, final boolean forceRefresh,
            final ServerResponseCallback callback, final BooleanCallback doneCallback) {
        runOnWorkerThread(new Runnable() {
            @Override
            public final void run() {
                // The handler and monitor fields are read inside run() on the worker thread, so
                // they reflect the state when the task runs, not when it was queued.
                PlansHandler handler = plansRequester;
                String countryIso = networkContextMonitor.contextState.countryIso;
                String plansArea = region;

                // Debug mode replaces both values; an empty region, from debug settings or from
                // the caller, means the request carries no region.
                if (debugMode) {
                    StoreFacade settings = BaseRequest.engine.getStoreFacade();
                    countryIso = settings.getStringValue("debug_plan_matcher_iso_country", "");
                    plansArea = settings.getStringValue("debug_plan_matcher_region", "");
                }

                Gson gson = new Gson();
                PlansRequest request = new PlansRequest();
                request.setCountryIso(countryIso);
                if (!TextUtils.isEmpty(plansArea)) {
                    request.setRegion(plansArea);
                }

                boolean requested;
                String json = gson.toJson(request);
                if (json == null) {
                    requested = false;
                } else {
                    PersistentStoreManager store = (PersistentStoreManager) BaseRequest.engine.getStoreFacade();
                    String lastModified;
                    // Without forceRefresh, the stored last-modified time is sent as
                    // If-Modified-Since, so the server may reply that nothing changed. When
                    // forceRefresh is set or no time is stored, the header is omitted.
                    if (!forceRefresh) {
                        lastModified = store.getStringValue("plan_request_last_modified_time", "");
                    } else {
                        lastModified = "";
                    }

                    Map<String, String> headers = new HashMap<String, String>();
                    if (!TextUtils.isEmpty(lastModified)) {
                        headers.put(RequestHeaders.IF_MODIFIED_SINCE, lastModified);
                    }
                    headers.put(RequestHeaders.AUTHORIZATION, handler.getAuthorization());
                    // Unlike the other requests, this one also gets a PlansRequestErrorHandler,
                    // and doneCallback is passed both to it and to the parser.
                    ServiceHttpClient.enqueue(new ServiceRequest(callback,
                            handler.new PlansResponseParser(doneCallback),
                            new PlansRequestErrorHandler(handler, doneCallback))
                            .post(getContext(), ServiceRequest.PLANS_PATH, json, headers));
                    requested = true;
                }

                if (!requested) {
                    callback.onResponseCode(ServerResponseCodeEnum.BadRequest);
                }
            }
        });
    }

    @Override
    public final void addResponseCallback(final ServerResponseCallback callback) {
        // The subscriber, last location and phone number are captured on the calling thread before
        // the work is posted; everything else runs on the worker thread.
        final MobileSubscriber subscriber = getSubscriber();
        final Location location = this.locationMonitor.getLastLocation();
        final String phone = this.networkContextMonitor.getPhoneNumber();

        runOnWorkerThread(new Runnable() {
            @Override
            public final void run() {
                String parsedPhone;

                // The phone number is parsed with libphonenumber against the network country and
                // reduced to a prefix; a parse failure is logged and the area code is left out.
                if (!TextUtils.isEmpty(phone)) {
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

                    try {
                        parsedPhone = AppUtil.getPhoneNumberPrefix(
                                phoneUtil.parse(phone, networkContextMonitor.contextState.countryIso));
                    } catch (NumberParseException e) {
                        Logger.error(TAG, String.format("Error while parsing number %s", phone));
                        parsedPhone = "";
                    }
                } else {
                    parsedPhone = "";
                }

                RegionsHandler handler = regionsRequester;
                Gson gson = new Gson();
                RegionsRequest request = new RegionsRequest();
                MobileNetwork homeNetwork = subscriber.getHomeNetwork();
                // Location and country are stored on the shared regionsRequester instance, not on
                // the request object.
                handler.location = location;
                // The country comes from the SIM's home network, falls back to TelephonyManager's
                // SIM country, and is overridden by debug mode.
                if (homeNetwork == null) {
                    handler.countryIso = ((TelephonyManager) BaseRequest.engine.getEngine().getContext()
                            .getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
                } else {
                    handler.countryIso = homeNetwork.getIsoCountryCode();
                }
                if (debugMode) {
                    handler.countryIso = BaseRequest.engine.getStoreFacade()
                            .getStringValue("debug_plan_matcher_iso_country", "");
                }

                String json;
                // Without a country nothing is sent and the callback gets BadRequest; the area
                // code and coordinates are optional additions.
                if (StringUtils.isNotEmpty(handler.countryIso)) {
                    request.setCountryIso(handler.countryIso);
                    if (!TextUtils.isEmpty(parsedPhone)) {
                        request.setAreaCode(parsedPhone);
                    }
                    // Location coordinates are stored in micro-degrees
                    if (location != null) {
                        // Example: a stored latitude of 47606200 becomes 47.6062 degrees.
                        request.setGeoLat((float) (location.getLatitude() / 1E06));
                        request.setGeoLon((float) (location.getLongitude() / 1E06));
                    }
                    json = gson.toJson(request);
                } else {
                    json = null;
                }

                boolean requested;
                if (json == null) {
                    requested = false;
                } else {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put(RequestHeaders.AUTHORIZATION, handler.getAuthorization());
                    ServiceHttpClient.enqueue(new ServiceRequest(callback,
                            handler.new RegionsResponseParser(), null)
                            .post(getContext(), ServiceRequest.REGIONS_PATH, json, headers));
                    requested = true;
                }

                if (!requested) {
                    callback.onResponseCode(ServerResponseCodeEnum.BadRequest);
                }
            }
        });
    }

    @Override
    public final Engine getEngine() {
        return super.getEngine();
    }

    @Override
    protected final void processMessage2(Message msg) {
        // The base class sees every message first; only the codes below are handled here, and any
        // other code is logged.
        super.processMessage2(msg);

        switch (msg.what) {
        case MSG_TIMER_ELAPSED:
            // An upload is queued after more than a day (86,400,000 ms), or when the clock went
            // backwards and the difference is negative. Example: last check 1,000,000, now
            // 90,000,000 gives 89,000,000 > 86,400,000, so it runs. The time is recorded when the
            // task is queued, not when the server succeeds, so a failed upload waits a day.
            long currentTimeMillis = System.currentTimeMillis();
            long timePassed = currentTimeMillis - getLastUpdateCheckTime();

            if (timePassed > 86400000L || timePassed < 0) {
                UpdateCheckCallback updateCheckCallback = new UpdateCheckCallback(this);
                // Refreshes the cached subscriber field from the network monitor before the upload
                // task reads that monitor.
                getSubscriber();
                runOnWorkerThread(new DeviceInfoUploadTask(this, updateCheckCallback));
                this.getStoreFacade().getContextByKey("last_check_for_update_time", String.valueOf(currentTimeMillis));
                this.lastUpdateCheckTime = currentTimeMillis;
            }

            // A plan check follows every timer tick, whether or not the upload was due.
            checkForNewPlans(false);
            break;
        case MSG_DATE_TIME_SET:
            super.getEngine().getListenerRegistry(MonitorType.SystemTimeMonitor);
            // Only clock jumps larger than one minute (60,000 ms) reset the plan matcher, while a
            // time-zone change below always resets it.
            if (SystemTimeMonitor.getLastTimeChangeDelta() > 60000L) {
                resetPlanMatcher();
            }
            break;
        case MSG_TIME_ZONE_CHANGED:
            resetPlanMatcher();
            break;
        case MSG_SCREEN_ON:
            checkForNewPlans(false);
            break;
        // This is the only forced check, so it bypasses the one-day spacing in checkForNewPlans.
        case MSG_PLAN_MATCHER_REFRESH:
            checkForNewPlans(true);
            break;
        default:
            Logger.error(TAG, "We shouldn't be here! Received message: " + msg.what);
            break;
        }
    }

    /**
     * Does nothing while the engine is inactive. The controller's last check time is loaded
     * lazily; if none was ever stored it starts at now, so the first unforced request comes a day
     * later. A request starts after a day, a backwards clock, or when forced; checkPlanPrices runs
     * on every active call regardless.
     */
    private void checkForNewPlans(boolean force) {
        if (super.getEngine().isActive()) {
            PlanRecommenderController updater = planUpdater;
            long currentTimeMillis = System.currentTimeMillis();
            StoreFacade store = updater.getDataStore();

            if (updater.lastNewPlansCheckTime == 0L) {
                updater.lastNewPlansCheckTime = store.getLongValue("last_check_for_new_available_plans_time", 0L);
                if (updater.lastNewPlansCheckTime == 0L) {
                    updater.lastNewPlansCheckTime = System.currentTimeMillis();
                }
            }

            long timePassed = currentTimeMillis - updater.lastNewPlansCheckTime;
            if (timePassed > 86400000L || timePassed < 0L || force) {
                updater.planRequestPending = true;
                updater.engine.addResponseCallback(new PlanUpdateRunnable(updater));
            }

            planUpdater.checkPlanPrices();
        }
    }

    /**
     * Raises PlanMatcherReady once, when recommendations exist, it has not been sent yet,
     * notifications are enabled (default true) and the controller's period has no days left. It
     * then sets plan_matcher_ready_notified, which start() requires before any biweekly reminder,
     * and restarts the biweekly clock.
     */
    @Override
    public final void stop() {
        // PlanMatcher
        boolean isRecommendationAvailable = settings.getBooleanValue("plan_recommendation_available", false);
        boolean matcherReady = settings.getBooleanValue("plan_matcher_ready_notified", false);
        if (isRecommendationAvailable && !matcherReady
                && settings.getBooleanValue("plan_matcher_notification_enabled", true)
                && planUpdater.getPeriodDaysRemaining(new Date()) <= 0) {
            notifier.raiseNotification(EventType.PlanMatcherReady);
            settings.getContextByKey("plan_matcher_ready_notified", "true");
            setLastBiweeklyNotificationTime(System.currentTimeMillis());
        }
    }

    /**
     * Sends PlanMatcherBiWeekly only after the ready notice has gone out, when more than BI_WEEK
     * has passed or the clock went backwards. Example: a reminder 15 days ago gives 1,296,000,000
     * ms > 1,209,600,000, so it fires and resets the time.
     */
    @Override
    public final void start() {
        // PlanMatcher
        boolean isRecommendationAvailable = settings.getBooleanValue("plan_recommendation_available", false);
        boolean planMatcherNotificationEnabled = settings.getBooleanValue("plan_matcher_notification_enabled", true);
        boolean matcherReady = settings.getBooleanValue("plan_matcher_ready_notified", false);
        if (isRecommendationAvailable && planMatcherNotificationEnabled && matcherReady) {
            long currentTimeMillis = System.currentTimeMillis();
            long timePassed = currentTimeMillis - getLastBiweeklyNotificationTime();

            if (timePassed > BI_WEEK || timePassed < 0) {
                notifier.raiseNotification(EventType.PlanMatcherBiWeekly);
                setLastBiweeklyNotificationTime(currentTimeMillis);
            }
        }
    }

    @Override
    public final Context getContext() {
        return super.getEngine().getContext();
    }

    @Override
    public final StoreFacade getStoreFacade() {
        return super.getEngine().getEngine();
    }

    /**
     * Looks the plan up by its id. When none is stored, a new AvailablePlan copy is passed to
     * addPlan; otherwise the stored object takes the incoming fields and is passed to removePlan.
     * The stored or new object is returned if the store call reports success, otherwise null.
     */
    @Override
    public final AvailablePlan selectPlan(AvailablePlan plan) {
        final StoreFacade cache = this.getStoreFacade();
        boolean success;
        AvailablePlan toDestroy = cache.getPlanByName(plan.getPlanId());

        if (toDestroy == null) {
            // Adding
            toDestroy = new AvailablePlan();
            toDestroy.setMobileSubscriber(plan.getMobileSubscriber());
            toDestroy.setPlan(plan.getPlan());
            toDestroy.setPlanId(plan.getPlanId());
            toDestroy.setTimeStamp(plan.getTimeStamp());
            toDestroy.setCarrierName(plan.getCarrierName());
            toDestroy.setIsValid(plan.getIsValid());
            toDestroy.setCarrierLogo(plan.getCarrierLogo());
            toDestroy.setDeviceCount(plan.getDeviceCount());
            
            success = cache.addPlan(toDestroy);
        } else {
            // Updating the stored plan
            toDestroy.setMobileSubscriber(plan.getMobileSubscriber());
            toDestroy.setPlan(plan.getPlan());
            toDestroy.setPlanId(plan.getPlanId());
            toDestroy.setTimeStamp(plan.getTimeStamp());
            toDestroy.setCarrierName(plan.getCarrierName());
            toDestroy.setIsValid(plan.getIsValid());
            toDestroy.setCarrierLogo(plan.getCarrierLogo());
            toDestroy.setDeviceCount(plan.getDeviceCount());
            success = cache.removePlan(toDestroy);
        }

        return (success) ? toDestroy : null;
    }

    /**
     * Reconciles stored plans with the wanted ids and modifies the plans list in place. Example:
     * stored A and B (neither is my-plan) with plans [B, C]: A is passed to updatePlan and
     * myPlanRemoved becomes true; the stored ids are then dropped, so only [C] is fetched.
     */
    @Override
    public final void refreshItems(List<String> plans, BooleanCallback callback) {
        StoreFacade store = this.getStoreFacade();
        List<AvailablePlan> plansFound = store.getAllPlans();
        boolean myPlanRemoved = false;

        // With nothing stored, a my-plan entry of order 1 is built, populated and passed to
        // removePlan, and every requested id is fetched.
        if (plansFound == null || plansFound.isEmpty()) {
            AvailablePlan myPlan = PlanRecommenderController.createMyPlan();
            myPlan.setOrder(1);
            planUpdater.populateMyPlan(myPlan);

            getStoreFacade().removePlan(myPlan);

        } else {
            Map<String, AvailablePlan> existingPlans = new HashMap<String, AvailablePlan>();
            for (AvailablePlan plan : plansFound) {
                // My-plan entries are left out of the map, so they are never passed to updatePlan
                // or filtered from the fetch list.
                if (!plan.getIsMyPlan()) {
                    existingPlans.put(plan.getPlanId(), plan);
                }
            }

            List<String> removed = new ArrayList<String>();
            removed.addAll(existingPlans.keySet());
            removed.removeAll(plans);

            for (String s : removed) {
                AvailablePlan remove = existingPlans.get(s);
                store.updatePlan(remove);
                myPlanRemoved = true;
            }

            removed.clear();
            removed.addAll(existingPlans.keySet());
            plans.removeAll(removed);
        }

        final PlanMatcherResponse response = new PlanMatcherResponse(PlanMatcherRequestTypeEnum.SendPlanDetailsRequest);

        // Make a batch call for details on the plans we need:
        if (plans.isEmpty()) {
            response.setServerResponseCode(ServerResponseCodeEnum.NotFound);
            response.setWasSuccessful(true);
            notifyCallback(callback, false);
            notifyResponse(response);

            if (myPlanRemoved) {
                PlanMatcherResponse retail = new PlanMatcherResponse(PlanMatcherRequestTypeEnum.UpdatePlanOrderRequest);
                retail.setServerResponseCode(ServerResponseCodeEnum.Unknown);
                retail.setWasSuccessful(planUpdater.reorderPlans());
                notifyResponse(retail);
            }
        } else {
            // Details are requested in batches of 100 ids, starting at index 0.
            requestPlanDetailsBatch(plans, 0, 100, response, callback);
        }
    }

    /**
     * Fetches one slice, then recurses from the response callback, so batches run strictly one
     * after another. Example: 250 ids give slices 0-100, 100-200 and 200-250; the next call starts
     * at 300 >= 250 and finishes with Ok. The first non-Ok code stops the chain and is reported
     * instead.
     */
    private void requestPlanDetailsBatch(final List<String> plans, final int start, final int batchSize,
            final PlanMatcherResponse response, final BooleanCallback callback) {

        int size = plans.size();

        if (start >= size) {
            finishPlanMatcherRequest(ServerResponseCodeEnum.Ok, response, callback);
            return;
        }

        int max = Math.min(start, size);
        int diff = Math.min(max + batchSize, size);
        List<String> inRange = plans.subList(max, diff);

        requestPlanDetails(inRange, new ServerResponseCallback() {
            @Override
            public final void onResponseCode(ServerResponseCodeEnum code) {
                if (code == ServerResponseCodeEnum.Ok) {
                    requestPlanDetailsBatch(plans, start + batchSize, batchSize, response, callback);
                } else {
                    finishPlanMatcherRequest(code, response, callback);
                }
            }
        });
    }

    private void finishPlanMatcherRequest(ServerResponseCodeEnum code, PlanMatcherResponse response,
            BooleanCallback callback) {

        // The response always goes out first. On Ok the BooleanCallback gets true, and a price
        // recalculation is then reported as an UpdatePlanPricesRequest with code Unknown; on any
        // other code the callback gets false.
        response.setServerResponseCode(code);
        response.setWasSuccessful(code == ServerResponseCodeEnum.Ok);
        notifyResponse(response);

        if (code == ServerResponseCodeEnum.Ok) {
            notifyCallback(callback, true);

            PlanMatcherResponse priceUpdate = new PlanMatcherResponse(PlanMatcherRequestTypeEnum.UpdatePlanPricesRequest);
            priceUpdate.setServerResponseCode(ServerResponseCodeEnum.Unknown);
            priceUpdate.setWasSuccessful(planUpdater.recalculatePlanPrices());
            notifyResponse(priceUpdate);
        } else {
            notifyCallback(callback, false);
        }
    }

    @Override
    public final void flush() {
        StoreFacade store = this.getStoreFacade();
        store.refresh();
    }

    /**
     * Also stores the result in the subscriber field as a side effect.
     */
    private MobileSubscriber getSubscriber() {
        MobileSubscriber result = networkContextMonitor.subscriber;
        subscriber = result;

        return result;
    }

    @Override
    public final PlanRecommenderController getServiceBridge() {
        return planUpdater;
    }

    /**
     * Forwards the given response to the registered callback.
     *
     * @param response
     *            the response message to respond with
     */
    public final void notifyResponse(PlanMatcherResponse response) {
        // Does nothing when no callback is registered; a RemoteException from the callback is
        // logged and swallowed, so the caller carries on.
        try {
            if (this.callback != null) {
                this.callback.onPlanMatcherResponse(response);
            }
        } catch (RemoteException e) {
            String message = "Error responding to PlansRequester [%s]";
            Logger.error(TAG, Logger.format(message, new Object[]{e.getMessage()}));
        }
    }

    private static void notifyCallback(BooleanCallback callback, boolean result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }

    /**
     * Zero means not loaded. If the store also holds zero, the current time is used and written
     * back, so later runs measure from the same start.
     */
    private long getLastUpdateCheckTime() {
        StoreFacade cache = this.getStoreFacade();

        if (this.lastUpdateCheckTime == 0) {
            this.lastUpdateCheckTime = cache.getLongValue("last_check_for_update_time", 0);
            if (this.lastUpdateCheckTime == 0) {
                this.lastUpdateCheckTime = System.currentTimeMillis();
                cache.getContextByKey("last_check_for_update_time", String.valueOf(this.lastUpdateCheckTime));
            }
        }

        return this.lastUpdateCheckTime;
    }

    private long getLastBiweeklyNotificationTime() {
        StoreFacade cache = this.getStoreFacade();

        if (this.lastBiweeklyNotificationTime == 0) {
            this.lastBiweeklyNotificationTime = cache.getLongValue("last_plan_matcher_biweekly_notification_time", 0);
            if (this.lastBiweeklyNotificationTime == 0) {
                this.lastBiweeklyNotificationTime = System.currentTimeMillis();
                cache.getContextByKey("last_plan_matcher_biweekly_notification_time",
                        String.valueOf(this.lastBiweeklyNotificationTime));
            }
        }

        return this.lastBiweeklyNotificationTime;
    }

    private void setLastBiweeklyNotificationTime(long lastBiweeklyNotificationTime) {
        StoreFacade cache = this.getStoreFacade();
        cache.getContextByKey("last_plan_matcher_biweekly_notification_time",
                String.valueOf(lastBiweeklyNotificationTime));
        this.lastBiweeklyNotificationTime = lastBiweeklyNotificationTime;
    }

    /**
     * Runs inline when already on the worker thread, otherwise posts to the scheduler; either way
     * the request bodies are built on the worker thread.
     */
    private void runOnWorkerThread(Runnable runnable) {
        if (Thread.currentThread() != workerThread) {
            this.getScheduler().post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Clears the controller's last check and price update times, recomputes its update interval
     * and zeroes lastPlanFetchTime. It is called on large clock jumps, time-zone changes and
     * subscriber changes.
     */
    public final void resetPlanMatcher() {
        this.planUpdater.setLastCheckTime(0);
        this.planUpdater.setLastPriceUpdateTime(0);
        this.planUpdater.refreshUpdateInterval();
        this.lastPlanFetchTime = 0;
    }

    /**
     * Compares the stored last known subscriber id with the current subscriber's hashed IMSI. A
     * null subscriber means no action. A different id, including none stored, resets plan state,
     * zeroes the stored usage averages, wipes stored plans and calculations, then runs an unforced
     * plan check.
     */
    private void checkSubscriberChange() {
        String lastRunSubscriber = this.settings.getStringValue("last_known_subscriber_id", null);
        MobileSubscriber newSubscriber = this.settings.getSubscriber();

        String.format(Locale.US, "Last known subscriber: %s, AvailablePlans subscriber: %s",
                lastRunSubscriber, (newSubscriber == null) ? "null" : newSubscriber.getHashedIMSI());

        if (newSubscriber != null &&
            !StringUtils.equals(lastRunSubscriber, newSubscriber.getHashedIMSI()))
        {
        	
        	// The subscriber id has changed! we need to reset the plan matcher state.
        	resetPlanMatcher();

        	this.settings.getContextByKey("average_data_usage", "0");
            this.settings.getContextByKey("average_voice_usage", "0");
            this.settings.getContextByKey("average_text_usage", "0");
            this.settings.wipeAllAvailablePlansAndCalculations();

            checkForNewPlans(false);
        }
    }

    @Override
    public final boolean isRunning() {

        // An inactive engine reports not running regardless of the stored flag.
        if (!super.getEngine().isActive()) {
            return false;
        }

        if (this.planRecommendationAvailable == null) {
            this.planRecommendationAvailable = settings.getBooleanValue("plan_recommendation_available", false);
        }

        return this.planRecommendationAvailable;
    }

    @Override
    public final void setEnabled(boolean enabled) {
        // The cached value and the stored string are updated together, so isRunning does not go
        // back to the store afterwards.
        this.planRecommendationAvailable = enabled;
        this.settings.getContextByKey("plan_recommendation_available", String.valueOf(enabled));
    }
}
