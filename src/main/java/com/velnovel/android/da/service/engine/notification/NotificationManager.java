/*
 * Keeps the app's status-bar notifications and home-screen widgets in step with engine state. It
 * posts one-shot event notifications, one notification per triggered alert rule, an ongoing
 * usage-permission prompt, and a persistent foreground notification that draws usage bars. Engine
 * callbacks queue numbered messages, and processMessage2 handles them on the component's own
 * thread by calling cullStaleNotifications, updateWidgetUsageData, broadcastAllWidgets and
 * updatePersistentNotification in turn. A cached WidgetData is shared by the widget broadcasts and
 * the persistent notification: it is nulled to force a rebuild in getWidgetData and refreshed with
 * usage totals in updateWidgetUsageData. onEngineReady must run first, because it builds the
 * persistent Notification and fetches the store, alert manager and network monitor that most other
 * methods use.
 */
package com.velnovel.android.da.service.engine.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.velnovel.android.da.common.sdk.Intents;
import com.velnovel.android.da.common.sdk.entities.AppOpEnum;
import com.velnovel.android.da.common.sdk.entities.AppOperationStates;
import com.velnovel.android.da.common.sdk.entities.AvailablePlan;
import com.velnovel.android.da.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.da.common.sdk.entities.PersistentContext;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.RecommendedPlanFilter;
import com.velnovel.android.da.common.sdk.entities.SharedPlanGroup;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.da.common.sdk.entities.WidgetConfig;
import com.velnovel.android.da.common.sdk.entities.WidgetData;
import com.velnovel.android.da.common.sdk.entities.WidgetSeries;
import com.velnovel.android.da.common.sdk.interfaces.IAlertRule;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.da.common.sdk.interfaces.ITriggeredAlert;
import com.velnovel.android.da.common.util.AlertNotificationText;
import com.velnovel.android.da.common.util.AlertRuleNames;
import com.velnovel.android.da.common.util.AppOpsUtil;
import com.velnovel.android.da.common.util.CurrencySymbols;
import com.velnovel.android.da.common.util.DataRolloverUtil;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.PeriodBoundary;
import com.velnovel.android.da.common.util.ResourceUtils;
import com.velnovel.android.da.common.util.StringUtils;
import com.velnovel.android.da.common.util.UsageFormatter;
import com.velnovel.android.da.common.util.VersionUtil;
import com.velnovel.android.da.service.engine.ThreadedComponent;
import com.velnovel.android.da.service.engine.alarm.AlertManager;
import com.velnovel.android.da.service.engine.alarm.AlertRuleListener;
import com.velnovel.android.da.service.engine.control.Engine;
import com.velnovel.android.da.service.engine.control.Marker;
import com.velnovel.android.da.service.engine.control.SharedPlanConfigSource;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;
import com.velnovel.android.da.service.engine.states.EventType;
import com.velnovel.android.da.service.engine.states.MonitorType;
import com.velnovel.android.da.service.engine.monitor.networkContext.NetworkContextMonitor;
import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreListener;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Notification Engine.
 * <p/>
 * Handles notification and status indicator logic on behalf of the Engine
 */
