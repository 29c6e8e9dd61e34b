/*
 * Keeps one process-wide holder for the app's theme and for its bindings to the sync and async
 * engine services, and drives those bindings from activity lifecycle callbacks registered in
 * onCreate. onCreate reads the saved theme index, clamps it into the Theme range and builds both
 * ServiceConnection objects. onActivityResumed binds both services through a resumed
 * UsageViewBaseActivity while none holds them, and onActivityPaused unbinds through that same
 * activity. Connection callbacks store or clear the static service proxies under the class lock,
 * which the synchronized static getters also take. A counter of started UsageViewBaseActivity
 * instances lets onActivityStopped detect the last one stopping and set the
 * display_roaming_warning preference when not roaming.
 */
package com.velnovel.android.da.client.common.application;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.analytics.agent.AnalyticsAgent;
import com.velnovel.android.da.client.common.activity.UsageViewBaseActivity;
import com.velnovel.android.da.client.common.data.Conditions;
import com.velnovel.android.da.client.common.data.Theme;
import com.velnovel.android.da.client.common.interfaces.TagInterface;
import com.velnovel.android.da.common.util.ErrorReporter;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.AppUtil;
import com.velnovel.android.da.common.sdk.IAsyncService;
import com.velnovel.android.da.common.sdk.ISyncService;
import com.velnovel.android.da.common.sdk.enums.IntentTypeEnum;
import com.velnovel.android.da.common.sdk.implementation.AsyncHandler;
import com.velnovel.android.da.common.sdk.implementation.EngineEventListener;
import com.velnovel.android.da.common.sdk.interfaces.IDataManagerServiceActivity;
import com.velnovel.android.da.service.DataAssistantService;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class DataAssistantApplication extends Application implements Application.ActivityLifecycleCallbacks
{
    /**
     * Counts UsageViewBaseActivity instances between onActivityStarted and onActivityStopped;
     * being atomic, its increments and decrements need no lock.
     */
    private static AtomicInteger activeActivityCount = new AtomicInteger(0);
    
    /**
     * Binder proxies set by the connection callbacks and null until the first connect; writes
     * happen under the DataAssistantApplication class lock, the same monitor the synchronized
     * static getters use.
     */
    static ISyncService syncService;
    static IAsyncService asyncService;

    private static ServiceConnection syncConnection;
    private static ServiceConnection asyncConnection;
    
    private static Intent syncIntent;
    private static Intent asyncIntent;

    /**
     * The activity whose bindService call succeeded for each service; unbinding must go through
     * this same context, and a non-null value stops onActivityResumed from binding a second time.
     */
    private static Activity boundSyncActivity;
    private static Activity boundAsyncActivity;

    public boolean hasPendingSync;
    public boolean hasPendingAsync;
    public boolean hasLoaded;
    public Theme theme;

    /**
     * Assigned in onCreate only after getEngine and the service start, so getInstance returns null
     * until then.
     */
    private static DataAssistantApplication instance;

    @Override
    public void onCreate()
    {
        super.onCreate();
        ErrorReporter.initAnalytics(this);

        AnalyticsAgent.prepare();
        AnalyticsAgent.start(new AnalyticsAgent.Config(this, "YOUR_APP_KEY", "baidu", AnalyticsAgent.ScenarioType.E_UM_NORMAL));
        AnalyticsAgent.applySettings();
        AnalyticsAgent.activate();

        getEngine();
        DataAssistantService.start(this);

        instance = this;

        // A stored index outside the enum range is clamped before the array lookup: if Theme had 5
        // values, a saved 7 becomes 4 and a saved -2 becomes 0, so values()[defaultIndex] cannot
        // throw.
        int defaultIndex = getSharedPreferences("mdm_preferences",
                Context.MODE_PRIVATE).getInt("ThemeIndex", 0);
        int maxIndex = Theme.values().length - 1;
        defaultIndex = Math.max(Math.min(defaultIndex, maxIndex), 0);
        theme = Theme.values()[defaultIndex];

        // Reset the data-disabled message flag
        getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("data_disabled_msg_displayed", false)
            .commit();

        // The connections below are still assigned inside onCreate, which Android runs before any
        // activity of the process resumes, so the callbacks never bind with a null connection.
        registerActivityLifecycleCallbacks(this);
        
        syncConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder)
            {
                synchronized(DataAssistantApplication.class)
                {
                    syncService = ISyncService.Stub.asInterface(binder);
                }

                // isSyncServiceBound guards against asInterface having yielded null; a
                // RemoteException from a dying service is only logged, so the activity
                // notification below still runs.
                try
                {
                    if (isSyncServiceBound())
                    {
                        syncService.registerEventListener(EngineEventListener.getInstance());
                    }
                }
                catch (RemoteException e)
                {
                    Logger.format("Error registering engine event listener [%s]", e.getMessage());
                }

                // Notify the current activity
                IDataManagerServiceActivity activity = AsyncHandler.getInstance().getActivity();
                // Lets the activity registered with AsyncHandler re-check its engine connection
                // now that a proxy exists; skipped when no activity is registered.
                if (null != activity)
                {
                    activity.checkIsConnectedToEngine();
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName className)
            {
                synchronized(DataAssistantApplication.class)
                {
                    // Called when the service process is lost, not on unbind; the binding itself
                    // stays held by boundSyncActivity, so Android can reconnect and call
                    // onServiceConnected again.
                    syncService = null;
                }
            }
        };

        asyncConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder)
            {
                synchronized(DataAssistantApplication.class)
                {
                    // Unlike the sync connection, no event listener is registered on the async
                    // service; only the proxy is stored and the activity notified.
                    asyncService = IAsyncService.Stub.asInterface(binder);
                }

                // Notify the current activity
                IDataManagerServiceActivity activity = AsyncHandler.getInstance().getActivity();
                if (null != activity)
                {
                    activity.checkIsConnectedToEngine();
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName className)
            {
                synchronized(DataAssistantApplication.class)
                {
                    asyncService = null;
                }
            }
        };
    }
    
    public static DataAssistantApplication getInstance()
    {
        return instance;
    }

    /**
     * Reads the field without the class lock, so the answer can be stale by the time a caller
     * fetches the proxy with getSyncService.
     */
    public static boolean isSyncServiceBound()
    {
        return syncService != null;
    }
    
    public static boolean isAsyncServiceBound()
    {
        return asyncService != null;
    }

    public final synchronized TagInterface getEngine()
    {
        return null;
    }

    public synchronized static ISyncService getSyncService()
    {
        return syncService;
    }

    public synchronized static IAsyncService getAsyncService()
    {
        return asyncService;
    }
    
    public static int getActiveActivityCount()
    {
        return activeActivityCount.get();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        // Only UsageViewBaseActivity screens are counted and can trigger the debug rebroadcast;
        // every other activity is ignored here.
        if (activity instanceof UsageViewBaseActivity)
        {
            // Re-broadcast debug commands that were sent to the activity on startup.
            String debugCommandsIntentAction = IntentTypeEnum.DebugCommands.getAction();
            Intent intent = activity.getIntent();
            // getIntent keeps returning the launch intent, so the rebroadcast repeats each time
            // the same activity is started again unless its intent is replaced.
            if (intent != null && debugCommandsIntentAction.equals(intent.getAction()))
            {
                // A fresh intent carries over only the action and extras, so broadcast receivers
                // for the debug action get commands that arrived as the activity's launch intent.
                Intent newIntent = new Intent(debugCommandsIntentAction);
                if (intent.getExtras() != null)
                {
                    newIntent.putExtras(intent.getExtras());
                }
                sendBroadcast(newIntent);
            }
            
            activeActivityCount.incrementAndGet();
        }
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        Logger.format("--> onActivityResumed(%s)", activity.getLocalClassName());

        //
        // Bind to the engine services if necessary
        //
        if (activity instanceof UsageViewBaseActivity)
        {
            synchronized (DataAssistantApplication.class)
            {
                // Binds only when no activity holds the binding: A resumes and binds, A pauses and
                // unbinds, then B resumes and binds again.
                if (boundSyncActivity == null)
                {
                    // Built once and reused; resolution needs a service in this package whose
                    // intent filter matches the action named after the AIDL interface and declares
                    // the synchronous category.
                    if (syncIntent == null)
                    {
                        syncIntent = new Intent();
                        syncIntent.setAction(ISyncService.class.getName());
                        syncIntent.setPackage(activity.getPackageName());
                        syncIntent.addCategory("android.intent.category.mdm_synchronous");
                    }

                    // BIND_AUTO_CREATE starts the service if needed; a false return leaves
                    // boundSyncActivity null, so the next resume tries again.
                    if (activity.bindService(syncIntent, syncConnection, Context.BIND_AUTO_CREATE))
                    {
                        boundSyncActivity = activity;
                    }
                    else
                    {
                        Logger.warn("MyDataManagerApp", "Failed to bind to ISyncService");
                    }
                }
            }

            synchronized (DataAssistantApplication.class)
            {
                if (boundAsyncActivity == null)
                {
                    if (asyncIntent == null)
                    {
                        asyncIntent = new Intent();
                        asyncIntent.setAction(IAsyncService.class.getName());
                        asyncIntent.setPackage(activity.getPackageName());
                        asyncIntent.addCategory("android.intent.category.mdm_asynchronous");
                    }

                    if (activity.bindService(asyncIntent, asyncConnection, Context.BIND_AUTO_CREATE))
                    {
                        boundAsyncActivity = activity;
                    }
                    else
                    {
                        Logger.warn("MyDataManagerApp", "Failed to bind to IAsyncService");
                    }
                }
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        Logger.format("--> onActivityPaused(%s)", activity.getLocalClassName());

        //
        // Unbind from the engine service if necessary
        //
        if (activity == boundSyncActivity)
        {
            boundSyncActivity.unbindService(syncConnection);
            boundSyncActivity = null;
        }

        if (activity == boundAsyncActivity)
        {
            boundAsyncActivity.unbindService(asyncConnection);
            boundAsyncActivity = null;
        }
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        if (activity instanceof UsageViewBaseActivity)
        {
            // Zero means the last started UsageViewBaseActivity has stopped; with A started, B
            // started, then A stopped, the count goes 1, 2, 1 and nothing happens.
            final int activityCount = activeActivityCount.decrementAndGet();
            if (activityCount == 0)
            {
                // Are we roaming?
                final UsageViewBaseActivity mvba = (UsageViewBaseActivity) activity;
                ConnectivityManager cm = (ConnectivityManager)mvba.getSystemService(Context.CONNECTIVITY_SERVICE);
                boolean isRoaming = false;
                if (cm != null)
                {
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    // Roaming is read only from an active mobile network; Wi-Fi or no network
                    // leaves isRoaming false.
                    if ((activeNetwork != null) && (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE))
                    {
                        isRoaming = activeNetwork.isRoaming();
                    }
                }

                if (!isRoaming && !mvba.suppressRoamingWarning)
                {
                    if (mvba.engine != null)
                    {
                        DataAssistantApplication app = DataAssistantApplication.getInstance();
                        Conditions.ConditionType.ElapsedTimeSinceInstall.ordinal();
                        long installTime = AppUtil.getOriginalInstallTime(mvba);
                        new StringBuilder("Original install time: ").append(Long.toString(installTime));
                        // Install times before January 1, 2010 are treated as unknown
                        if (installTime < new Date(110, 0, 1).getTime())
                        {
                            Log.w("GaCustomDimensions", "getBucketMessageString() returned BUCKET_UNKNOWN");
                        }
                        else
                        {
                            long elapsed = new Date().getTime() - installTime;
                            // 86400000 ms per day
                            new StringBuilder("getBucketMessageString() app installed: ")
                                    .append(Long.toString(elapsed / 86400000L)).append(" days ago.");
                        }
                        Conditions.ConditionType.PlanConfigured.ordinal();
                        Conditions.ConditionType.AlarmsConfigured.ordinal();
                        Conditions.ConditionType.CurrentTheme.ordinal();
                        app.theme.name();
                    }

                    SharedPreferences prefs = mvba.getSharedPreferences("mdm_preferences",
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();

                    editor.putBoolean("display_roaming_warning", true);
                    // apply writes to disk in the background, unlike the blocking commit used in
                    // onCreate.
                    editor.apply();
                }
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

}
