package com.velnovel.android.da;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.velnovel.android.da.backend.BackendServer;
import com.velnovel.android.da.client.common.activity.LauncherActivity;
import com.velnovel.android.da.common.sdk.IAsyncService;
import com.velnovel.android.da.common.sdk.ISyncService;
import com.velnovel.android.da.service.DataAssistantService;
import com.velnovel.android.da.service.engine.ServiceEngine;
import com.velnovel.android.da.service.engine.endpoints.ServerEndpoints;
import com.velnovel.android.da.service.engine.http.ServiceHttpClient;
import com.velnovel.android.da.service.engine.stats.NetworkStatsDevice;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the device for the app under Robolectric: the backend stand-in, the netstats service and
 * battery state, the engine service that the application starts, the binders it binds to, the
 * running-task list, and the activities the app starts, one after the other.
 */
public final class DeviceHost {

    public final Application app;
    public final BackendServer backend;
    public final ServiceController<DataAssistantService> service;
    public final ISyncService sync;
    public final IAsyncService async;
    /** The threads of the app's HTTP client: a request runs there from its connect to its reply, retries included. */
    private final ThreadPoolExecutor httpThreads;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
    /** The engine keeps the report URL it built first, so every host of a test process serves at one port. */
    private static int backendPort;

    private DeviceHost() throws Exception {
        System.setProperty(SAXParserFactory.class.getName(), AndroidSaxParserFactory.class.getName());
        if (Boolean.getBoolean("device.log")) {
            ShadowLog.stream = System.out;
        }
        app = RuntimeEnvironment.getApplication();
        backend = new BackendServer(backendPort).start();
        backendPort = backend.getPort();
        ServerEndpoints.setBaseUrl(backend.getBaseUrl());
        Field client = ServiceHttpClient.class.getDeclaredField("asyncClient");
        client.setAccessible(true);
        httpThreads = (ThreadPoolExecutor) ((AsyncHttpClient) client.get(null)).getThreadPool();
        // What a device always has: its netstats service and the battery's sticky broadcast.
        NetworkStatsDevice.install();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));

        // The application asked for the engine service in onCreate: the device starts it.
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) {
            started = new Intent(app, DataAssistantService.class);
        }
        service = Robolectric.buildService(DataAssistantService.class, started).create().startCommand(0, 1);

        Intent syncIntent = bindIntent(ISyncService.class.getName(), "android.intent.category.mdm_synchronous");
        Intent asyncIntent = bindIntent(IAsyncService.class.getName(), "android.intent.category.mdm_asynchronous");
        ComponentName component = new ComponentName(app, DataAssistantService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(syncIntent, component, service.get().onBind(syncIntent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(asyncIntent, component, service.get().onBind(asyncIntent));
        // As on a device, unbinding does not report the (still running) service as disconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        sync = ISyncService.Stub.asInterface(service.get().onBind(syncIntent));
        async = IAsyncService.Stub.asInterface(service.get().onBind(asyncIntent));

        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, LauncherActivity.class);
        task.topActivity = task.baseActivity;
        task.numActivities = 1;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        settle();
    }

    public static DeviceHost boot() throws Exception {
        return new DeviceHost();
    }

    private Intent bindIntent(String action, String category) {
        Intent intent = new Intent(action);
        intent.setPackage(app.getPackageName());
        intent.addCategory(category);
        return intent;
    }

    /**
     * Lets the main looper and the engine's threads run for three seconds of the device's time, and
     * on while the engine, a background task, an HTTP request or the backend is still at work (up to a minute).
     */
    public void settle() {
        int quiet = 0;
        for (int i = 0; i < 400 && (i < 30 || quiet < 10); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            quiet = busy() ? 0 : quiet + 1;
        }
        ShadowLooper.idleMainLooper();
    }

    private boolean busy() {
        if (!backend.isIdle() || httpThreads.getActiveCount() > 0
                || ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0) {
            return true;
        }
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
                return true;
            }
        }
        return false;
    }

    /** Starts an activity as the launcher would and makes it the screen in front. */
    public <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        screens.add(controller);
        settle();
        return controller.get();
    }

    public Activity launchApp() {
        return launch(LauncherActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * Follows the activity the app started last, if any: the one in front pauses and the new one
     * is created and resumed. Returns the new screen, or null when the app started none.
     */
    public Activity follow() throws ClassNotFoundException {
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        if (!screens.isEmpty()) {
            ActivityController<? extends Activity> front = screens.get(screens.size() - 1);
            if (!front.get().isFinishing()) {
                front.pause().stop();
            } else {
                front.pause().stop().destroy();
            }
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> target = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        if (ShadowLog.stream != null) {
            ShadowLog.stream.println("DeviceHost: starting " + target.getSimpleName());
        }
        return launch(target, next);
    }

    /**
     * Goes back once the screen in front has finished itself: it is destroyed and the screen
     * beneath it comes to the front again (restarted and resumed). Returns that screen.
     */
    public Activity back() {
        ActivityController<? extends Activity> front = screens.remove(screens.size() - 1);
        if (!front.get().isDestroyed()) {
            front.pause().stop().destroy();
        }
        while (screens.get(screens.size() - 1).get().isDestroyed()) {
            screens.remove(screens.size() - 1);
        }
        ActivityController<? extends Activity> beneath = screens.get(screens.size() - 1);
        beneath.restart().resume();
        settle();
        return beneath.get();
    }

    /** Turns the device: the screen in front is recreated for the other orientation. Returns the new screen. */
    public Activity rotate() {
        ActivityController<? extends Activity> front = screens.get(screens.size() - 1);
        Configuration turned = new Configuration(front.get().getResources().getConfiguration());
        turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        front.configurationChange(turned);
        settle();
        return front.get();
    }

    /** The texts a person sees on the screen, in layout order. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    public static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    public void shutdown() {
        // The engine's threads stop, so none of them works on into the next device's test. The
        // backend stops even when a failed test left the engine unable to, so its port is free.
        try {
            if (DataAssistantService.isRunning()) {
                ServiceEngine.getInstance().onStop();
            }
        } finally {
            backend.stop();
        }
    }
}
