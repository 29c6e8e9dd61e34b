/*
 * Collects device attributes and drives check-in and usage-data reporting, running its work as
 * messages on a ThreadedComponent scheduler. onEngineReady registers the screen and network
 * observers, attaches to the persistent store, and creates the timers, metric tracker and bucket
 * selector; run2 removes them again. Hourly usage ticks, screen-on events, plan changes and
 * network changes become messages that processMessage2 turns into heartbeat, retention and metric
 * check-ins and delayed data reports. Report times and retry state are stored in the StoreFacade
 * as UTC timestamp strings read through getPersistedDate. sendReport builds headers and a server
 * URL cached in a static field, posts asynchronously, and the response callbacks update the retry
 * timing.
 */
package com.velnovel.android.da.service.engine.reporter;

import cz.msebera.android.httpclient.Header;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.j256.ormlite.stmt.QueryBuilder;
import com.velnovel.android.da.common.sdk.entities.AppVersion;
import com.velnovel.android.da.common.sdk.entities.CheckInReasonEnum;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.interfaces.IAlertRule;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.da.common.sdk.interfaces.ITriggeredAlert;
import com.velnovel.android.da.common.util.AppUtil;
import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringFormatUtil;
import com.velnovel.android.da.common.util.StringUtils;
import com.velnovel.android.da.service.engine.ThreadedComponent;
import com.velnovel.android.da.service.engine.control.Engine;
import com.velnovel.android.da.service.engine.control.RetryPolicy;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;
import com.velnovel.android.da.service.engine.debugdata.AppMarketClassifier;
import com.velnovel.android.da.service.engine.endpoints.ServerEndpoints;
import com.velnovel.android.da.service.engine.http.ServiceHttpClient;
import com.velnovel.android.da.service.engine.states.MonitorType;
import com.velnovel.android.da.service.engine.monitor.networkContext.NetworkContextListener;
import com.velnovel.android.da.service.engine.monitor.networkContext.NetworkContextMonitor;
import com.velnovel.android.da.service.engine.monitor.screenState.ScreenStateObserver;
import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreListener;
import com.velnovel.android.da.service.engine.persistentStore.entities.CheckInStatusEnum;
import com.velnovel.android.da.service.engine.persistentStore.entities.ReporterCheckIn;
import com.velnovel.android.da.service.engine.reporting.metrics.CheckInMetric;
import com.velnovel.android.da.service.engine.reporting.metrics.MetricCheckInTracker;
import com.velnovel.android.da.service.engine.reporting.report.Report;
import com.velnovel.android.da.service.engine.reporting.report.ReportAttribute;
import com.velnovel.android.da.service.engine.reporting.report.ReportFactory;
import com.velnovel.android.da.service.engine.reporting.report.ReportType;
import com.velnovel.android.da.service.engine.reporting.report.ServerResponse;
import com.velnovel.android.da.service.engine.timer.TimerManager;
import com.velnovel.android.da.service.engine.timer.TimerTask;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton reporter; of the PersistentStoreListener callbacks, only onPlanConfigChanged2 does
 * work, and it forwards the config to the scheduler.
 */
public class EngineContext extends ThreadedComponent implements PersistentStoreListener
{
    // Message codes handled by processMessage2
    private static final int MSG_CHECKIN_TICK        = 1;
    private static final int MSG_USAGE_TICK          = 2;
    private static final int MSG_HEARTBEAT_TICK      = 3;
    private static final int MSG_SCREEN_ON           = 4;
    private static final int MSG_PLAN_CONFIG_CHANGED = 5;
    private static final int MSG_RETENTION_TICK      = 6;

    /**
     * Durations in milliseconds; MILLIS_IN_HALF_DAY is also the bound below which
     * updateReportTiming keeps doubling the retry interval.
     */
    private static final long MILLIS_IN_SECOND      = 1000L;
    private static final long MILLIS_IN_HALF_MINUTE = 30000L;
    private static final long MILLIS_IN_HOUR        = 3600000L;
    private static final long MILLIS_IN_HALF_DAY    = 43200000L;
    private static final long MILLIS_IN_DAY         = 86400000L;

    /**
     * Tested in sendReport for a %d-style placeholder; without one, the host from ServerEndpoints
     * is used for the report URL instead.
     */
    private static final String SERVER_HOST = "reports.example";

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * object to another thread.
     */
    private static volatile EngineContext instance;

    /**
     * Static and filled on the first report send, then reused by every later send, so endpoint
     * settings and the bucket host are read only once per process.
     */
    private static String                serverUrl;
    /**
     * Created in onEngineReady and nulled in run2; it carries the lazily filled reportingBucket
     * and serverHost plus a store used for retention and bucket values.
     */
    private              BucketSelector  bucketSelector;
    /**
     * Cached by resolveMarketName so the market lookup runs at most once while the value is
     * non-null.
     */
    private              String          marketName;

    private MetricCheckInTracker     metricTracker;
    /**
     * One-shot timer started through scheduleCheckInTimer; its task posts MSG_CHECKIN_TICK.
     */
    private RetryPolicy checkInTimer;
    private TimerTask   checkInTask;
    /**
     * Periodic timer whose task posts MSG_USAGE_TICK every hour.
     */
    private RetryPolicy hourlyTimer;
    private TimerTask   usageTask;

    /**
     * Set on each usage tick; the screen-on handler compares against it to decide whether a
     * catch-up tick is due.
     */
    private long lastUpdateMillis;

    private EngineContext()
    {
    }

    /**
     * Double-checked locking: the unsynchronized null test keeps later calls cheap, and the second
     * test inside the lock stops two threads from both constructing.
     */
    public static EngineContext getInstance()
    {
        if (instance == null) {
            synchronized (EngineContext.class) {
                if (instance == null) {
                    instance = new EngineContext();
                }
            }
        }
        return instance;
    }

