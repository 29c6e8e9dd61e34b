/*
 * Runs the data engine as a long-lived Android service and exposes it to clients through a
 * synchronous or asynchronous binder, chosen by the category of the binding intent. onCreate
 * starts the shared ServiceEngine before creating the two binders, and onDestroy stops it and
 * drops every reference. The ServiceHost methods let the binders and engine read monitor state,
 * align wifi plans with the active mobile plan, and replace the database through a background
 * ImportDatabaseTask. Two hashtables guarded by the activeThreads monitor track per-appId work, so
 * a cancel can interrupt a running thread or, arriving early, block a request started within the
 * next few seconds.
 */
package com.velnovel.android.da.service;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import com.velnovel.android.da.common.EngineConfig;
import com.velnovel.android.da.common.sdk.ICallback;
import com.velnovel.android.da.common.sdk.ISyncService;
import com.velnovel.android.da.common.sdk.entities.ImportExportResponse;
import com.velnovel.android.da.common.sdk.entities.ImportExportResponseTypeEnum;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.enums.EngineConfigurationEnum;
import com.velnovel.android.da.common.util.AppUtil;
import com.velnovel.android.da.common.util.ErrorReporter;
import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.PeriodBoundary;
import com.velnovel.android.da.service.engine.ServiceEngine;
import com.velnovel.android.da.service.engine.sharedplan.SharedPlanManager;
import com.velnovel.android.da.service.engine.control.Engine;
import com.velnovel.android.da.service.engine.states.MigrationStatus;
import com.velnovel.android.da.service.engine.states.MonitorType;
import com.velnovel.android.da.service.engine.monitor.networkContext.NetworkContextMonitor;
import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreHelper;
import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreManager;
import com.velnovel.android.da.service.engine.persistentStore.legacy.LegacyImportHelper;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The DataAssistantService is a bound service that may be started from
 * a calling application. It hands out a synchronous or an asynchronous
 * binder depending on the category of the binding intent.
 */
public class DataAssistantService extends Service implements ServiceHost {

    /**
     * Set to the newest service object in onCreate and never cleared in this class.
     */
    private static DataAssistantService instance = null;

    /**
     * Static and atomic so isRunning can be read from any thread without holding the service; it
     * is true between engine start in onCreate and the start of onDestroy.
     */
    private static AtomicBoolean running = new AtomicBoolean(false);

    private ServiceEngine engine;
    private AsyncService asyncService;
    private SyncService syncService;
    private Context context;
    private String importPath;
    private ICallback callback;
    /**
     * Result of the last legacy-database check, read by ImportDatabaseTask to decide whether the
     * source file is copied.
     */
    private MigrationStatus importState;

    /**
     * Maps an appId to the thread currently working on it; this map's monitor also guards
     * lastRequestTimes.
     */
    private Hashtable<String, Thread> activeThreads;
    /**
     * Maps an appId to the time in ms of a cancel that arrived while no thread was registered for
     * it.
     */
    private Hashtable<String, Long> lastRequestTimes;

