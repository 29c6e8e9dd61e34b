package com.velnovel.android.da.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velnovel.android.da.DeviceHost;
import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.data.BarGraphSeries;
import com.velnovel.android.da.client.common.dialog.DataPermissionDialog;
import com.velnovel.android.da.client.common.fragments.GraphFragment;
import com.velnovel.android.da.client.common.fragments.UsagePermissionFragment;
import com.velnovel.android.da.client.common.interfaces.IUsageStat;
import com.velnovel.android.da.common.sdk.entities.App;
import com.velnovel.android.da.common.sdk.entities.AppVersion;
import com.velnovel.android.da.common.sdk.entities.GeoRegion;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.Location;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.Usage;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.da.common.sdk.entities.UsageResponse;
import com.velnovel.android.da.common.sdk.implementation.AsyncHandler;
import com.velnovel.android.da.common.sdk.implementation.Callback;
import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Apps, the history graph, usage by region and usage access. */
@RunWith(RobolectricTestRunner.class)
public class UsageScreensTest {

    private static final long MIB = 1024L * 1024;

    private DeviceHost host;
    private PlanConfig plan;

    @Before
    public void setUp() throws Exception {
        host = DeviceHost.boot();
        host.sync.acceptTermsOfService(true);
        plan = host.sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0);
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -12);
        start.set(Calendar.HOUR_OF_DAY, 0);
        plan.setStartDate(start.getTime());
        plan.setIntervalType(IntervalTypeEnum.Monthly);
        plan.setIntervalCount(1);
        plan.setIsRecurring(true);
        plan.setUsageLimit(2000 * MIB);
        plan.setIsConfigured(true);
        assertTrue(host.sync.updatePlan(plan));
        host.settle();
    }

    @After
    public void tearDown() {
        Callback.getInstance().setHandler(AsyncHandler.getInstance());
        host.shutdown();
    }

    private void usageAccess(boolean granted) {
        AppOpsManager ops = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), host.app.getPackageName(),
                granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    private static Date daysAgo(int days) {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, -days);
        at.set(Calendar.HOUR_OF_DAY, 1);
        return at.getTime();
    }

    private Usage record(String packageName, String label, UsageCategoryEnum category, long amount, Date at, Location location) {
        Usage usage = new Usage();
        usage.setPlanConfig(plan);
        usage.setUsageCategory(category);
        usage.setUsageTimestamp(at);
        usage.setIngressUsage(amount);
        usage.setLocation(location);
        if (packageName != null) {
            App app = new App();
            app.setPackageName(packageName);
            app.setDisplayName(label);
            app.setUid(packageName.hashCode() & 0xffff);
            AppVersion version = new AppVersion();
            version.setApp(app);
            version.setLocalizedDisplayName(label);
            version.setVersionString("1");
            usage.setAppVersion(version);
        }
        assertTrue(PersistentStoreManager.getInstance().addUsage(usage));
        return usage;
    }

    @Test
    public void appsAreListedByUsageAndForegroundTimeChangesFigures() throws Exception {
        usageAccess(true);
        Date today = daysAgo(0);
        record("com.example.maps", "Maps", UsageCategoryEnum.Data, 300 * MIB, today, null);
        record("com.example.chat", "Chat", UsageCategoryEnum.Data, 100 * MIB, today, null);
        record("com.example.maps", "Maps", UsageCategoryEnum.FaceTime, 60 * 1000L, today, null);
        record("com.example.chat", "Chat", UsageCategoryEnum.FaceTime, 2 * 3600 * 1000L, today, null);

        AppsActivity apps = host.launch(AppsActivity.class, new Intent());
        List<String> texts = DeviceHost.texts(apps);
        int maps = texts.indexOf("Maps");
        int chat = texts.indexOf("Chat");
        assertTrue(texts.toString(), maps >= 0 && chat > maps);
        assertEquals("300 MB - 75%", texts.get(maps + 1));
        assertEquals("100 MB - 25%", texts.get(chat + 1));

        apps.onAppsClicked();
        host.settle();
        List<String> data = DeviceHost.texts(apps);
        assertTrue(data.toString(), data.containsAll(Arrays.asList("400", "MB")));
        apps.findViewById(R.id.toggle_button).performClick();
        host.settle();
        List<String> time = DeviceHost.texts(apps);
        assertTrue(time.toString(), time.containsAll(Arrays.asList("2", "h", "1", "m")));
        assertFalse(time.contains("400"));

        // Back to the list: it shows the apps' data usage again.
        apps.onAppsClicked();
        host.settle();
        List<String> list = DeviceHost.texts(apps);
        assertTrue(list.toString(), list.contains("300 MB - 75%"));
    }

    @Test
    public void appBarsAreScaledToTheLargestAppWithZeroRatedUsageListed() throws Exception {
        usageAccess(true);
        Date today = daysAgo(0);
        record("com.example.maps", "Maps", UsageCategoryEnum.Data, 300 * MIB, today, null);
        Usage video = record("com.example.video", "Video", UsageCategoryEnum.Data, 200 * MIB, today, null);
        video.setFlags(Usage.ZERO_RATED_TIME);
        PersistentStoreManager.getInstance().getPersistentStore().getUsageDao().update(video);

        AppsActivity apps = host.launch(AppsActivity.class, new Intent());
        Map<String, Float> weights = new HashMap<String, Float>();
        ListView list = (ListView) apps.findViewById(R.id.list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            weights.put(((TextView) row.findViewById(R.id.app_name)).getText().toString(),
                    ((LinearLayout.LayoutParams) row.findViewById(R.id.progress_bar_mobile).getLayoutParams()).weight);
        }
        assertEquals(weights.toString(), 100f, weights.get("Maps"), 0f);
        assertEquals(weights.toString(), 66f, weights.get("Video"), 0f);
    }

    @Test
    public void graphHasOneBarPerDayWithTheRecordedTotals() throws Exception {
        Map<Long, Long> recorded = new HashMap<Long, Long>();
        // Days 7 to 10 back in the plan's cycle, away from the other tests' usage (today, yesterday).
        record(null, null, UsageCategoryEnum.Data, 50 * MIB, daysAgo(7), null);
        record(null, null, UsageCategoryEnum.Data, 200 * MIB, daysAgo(9), null);
        record(null, null, UsageCategoryEnum.Data, 120 * MIB, daysAgo(10), null);
        GraphActivity graph = host.launch(GraphActivity.class, new Intent());
        graph.findViewById(R.id.time_menu_button).performClick();
        graph.getIntervalMenu().popupMenu.getMenu().performIdentifierAction(4, 0);
        host.settle();
        assertEquals(plan.getId(), graph.getAlignedPlan().getId());
        GraphFragment fragment = null;
        for (Fragment f : graph.getSupportFragmentManager().getFragments()) {
            if (f instanceof GraphFragment) {
                fragment = (GraphFragment) f;
            }
        }
        assertNotNull(fragment);
        assertEquals(86400.0, fragment.graphDrawable.binWidth, 0.0);
        Map<Date, Long> bars = new java.util.TreeMap<Date, Long>();
        for (BarGraphSeries series : fragment.graphDrawable.series) {
            if (series.getPlanModeType() == PlanModeTypeEnum.Mobile) {
                for (IUsageStat stat : series.getUsageStats(UsageFilterEnum.NonZeroRatedOnly)) {
                    if (stat.getTotalUsage() > 0 && stat.getDate().before(daysAgo(2))) {
                        bars.put(stat.getDate(), stat.getTotalUsage());
                    }
                }
            }
        }
        assertEquals(Arrays.asList(120 * MIB, 200 * MIB, 50 * MIB), new ArrayList<Long>(bars.values()));
    }

    @Test
    public void usageInTwoRegionsComesBackSplitByRegion() throws Exception {
        record("com.example.maps", "Maps", UsageCategoryEnum.Data, 100 * MIB, daysAgo(1), new Location(10, 10, daysAgo(1).getTime()));
        record("com.example.maps", "Maps", UsageCategoryEnum.Data, 250 * MIB, daysAgo(1), new Location(50, 50, daysAgo(1).getTime()));
        assertEquals(100 * MIB, usageIn(new GeoRegion(0, 0, 20, 20)));
        assertEquals(250 * MIB, usageIn(new GeoRegion(40, 40, 60, 60)));
    }

    private long usageIn(GeoRegion region) throws Exception {
        final UsageResponse[] answer = new UsageResponse[1];
        final String tag = "region-" + region.hashCode();
        Callback.getInstance().setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only this request's answer: a fetch left over from an earlier screen may answer too.
                if (msg.obj instanceof UsageResponse && tag.equals(((UsageResponse) msg.obj).getGuid())) {
                    answer[0] = (UsageResponse) msg.obj;
                }
            }
        });
        host.async.fetchUsageInRegion(tag, daysAgo(5).getTime(), System.currentTimeMillis(), region,
                Arrays.asList(plan), UsageCategoryEnum.Data, UsageFilterEnum.All, false, Callback.getInstance());
        host.settle();
        assertNotNull(answer[0]);
        long total = 0;
        for (Usage usage : answer[0].getLocationUsage()) {
            total += usage.getTotalUsage();
        }
        return total;
    }

    @Test
    public void usageAccessIsAskedForUntilGranted() throws Exception {
        usageAccess(false);
        AppsActivity apps = host.launch(AppsActivity.class, new Intent());
        UsagePermissionFragment prompt = null;
        for (Fragment f : apps.getSupportFragmentManager().getFragments()) {
            if (f instanceof UsagePermissionFragment) {
                prompt = (UsagePermissionFragment) f;
            }
        }
        assertNotNull(prompt);
        assertTrue(apps.findViewById(R.id.usagePermissionFrame).isShown());
        apps.findViewById(R.id.usagePermissionFrame).performClick();
        host.settle();
        DataPermissionDialog ask = null;
        for (Fragment f : apps.getSupportFragmentManager().getFragments()) {
            if (f instanceof DataPermissionDialog) {
                ask = (DataPermissionDialog) f;
            }
        }
        assertNotNull(ask);
        ask.getDialog().findViewById(R.id.btn_permission).performClick();
        android.view.View gotIt = ask.getDialog().findViewById(R.id.btn_gotit);
        if (gotIt != null && gotIt.isShown()) {
            gotIt.performClick();
        }
        host.settle();
        Intent settings = shadowOf(host.app).getNextStartedActivity();
        assertNotNull(settings);
        assertTrue(settings.toString(), Settings.ACTION_USAGE_ACCESS_SETTINGS.equals(settings.getAction())
                || settings.getComponent() != null && settings.getComponent().getClassName().endsWith("UsageAccessSettingsActivity"));

        usageAccess(true);
        apps = host.launch(AppsActivity.class, new Intent());
        for (Fragment f : apps.getSupportFragmentManager().getFragments()) {
            assertFalse(f instanceof UsagePermissionFragment);
        }
    }

    @Test
    public void whitelistTutorialPlaysItsStepsAndIsRecordedAsPresented() throws Exception {
        WhiteListTutorialActivity tutorial = host.launch(WhiteListTutorialActivity.class, new Intent());
        assertTrue(DeviceHost.texts(tutorial).contains(tutorial.getString(R.string.DataBuffer_WhiteListTutorial_Title)));
        assertTrue(tutorial.getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE)
                .getBoolean("whitelist_tutorial_has_presented", false));
        // Step one's tap ends by showing step two's hand, whose own tap then makes it opaque.
        assertEquals(android.view.View.VISIBLE, tutorial.findViewById(R.id.step_two_hand).getVisibility());
        assertEquals(1f, tutorial.findViewById(R.id.step_two_hand).getAlpha(), 0f);
    }
}