    @Override
    protected void processMessage2(Message msg)
    {
        // Calls the base handler first so ThreadedComponent's own message handling still runs
        // before this switch.
        super.processMessage2(msg);

        switch (msg.what) {
            // Posted by the one-shot check-in timer; false means the check-in report is backed up
            // only on test builds.
            case MSG_CHECKIN_TICK:
                //send check-in reports
                sendCheckInReport(false);
                break;

            case MSG_USAGE_TICK: {
                // Recorded before any work so a screen-on shortly after does not trigger a second
                // tick.
                lastUpdateMillis = System.currentTimeMillis();

                MetricCheckInTracker tracker = metricTracker;
                // Install age in milliseconds; at 28 or more days (for example 29 days after
                // install) INSTALLED_28D is sent once, and later ticks skip it because it is
                // marked sent.
                long sinceInstall = System.currentTimeMillis() - tracker.installTime;
                if (!tracker.isCheckInSent(CheckInMetric.INSTALLED_28D) && sinceInstall >= 28 * MILLIS_IN_DAY) {
                    tracker.sendCheckIn(CheckInMetric.INSTALLED_28D);
                }

                // A heartbeat check-in is due one day after the last one.
                Date now = IntervalDates.getUtcCalendar().getTime();
                // Falls back to now when no time is stored, so on a first run the heartbeat
                // becomes due one day later rather than immediately.
                Date lastDailyHeartbeat = getLastDailyHeartbeatTime();
                Date nextDailyHeartBeatDate = new Date(lastDailyHeartbeat.getTime() + MILLIS_IN_DAY);
                new StringBuilder("nextDailyHeartBeatDate: ").append(nextDailyHeartBeatDate).append(". Now: ").append(now);

                if (now.getTime() >= nextDailyHeartBeatDate.getTime()) {
                    // The new heartbeat time is stored before scheduling so the next due date
                    // moves forward a full day even if the check-in fails.
                    getEngine().getEngine().getContextByKey("last_daily_heartbeat_time", IntervalDates.formatUtcTimestamp(new Date()));
                    scheduleCheckIn(CheckInReasonEnum.Heartbeat, false);

                    //Complete the 28 day retention count if not already setup.
                    if (!getEngine().getEngine().getBooleanValue("day_28_check_in_complete", false)) {
                        // Null when no heartbeat row or no TosAccepted row exists, in which case
                        // the retention pass is skipped until a later day.
                        List<CheckInReasonEnum> retentionReasons = getRetentionReasons();

                        if (retentionReasons != null) {
                            StoreFacade store = bucketSelector.store;
                            // Accumulates one bit per retention reason, taken from
                            // AppUtil.getRetentionMaskForReason; only reasons for which
                            // removeCheckIn returns true add their bit.
                            long retentionMask = store.getLongValue("retention_bitmask", 0L);

                            for (CheckInReasonEnum checkInReason : retentionReasons) {
                                if ((getEngine().getEngine().removeCheckIn(checkInReason))) {
                                    // Setting day_28_check_in_complete makes the flag test above
                                    // fail from then on, ending the daily retention pass for good.
                                    if (checkInReason.equals(CheckInReasonEnum.Day28UserRetention)) {
                                        getEngine().getEngine().getContextByKey("day_28_check_in_complete", "true");
                                    }
                                    retentionMask |= AppUtil.getRetentionMaskForReason(checkInReason);
                                }
                            }

                            // Written once after the loop, so the stored mask holds the old bits
                            // OR'ed with every bit added in this pass.
                            store.getContextByKey("retention_bitmask", Long.toString(retentionMask));
                        }
                    }
                }

                // Determine if a send should be queued based on the retry interval.
                long nowMillis = System.currentTimeMillis();
                // Falls back to the last usage report time, which itself falls back to the current
                // hour start, so a fresh install yields a recent attempt time.
                long lastAttemptTime = getLastReportAttemptTime().getTime();
                long retryInterval = getNextReportRetryInterval();

                // Don't let the interval get out of whack.
                if (retryInterval <= 0 || retryInterval > MILLIS_IN_DAY)
                    retryInterval = MILLIS_IN_DAY;

                // Sends when the interval has elapsed or when the attempt time lies in the future
                // after a clock change; for example, an attempt at 10:00 with a stored interval of
                // two hours becomes eligible at 12:00, and with interval 0 (clamped to one day) at
                // 10:00 the next day.
                if (   (lastAttemptTime + retryInterval) <= nowMillis
                    || lastAttemptTime >  nowMillis ) {

                    // send data usage reports
                    long reportPadding = 0;
                    // Reads the raw stored interval again: a positive value means a retry is
                    // pending, so the send is spread randomly between one and ten minutes;
                    // otherwise it waits thirty seconds.
                    if (getNextReportRetryInterval() > 0)
                        reportPadding = AppUtil.randomInRange(60000, 600000);
                    else
                        reportPadding = MILLIS_IN_HALF_MINUTE;

                    getScheduler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Runs later on the same scheduler with a twelve-hour minimum span and
                            // no extra hour appended to the end time.
                            sendDataReports(MILLIS_IN_DAY / 2, false);
                        }
                    }, reportPadding);
                }