    @Override
    public void onCreate() {

        long totalStartTimeInMs = System.currentTimeMillis();


        // Runs before anything else so that failures during engine start-up can already be
        // reported.
        ErrorReporter.initAnalytics(this);

        // copy of the instance of this object
        instance = this;

        super.onCreate();
        context = this;

        activeThreads = new Hashtable<String, Thread>();
        lastRequestTimes = new Hashtable<String, Long>();

        long engineStartTime = System.currentTimeMillis();
        engine = ServiceEngine.getInstance();
        // onCreate runs on the main thread, so this Handler posts to the main looper.
        engine.handler = new Handler();
        engine.onBeforeComponentsStart(this);

        // Set only after the engine has started, so isRunning never reports true for a
        // half-initialised engine.
        running.set(true);

        Logger.format("<-- startEngine(%d ms)", System.currentTimeMillis() - engineStartTime);

        // The foreground notification is used only for the Astro engine type on API levels below
        // 25 (N_MR1).
        if (EngineConfigurationEnum.EngineConfigTypeAstro.equals(EngineConfig.engineType) && Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            try
            {
                // Id 100 is shared with ForceFgService, which posts a notification under the same
                // id.
                startForeground(100, buildForegroundNotification(this));
            }
            catch (Exception ex)
            {
                com.a.a.a_2.a("DataAssistantService", ex.getMessage());
            }

            context.startService(new Intent(context, ForceFgService.class));
        }

        // Binders are built after the engine is running because they operate on it; onBind hands
        // out these same two objects to every client.
        asyncService = new AsyncService(this);
        syncService = new SyncService(this);

        // Posted rather than run inline, so the guid lookup happens on a later pass of the main
        // loop and does not add to onCreate's time.
        new Handler().post(new Runnable() {
            @Override
            public final void run() {
                long startTimeInMs = System.currentTimeMillis();

                com.a.a.a_2.b("guid", engine.getEngine().getStringValue("guid", "-1"));
                com.a.a.a_2.b("Locale", Locale.getDefault().toString());

                Logger.format("<-- setCrashlyticsCustomKeys(%d ms)", System.currentTimeMillis() - startTimeInMs);
            }
        });

        Logger.format("<-- onCreate(%d ms)", System.currentTimeMillis() - totalStartTimeInMs);
    }

    @Override
    public IBinder onBind(Intent intent) {
        new StringBuilder("--> onBind(").append(intent.getAction()).append(")");

        // Categories are compared ignoring case; the first recognised category found in the set
        // decides the binder, and an intent with no categories or none recognised gets null, so
        // the bind yields no binder.
        Set<String> categories = intent.getCategories();

        if (categories != null) {
            for (String category : categories) {
                if (0 == category.compareToIgnoreCase("android.intent.category.mdm_synchronous")) {
                    return syncService;
                } else if (0 == category.compareToIgnoreCase("android.intent.category.mdm_asynchronous")) {
                    return asyncService;
                }
            }
        }

        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // Cleared first so isRunning reports false while the engine is stopping; getAccountName
        // checks for the null engine set just after.
        running.set(false);

        engine.onStop();
        engine = null;
        asyncService = null;
        syncService = null;

        super.onDestroy();
    }