public class NotificationManager extends ThreadedComponent implements
        Marker, AlertRuleListener, PersistentStoreListener
{

    // ---------------------------------------------------------------------------
    // PRIVATE CONSTANTS / VARIABLES
    // ---------------------------------------------------------------------------

    private static final long[] VIBRATE_PATTERN = new long[]{
            100, 80,
            120, 50,
            150, 50,
            350, 300
    };
    /**
     * Volatile, so a thread that skips the lock in getInstance still sees a fully constructed
     * object once the reference is non-null.
     */
    private volatile static NotificationManager instance = null;
    /**
     * Seven days in milliseconds, computed in int arithmetic: 7*24*60*60000 = 604,800,000, which
     * fits below Integer.MAX_VALUE before being widened to long.
     */
    public long weekDurationMillis = 7 * 24 * 60 * 60000;
    private AlertManager alertManager;
    private SharedPlanConfigSource engineContext;
    private NetworkContextMonitor networkMonitor;
    /**
     * Alerts seen on the previous cullStaleNotifications pass. Each pass compares this list with
     * the current one to decide which notifications to cancel and which to raise. It stays null
     * until the first pass.
     */
    private List<ITriggeredAlert> lastTriggeredAlerts;
    /**
     * Lazily built map from a plan-mode-plus-rule key to a notification id. Several rules share
     * one id, so a newer alert of the same kind replaces the older notification.
     */
    private Map<String, Integer> ruleNotificationIds;
    private NotificationManagerCompat notificationManagerCompat;
    private long lastWidgetUpdate = 0L;
    private Boolean enabled = true;
    private StoreFacade dataManager;
    private AudioManager audioManager;
    /**
     * The overage and alert states seen on the last persistent-notification refresh. Sound, lights
     * and vibration fire only when a state changes from false to true, not on every redraw.
     */
    private boolean overageNotified;
    private boolean alertsNotified;
    /**
     * The one persistent Notification, built in onEngineReady. It is handed to startForeground and
     * then changed in place and re-posted under id 100 by updatePersistentNotification.
     */
    private Notification notification;
    /**
     * Null means the flag has not been read from the store yet. The matching is... getter fills it
     * on first use, and run2 resets it to null so the next engine start reads it again.
     */
    public Boolean notifCheckBoxState;
    public Boolean statusIconEnabled;
    public Boolean roamCheckBoxState;
    public Boolean wifiCheckBoxState;
    /**
     * Cached data for the widgets and the persistent notification. Setting it to null makes the
     * next getWidgetData call rebuild the series from the current plan configs.
     */
    public WidgetData widgetData;

    // ---------------------------------------------------------------------------
    // PRIVATE CONSTRUCTOR
    // ---------------------------------------------------------------------------

    private NotificationManager() {
    }


    // ---------------------------------------------------------------------------
    // PUBLIC ACCESSORS / MUTATORS
    // ---------------------------------------------------------------------------

    public static NotificationManager getInstance() {
        // Double-Check Locking method of making a singleton
        if (instance == null) {
            synchronized (NotificationManager.class) {
                if (instance == null) {
                    instance = new NotificationManager();
                }
            }
        }
        return instance;
    }

    /**
     * Created on first use from the engine context, so it can only be called once an engine is
     * attached.
     */
    private NotificationManagerCompat getNotificationManager() {
        if (notificationManagerCompat == null) {
            notificationManagerCompat = NotificationManagerCompat.from(getEngine().getContext());
        }
        return notificationManagerCompat;
    }

    public final boolean isNotifCheckBoxState() {
        if (notifCheckBoxState == null) {
            // Read from the store with a default of 1, so the persistent notification is on unless
            // it was turned off.
            notifCheckBoxState = readFlagPref("notif_check_box_state", 1);
        }
        return (notifCheckBoxState == null) ? false : notifCheckBoxState.booleanValue();
    }

    public final boolean isStatusIconEnabled() {
        if (statusIconEnabled == null) {
            // The status icon defaults to shown (1).
            statusIconEnabled = readFlagPref("status_icon", 1);
        }
        return statusIconEnabled;
    }

    public final boolean isRoamCheckBoxState() {
        if (roamCheckBoxState == null) {
            // Roaming is the only series flag that defaults to off (0), so the roaming bar stays
            // hidden until it is enabled.
            roamCheckBoxState = readFlagPref("roam_check_box_state", 0);
        }
        return roamCheckBoxState;
    }

    public final boolean isWifiCheckBoxState() {
        if (wifiCheckBoxState == null) {
            // The Wi-Fi series defaults to visible (1).
            wifiCheckBoxState = readFlagPref("wifi_check_box_state", 1);
        }
        return wifiCheckBoxState;
    }

    // ---------------------------------------------------------------------------
    // COMPONENT
    // ---------------------------------------------------------------------------

    @Override
    public final void onEngineReady(Engine controller) {
        super.onEngineReady(controller);

        Context context = controller.getContext();

        // Template for the persistent notification. Tapping it opens the launcher activity with
        // request code 0, and its body is the custom layout from buildRemoteViews. Visibility -1
        // is the notification API's VISIBILITY_SECRET value, so nothing of it shows on a secure
        // lock screen.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(ResourceUtils.getResourceId(context, "ic_persistent_notification_default", "drawable"));
        builder.setTicker((CharSequence) null);
        builder.setContentIntent(buildLauncherIntent(context, null, 0));
        RemoteViews rv = buildRemoteViews();
        builder.setContent(rv);
        builder.setVisibility(-1);
        notification = builder.build();

        // These collaborators stay null until this point, so messages and public calls that use
        // them only work after onEngineReady.
        dataManager = controller.getEngine();
        alertManager = controller.getEventLog();
        engineContext = controller.getSharedPlanConfigSource();
        networkMonitor = (NetworkContextMonitor) controller.getListenerRegistry(MonitorType.NetworkContextMonitor);
        // Registers for alert-rule and store callbacks. run2 removes both, so each start has a
        // matching stop.
        alertManager.addListener(this);

        dataManager.attachPersistentStore(this);

        // Runs before any refresh is queued. On the first call notifCheckBoxState is still null,
        // so wasForeground is false, and stopForeground is never called when the flag is off.
        updateForegroundState();
        // Message 1 asks the component thread for a full refresh: rebuild the widget data,
        // broadcast to every widget and redraw the persistent notification.
        sendMessage2(1, null);
        updateUsagePermissionNotification();
    }

    @Override
    public final void run2() {
        // Stops the message thread first, so no queued message runs after the listeners are
        // removed and the flags below are cleared.
        stopAndWait();

        dataManager.detachPersistentStore(this);
        alertManager.removeListener(this);

        // Clearing the cached flags makes the next start reread them from the store. It also makes
        // updateForegroundState treat its next call as the first one.
        notifCheckBoxState = null;
        statusIconEnabled = null;
        roamCheckBoxState = null;
        wifiCheckBoxState = null;
        enabled = null;

        super.run2();
    }

    // ---------------------------------------------------------------------------
    // STATUS BAR NOTIFICATIONS
    // ---------------------------------------------------------------------------

    private Map<String, Integer> getRuleNotificationIds() {

        // Ids per plan mode: daily rules use -1 (Mobile), -3 (Roaming) and -501 (Wifi), and every
        // plan-level rule uses -2, -4 and -601. All plan alerts in one mode therefore share a
        // single slot, and a later one replaces the earlier one. These six ids are the values that
        // fireNotification's alert branch matches.
        if (ruleNotificationIds == null) {
            ruleNotificationIds = new HashMap<>();
            for (PlanModeTypeEnum planModeType : PlanModeTypeEnum.values()) {
                switch (planModeType) {
                    case Mobile:
                        putRuleNotificationId(planModeType, AlertRuleNames.LEGACY_RULE_DAILY, -1);
                        putRuleNotificationId(planModeType, AlertRuleNames.LEGACY_RULE_PLAN_LOWER, -2);
                        putRuleNotificationId(planModeType, AlertRuleNames.LEGACY_RULE_PLAN_UPPER, -2);
                        putRuleNotificationId(planModeType, AlertRuleNames.AUTOMATIC_RULE_DAILY, -1);
                        putRuleNotificationId(planModeType, AlertRuleNames.AUTOMATIC_RULE_PLAN, -2);
                        putRuleNotificationId(planModeType, AlertRuleNames.AUTOMATIC_RULE_PLAN_THRESHOLD, -2);
                        putRuleNotificationId(planModeType, AlertRuleNames.AUTOMATIC_RULE_PLAN_FORECAST, -2);
                        putRuleNotificationId(planModeType, AlertRuleNames.AUTOMATIC_RULE_PLAN_LOTS_OF_DATA, -2);
                        putRuleNotificationId(planModeType, AlertRuleNames.AUTOMATIC_RULE_PLAN_BILLING_CYCLE_SUMMARY, -2);
                        break;

                    case Roaming:
                        putRuleNotificationId(planModeType, AlertRuleNames.LEGACY_RULE_DAILY, -3);
                        putRuleNotificationId(planModeType, AlertRuleNames.LEGACY_RULE_PLAN_LOWER, -4);
                        putRuleNotificationId(planModeType, AlertRuleNames.LEGACY_RULE_PLAN_UPPER, -4);
                        putRuleNotificationId(planModeType, AlertRuleNames.AUTOMATIC_RULE_DAILY, -3);
                        putRuleNotificationId(planModeType, AlertRuleNames.AUTOMATIC_RULE_PLAN, -4);
                        putRuleNotificationId(planModeType, AlertRuleNames.AUTOMATIC_RULE_PLAN_THRESHOLD, -4);
                        putRuleNotificationId(planModeType, AlertRuleNames.AUTOMATIC_RULE_PLAN_FORECAST, -4);
                        putRuleNotificationId(planModeType, AlertRuleNames.AUTOMATIC_RULE_PLAN_LOTS_OF_DATA, -4);
                        putRuleNotificationId(planModeType, AlertRuleNames.AUTOMATIC_RULE_PLAN_BILLING_CYCLE_SUMMARY, -4);
                        break;

                    case Wifi:
                        putRuleNotificationId(planModeType, AlertRuleNames.LEGACY_RULE_DAILY, -501);
                        putRuleNotificationId(planModeType, AlertRuleNames.LEGACY_RULE_PLAN_LOWER, -601);
                        putRuleNotificationId(planModeType, AlertRuleNames.LEGACY_RULE_PLAN_UPPER, -601);
                        putRuleNotificationId(planModeType, AlertRuleNames.AUTOMATIC_RULE_DAILY, -501);
                        putRuleNotificationId(planModeType, AlertRuleNames.AUTOMATIC_RULE_PLAN, -601);
                        putRuleNotificationId(planModeType, AlertRuleNames.AUTOMATIC_RULE_PLAN_THRESHOLD, -601);
                        putRuleNotificationId(planModeType, AlertRuleNames.AUTOMATIC_RULE_PLAN_FORECAST, -601);
                        putRuleNotificationId(planModeType, AlertRuleNames.AUTOMATIC_RULE_PLAN_LOTS_OF_DATA, -601);
                        putRuleNotificationId(planModeType, AlertRuleNames.AUTOMATIC_RULE_PLAN_BILLING_CYCLE_SUMMARY, -601);
                        break;
                }
            }
        }

        return ruleNotificationIds;
    }

    private void putRuleNotificationId(PlanModeTypeEnum planModeType, AlertRuleNames rule, int notificationId) {

        // Only works after getRuleNotificationIds has created the map; before that the put is
        // skipped without any error.
        if (ruleNotificationIds != null) {
            ruleNotificationIds.put(AlertRuleNames.keyFor(planModeType, rule), notificationId);
        }
    }

    /**
     * The app has just been updated, so a "new version available" notification is obsolete.
     */
    public final void onAppUpdated() {
        // 13376 is the same id that raiseNotification uses for NewVersionAvailable, so this
        // removes exactly that notification.
        getNotificationManager().cancel(13376);
    }

    public final void raiseNotification(EventType notificationType) {

        Context applicationContext = getEngine().getContext().getApplicationContext();

        switch (notificationType) {
            // Operator and Survey are accepted but produce no notification here.
            case Operator:
            case Survey:
                break;

            case NewSim:
                // NewSim and SimChanged both post under id -100, so whichever arrives last
                // replaces the other.
                fireNotification(applicationContext,
                        -100,
                        ResourceUtils.getString(applicationContext, "Notification_NewSIMDetected"),
                        ResourceUtils.getString(applicationContext, "Notification_SIMUsageSaved"), null);
                break;

            case SimChanged:
                fireNotification(applicationContext,
                        -100,
                        ResourceUtils.getString(applicationContext, "Notification_ChangeSIM"),
                        ResourceUtils.getString(applicationContext, "Notification_SIMUsageSaved"), null);
                break;

            case NewVersionAvailable:
                fireNotification(applicationContext,
                        13376,
                        ResourceUtils.getString(applicationContext, "AboutScreen_ButtonTitle_NewVersionAvailable"),
                        ResourceUtils.getString(applicationContext, "NewVersionMDMAvailable"), null);
                break;

            case DeviceRemoved:
                fireNotification(applicationContext,
                        61001,
                        ResourceUtils.getString(applicationContext, "SharedPlan_DeviceRemovedAlert_Title"),
                        ResourceUtils.getString(applicationContext, "SharedPlan_Notification_DeviceRemoved_Message"), null);
                break;

            // plan matching
            case PlanMatcherReady:
                // Notifies only when at least one plan is returned. The count is shown in the text
                // only after the has_used_plan_matcher_event_sent flag is 1. For example, with 3
                // plans and the flag set to 1, the plural string for 3 is formatted with 3; with
                // the flag at 0, the generic message is used.
                List<AvailablePlan> availablePlans = dataManager.getFilteredPlans(false, null);
                String planMatcherF1NotificationMessage;
                String notificationTitle = ResourceUtils.getString(applicationContext, "PlanRecommender_Ready_Title");
                if (availablePlans.size() != 0) {
                    if (dataManager.getIntValue("has_used_plan_matcher_event_sent", 0) == 1) {
                        planMatcherF1NotificationMessage =
                                String.format(ResourceUtils.getPlurals(applicationContext, "PlanRecommender_Ready_Message_Plans",
                                        availablePlans.size()), availablePlans.size());
                    } else {
                        planMatcherF1NotificationMessage = ResourceUtils.getString(applicationContext, "PlanRecommender_Ready_Message_Generic");
                    }

                    // The explicit component sends the tap straight to the plan matcher screen
                    // instead of the default launcher activity that buildLauncherIntent would use.
                    Intent planMatcherF1IntentExtra = new Intent(Intent.ACTION_MAIN);
                    planMatcherF1IntentExtra.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    planMatcherF1IntentExtra.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    planMatcherF1IntentExtra.setComponent(new ComponentName(Intents.THIS_APP_PACKAGE,
                            "com.velnovel.android.da.client.common.activity.PlanMatcherActivity"));

                    fireNotification(applicationContext,
                            22,
                            notificationTitle,
                            planMatcherF1NotificationMessage,
                            planMatcherF1IntentExtra);
                }

                break;

            case PlanMatcherBiWeekly:
                firePlanRecommendation(applicationContext);
                break;

            default:
                // Any other event type, such as AcceptTos, is only logged here.
                Logger.error("NotificationManager", "We shouldn't be here! notificationType: " + notificationType);

                break;
        }
    }

    /**
     * Each id cancelled here matches the id used when the event was raised. PlanMatcherBiWeekly
     * cancels all four of 30–33 because firePlanRecommendation picks one of them depending on
     * which branch it took.
     */
    public final void cancelNotification(EventType notificationType) {

        switch (notificationType) {
            case Operator:
            case NewSim:
            case SimChanged:
            case Survey:
            case NewVersionAvailable:
                // cancelling is not supported for these types
                new StringBuilder("Cancel not supported. notificationType: ").append(notificationType);
                break;

            case DeviceRemoved:
                // 61001 is the id DeviceRemoved posts under in raiseNotification.
                getNotificationManager().cancel(61001);
                break;

            // plan matching
            case PlanMatcherReady:
                getNotificationManager().cancel(22);
                break;

            case PlanMatcherBiWeekly:
                getNotificationManager().cancel(30);
                getNotificationManager().cancel(31);
                getNotificationManager().cancel(32);
                getNotificationManager().cancel(33);

                break;

            case AcceptTos:
                getNotificationManager().cancel(1002);
                break;

            default:
                Logger.error("NotificationManager", "We shouldn't be here! notificationType: " + notificationType);
                break;
        }
    }

    private void fireNotification(Context context, int notificationId, String title, String txt, Intent launcherIntent) {

        // The whole method does nothing while the alert manager reports notifications as disabled.
        // Any exception while building or posting is caught and logged, so a failed resource
        // lookup never reaches the caller.
        boolean isEnabled = alertManager.notificationsEnabled();

        try {
            if (isEnabled) {
                Logger.format("<--> fireNotification(%d,%s,%s)", notificationId, title, txt);

                PendingIntent notificationContentIntent;

                // build notification
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                // Common settings come first, and the switch on the id below may override the
                // icon, colour and style.
                builder.setSmallIcon(ResourceUtils.getResourceId(context, "ic_persistent_notification_default", "mipmap"));
                builder.setWhen(System.currentTimeMillis());
                builder.setVibrate(VIBRATE_PATTERN);
                builder.setAutoCancel(true);
                builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);
                // setDefaults with DEFAULT_LIGHTS also sets FLAG_SHOW_LIGHTS.
                builder.setVisibility(1);
                // Priority 2 is PRIORITY_MAX, and the visibility 1 set just above is
                // VISIBILITY_PUBLIC, so these notifications show in full on the lock screen.
                builder.setPriority(2);
                builder.setTicker(title);

                // The id chooses the look and the tap target. The six alert-rule ids get the alarm
                // icon and the alert colour, 22 and 30–33 are plan-matcher notices with expandable
                // text, and 61001 is the device-removed notice. 13376 opens an install link
                // instead of the app, and any other id gets only the common settings.
                switch (notificationId) {
                    case -1:
                    case -3:
                    case -501:
                    case -2:
                    case -4:
                    case -601:
                        builder.setLargeIcon(ResourceUtils.getBitmap(context, "ic_launcher", "mipmap"));
                        builder.setSmallIcon(ResourceUtils.getResourceId(context, "ic_alarm", "drawable"));
                        builder.setColor(ResourceUtils.getColor(context, "alert"));
                        // The notification id is used as the PendingIntent request code. Without
                        // it, two notifications with otherwise equal intents would share one
                        // PendingIntent, and FLAG_UPDATE_CURRENT would overwrite the first one's
                        // extras.
                        notificationContentIntent = buildLauncherIntent(context, launcherIntent, notificationId);
                        break;

                    case 1002:
                        builder.setAutoCancel(true);
                        builder.setSmallIcon(ResourceUtils.getResourceId(context, "astro_logo_notification", "drawable"));
                        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(txt));
                        notificationContentIntent = buildLauncherIntent(context, launcherIntent, notificationId);
                        break;

                    case 22:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                        builder.setSmallIcon(ResourceUtils.getResourceId(context, "ic_notification_logo", "drawable"));
                        builder.setColor(ResourceUtils.getColor(context, "persistent_notification_logo_background"));
                        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(txt));
                        notificationContentIntent = buildLauncherIntent(context, launcherIntent, notificationId);
                        break;

                    case 61001:
                        builder.setLargeIcon(ResourceUtils.getBitmap(context, "ic_launcher", "mipmap"));
                        builder.setSmallIcon(ResourceUtils.getResourceId(context, "ic_notif_under", "drawable"));
                        builder.setColor(ResourceUtils.getColor(context, "alert"));
                        notificationContentIntent = buildLauncherIntent(context, launcherIntent, notificationId);
                        break;

                    case 13376:
                        builder.setSmallIcon(ResourceUtils.getResourceId(context, "ic_persistent_notification_default", "drawable"));
                        builder.setColor(ResourceUtils.getColor(context, "persistent_notification_logo_background"));
                        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(txt));
                        // raiseNotification passes a null intent here, so the tap target comes
                        // from the stored install URI or, when none is stored, the store page.
                        notificationContentIntent = buildMdmPendingIntent(context, launcherIntent);
                        break;

                    default:
                        notificationContentIntent = buildLauncherIntent(context, launcherIntent, notificationId);
                        break;
                }

                builder.setContentTitle(title);
                builder.setContentText(txt);
                builder.setContentIntent(notificationContentIntent);

                // Posting under an id that is already shown replaces that notification rather than
                // adding a second one.
                getNotificationManager().notify(notificationId, builder.build());
            }
        } catch (Exception e) {
            Logger.format("fireNotification(%s)", e.getMessage());
        }
    }

    private void firePlanRecommendation(Context context) {

        // The filter is stored as JSON. An empty string means no filter, and null is passed to
        // getFilteredPlans.
        String serializedFilter = dataManager.getStringValue("recommended_plan_filter", "");
        RecommendedPlanFilter recommendedPlanFilter =
                StringUtils.isNotEmpty(serializedFilter) ? new Gson().fromJson(serializedFilter, RecommendedPlanFilter.class) : null;

        List<AvailablePlan> availablePlans = dataManager.getFilteredPlans(true, recommendedPlanFilter);

        // At least two plans are needed. This also makes the get(1) in the no-cost branch below a
        // valid index.
        if (availablePlans != null && availablePlans.size() > 1) {
            // find current plan info and number of plans ranked ahead of it
            int currentPlanOrder = 0;
            // If no plan is flagged as the user's own, order and price stay 0, so the no-cost
            // branch is taken once the plan matcher has been used.
            int cheaperPlans = 0;
            float currentPlanPrice = 0, bestPlanPrice;

            for (AvailablePlan availablePlan : availablePlans) {
                if (availablePlan.getIsMyPlan()) {
                    currentPlanOrder = availablePlan.getOrder();
                    currentPlanPrice = availablePlan.getCost();
                    break;
                }
            }

            // Counts plans ranked ahead of the user's plan by order. For example, if the user's
            // plan has order 3 and the others have orders 1, 2 and 4, cheaperPlans is 2.
            for (AvailablePlan availablePlan : availablePlans) {
                if (!availablePlan.getIsMyPlan() && availablePlan.getOrder() < currentPlanOrder) {
                    cheaperPlans += 1;
                }
            }
            String planMatcherF1NotificationMessage, notificationTitle;

            int biWeeklyNotificationScreen;

            // The branches are checked in this order. If the plan matcher was never used, the
            // generic text goes to screen 33. Otherwise, a zero current price gives the no-cost
            // text (32), plans ranked ahead give the not-best text (31), and the remaining case
            // gives the best-plan text (30).
            if (dataManager.getIntValue("has_used_plan_matcher_event_sent", 0) == 0) {
                notificationTitle = ResourceUtils.getString(context, "PlanRecommender_Ready_Title");
                planMatcherF1NotificationMessage = ResourceUtils.getString(context, "PlanRecommender_Ready_Message_Generic");
                biWeeklyNotificationScreen = 33;

            } else if (currentPlanPrice == 0)
            {
                // Takes the cost of the second entry in the returned list. A cost of 12.5 becomes
                // the currency symbol followed by "12.50"; the number is formatted in the default
                // locale, so the decimal separator follows the device setting.
                bestPlanPrice = availablePlans.get(1).getCost();
                Currency planCurrency = getPlanCurrency(context);

                String strPrice = CurrencySymbols.getSymbol(planCurrency) + String.format(Locale.getDefault(), "%.2f", bestPlanPrice);
                notificationTitle = ResourceUtils.getString(context, "PlanRecommender_BiWeekly_NoCost_Title");
                planMatcherF1NotificationMessage = String.format(ResourceUtils.getString(context,
                        "PlanRecommender_BiWeekly_NoCost_Message"), strPrice);
                biWeeklyNotificationScreen = 32;

            } else if (cheaperPlans > 0) {
                // The same count picks the plural form and fills the placeholder, in both the
                // title and the message.
                notificationTitle = String.format(ResourceUtils.getPlurals(context,
                        "PlanRecommender_BiWeekly_NotBest_Title", cheaperPlans), cheaperPlans);
                planMatcherF1NotificationMessage = String.format(ResourceUtils.getPlurals(context,
                        "PlanRecommender_BiWeekly_NotBest_Message", cheaperPlans), cheaperPlans);
                biWeeklyNotificationScreen = 31;

            } else {
                // The count is the number of other plans: with 5 plans in the list, the plural
                // string for 4 is formatted with 4.
                notificationTitle = ResourceUtils.getString(context, "PlanRecommender_BiWeekly_Best_Title");
                planMatcherF1NotificationMessage =
                        String.format(ResourceUtils.getPlurals(context, "PlanRecommender_BiWeekly_Best_Message",
                                availablePlans.size() - 1), availablePlans.size() - 1);
                biWeeklyNotificationScreen = 30;
            }

            // Same target as the PlanMatcherReady notification, so every bi-weekly variant opens
            // the plan matcher screen.
            Intent planMatcherF3IntentExtra = new Intent(Intent.ACTION_MAIN);
            planMatcherF3IntentExtra.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            planMatcherF3IntentExtra.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            planMatcherF3IntentExtra.setComponent(new ComponentName(Intents.THIS_APP_PACKAGE,
                    "com.velnovel.android.da.client.common.activity.PlanMatcherActivity"));

            fireNotification(context,
                    biWeeklyNotificationScreen,
                    notificationTitle,
                    planMatcherF1NotificationMessage,
                    planMatcherF3IntentExtra);
        }
    }

    public final void updateUsagePermissionNotification() {
        Context context = getEngine().getContext().getApplicationContext();
        AppOperationStates appOperationStates = AppOpsUtil.getAppOpStates(getEngine().getContext());
        // The prompt shows only while usage-stats access is not granted and the accepted terms
        // version passes VersionUtil.isSupportedVersion. On top of that, one of two conditions
        // must hold: app ops are reliable and the usage-access settings screen exists, or the
        // suppression flag read from the store is false. Because the terms check appears in both
        // alternatives, an unsupported or empty terms value always hides the prompt.
        String termsAccepted = dataManager.getStringValue("terms_of_use_accepted", "");

        // show the notification only while usage stats access is not granted
        boolean showNotification =
                !appOperationStates.getOpState(AppOpEnum.GetUsageStats).equals(AppOperationStates.Mode.Granted)
                        &&
                        ((AppOpsUtil.isAppOpsReliable(context) && VersionUtil.isSupportedVersion(termsAccepted) && !AppOpsUtil.isUsageAccessSettingsMissing(context.getPackageManager()))
                                ||
                                (!dataManager.getBooleanValue("leanplum_suppress_usage_permission_dialogs", false) && VersionUtil.isSupportedVersion(termsAccepted)));

        if (showNotification) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(ResourceUtils.getResourceId(context, "ic_persistent_notification_alert", "drawable"));
            builder.setLargeIcon(ResourceUtils.getBitmap(context, "ic_launcher", "mipmap"));

            builder.setColor(ResourceUtils.getColor(context, "alert"));
            builder.setContentTitle(ResourceUtils.getString(context, "UsagePermissionPersistentNotifTitle"));
            builder.setContentText(ResourceUtils.getString(context, "UsagePermissionPersistentNotifBody"));
            builder.setOngoing(true);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(ResourceUtils.getString(context, "UsagePermissionPersistentNotifBody")));

            Intent learnMore = new Intent(Intent.ACTION_MAIN);
            learnMore.setComponent(new ComponentName(Intents.THIS_APP_PACKAGE,
                    "com.velnovel.android.da.client.common.activity.LauncherActivity"));
            learnMore.putExtra("usage_permission_popup", true);
            learnMore.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Request code 1 keeps this PendingIntent separate from the settings one, which uses
            // request code 0.
            PendingIntent learnMorePendingIntent =
                    PendingIntent.getActivity(context, 1, learnMore, PendingIntent.FLAG_UPDATE_CURRENT);


            // Falls back from usage-access settings to security settings, and then to the main
            // settings screen. Each step is kept only if some activity resolves it.
            Intent goToSettings = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
            if (goToSettings.resolveActivity(context.getPackageManager()) == null) {
                goToSettings.setAction("android.settings.SECURITY_SETTINGS");
                if (goToSettings.resolveActivity(context.getPackageManager()) == null) {
                    goToSettings.setAction("android.settings.SETTINGS");
                }
            }
            PendingIntent goToSettingsPendingIntent = PendingIntent.getActivity(context, 0, goToSettings, 0);

            builder.addAction(ResourceUtils.getResourceId(context, "ic_about", "drawable"),
                    ResourceUtils.getString(context, "UsagePermissionReadMore"), learnMorePendingIntent);

            builder.addAction(ResourceUtils.getResourceId(context, "ic_settings", "drawable"),
                    ResourceUtils.getString(context, "GoToSettings"), goToSettingsPendingIntent);

            builder.setContentIntent(learnMorePendingIntent);
            Notification notification = builder.build();
            // Id 666 is ongoing, so the user cannot swipe it away. The else branch cancels it,
            // which removes it on the first call after access is granted.
            getNotificationManager().notify(666, notification);
        } else {
            getNotificationManager().cancel(666);
        }
    }

    public final void updateForegroundState() {
        // Must be read before isNotifCheckBoxState, which fills the field. A non-null value means
        // the flag was already read, and that is taken to mean foreground may already have been
        // started.
        boolean wasForeground = notifCheckBoxState != null;
        // The engine context is cast to Service, so this only works when the engine runs inside a
        // Service.
        Service service = (Service) getEngine().getContext();
        if (isNotifCheckBoxState()) {
            // Uses the same id 100 as updatePersistentNotification, so later notify calls redraw
            // this foreground notification.
            service.startForeground(100, notification);
        } else if (wasForeground) {
            service.stopForeground(true);
        }
    }

    private boolean readFlagPref(String key, int defaultValue) {
        PersistentContext persistentContext = dataManager.getContext(key);
        // Uses the stored entry if there is one. Otherwise getContextByKey is called with the
        // default as a string, and its value is used. Only the value 1 counts as true: with no
        // entry for roam_check_box_state, the default "0" gives false.
        return ((persistentContext == null ? dataManager.getContextByKey(key, String.valueOf(defaultValue)) : persistentContext)
                .getValueAsInt() == 1);
    }

    public final void saveFlagPref(String key, boolean value) {
        // Stores "1" or "0", the only values readFlagPref compares against.
        dataManager.getContextByKey(key, value ? "1" : "0");
    }

    // ---------------------------------------------------------------------------
    // BUILDERS
    // ---------------------------------------------------------------------------

    private static PendingIntent buildLauncherIntent(Context context, Intent intent, int id) {
        // A null intent falls back to opening the launcher activity.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName(Intents.THIS_APP_PACKAGE,
                    "com.velnovel.android.da.client.common.activity.LauncherActivity"));
        }
        // FLAG_UPDATE_CURRENT lets a re-post with the same request code replace the extras of an
        // existing PendingIntent.
        return PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent buildMdmPendingIntent(Context context, Intent intent) {

        PendingIntent mdmPendingIntent = null;

        if (intent == null) {
            // The last stored install URI is opened with a view intent. An empty stored value
            // falls through to the store page.
            String latestInstallUri = dataManager.getStringValue("latest_mdm_install_uri", "");
            Uri uri = Uri.parse(latestInstallUri);
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        try {
            // No install link stored yet: an empty view intent opens nothing, so the store page
            // below is used.
            if (intent.getComponent() == null && TextUtils.isEmpty(intent.getDataString())) {
                throw new ActivityNotFoundException();
            }
            mdmPendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        } catch (ActivityNotFoundException e) {
            // The fallback opens this package's details page in the app store, built from the
            // running package name.
            mdmPendingIntent = PendingIntent.getActivity(context, 0,
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())),
                    0);
        }

        return mdmPendingIntent;
    }

    // ---------------------------------------------------------------------------
    // BINDINGS
    // ---------------------------------------------------------------------------

    private RemoteViews buildRemoteViews() {
        Context context = getEngine().getContext();
        // A new RemoteViews is built on each call, so no view state from an earlier redraw carries
        // over.
        return new RemoteViews(context.getPackageName(), ResourceUtils.getResourceId(context, "notification", "layout"));
    }


    // ---------------------------------------------------------------------------
    // DISPATCHES
    // ---------------------------------------------------------------------------

    @Override
    protected final void processMessage2(Message msg) {
        // Message codes: 4 culls alerts and then does the full refresh; 1, 2, 3 and 2004 do only
        // the full refresh; 5 and 2007 update the permission prompt; 6 culls and then queues 2005.
        // 2001, 2003 and 2005 update the prompt and refresh without dropping the cached widget
        // data.
        Logger.format("--> processMessage(%d)", msg.what);

        super.processMessage2(msg);

        switch (msg.what) {
            case 4:
                cullStaleNotifications();
                // falls through to refresh the widget data
            case 1:
            case 2:
            case 3:
            case 2004:

                // Drops the cache so getWidgetData re-reads plan configs and visibility flags.
                // This is how a plan change (message 2) or a rule change (message 3) reaches the
                // widgets.
                widgetData = null;
                updateWidgetUsageData();
                broadcastAllWidgets();
                updatePersistentNotification();
                break;

            case 5:
            case 2007:
                updateUsagePermissionNotification();
                break;

            case 6:
                cullStaleNotifications();
                // Queued rather than called directly, so the refresh runs as its own message after
                // this one finishes.
                sendMessage2(2005, null);
                break;

            case 2001:
            case 2003:
            case 2005:
                updateUsagePermissionNotification();
                updateWidgetUsageData();
                broadcastAllWidgets();
                updatePersistentNotification();
                break;

            default:
                Logger.error("NotificationManager", Logger.format("We shouldn't be here! Received unexpected message [%s] ", msg));
                break;
        }
    }

    private void cullStaleNotifications() {
        // Compares the previous alert list with the current one. Alerts that are gone have their
        // rule's notification cancelled, new alerts get one built and posted, and alerts on both
        // lists are left alone. The contains checks rely on the alerts' equals.
        List<ITriggeredAlert> currentUnacknowledgedAlerts = alertManager.getTriggeredAlerts();

        if (lastTriggeredAlerts == null) {
            lastTriggeredAlerts = new ArrayList<>();
        }

        for (ITriggeredAlert alert : lastTriggeredAlerts) {
            if (!currentUnacknowledgedAlerts.contains(alert)) {
                Logger.format("Culling notification for triggeredAlert [%d]", alert.getId());
                // The notification id is looked up by the alert rule's name in the map from
                // getRuleNotificationIds.
                getNotificationManager().cancel(getRuleNotificationIds().get(alert.getAlertRule().getRuleName()));
            }
        }

        for (ITriggeredAlert alert : currentUnacknowledgedAlerts) {
            if (!lastTriggeredAlerts.contains(alert)) {
                Logger.format("Raising notification for triggeredAlert [%d]", alert.getId());

                String message = null;
                long threshold = 0L;
                Context context = getEngine().getContext();

                IAlertRule rule = alert.getAlertRule();

                // Each rule kind picks its own message and threshold. Forecast uses the
                // description parsed as a number, and lots-of-data adds the plan's rollover bytes
                // to it. The billing summary uses the description's sign to choose the text and
                // its absolute value as the amount; other rules use a mode-specific exceeded
                // message and the rule's own byte threshold.
                switch (AlertRuleNames.parseRule(alert.getAlertRule().getRuleName())) {
                    case AUTOMATIC_RULE_PLAN_FORECAST:
                        message = alert.getAlertRule().getPlanConfig().getPlanModeType() == PlanModeTypeEnum.Mobile ?
                                ResourceUtils.getString(context, "AutoTriggeredNotification_Message_MobileForecastUsage") :
                                ResourceUtils.getString(context, "AutoTriggeredNotification_Message_RoamingForecastUsage");
                        try {
                            // If parsing fails, the threshold stays 0 and the notification is
                            // still posted.
                            threshold = Long.parseLong(alert.getDescription(), 10);
                        } catch (NumberFormatException e) {
                            Logger.error("NotificationManager", "Caught an exception when converting forecast usage. ex: " + e.getMessage());
                        }
                        break;

                    case AUTOMATIC_RULE_PLAN_LOTS_OF_DATA:
                        message = alert.getAlertRule().getPlanConfig().getPlanModeType() == PlanModeTypeEnum.Mobile ?
                                ResourceUtils.getString(context, "Notification_LotsOfDataLeft_Format") :
                                ResourceUtils.getString(context, "Notification_LotsOfDataLeft_Format");

                        try {
                            threshold = Long.parseLong(alert.getDescription(), 10) +
                                    DataRolloverUtil.getRolloverBytes(rule.getPlanConfig(), getEngine().getServiceConfig().getSyncService());
                        } catch (NumberFormatException e) {
                            Logger.error("NotificationManager", "Caught an exception when converting data usage left. ex: " + e.getMessage());
                        }
                        break;

                    case AUTOMATIC_RULE_PLAN_BILLING_CYCLE_SUMMARY:
                        long deltaFromPlanLimit = 0L;
                        try {
                            deltaFromPlanLimit = Long.parseLong(alert.getDescription(), 10);
                        } catch (NumberFormatException e) {
                            Logger.error("NotificationManager", "Caught an exception when converting data usage left. ex: " + e.getMessage());
                        }
                        message = alert.getAlertRule().getPlanConfig().getPlanModeType() == PlanModeTypeEnum.Mobile ?
                                deltaFromPlanLimit < 0 ? ResourceUtils.getString(context, "Notification_LastBillingCycleCompletedOverLimit_Format") :
                                        ResourceUtils.getString(context, "YouJustCompletedBillingCycle_Format") :
                                deltaFromPlanLimit < 0 ? ResourceUtils.getString(context, "Notification_LastBillingCycleCompletedOverLimit_Format") :
                                        ResourceUtils.getString(context, "YouJustCompletedBillingCycle_Format");
                        // For example, a description of "-52428800" picks the over-limit text and
                        // formats it with 52428800.
                        threshold = Math.abs(deltaFromPlanLimit);
                        break;

                    default:
                        switch (alert.getAlertRule().getPlanConfig().getPlanModeType()) {
                            case Mobile:
                                message = ResourceUtils.getString(context, "Notification_MobileUsageExceededAlert");
                                break;
                            case Roaming:
                                message = ResourceUtils.getString(context, "Notification_RoamingUsageExceededAlert");
                                break;
                            case Wifi:
                                message = ResourceUtils.getString(context, "Notification_WiFiUsageExceededAlert");
                                break;
                        }
                        threshold = alert.getAlertRule().getThresholdAsByteCount();
                        break;
                }

                // The message stays null only when the default branch meets a plan mode other than
                // the three handled there. In that case no notification is posted.
                if (message != null) {
                    int notificationId = getRuleNotificationIds().get(alert.getAlertRule().getRuleName());
                    String title = AlertNotificationText.getAlertTitle(context, alert);
                    String text = AlertNotificationText.formatAlertMessage(context, alert, message, threshold);

                    // set the intent
                    Intent notificationIntent = new Intent(Intent.ACTION_MAIN)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            .putExtra("alarm_intent", notificationId)
                            .setComponent(new ComponentName(Intents.THIS_APP_PACKAGE,
                                    "com.velnovel.android.da.client.common.activity.LauncherActivity"));

                    // The intent carries the notification id as the alarm_intent extra. Because
                    // fireNotification uses that id as the request code, each alert slot keeps its
                    // own extras.
                    fireNotification(context, notificationId, title, text, notificationIntent);
                }
            }
        }

        // Copies the list, so later changes to the alert manager's list cannot alter the next
        // comparison.
        lastTriggeredAlerts = new ArrayList<>(currentUnacknowledgedAlerts);
    }

    private WidgetData getWidgetData() {
        if (widgetData == null) {
            // A single timestamp is used for the whole rebuild, so the plan activity checks and
            // the series all refer to the same moment.
            Date now = new Date();
            widgetData = new WidgetData();
            widgetData.setTimestamp(now.getTime());
            widgetData.setIsMobileDataDisabled(!networkMonitor.isMobileDataEnabled());
            // Roaming is reported only when the monitor's stored roaming flag is exactly TRUE and
            // isRoaming also agrees. A null flag counts as false.
            widgetData.setCurrentlyRoaming(Boolean.TRUE.equals(networkMonitor.contextState.roaming) && networkMonitor.isRoaming());

            // When the wifi_alignment value is "mobile", Wi-Fi counts as aligned if any non-Wi-Fi
            // plan is active now. Once one is found, the other plans are not checked.
            boolean alignedToMobile = dataManager.getStringValue("wifi_alignment", "").equals("mobile");
            boolean wifiIsAlignedToPlan = false;

            for (IPlanConfig planConfig : dataManager.getPlanConfigs(getEngine().getSubscriber())) {
                PlanModeTypeEnum planModeType = planConfig.getPlanModeType();

                if (alignedToMobile && !wifiIsAlignedToPlan && planModeType != PlanModeTypeEnum.Wifi) {
                    wifiIsAlignedToPlan = planConfig.isActiveAtTime(now);
                }

                WidgetSeries series = widgetData.getSeries(planModeType);
                boolean isVisible = true;
                // Only Roaming and Wifi series follow the user's check-box flags; the Mobile
                // series is always visible.
                switch (planModeType) {
                    case Roaming:
                        isVisible = isRoamCheckBoxState();
                        break;
                    case Wifi:
                        isVisible = isWifiCheckBoxState();
                        break;
                }
                series.setIsVisible(isVisible);
                series.addPlanConfig(planConfig);
            }

            widgetData.setIsWifiAlignedToPlan(alignedToMobile && wifiIsAlignedToPlan);
            Logger.format("<--> getWidgetData(%s)", widgetData.toString());
        }

        return widgetData;
    }

    private void broadcastAllWidgets() {
        // The engine's widget list is cast to ArrayList because putParcelableArrayListExtra needs
        // that type.
        broadcastWidgetUpdate((ArrayList<WidgetConfig>) getEngine().getEngine().getAllWidgets());
    }

    /**
     * Sends one widget's config together with the shared widget data. An unknown id sends nothing.
     */
    public final void broadcastWidgetConfig(int widgetId) {
        ArrayList<WidgetConfig> widgets = new ArrayList<>();
        WidgetConfig widgetConfig = getEngine().getEngine().getWidgetById(widgetId);

        if (widgetConfig != null) {
            widgets.add(widgetConfig);
            broadcastWidgetUpdate(widgets);
        }
    }

    private void broadcastWidgetUpdate(ArrayList<WidgetConfig> widgets) {
        // With a null or empty list, no broadcast is sent and the widget data is not built.
        if (widgets != null && widgets.size() > 0) {
            Intent intent = new Intent("com.velnovel.android.da.WIDGET_UPDATE");
            intent.putExtra("widget_data", getWidgetData());
            intent.putParcelableArrayListExtra("widget_configs", widgets);
            getEngine().getContext().sendBroadcast(intent);
        }
    }

    public final void updatePersistentNotification() {

        // The whole redraw is skipped while the persistent notification is turned off.
        if (isNotifCheckBoxState()) {
            Context context = getEngine().getContext();

            // Icon precedence: overage beats unacknowledged alerts, which beat the icon being
            // disabled. Only the disabled case lowers the priority to minimum; the other cases
            // keep maximum.
            int iconResourceId = ResourceUtils.getResourceId(context, "ic_notif_under", "drawable");
            int iconPriority = Notification.PRIORITY_MAX;

            if (getWidgetData().getIsInOverage()) {
                iconResourceId = ResourceUtils.getResourceId(context, "ic_notif_over", "drawable");
            } else if (getWidgetData().getHasUnacknowledgedAlerts()) {
                iconResourceId = ResourceUtils.getResourceId(context, "ic_notif_threshold", "drawable");
            } else if (!isStatusIconEnabled()) {
                iconResourceId = ResourceUtils.getResourceId(context, "ic_notif_none", "drawable");
                iconPriority = Notification.PRIORITY_MIN;
            }

            if (!"ldaProduction".startsWith("lda")) {
                notification.icon = iconResourceId;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notification.priority = iconPriority;
            }

            // Sound, lights and vibration are reset on each redraw, so an alerting redraw is not
            // repeated on the next quiet refresh.
            notification.defaults = 0;      // preset just in case...
            notification.vibrate = null;

            // Alerts only on a change of state. For example, the first redraw in overage, with
            // overageNotified false, plays sound; the next redraw sees overageNotified true and
            // stays silent. Leaving overage clears the flag, so going over again alerts again.
            if ((getWidgetData().getIsInOverage() && !overageNotified) || (getWidgetData().getHasUnacknowledgedAlerts() && !alertsNotified)) {
                notification.defaults |= Notification.DEFAULT_LIGHTS;

                notification.defaults |= Notification.DEFAULT_SOUND;
                if (audioManager == null) {
                    audioManager = (AudioManager) getEngine().getContext().getSystemService(Context.AUDIO_SERVICE);
                }

                // Vibrates only when the ringer settings ask for vibration.
                if (audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER)) {
                    notification.vibrate = VIBRATE_PATTERN;
                }
            }

            // Recorded after the check above, so the next redraw compares against this one's
            // state.
            overageNotified = getWidgetData().getIsInOverage();
            alertsNotified = getWidgetData().getHasUnacknowledgedAlerts();

            // Update the remote view of the notification with the data
            RemoteViews rv = buildRemoteViews();
            Context ctx = getEngine().getContext();
            WidgetData data = getWidgetData();
            if (data == null) {
                throw new InvalidParameterException("data");
            }
            PlanModeTypeEnum mainPlanModeType = PlanModeTypeEnum.Mobile;
            // Each series uses its base plan's period boundaries at the cached timestamp, and its
            // plan mode picks which set of view ids in the layout to update.
            for (Map.Entry<PlanModeTypeEnum, WidgetSeries> e : data.getSeriesMap().entrySet()) {
                PlanModeTypeEnum planModeType = e.getKey();
                WidgetSeries series = e.getValue();
                long now = data.getTimestamp();
                Date dateNow = new Date(now);
                Date planStartDate = series.getBasePlanConfig().clampToPeriodBoundary(dateNow, PeriodBoundary.StartBoundary);
                Date planEndDate = series.getBasePlanConfig().clampToPeriodBoundary(dateNow, PeriodBoundary.EndBoundary);
                long totalUsage = series.getTotalUsage();
                long usageLimit = series.getUsageLimit();
                IPlanConfig planConfig = series.getBasePlanConfig();

                // set application logo
                int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, ctx.getResources().getDisplayMetrics());
                // 20 dp is converted to pixels for this screen, and the app logo is rendered in
                // white at that size.
                int imageLogoId = ResourceUtils.getResourceId(ctx, "mc_persisent_logo", "id");
                String applicationIcon = ResourceUtils.getString(ctx, "ic_app_logo");
                rv.setImageViewBitmap(imageLogoId, UsageFormatter.renderIcon(ctx, applicationIcon, px, Color.WHITE, 0, 0));

                String normalName;
                String barName;
                String unlimitedIconName;
                String labelName;
                String daysLeftName;
                String dataName;
                String warnName;
                String daysName;
                String iconName;
                String overageName;

                switch (planModeType) {
                    case Roaming:
                        normalName = "progress_bar_normal_roaming";
                        barName = "roam_bar";
                        unlimitedIconName = "icon_unlimited_roaming";
                        labelName = "roam_label";
                        daysLeftName = "roaming_text_days_left";
                        dataName = "roaming_text_data";
                        warnName = "progress_bar_warn_roaming";
                        daysName = "progress_bar_days_roaming";
                        iconName = "ic_widget_roaming";
                        overageName = "progress_bar_overage_roaming";
                        break;

                    case Wifi:
                        normalName = "progress_bar_normal_wifi";
                        barName = "wifi_bar";
                        unlimitedIconName = "icon_unlimited_wifi";
                        labelName = "wifi_label";
                        daysLeftName = "wifi_text_days_left";
                        dataName = "wifi_text_data";
                        warnName = "";
                        daysName = "";
                        iconName = "ic_widget_wifi";
                        overageName = "progress_bar_overage_wifi";
                        break;

                    default:
                        normalName = "progress_bar_normal_mobile";
                        barName = "home_bar";
                        unlimitedIconName = "icon_unlimited_mobile";
                        labelName = "home_label";
                        daysLeftName = "mobile_text_days_left";
                        dataName = "mobile_text_data";
                        warnName = "progress_bar_warn_mobile";
                        daysName = "progress_bar_days_mobile";
                        iconName = "ic_widget_mobile";
                        overageName = "progress_bar_overage_mobile";
                        break;
                }

                // The mode icon is rendered at 90 dp, converted to pixels in the same way.
                px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, ctx.getResources().getDisplayMetrics());
                rv.setImageViewBitmap(ResourceUtils.getResourceId(ctx, iconName, "id"), UsageFormatter.renderIcon(ctx,
                        ResourceUtils.getString(ctx, iconName), px, Color.WHITE, 0, 0));

                int barId = ResourceUtils.getResourceId(ctx, barName, "id");
                int labelId = ResourceUtils.getResourceId(ctx, labelName, "id");
                int unlimitedIconId = ResourceUtils.getResourceId(ctx, unlimitedIconName, "id");
                int normalId = ResourceUtils.getResourceId(ctx, normalName, "id");
                int overageId = ResourceUtils.getResourceId(ctx, overageName, "id");
                int warnId = ResourceUtils.getResourceId(ctx, warnName, "id");
                int daysId = ResourceUtils.getResourceId(ctx, daysName, "id");

                CharSequence usageText = UsageFormatter.usageSummary(ctx, totalUsage);
                rv.setTextViewText(ResourceUtils.getResourceId(ctx, dataName, "id"), usageText);
                int daysLeftId = ResourceUtils.getResourceId(ctx, daysLeftName, "id");

                // Bar states: Wifi only hides the unlimited icon here. An unconfigured plan shows
                // an empty normal bar, and an unlimited plan (limit -1) shows a full overage bar
                // with the infinity icon. A limited plan shows either an overage bar or a
                // comparison of usage against elapsed time.
                if (planConfig.getPlanModeType() == PlanModeTypeEnum.Wifi) {
                    rv.setViewVisibility(unlimitedIconId, View.GONE);
                } else if (!planConfig.getIsConfigured()) {
                    rv.setViewVisibility(labelId, View.VISIBLE);
                    rv.setViewVisibility(barId, View.VISIBLE);
                    rv.setViewVisibility(unlimitedIconId, View.GONE);
                    rv.setViewVisibility(normalId, View.VISIBLE);
                    rv.setViewVisibility(overageId, View.GONE);
                    rv.setViewVisibility(warnId, View.GONE);
                    rv.setViewVisibility(daysId, View.GONE);
                    rv.setProgressBar(normalId, 100, 0, false);
                } else if (usageLimit == -1L) {
                    rv.setViewVisibility(normalId, View.GONE);
                    rv.setViewVisibility(overageId, View.VISIBLE);
                    rv.setProgressBar(overageId, 100, 100, false);

                    px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, ctx.getResources().getDisplayMetrics());
                    rv.setImageViewBitmap(unlimitedIconId, UsageFormatter.renderIcon(ctx,
                            ResourceUtils.getString(ctx, "ic_infinite"), px, Color.WHITE, 0, 0));

                    rv.setViewVisibility(labelId, View.VISIBLE);
                    rv.setViewVisibility(barId, View.VISIBLE);
                    rv.setViewVisibility(unlimitedIconId, View.VISIBLE);
                } else {
                    if (totalUsage > usageLimit) {
                        rv.setViewVisibility(normalId, View.GONE);
                        rv.setViewVisibility(overageId, View.VISIBLE);

                        // Over the limit, the bar shows the limit's share of usage. For example, a
                        // 2 GB limit with 2.5 GB used gives 2/2.5*100 = 80.
                        rv.setProgressBar(overageId, 100, Math.round((float) usageLimit / totalUsage * 100), false);
                    } else {
                        rv.setViewVisibility(overageId, View.GONE);

                        // For example, 1.5 GB used of 3 GB gives 50%. On day 10 of a 30-day
                        // period, timePercent is about 33, so usage is ahead of time and the warn
                        // bar shows 50. With 25% used, the days bar shows 33 instead.
                        int usagePercent = Math.round((float) totalUsage / usageLimit * 100);

                        if (!PlanModeTypeEnum.Wifi.equals(planModeType)) {
                            long timeSincePlanStartDate = now - planStartDate.getTime();
                            long periodDuration = series.getBasePlanConfig().getPlanPeriodDuration();
                            int timePercent = UsageFormatter.percentOf(timeSincePlanStartDate, periodDuration);

                            if (usagePercent > timePercent) {
                                rv.setViewVisibility(daysId, View.GONE);
                                rv.setViewVisibility(warnId, View.VISIBLE);
                                rv.setViewVisibility(normalId, View.GONE);

                                rv.setProgressBar(warnId, 100, usagePercent, false);
                            } else {
                                rv.setViewVisibility(daysId, View.VISIBLE);
                                rv.setViewVisibility(warnId, View.GONE);
                                rv.setViewVisibility(normalId, View.VISIBLE);

                                rv.setProgressBar(daysId, 100, timePercent, false);
                            }
                        } else {
                            rv.setViewVisibility(normalId, View.VISIBLE);
                            rv.setViewVisibility(overageId, View.GONE);
                        }

                        // The normal bar's progress is set even when it is hidden, so it is
                        // already correct if a later redraw shows it.
                        rv.setProgressBar(normalId, 100, usagePercent, false);
                    }

                    rv.setViewVisibility(labelId, View.VISIBLE);
                    rv.setViewVisibility(barId, View.VISIBLE);
                    rv.setViewVisibility(unlimitedIconId, View.GONE);
                }

                if (planConfig.getIsConfigured()) {
                    // Before the period starts, the text counts down to the start and the first
                    // argument is true. Otherwise it counts down to the period's end.
                    CharSequence daysLeftText = UsageFormatter.timeLeftText(ctx,
                            dateNow.compareTo(planStartDate) < 0,
                            dateNow.compareTo(planStartDate) < 0 ? planStartDate.getTime() - dateNow.getTime() : planEndDate.getTime() - dateNow.getTime());
                    rv.setTextViewText(daysLeftId, daysLeftText);
                    rv.setViewVisibility(daysLeftId, View.VISIBLE);
                } else {
                    rv.setViewVisibility(daysLeftId, View.GONE);
                }

                // Roaming and Wifi visibility follows the series flag. This overrides the bar and
                // label settings made above and also sets the spacer views next to them.
                if (planConfig.getPlanModeType() == PlanModeTypeEnum.Roaming) {
                    int visibility = series.getIsVisible() ? View.VISIBLE : View.GONE;

                    barId = ResourceUtils.getResourceId(ctx, "roam_bar", "id");
                    int barSpaceId = ResourceUtils.getResourceId(ctx, "bar_space_roam_wifi", "id");
                    labelId = ResourceUtils.getResourceId(ctx, "roam_label", "id");
                    int textSpaceId = ResourceUtils.getResourceId(ctx, "text_space_roam_wifi", "id");

                    rv.setViewVisibility(barId, visibility);
                    rv.setViewVisibility(labelId, visibility);
                    rv.setViewVisibility(barSpaceId, visibility);
                    rv.setViewVisibility(textSpaceId, visibility);
                } else if (planConfig.getPlanModeType() == PlanModeTypeEnum.Wifi) {
                    int visibility = series.getIsVisible() ? View.VISIBLE : View.GONE;
                    barId = ResourceUtils.getResourceId(ctx, "wifi_bar", "id");
                    int barSpaceId = ResourceUtils.getResourceId(ctx, "bar_space_wifi", "id");
                    labelId = ResourceUtils.getResourceId(ctx, "wifi_label", "id");
                    int textSpaceId = ResourceUtils.getResourceId(ctx, "text_space_wifi", "id");

                    rv.setViewVisibility(barId, visibility);
                    rv.setViewVisibility(labelId, visibility);
                    rv.setViewVisibility(barSpaceId, visibility);
                    rv.setViewVisibility(textSpaceId, visibility);
                }
            }

            // Posted under id 100, the same id startForeground used, so the foreground
            // notification updates in place.
            notification.contentView = rv;
            getNotificationManager().notify(100, notification);
        }
    }

    /**
     * Each series adds up usage over all of its plan configs, each for its own current period.
     * Shared plans use group usage; other plans count only non-zero-rated data. Each plan's
     * adjustment at this time is added, and the plan's triggered alerts are collected along the
     * way.
     */
    public final void updateWidgetUsageData() {
        Date now = new Date();
        getWidgetData().setTimestamp(now.getTime());
        getWidgetData().setIsMobileDataDisabled(!networkMonitor.isMobileDataEnabled());
        getWidgetData().setCurrentlyRoaming(Boolean.TRUE.equals(networkMonitor.contextState.roaming) && networkMonitor.isRoaming());

        for (Map.Entry<PlanModeTypeEnum, WidgetSeries> e : getWidgetData().getSeriesMap().entrySet()) {
            WidgetSeries series = e.getValue();
            List<ITriggeredAlert> triggeredAlerts = new ArrayList<>();
            long usage = 0L;

            for (IPlanConfig planConfig : series.getPlanConfigs()) {
                Date planStartDate = planConfig.clampToPeriodBoundary(now, PeriodBoundary.StartBoundary);
                Date planEndDate = planConfig.clampToPeriodBoundary(now, PeriodBoundary.EndBoundary);

                if (planConfig.getIsShared()) {
                    SharedPlanGroup sharedPlanGroup = (SharedPlanGroup) planConfig.getGroup();
                    usage += dataManager.getSharedPlanUsage(planStartDate.getTime(), planEndDate.getTime(), sharedPlanGroup);
                } else {
                    usage += dataManager.sumUsage(planStartDate.getTime(), planEndDate.getTime(),
                            Arrays.asList((PlanConfig) planConfig), UsageFilterEnum.NonZeroRatedOnly, UsageCategoryEnum.Data);
                }

                usage += planConfig.getPlanAdjustmentValueAtTime(now);
                triggeredAlerts.addAll(getTriggeredAlertsFor(planConfig));
            }
            Logger.format("<--> updateWidgetUsageData(%s [%d]", e.getKey().name(), usage);

            // A negative total is clamped to zero. For example, 100 MB of usage with a -150 MB
            // adjustment is stored as 0.
            series.setTotalUsage(Math.max(0, usage));
            series.setTriggeredAlerts(triggeredAlerts);
            // Rollover is taken from the series' base plan config only, not from each config added
            // up above.
            series.setRolloverAdjustment(DataRolloverUtil.getRolloverBytes(series.getBasePlanConfig(), getEngine().getServiceConfig().getSyncService()));
        }
    }

    private List<ITriggeredAlert> getTriggeredAlertsFor(IPlanConfig planConfig) {
        List<ITriggeredAlert> triggeredAlerts = new ArrayList<>();

        // Alerts with no rule or no plan config are skipped. The rest are matched to the plan by
        // equals.
        for (ITriggeredAlert alert : alertManager.getTriggeredAlerts()) {
            IAlertRule rule = alert.getAlertRule();
            if (rule != null) {
                if (rule.getPlanConfig() != null) {
                    if (rule.getPlanConfig().equals(planConfig)) {
                        triggeredAlerts.add(alert);
                    }
                }
            }
        }

        return triggeredAlerts;
    }

    public final void setSeriesVisible(PlanModeTypeEnum planModeType, boolean isVisible) {
        // A mode with no series changes nothing and triggers no redraw.
        WidgetSeries series = getWidgetData().getSeries(planModeType);
        if (series != null) {
            series.setIsVisible(isVisible);
            updatePersistentNotification();
        }
    }

    private Currency getPlanCurrency(Context context) {
        Currency currency;

        try {
            // Currency is chosen in this order: the stored ISO code; otherwise the locale built
            // from the resource language code and the SIM's home-network country, or the last
            // known network country, which defaults to "US".
            String storedAvailablePlansCurrencyIso = dataManager.getStringValue("available_plan_currency_code", null);

            if (storedAvailablePlansCurrencyIso != null) {
                currency = Currency.getInstance(storedAvailablePlansCurrencyIso);
            } else {
                MobileSubscriber mobileSubscriber = dataManager.getSubscriberByImsi(getEngine().getServiceConfig().getAccountName());

                String currentSimCountry;

                if (mobileSubscriber != null && mobileSubscriber.getHomeNetwork() != null) {
                    currentSimCountry = mobileSubscriber.getHomeNetwork().getIsoCountryCode();
                } else {
                    currentSimCountry = dataManager.getStringValue("last_known_network_country_iso", "US");
                }

                Locale currentLocale = new Locale(ResourceUtils.getString(context, "iso639LanguageCode"), currentSimCountry);
                // For example, a country of "DE" gives EUR. A country code with no currency makes
                // Currency.getInstance throw IllegalArgumentException, which falls back to USD
                // below.
                currency = Currency.getInstance(currentLocale);
            }
        } catch (IllegalArgumentException illegalArgumentException) {
            Logger.warn("NotificationManager", "Currency unknown! Falling back to USD");
            currency = Currency.getInstance("USD");
        }

        return currency;
    }

    @Override
    public final void onRulesUpdated()
    {
        Logger.format("<--> onCurrentUnacknowledgedAlertsModified()");
        // Message 4 culls stale alert notifications, posts new ones, and then does the full widget
        // and notification refresh.
        sendMessage2(4, null);
    }

    @Override
    public final void onTriggeredAlertChanged2(ITriggeredAlert triggeredAlert) //Intentional silence
    {
    }

    @Override
    public final void onPlanConfigChanged2(IPlanConfig planConfig) {
        // Message 2 carries the changed plan config and is posted straight to the scheduler
        // instead of through sendMessage2. Its handler drops the cached widget data so the plan
        // list is rebuilt.
        getScheduler().sendMessage(getScheduler().obtainMessage(2, planConfig));
    }

    @Override
    public final void onAlertRuleChanged2(IAlertRule alertRule) {
        // Message 3 carries the changed rule and is handled as a full refresh with a rebuilt
        // widget cache.
        sendMessage2(3, alertRule);
    }


    @Override
    public final void onStoreChanged(int operation) //Intentional silence
    {
    }

    @Override
    public final void onReset() //Intentional silence
    {
    }
}