                break;
            }

            case MSG_HEARTBEAT_TICK:
                // Sends the check-in and data reports with checkPlanConfig true, which forces
                // backups and adds the current hour to the data range.
                sendHeartbeat();
                break;

            case MSG_SCREEN_ON: {
                // A negative elapsed time means the clock moved back; either that or an hour
                // without a usage tick makes a screen-on post one immediately.
                long elapsed = System.currentTimeMillis() - lastUpdateMillis;
                if (elapsed >= MILLIS_IN_HOUR || elapsed < 0) {
                    sendMessage2(MSG_USAGE_TICK, null);
                }
                break;
            }

            case MSG_PLAN_CONFIG_CHANGED: {
                // The object is the IPlanConfig passed to onPlanConfigChanged2.
                IPlanConfig planConfig = (IPlanConfig) msg.obj;
                MetricCheckInTracker tracker = metricTracker;

                // Plan metrics are considered only for configured plans that are not in Wifi mode.
                if (planConfig.getIsConfigured() && planConfig.getPlanModeType() != PlanModeTypeEnum.Wifi) {
                    long sinceInstall = System.currentTimeMillis() - tracker.installTime;
                    CheckInMetric metric24H;
                    CheckInMetric metric3D;

                    // Picks one metric pair: shared plans use the SP_CONFIG pair whether roaming
                    // or not, and unshared plans pick the roaming or plain pair by getIsRoaming.
                    if (!planConfig.getIsShared()) {
                        if (!planConfig.getIsRoaming()) {
                            metric24H = CheckInMetric.PLAN_24HOUR;
                            metric3D = CheckInMetric.PLAN_3D;
                        } else {
                            metric24H = CheckInMetric.ROAMING_PLAN_24HOUR;
                            metric3D = CheckInMetric.ROAMING_PLAN_3D;
                        }
                    } else {
                        metric24H = CheckInMetric.SP_CONFIG_24H;
                        metric3D = CheckInMetric.SP_CONFIG_3D;
                    }

                    boolean is24HCheckInSent = tracker.isCheckInSent(metric24H);
                    boolean is3DCheckInSent = tracker.isCheckInSent(metric3D);
                    new StringBuilder("Plan: ").append(planConfig);
                    new StringBuilder("metric24H: ").append(metric24H).append(". metric3D: ").append(metric3D);
                    new StringBuilder("is24HCheckInSent: ").append(is24HCheckInSent).append(". is3DCheckInSent: ").append(is3DCheckInSent);

                    // Within the first day after install: if neither metric is sent yet, the
                    // 24-hour one is sent; if only the 3-day one was sent, the 24-hour one is just
                    // marked sent so it is never sent late.
                    if (sinceInstall < MILLIS_IN_DAY) {
                        if (!is24HCheckInSent && !is3DCheckInSent) {
                            tracker.sendCheckIn(metric24H);
                        } else if (is3DCheckInSent && !is24HCheckInSent) {
                            tracker.markCheckInSent(metric24H);
                        }
                    }

                    // Re-read because the block above may have changed what is recorded as sent.
                    is24HCheckInSent = tracker.isCheckInSent(metric24H);
                    is3DCheckInSent = tracker.isCheckInSent(metric3D);

                    // Within the first three days the same rule applies the other way round, so at
                    // most one of each pair is actually sent and the other is marked.
                    if (sinceInstall < 3 * MILLIS_IN_DAY) {
                        if (!is24HCheckInSent && !is3DCheckInSent) {
                            tracker.sendCheckIn(metric3D);
                        } else if (is24HCheckInSent && !is3DCheckInSent) {
                            tracker.markCheckInSent(metric3D);
                        }
                    }

                    // SP_CONVERT is sent once, when the store holds the string "true" under
                    // plan_config_to_shared_plan.
                    if (!tracker.isCheckInSent(CheckInMetric.SP_CONVERT)
                            && tracker.engine.getStoreFacade().getStringValue("plan_config_to_shared_plan", "false").equals("true")) {
                        tracker.sendCheckIn(CheckInMetric.SP_CONVERT);
                    }
                }

                break;
            }

            case MSG_RETENTION_TICK: {
                MetricCheckInTracker tracker = metricTracker;
                long sinceInstall = System.currentTimeMillis() - tracker.installTime;
                // Only between day 3 and day 7 after install; for example 4 days qualifies, while
                // 2 days or exactly 7 days do not.
                if (!tracker.isCheckInSent(CheckInMetric.RETURNED_7D) && sinceInstall < 7 * MILLIS_IN_DAY
                        && sinceInstall >= 3 * MILLIS_IN_DAY) {
                    tracker.sendCheckIn(CheckInMetric.RETURNED_7D);
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Tears down what onEngineReady set up; after it checkInTask is null, so scheduleCheckInTimer
     * must not run until onEngineReady is called again.
     */
    @Override
    public void run2()
    {
        // stop timers
        stopAndWait();
        TimerManager.removeTimer(checkInTimer);
        checkInTimer = null;
        checkInTask = null;
        TimerManager.removeTimer(hourlyTimer);
        hourlyTimer = null;
        usageTask = null;

        bucketSelector = null;
        metricTracker = null;

        StoreFacade store = getEngine().getEngine();

        // Passing false unregisters the same observer objects that onEngineReady registered with
        // true.
        dispatchToMonitor(MonitorType.ScreenStateMonitor, screenObserver, false);
        dispatchToMonitor(MonitorType.NetworkContextMonitor, networkListener, false);

        // The store may be null, so detaching is guarded just as attaching is.
        if (store != null) {
            store.detachPersistentStore(this);
        }
    }

    /**
     * Setup order matters: tasks and timers first, then tracker and selector, then the hourly
     * timer start, since a usage tick dereferences both helpers.
     */
    @Override
    public void onEngineReady(Engine engine)
    {
        super.onEngineReady(engine);

        StoreFacade store = getEngine().getEngine();

        // Registers the screen and network observers, which post messages or schedule check-ins on
        // later events.
        dispatchToMonitor(MonitorType.ScreenStateMonitor, screenObserver, true);
        dispatchToMonitor(MonitorType.NetworkContextMonitor, networkListener, true);

        if (store != null) {
            store.attachPersistentStore(this);
        }

        // Each task posts its message code to this component's scheduler when its timer fires.
        checkInTask = new TimerTask(getScheduler(), MSG_CHECKIN_TICK);

        usageTask = new TimerTask(getScheduler(), MSG_USAGE_TICK);

        checkInTimer = TimerManager.createOneShotTimer(checkInTask);

        // Fires every hour, but its first run is set by the startTimer delay below.
        hourlyTimer = TimerManager.createPeriodicTimer(usageTask, MILLIS_IN_HOUR, MILLIS_IN_HOUR);

        metricTracker = new MetricCheckInTracker(this);
        bucketSelector = new BucketSelector(getEngine());

        // The first usage tick comes about one second after setup, so reporting catches up soon
        // after start.
        TimerManager.startTimer(hourlyTimer, MILLIS_IN_SECOND);

        // Reset stored check-ins to pending and schedule them, if there are any
        StoreFacade eng = getEngine().getEngine();
        // Check-ins stored before a restart are set back to Pending and saved, then the check-in
        // timer is started so they are sent again.
        List<ReporterCheckIn> pendingCheckIns = eng.getPendingCheckIns();
        if (pendingCheckIns != null && pendingCheckIns.size() > 0) {
            for (ReporterCheckIn pendingCheckIn : pendingCheckIns) {
                pendingCheckIn.status = CheckInStatusEnum.Pending;
                eng.saveCheckIn(pendingCheckIn);
            }
            scheduleCheckInTimer();
        }

        // Fetch the report times, for initial values.
        getLastDailyHeartbeatTime();
        getLastUsageReportTime();
        getLastReportAttemptTime();

        // Warms the marketName cache before the first report needs it.
        resolveMarketName();
    }

    @Override
    public void onStoreChanged(int what)
    {
    }

    @Override
    public void onReset()
    {

    }

    @Override
    public void onPlanConfigChanged2(IPlanConfig config)
    {
        // Handled on the scheduler thread as MSG_PLAN_CONFIG_CHANGED rather than on the caller's
        // thread.
        sendMessage2(MSG_PLAN_CONFIG_CHANGED, config);
    }

    @Override
    public void onAlertRuleChanged2(IAlertRule rule)
    {

    }

    @Override
    public void onTriggeredAlertChanged2(ITriggeredAlert alert)
    {

    }

    /**
     * Returns "" for attributes not in the switch; stored values fall back to "U/A" for GUID and
     * "0" for IMEI, device ID and MAC address.
     */
    public String getAttributeValue(ReportAttribute attribute)
    {
        String value = "";

        StoreFacade engine = getEngine().getEngine();

        switch (attribute) {

            case PROTOCOL:
                value = "1";
                break;

            case GUID:
                value = engine.getStringValue("guid", "U/A");
                break;

            case MDMVERSION:
                // Built freshly on each call; buildParameterizedUrl also writes the result to the
                // store each time.
                value = buildParameterizedUrl("7.5.2-MDM-1705011022");
                break;

            case BRANDEDVERSION:
                try {
                    // The app's own version name, or "U/A" when the package lookup fails or the
                    // name is empty.
                    PackageInfo pInfo = getEngine().getContext().getPackageManager().getPackageInfo(getEngine().getContext().getPackageName(), 0);
                    value = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                if (value == null || value.isEmpty()) {
                    value = "U/A";
                }
                break;

            case OSTYPEID:
                value = "2";
                break;

            case IMEI:
                value = engine.getStringValue("imei", "0");
                break;

            case DEVICEID:
                value = engine.getStringValue("androidid", "0");
                break;

            case MANUFACTURER:
                value = android.os.Build.MANUFACTURER;
                break;

            case MODEL:
                value = android.os.Build.MODEL;
                break;

            case SCREEN_SIZE:
                // Reports the diagonal in inches times 100, rounded to tenths of an inch, or "-1"
                // when there is no window manager or the reported dpi is below 1.
                WindowManager wm = (WindowManager) getEngine().getContext().getSystemService(Context.WINDOW_SERVICE);
                if (wm == null) {
                    value = "-1";
                    break;
                }

                DisplayMetrics dm = new DisplayMetrics();
                Display d = wm.getDefaultDisplay();

                boolean isSwitched = false;
                // At 90 or 270 degrees width and height swap, so they are switched back to pair
                // each side with its own dpi.
                switch (d.getRotation()) {
                    case Surface.ROTATION_90:
                    case Surface.ROTATION_270:
                        isSwitched = true;
                        break;
                }

                //get the physical pixels
                d.getMetrics(dm);

                if (dm.xdpi < 1f || dm.ydpi < 1f) { //less than 1 dpi is just not possible
                    value = "-1";
                    break;
                }

                // Example: 1080 by 1920 pixels at 480 dpi gives 2.25 and 4 inches, squares 5.0625
                // and 16, root about 4.589, times 10 is 45.89, rounded 46, giving "460".
                double x = isSwitched ? dm.heightPixels : dm.widthPixels;
                double y = isSwitched ? dm.widthPixels : dm.heightPixels;

                x = x / dm.xdpi;
                x = Math.pow(x, 2);

                y = y / dm.ydpi;
                y = Math.pow(y, 2);

                double dp = Math.sqrt(x + y) * 10.0;
                dp = Math.round(dp);
                // The cast binds to dp before the multiply, so the rounded tenths become an int
                // times 10.
                dp = (int) dp * 10;
                value = Integer.valueOf((int) dp).toString();
                break;

            case MAC_ADDR:
                value = engine.getStringValue("macaddress", "0");
                break;

            case HARDWAREID:
                // First eight characters of the stored IMEI; a short value such as the default "0"
                // is kept whole, and an empty value gives "".
                value = engine.getStringValue("imei", "0");
                if (value != null && value.isEmpty() == false) {
                    value = (value.length() > 8) ? value.substring(0, 8) : value;
                } else {
                    value = "";
                }
                break;

            case OSVERSION:
                value = AppUtil.getOsVersionString();
                break;

            default:
                break;
        }

        return value;
    }

    /**
     * With clearEntry true the result comes from removeCheckIn, otherwise from hasCheckIn; only a
     * true result starts the check-in timer.
     */
    public boolean scheduleCheckIn(CheckInReasonEnum reason, boolean clearEntry)
    {
        boolean checkInScheduled = false;

        checkInScheduled = clearEntry ? getEngine().getEngine().removeCheckIn(reason) : getEngine().getEngine().hasCheckIn(reason);

        if (checkInScheduled) {
            scheduleCheckInTimer();
            StringBuilder strBuild = new StringBuilder();
            strBuild.append("CheckIn was scheduled with reason: ");
            strBuild.append(reason.toString());
        }

        return checkInScheduled;
    }

    /**
     * Tolerates a missing engine by returning false; otherwise schedules the timer only when a
     * pending check-in exists for the reason.
     */
    public boolean recordCheckIn(CheckInReasonEnum reason)
    {
        boolean checkInScheduled = false;
        if (getEngine() != null) {
            checkInScheduled = getEngine().getEngine().hasPendingCheckIn(reason);

            if (checkInScheduled) {
                scheduleCheckInTimer();
                StringBuilder strBuild = new StringBuilder();
                strBuild.append("CheckIn was scheduled with reason: ");
                strBuild.append(reason.toString());
            }
        }

        return checkInScheduled;
    }

    private void sendCheckInReport(boolean checkPlanConfig)
    {
        // Starts at the last stored check-in report time, or the current hour start when none is
        // stored, and ends now in UTC.
        Date start = getPersistedDate("last_checkin_report_time", IntervalDates.getCurrentHourStart());
        Date end = IntervalDates.getUtcCalendar().getTime();

        // Clamp a start time in the future to now.
        if (start == null)
            start = null;
        else if (start.after(end))
            start = end;

        // ReportFactory may return null, in which case nothing is sent for this tick.
        Report checkInReport = ReportFactory.create(ReportType.CheckIn, this, getEngine().getEngine(),
                start,
                end);

        if (checkInReport != null) {
            sendReport(checkInReport, checkPlanConfig);
        }
    }

    /**
     * Falls back to the start of the current hour, and that fallback is then stored by
     * getPersistedDate.
     */
    private Date getLastUsageReportTime()
    {
        Date now = IntervalDates.getCurrentHourStart();
        return getPersistedDate("last_usage_report_time", now);
    }

    /**
     * Measures whole days between the TOS acceptance check-in and the latest heartbeat and returns
     * every retention reason whose threshold that span meets.
     */
    private List<CheckInReasonEnum> getRetentionReasons()
    {
        List<ReporterCheckIn> tos = null;

        Date tosDate = null;
        long heartBeatDate = 0;

        try {
            QueryBuilder<ReporterCheckIn, ?> heartbeatQB = getEngine().getEngine().getPersistentStore().getReporterCheckInDao().queryBuilder();

            // Raw MAX over the heartbeat timestamps, read back as a millisecond long from the
            // first result column.
            heartbeatQB.selectRaw("MAX(timestamp)");
            heartbeatQB.where().eq("reason", CheckInReasonEnum.Heartbeat);
            String[] heartbeat = heartbeatQB.queryRaw().getFirstResult();

            if (heartbeat.length > 0)
            {
                heartBeatDate = Long.parseLong(heartbeat[0]);
            }

            // The builder is reset and reused for the TosAccepted rows, and the first row's
            // timestamp is taken.
            heartbeatQB.reset();
            heartbeatQB.where().eq("reason", CheckInReasonEnum.TosAccepted);

            tos = heartbeatQB.query();

            if (tos != null && !tos.isEmpty()) {
                tosDate = tos.get(0).timestamp;
            }
        } catch (SQLException e) {
            // Errors are logged and not rethrown; the values left unset make the method return
            // null below.
            Logger.errorWithException("Reporter", "Fetching heartbeat entries failed: ", e);
        } catch (Exception ex) {
            Logger.errorWithException("Reporter", "Fetching heartbeat entries failed: ", ex);
        }

        if (heartBeatDate <= 0 || tosDate == null) {
            return null;
        }

        Calendar tosCal = Calendar.getInstance();
        tosCal.setTime(tosDate);

        Calendar heartbeatCal = Calendar.getInstance();
        heartbeatCal.setTime(new Date(heartBeatDate));

        // Thresholds are cumulative; for example 15 days yields Day14, Day7 and Day1 retention,
        // and 30 days yields all four.
        int retentionDays = IntervalDates.daysBetween(tosCal, heartbeatCal);

        List<CheckInReasonEnum> checkInsToGenerate = new ArrayList<CheckInReasonEnum>();

        if (retentionDays >= 28) {
            checkInsToGenerate.add(CheckInReasonEnum.Day28UserRetention);
        }

        if (retentionDays >= 14) {
            checkInsToGenerate.add(CheckInReasonEnum.Day14UserRetention);
        }

        if (retentionDays >= 7) {
            checkInsToGenerate.add(CheckInReasonEnum.Day7UserRetention);
        }

        // Zero days, a same-day heartbeat, gives an empty list rather than null, so the caller
        // still writes the mask unchanged.
        if (retentionDays > 0) {
            checkInsToGenerate.add(CheckInReasonEnum.Day1UserRetention);
        }

        return checkInsToGenerate;
    }

    private Date getLastDailyHeartbeatTime()
    {
        // Falls back to now, which getPersistedDate then stores as the heartbeat time.
        return getPersistedDate("last_daily_heartbeat_time", new Date());
    }

    /**
     * Returns the stored UTC time for key, or the fallback when the stored text is missing,
     * unparseable or in the future; a non-null fallback is written back, while a null fallback is
     * returned without writing.
     */
    private Date getPersistedDate(String key, Date fallback)
    {
        StoreFacade engine = getEngine().getEngine();
        String texttime = engine.getStringValue(key, "");

        Date date = IntervalDates.parseUtcTimestamp(texttime);
        Date now = new Date();

        if (date == null || date.after(now)) {
            // date failed to parse or is in the future, use a default.
            date = fallback;

            // If there was a fallback, persist it.
            if (date != null)
                engine.getContextByKey(key, IntervalDates.formatUtcTimestamp(date));
        }

        return date;
    }

    private Date getLastReportAttemptTime()
    {
        // Chained fallbacks: the attempt time, else the last usage report time, else the current
        // hour start.
        return getPersistedDate("last_report_attempt_time", getLastUsageReportTime());
    }

    public StoreFacade getStoreFacade()
    {
        return getEngine().getEngine();
    }

    private boolean isNetworkConnected()
    {

        // Assumes the registry entry for NetworkContextMonitor is that monitor type; a different
        // type would fail the cast.
        NetworkContextMonitor networkContextMonitor = (NetworkContextMonitor) getEngine().getListenerRegistry(MonitorType.NetworkContextMonitor);
        return networkContextMonitor.isConnected();
    }

    /**
     * Builds and sends a usage report from the last report time to the stored or current end time,
     * shrinking the range on failure until it is shorter than minInterval.
     */
    final void sendDataReports(long minInterval, boolean checkPlanConfig)
    {
        StoreFacade engine = getEngine().getEngine();

        // Reports only when the service config says connected and the network monitor shows a
        // connection that is not mobile roaming.
        if (getEngine().getServiceConfig().isConnected()) {
            NetworkContextMonitor networkContextMonitor = (NetworkContextMonitor) getEngine().getListenerRegistry(MonitorType.NetworkContextMonitor);

            if (networkContextMonitor.isConnected() && !networkContextMonitor.isMobileRoaming()) {
                Date lastUsageReportTime = getLastUsageReportTime();
                // A retry end time set by updateReportTiming limits the range; when none is stored
                // or it does not parse, the current hour start is used.
                Date endReportTime = getPersistedDate("last_usage_report_end_time", null);

                if (endReportTime == null) {
                    endReportTime = IntervalDates.getCurrentHourStart();
                }

                // Correct outlyers, go back no more than 7 days.
                Date reportStart;
                // Example: if the last report time is ten days before the end, or after it, the
                // start is reset to seven days before the end, rounded down to the hour.
                if (lastUsageReportTime.after(endReportTime) || endReportTime.getTime() - lastUsageReportTime.getTime() > 7 * MILLIS_IN_DAY) {
                    reportStart = IntervalDates.getHourStart(new Date(endReportTime.getTime() - 7 * MILLIS_IN_DAY));
                } else {
                    reportStart = IntervalDates.getHourStart(lastUsageReportTime);
                }
                Date reportEnd = IntervalDates.getHourStart(endReportTime);

                // Add an hour to the end time so that usage collected within the last
                // hour is included in this run.
                if (checkPlanConfig) {
                    // With the hour appended, usage from the current hour is included in heartbeat
                    // reports.
                    reportEnd = new Date(reportEnd.getTime() + MILLIS_IN_HOUR);
                }

                // At least minInterval, so the loop runs once even when the range is shorter.
                long interval = reportEnd.getTime() - reportStart.getTime();
                interval = Math.max(minInterval, interval);

                // Attempt to create and send this report.
                Report usageReport = null;
                // Example with a 12-hour minimum and a 168-hour range: attempts at 168, 84, 42 and
                // 21 hours, then 10.5 is below 12 and the loop stops.
                while (usageReport == null && interval >= minInterval) {
                    try {
                        usageReport = ReportFactory.create(ReportType.DataReport, this, getEngine().getEngine(),
                                reportStart,
                                reportEnd);

                        if (usageReport != null)
                            sendReport(usageReport, checkPlanConfig);

                    } catch (Throwable ex) {
                        Logger.error("Reporter", "Failed to build report. Exception: " + ex.getMessage());
                        usageReport = null;
                    }

                    // On failure memory is reclaimed, the span halved, and the end pulled in to
                    // start plus the new span.
                    if (usageReport == null) {
                        System.gc();
                        interval /= 2; // Try half the interval,
                        reportEnd.setTime(Math.min(reportEnd.getTime(), reportStart.getTime() + interval));
                    }
                }

                // Did we fail to create a report?
                if (usageReport == null) {
                    // After every size fails, the stored report time moves forward by minInterval,
                    // so the next attempt starts past the span that could not be built.
                    engine.getContextByKey("last_usage_report_time", IntervalDates.formatUtcTimestamp(new Date(reportStart.getTime() + minInterval)));
                }
            }
        } //end if isReportingEnabled
    }

    /**
     * Runs a check-in report and an hour-extended data report, both marked for backup.
     */
    private void sendHeartbeat()
    {
        getEngine().getEngine().hasCheckIn(CheckInReasonEnum.Heartbeat);
        sendCheckInReport(true);
        sendDataReports(MILLIS_IN_HOUR, true);
    }

    /**
     * Helper method that formats the string that will be used as the value of the {@link ReportAttribute#MDMVERSION}.
     *
     * @return The formatted value of the {@link ReportAttribute#MDMVERSION}
     */
    private String buildParameterizedUrl(final String originalVersion)
    {
        // The version string is parsed as a URI so the product details can be appended to it as
        // query parameters.
        final Uri uriVersion = Uri.parse(originalVersion);
        final Uri.Builder builder = uriVersion.buildUpon();

        builder.appendQueryParameter("product_name", "Little Data Assistant");
        builder.appendQueryParameter("product_build_timestamp", "2017-05-01T08:33:18");
        builder.appendQueryParameter("product_flavor", "standalone");
        builder.appendQueryParameter("product_version", "7.5.2");
        // Brand is the package name; branded_version falls back to the product version when the
        // package lookup fails.
        builder.appendQueryParameter("brand_name", getContext().getPackageName());

        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            builder.appendQueryParameter("branded_version", pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            builder.appendQueryParameter("branded_version", "7.5.2");
        }

        builder.appendQueryParameter("platform", "android");
        builder.appendQueryParameter("is_preload", "0");
        // Uses the cached market name, so the first call may run the market lookup.
        builder.appendQueryParameter("market", resolveMarketName());
        builder.appendQueryParameter("distributor", "sampledistributor");

        // The built string is also stored under parametrized_version each time MDMVERSION is
        // requested.
        final Uri newVersion = builder.build();
        final String newVersionString = newVersion.toString();

        // Persist the parameterized version.
        getEngine().getEngine().getContextByKey("parametrized_version", newVersionString);

        return newVersionString;
    }

    private String resolveMarketName()
    {
        // Resolved only while the cache is null; an empty result becomes "N/A", so later calls
        // return the cached value.
        if (marketName == null) {

            marketName = "baidu";

            if (TextUtils.isEmpty(marketName)) {

                // read the market name
                final AppVersion app = new AppVersion();
                AppMarketClassifier.applyMarketType(getContext().getPackageManager(), getContext().getPackageName(), app);
                marketName = AppMarketClassifier.formatMarketLabel(app.getInstallerPackage(), app.getMarketType());
            }

            if (TextUtils.isEmpty(marketName)) {
                marketName = "N/A";
            }
        }

        return marketName;
    }


    /**
     * Helper method that builds the HTTP headers sent with each report.
     *
     * @return The Hashmap of all the required headers
     */
    private Map<String, String> buildRequestHeaders()
    {
        Map<String, String> headers = new HashMap<String, String>();

        headers.put(ServiceHttpClient.platformHeader, "android");
        headers.put(ServiceHttpClient.osVersionHeader, android.os.Build.VERSION.RELEASE);
        headers.put(ServiceHttpClient.containerPackageHeader, getContext().getPackageName());

        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            headers.put(ServiceHttpClient.containerVersionHeader, pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            headers.put(ServiceHttpClient.containerVersionHeader, "N/A");
        }

        headers.put(ServiceHttpClient.sdkVersionHeader, "7.5.2");

        NetworkContextMonitor networkContextMonitor = (NetworkContextMonitor) getEngine().getListenerRegistry(MonitorType.NetworkContextMonitor);
        // Country code comes from the network monitor, so the same cast assumption as
        // isNetworkConnected applies.
        headers.put(ServiceHttpClient.countryIsoHeader, networkContextMonitor.getCountryIso());

        String guid = getAttributeValue(ReportAttribute.GUID);

        // The reporting bucket is computed once from the GUID and persisted.
        BucketSelector selector = bucketSelector;
        // Later calls reuse the field and skip both the computation and the store write.
        if (selector.reportingBucket == null) {
            selector.reportingBucket = BucketSelector.getBucket(guid, 100);
            selector.store.getContextByKey("reporting_bucket", selector.reportingBucket.toString());
        }

        // The bucket header carries the integer form of the cached bucket.
        headers.put(ServiceHttpClient.bucketHeader, String.valueOf(selector.reportingBucket.intValue()));
        headers.put(ServiceHttpClient.guidHeader, guid);

        return headers;
    }

    /**
     * Does nothing when offline or when the report has no stream; the HTTP result arrives later
     * through the handler callbacks.
     */
    @SuppressLint("NewApi")
    private void sendReport(final Report report, boolean checkPlanConfig)
    {
        if (!isNetworkConnected()) {
            return;
        }

        InputStream inputStream = report.openStream();

        if (inputStream != null) {
            // set next interval
            if (report.getReportType() == ReportType.DataReport) {
                // A data report is first recorded as failed and its attempt time stored; only an
                // accepted response clears that retry state, so a crash or lost callback leaves a
                // retry pending.
                updateReportTiming(false);
                getEngine().getEngine().getContextByKey("last_report_attempt_time", IntervalDates.formatUtcTimestamp(new Date()));
            }

            // back up the report when forced or on test builds
            if (checkPlanConfig || AppUtil.isTestBuild(getContext())) {
                report.backup();
            }

            //get HTTP headers to send to the server
            Map<String, String> headers = buildRequestHeaders();

            Context ctx = getEngine().getContext();

            // Built once from the server_base_url settings; later reports reuse the static value.
            if (serverUrl == null) {

                // Scheme, host and port come from the server_base_url setting.
                ServerEndpoints.init(ctx);
                int port;
                // Default port follows the scheme, 443 for the HTTPS protocol and 80 otherwise,
                // and an explicit endpoint port overrides it.
                if (StringUtils.equals(ServerEndpoints.secureProtocol, ServerEndpoints.httpsProtocol)) {
                    port = 443;
                } else {
                    port = 80;
                }
                if (ServerEndpoints.port != -1) {
                    port = ServerEndpoints.port;
                }

                String guid = getAttributeValue(ReportAttribute.GUID);

                StringBuilder sb = new StringBuilder();

                sb.append(ServerEndpoints.secureProtocol).append("://");

                // A host with a number placeholder is filled in with the GUID's bucket.
                BucketSelector selector = this.bucketSelector;
                if (selector.serverHost == null) {
                    // A host holding a %d-style placeholder gets the GUID's bucket out of 10;
                    // otherwise the setting's host stands in for the fixed report host.
                    if (SERVER_HOST.matches("(.*)%(\\d*)d(.*)")) {
                        selector.serverHost = StringFormatUtil.format(SERVER_HOST, BucketSelector.getBucket(guid, 10));
                    } else {
                        selector.serverHost = ServerEndpoints.hostName;
                    }
                }

                sb.append(selector.serverHost).append(":").append(port).append("/").append(ServerEndpoints.xmlPostPath);

                serverUrl = sb.toString();
            }

            //post our stream through the XML service client
            ServiceHttpClient.postStream(ctx, serverUrl,
                    inputStream, report.getLength(), headers,
                    new com.loopj.android.http.AsyncHttpResponseHandler() {

                        // Marks the report in flight once the request starts.
                        @Override
                        public void onStart()
                        {
                            //mark as send in progress
                            report.markSending();
                        }

                        // Timing is reset only when the report itself accepts the response and it
                        // is a data report.
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                        {
                            try {
                                ServerResponse serverResponse = new ServerResponse(statusCode, responseBody);

                                if (report.onSuccess2(serverResponse)) {
                                    if (report.getReportType() == ReportType.DataReport) {
                                        updateReportTiming(true);
                                    }
                                }
                            } catch (UnsupportedEncodingException e) {
                                Logger.format("Unsupported encoding [%s]", e.getMessage());
                            }
                        }

                        // Failure leaves the retry state written before the send, so the next
                        // usage tick applies the longer interval.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
                        {
                            try {
                                ServerResponse serverResponse = new ServerResponse(statusCode, errorResponse);
                                report.onFailure2(serverResponse);
                            } catch (UnsupportedEncodingException ex) {
                                Logger.format("Unsupported encoding [%s]", ex.getMessage());
                            }
                        }

                        @Override
                        public void onRetry(int statusCode)
                        {
                        }

                    });
        }
    }

    /**
     * Stores the retry interval and the end time for the next usage report attempt.
     * Both are cleared after a successful report.
     */
    private void updateReportTiming(boolean success)
    {
        StoreFacade engine = getEngine().getEngine();
        String endTime = "";
        long nextInterval = 0;

        if (!success) {
            Date lastSendTime = getLastUsageReportTime();
            Date lastEndTime = getPersistedDate("last_usage_report_end_time", null);
            // Example: stored interval 0 becomes one hour, two hours becomes four, and twelve
            // hours or more is kept; the usage tick caps it at one day.
            long retry = getNextReportRetryInterval();

            // Next interval is based on the original retry interval.

            if (retry < MILLIS_IN_HOUR)
                nextInterval = MILLIS_IN_HOUR;
            else if (retry < MILLIS_IN_HALF_DAY)
                nextInterval = retry * 2;
            else
                nextInterval = retry;

            // The retry end time is half of the time between the last usage report time and the last end time.
            if (lastEndTime == null)
                lastEndTime = IntervalDates.getCurrentHourStart();

            // Retry end is halfway between the last report time and the last end, but at least one
            // hour; for example 00:00 and 10:00 give 05:00.
            long diff = lastEndTime.getTime() - lastSendTime.getTime();
            diff = Math.max(MILLIS_IN_HOUR, diff / 2);
            endTime = IntervalDates.formatUtcTimestamp(new Date(lastSendTime.getTime() + diff));
        }

        // On success these writes store "0" and "", which later read as no retry pending and no
        // stored end time.
        engine.getContextByKey("next_report_retry_interval", String.valueOf(nextInterval));
        engine.getContextByKey("last_usage_report_end_time", endTime);
    }

    private long getNextReportRetryInterval()
    {
        // Long.parseLong throws NumberFormatException if the stored text is not a number.
        return Long.parseLong(getEngine().getEngine().getStringValue("next_report_retry_interval", "0"));
    }

    private void scheduleCheckInTimer()
    {
        // Skips restarting a timer that is already scheduled; needs checkInTask from
        // onEngineReady.
        if (!checkInTask.scheduled) {
            TimerManager.startTimerAligned(checkInTimer, false);
        }
    }


    /**
     * Forwards screen-on to the scheduler, where a usage tick may be triggered; screen-off is
     * ignored.
     */
    private ScreenStateObserver screenObserver = new ScreenStateObserver() {

        @Override
        public void onScreenOn()
        {
            sendMessage2(MSG_SCREEN_ON, null);
        }

        @Override
        public void onScreenOff()
        {
        }
    };

    private NetworkContextListener networkListener = new NetworkContextListener() {

        @Override
        public void onSimChanged(boolean newSim)
        {
            // A new SIM and a changed SIM become different check-in reasons.
            CheckInReasonEnum reason = newSim ? CheckInReasonEnum.NewSim : CheckInReasonEnum.SimChange;
            scheduleCheckIn(reason, false);
        }

        @Override
        public void onContextChanged()
        {
            // When the network returns, the check-in timer starts so pending check-ins get another
            // chance to send.
            if (isNetworkConnected()) {
                scheduleCheckInTimer();
            }
        }

        @Override
        public void onTetherChanged()
        {
        }
    };
}