    /**
     * Reads the ApiKey meta-data entry from this app's manifest and sends it as the action of a
     * start intent; if the app has no meta-data, nothing is started.
     */
    public static boolean start(Context c){
        PackageManager pm;
        try {
            String PACKAGE_NAME = c.getPackageName();
            pm = c.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(PACKAGE_NAME,
                    PackageManager.GET_META_DATA);
            if (ai != null && ai.metaData != null) {
                Bundle aBundle = ai.metaData;
                String apiKey = aBundle.getString("com.velnovel.android.da.ApiKey");
                Logger.warn("DataAssistantService", Logger.format("Starting service with key [%s]", apiKey));
                Intent intent = new Intent(c, DataAssistantService.class);
                // The extra records whether the caller passed the Application context rather than
                // another Context.
                if(c instanceof Application){
                    intent.putExtra("extra_from_gui", true);
                } else {
                    intent.putExtra("extra_from_gui", false);
                }
                intent.setAction(apiKey);
                c.startService(intent);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("DataAssistantService", Logger.format("Error [%s]", e.getMessage()));
        }
        return false;
    }

    /**
     * Started by DataAssistantService on older devices; it posts a foreground notification under
     * id 100 and stops itself at once, and its onDestroy calls stopForeground(true), which removes
     * its notification.
     */
    public static class ForceFgService
            extends Service
    {
        @Override
        public void onCreate()
        {
            super.onCreate();

            try
            {
                startForeground(100, buildForegroundNotification(this));
            }
            catch (Exception ex)
            {
                com.a.a.a_2.a("ForceFgService", ex.getMessage());
            }

            stopSelf();
        }

        @Override
        public void onDestroy()
        {
            stopForeground(true);

            super.onDestroy();
        }

        @Override
        public IBinder onBind(Intent intent)
        {
            return null;
        }
    }

    /**
     * Builds the notification used by both services for startForeground, with every text field set
     * to "" and small icon resource 0.
     */
    private static Notification buildForegroundNotification(Service service)
    {
        NotificationCompat.Builder nb = new NotificationCompat.Builder(service);

        nb.setContentTitle("");
        nb.setSmallIcon(0);
        nb.setSubText("");
        nb.setContentText("");

        return nb.build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        long totalStartTimeInMs = System.currentTimeMillis();

        // The intent can be null here because START_STICKY lets the system restart the service
        // after it is killed and call this method with a null intent.
        Logger.format("--> onStartCommand(%s, %d, %d)", intent != null ? intent.getAction() : "null", flags, startId);

        super.onStartCommand(intent, flags, startId);

        Logger.format("<-- onStartCommand(%d ms)", System.currentTimeMillis() - totalStartTimeInMs);

        return START_STICKY;
    }

    // ~~~~~ SERVICE HOST METHODS ~~~~~ //
    //--------------------------------------------------------------------------

    @Override
    public final Context getContext() {
        return context;
    }

    @Override
    public final Engine getMonitorRegistry() {
        return engine;
    }

    @Override
    public final String getDatabaseName() {
        return "mdm.db";
    }

    /**
     * Returns the hashed IMSI of the subscriber known to the network-context monitor, or "-1" when
     * the engine is stopped, the monitor is absent or no subscriber is known.
     */
    @Override
    public final String getAccountName() {
        if (null != engine) {
            NetworkContextMonitor networkContextMonitor = (NetworkContextMonitor) engine.getListenerRegistry(MonitorType.NetworkContextMonitor);
            if (null != networkContextMonitor
                    && null != networkContextMonitor.subscriber
                    ) {
                return networkContextMonitor.subscriber.getHashedIMSI();
            }
        }

        return "-1";
    }

    @Override
    public final boolean isRegistered() {
        // Unlike getAccountName this does not check for a null engine or monitor.
        NetworkContextMonitor networkContextMonitor = (NetworkContextMonitor) engine.getListenerRegistry(MonitorType.NetworkContextMonitor);

        // Mobile data being enabled counts as registered even when wifi is not connected, and a
        // wifi connection alone also counts.
        return (networkContextMonitor.isMobileDataEnabled() || networkContextMonitor.contextState.wifiConnected);
    }

    @Override
    public final boolean hasRecentUsage(long minutes) {
        return engine.startupLog.awaitSignal(minutes);
    }

    /**
     * Makes every wifi plan use the start date, interval type and interval count of the active
     * mobile plan when wifi_alignment is "mobile", otherwise a monthly interval of one starting at
     * the beginning of the current month; plans already matching are not updated.
     */
    @Override
    public final void clearSession() {
        // First check if the plans are mobile aligned
        try {
            PlanConfig mobilePlanConfig = null;
            boolean hasMobileAlignment = syncService.fetchPreference("wifi_alignment", "").equals("mobile");

            List<PlanConfig> planConfigs = syncService.fetchAllPlans();
            // Take the non-wifi plans out of the list, keeping the active one
            // so that its interval can be copied
            final int startSize = planConfigs.size();
            IntervalTypeEnum intervalType = IntervalTypeEnum.Monthly;
            // Walking backwards lets plans be removed by index without skipping the element that
            // moves into the freed slot; after the loop only Wifi plans remain in the list.
            for (int i = startSize - 1; 0 <= i; i--) {
                PlanConfig planConfig = planConfigs.get(i);
                PlanModeTypeEnum modeType = planConfig.getPlanModeType();
                if (PlanModeTypeEnum.Wifi != modeType) {
                    // The first active non-wifi plan is taken, but an active Mobile plan replaces
                    // it; for example with active plans [Mobile, Other] the backward walk picks
                    // Other, then Mobile overrides it.
                    if (planConfig.isActive() && (null == mobilePlanConfig || PlanModeTypeEnum.Mobile == modeType)) {
                        mobilePlanConfig = planConfig;
                    }
                    planConfigs.remove(i);
                }
            }
            Date startDate;
            int intervalCount;
            if (null != mobilePlanConfig && hasMobileAlignment) {
                startDate = mobilePlanConfig.getStartDate();
                intervalType = mobilePlanConfig.getIntervalType();
                intervalCount = mobilePlanConfig.getIntervalCount();
            } else {
                // Today's month start is used, with the interval type still at its Monthly
                // default; e.g. an active mobile plan but wifi_alignment "" also takes this
                // branch.
                startDate = IntervalDates.getIntervalStart(new Date(), IntervalTypeEnum.Monthly, 1, null, PeriodBoundary.StartBoundary);
                intervalCount = 1;
            }
            // Update each of the remaining wifi plans to align with the active
            // mobile plan
            for (PlanConfig planConfig : planConfigs) {
                boolean mobileStartDateChanged = !startDate.equals(planConfig.getStartDate());
                boolean mobileIntervalChanged = intervalType != planConfig.getIntervalType();
                boolean mobileIntervalCountChanged = intervalCount != planConfig.getIntervalCount();


                // Only plans that differ in at least one of the three fields are written back
                // through the sync service.
                if (mobileStartDateChanged || mobileIntervalChanged || mobileIntervalCountChanged) {
                    planConfig.setStartDate(startDate);
                    planConfig.setIntervalType(intervalType);
                    planConfig.setIntervalCount(intervalCount);


                    syncService.updatePlan(planConfig);
                }
            }
        } catch (RemoteException ex) {
            Logger.errorWithException("DataAssistantService", "Caught the following exception:\n\n", ex);
        }
    }

    /**
     * Despite its name this starts a database import: the path is checked as a legacy database,
     * and only the PhoenixVersion and LegacyDatabaseReady states launch ImportDatabaseTask and
     * return true.
     */
    @Override
    public final boolean hasPreference(String path) {
        Logger.format("--> requestImport(%s, %d", path, 0L);

        LegacyImportHelper.getInstance();
        importState = LegacyImportHelper.checkLegacyDatabase(this, path);

        boolean result;

        if (importState == MigrationStatus.PhoenixVersion || importState == MigrationStatus.LegacyDatabaseReady) {
            // Stored for the background task and for the path reported back in its response.
            importPath = path;

            new ImportDatabaseTask().execute(this);

            result = true;
        } else {
            // A rejected import clears the callback, so no response is delivered for it.
            callback = null;

            result = false;
        }

        Logger.format("<-- requestImport(%s)", String.valueOf(result));

        return result;
    }

    /**
     * Registers the calling thread as the worker for appId and returns true, unless a cancel for
     * appId was recorded by isAccountValid and not yet cleared, in which case it returns false.
     */
    @Override
    public final boolean removePreference(String appId) {
        boolean result = false;

        Logger.format("Thread %s --> %s", Thread.currentThread().getName(), appId);

        synchronized (activeThreads) {
            // Clears any leftover interrupt flag on this thread so that only an interrupt sent by
            // isAccountValid after registration is seen by the work.
            Thread.interrupted();

            if (!isRecentRequest(appId)) {
                activeThreads.put(appId, Thread.currentThread());

                result = true;
            }
        }

        return result;
    }

    /**
     * Ends the work for appId: both the thread registration and any recorded cancel time are
     * dropped, so the next request for the same appId is accepted.
     */
    @Override
    public final void setUserKey(String appId) {
        Logger.format("Thread %s <-- %s", Thread.currentThread().getName(), appId);

        synchronized (activeThreads) {
            activeThreads.remove(appId);
            lastRequestTimes.remove(appId);
        }
    }

    /**
     * Acts as a cancel for appId: a registered thread is interrupted and true is returned;
     * otherwise the cancel time is recorded and false is returned.
     */
    @Override
    public final boolean isAccountValid(String appId) {
        boolean isValid = false;
        synchronized (activeThreads) {
            Thread thread = activeThreads.get(appId);

            if (null == thread) {
                // Re-entering the same monitor is allowed in Java, so this nested block adds no
                // extra locking.
                synchronized (activeThreads) {
                    // Cancel times older than 5000 ms are purged here; e.g. at now=20000 an entry
                    // stamped 14000 is dropped and one stamped 16000 is kept.
                    long fiveSeconds = System.currentTimeMillis() - (5000);

                    Set<Map.Entry<String, Long>> entrySet = lastRequestTimes.entrySet();
                    for (Iterator<Map.Entry<String, Long>> itr = entrySet.iterator(); itr.hasNext(); ) {
                        Map.Entry<String, Long> entry = itr.next();

                        if (entry.getValue() < fiveSeconds) {
                            itr.remove();
                        }
                    }
                }

                // Recording the time makes a removePreference for this appId fail until setUserKey
                // clears it or a later purge finds it more than five seconds old.
                lastRequestTimes.put(appId, System.currentTimeMillis());

                isValid = false;
            } else {
                thread.interrupt();

                isValid = true;
            }
        }

        return isValid;
    }

    /**
     * Replaces the database file off the main thread while the engine is stopped, then restarts
     * the engine and reports the outcome from the main thread.
     */
    private final class ImportDatabaseTask extends AsyncTask<DataAssistantService, Boolean, Boolean> {
        @Override
        protected final Boolean doInBackground(DataAssistantService... params) {
            boolean result = false;

            try {
                // Worker threads of AsyncTask have no Looper, so one is prepared before the engine
                // is restarted on this thread.
                if (null == Looper.myLooper()) {
                    Looper.prepare();
                }

                // The engine is stopped before its database file is deleted and is started again
                // only once the new file is in place.
                engine.onStop();

                File toFile = PersistentStoreHelper.getDatabaseFile(params[0], "mdm.db");

                toFile.delete();

                // For LegacyDatabaseReady nothing is copied, so the engine restarts with the
                // deleted file's path empty.
                if (importState == MigrationStatus.PhoenixVersion) {
                    // source db
                    File fromFile = new File(importPath);

                    // 1) Copy source to dest
                    AppUtil.copyFile2(fromFile, toFile);
                }

                engine.onBeforeComponentsStart(params[0]);

                SharedPreferences preferences = getSharedPreferences("mdm_preferences", 0);
                SharedPreferences.Editor editor = preferences.edit();
                // The flag tells later code that the database was just replaced; commit writes it
                // synchronously before the task reports success.
                editor.putBoolean("db.was.just.imported", true);
                editor.commit();

                result = true;
            } catch (Exception ex) {
                Logger.error("DataAssistantService", Logger.format("Error [%s]", ex.getMessage()));

                result = false;
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Runs on the main thread; any exception from the callback is logged and swallowed.
            try {
                ImportExportResponse response = new ImportExportResponse();
                response.setType(ImportExportResponseTypeEnum.Import);
                response.setResult(result);
                response.setPath(importPath);

                callback.onImportedDatabase(response);
            } catch (Exception ex) {
                Logger.error("DataAssistantService", Logger.format("Error [%s]", ex.getMessage()));
            } finally {
                // Cleared in all cases so a callback receives at most one import response.
                callback = null;
            }
        }
    }

    // ~~~~~ UTILITY METHODS ~~~~~ //
    //--------------------------------------------------------------------------

    private boolean isRecentRequest(String appId) {
        // A key present in lastRequestTimes means a cancel arrived before the request started.
        synchronized (activeThreads) {
            return lastRequestTimes.containsKey(appId);
        }
    }

    /**
     * Whether reporting is enabled in the persistent store.
     *
     * @return Whether the reporter is enabled
     */
    @Override
    public final boolean isConnected() {
        boolean mIsConnecting = false;

        // A stored value of 0, or no value, means reporting is disabled; any non-zero value means
        // enabled.
        boolean reporterEnabled = (PersistentStoreManager.getInstance().getIntValue("reporter_enabled", 0) != 0);

        if (!reporterEnabled) {
            // On each check that finds reporting disabled, SharedPlanManager is told before false
            // is returned.
            SharedPlanManager.onReporterDisabled();
        } else {
            mIsConnecting = reporterEnabled;
        }

        return mIsConnecting;
    }

    /**
     * The status of the service being actively initialized or running.
     *
     * @return Whether the engine is currently running
     */
    public static boolean isRunning() {
        return running.get();
    }

    @Override
    public final ISyncService getSyncService() {
        return syncService;
    }
}
