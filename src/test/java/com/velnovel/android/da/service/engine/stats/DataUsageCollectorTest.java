package com.velnovel.android.da.service.engine.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.velnovel.android.da.DeviceHost;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.MdmDate;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.Usage;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.da.common.sdk.entities.UsageResponse;
import com.velnovel.android.da.common.sdk.implementation.Callback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class DataUsageCollectorTest {

    public static final int VIDEO_UID = 10123;

    /**
     * The device as the tests need it: usage access granted, one app installed; returns once the
     * engine has read the counters it counts from.
     */
    public static DeviceHost bootWithApp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.video";
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.uid = VIDEO_UID;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setPackagesForUid(VIDEO_UID, info.packageName);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        DeviceHost host = DeviceHost.boot();
        assertTrue(await(host, new Condition() {
            public boolean holds() {
                return NetworkStatsDevice.historyReads() > 0;
            }
        }));
        return host;
    }

    /** A ready US SIM on its home network. */
    public static ShadowTelephonyManager homeSim(Context app) {
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        telephony.setSimOperator("310260");
        telephony.setSimCountryIso("us");
        telephony.setNetworkOperator("310260");
        telephony.setNetworkCountryIso("us");
        return telephony;
    }

    /** The phone moves onto a French network, and the engine hears of it. */
    public static void roamAbroad(DeviceHost host, ShadowTelephonyManager telephony) {
        telephony.setNetworkOperator("20801");
        telephony.setNetworkCountryIso("fr");
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.settle();
    }

    /** Lets the engine's screen-on poll fire once more: its timer runs every 15 s of real time. */
    public static void tick(DeviceHost host) {
        long end = System.nanoTime() + 16000000000L;
        while (System.nanoTime() < end) {
            host.settle();
        }
    }

    /** Something the test waits for. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Lets the device run until the condition holds, at most 80 s: the engine polls the counters
     * every 15 s of real time and tells the alert and notification managers of new usage at most
     * once a minute.
     */
    public static boolean await(DeviceHost host, Condition condition) throws Exception {
        long end = System.nanoTime() + 80000000000L;
        while (!condition.holds()) {
            if (System.nanoTime() > end) {
                return false;
            }
            host.settle();
        }
        return true;
    }

    /** asyncFetchUsage as the UI calls it, per app, today, for the plan of a mode: bytes by package. */
    public static Map<String, Long> fetchUsage(DeviceHost host, PlanModeTypeEnum mode, boolean roaming) throws Exception {
        final List<UsageResponse> answers = new ArrayList<UsageResponse>();
        Callback.getInstance().setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.obj instanceof UsageResponse) {
                    answers.add((UsageResponse) msg.obj);
                }
            }
        });
        List<PlanConfig> plans = new ArrayList<PlanConfig>();
        for (PlanConfig plan : host.sync.fetchAllPlans()) {
            if (plan.getPlanModeType() == mode && plan.getIsRoaming() == roaming) {
                plans.add(plan);
            }
        }
        long now = System.currentTimeMillis();
        host.async.fetchUsage("t2-" + now, now - 86400000L, now + 3600000L, plans, UsageCategoryEnum.Data,
                UsageFilterEnum.All, false, true, IntervalTypeEnum.Daily, 1, MdmDate.fromDate(new Date(now)), Callback.getInstance());
        ShadowLooper.idleMainLooper();
        assertEquals(1, answers.size());
        Map<String, Long> out = new TreeMap<String, Long>();
        for (List<Usage> bucket : answers.get(0).getAppUsage().getUsage().values()) {
            for (Usage usage : bucket) {
                String key = usage.getAppVersion().getApp().getPackageName();
                Long old = out.get(key);
                out.put(key, (old == null ? 0L : old) + usage.getIngressUsage() + usage.getEgressUsage());
            }
        }
        return out;
    }

    static Long mobile(DeviceHost host, boolean roaming) throws Exception {
        return fetchUsage(host, roaming ? PlanModeTypeEnum.Roaming : PlanModeTypeEnum.Mobile, roaming).get("com.example.video");
    }

    @Test
    public void countersThatGrowBetweenTwoTicksAreStoredPerAppAndNetwork() throws Exception {
        NetworkStatsDevice.set(false, VIDEO_UID, 1000, 100);
        NetworkStatsDevice.set(true, VIDEO_UID, 5000, 500);
        ShadowTelephonyManager telephony = homeSim(RuntimeEnvironment.getApplication());
        final DeviceHost host = bootWithApp();
        try {
            host.sync.acceptTermsOfService(true);
            NetworkStatsDevice.set(false, VIDEO_UID, 3000, 300);
            NetworkStatsDevice.set(true, VIDEO_UID, 9000, 900);
            assertTrue(await(host, new Condition() {
                public boolean holds() throws Exception {
                    return fetchUsage(host, PlanModeTypeEnum.Wifi, false).get("com.example.video") != null;
                }
            }));
            assertEquals(Long.valueOf(2200), mobile(host, false));
            assertEquals(Long.valueOf(4400), fetchUsage(host, PlanModeTypeEnum.Wifi, false).get("com.example.video"));

            // One read where every counter falls (a reset or a failed query), then they go on:
            // the hour's bytes already stored are not stored again.
            NetworkStatsDevice.set(false, VIDEO_UID, 0, 0);
            NetworkStatsDevice.set(true, VIDEO_UID, 0, 0);
            tick(host);
            NetworkStatsDevice.set(false, VIDEO_UID, 3500, 350);
            NetworkStatsDevice.set(true, VIDEO_UID, 9000, 900);
            assertTrue(await(host, new Condition() {
                public boolean holds() throws Exception {
                    return mobile(host, false) > 2200;
                }
            }));
            assertEquals(Long.valueOf(2750), mobile(host, false));

            // Abroad, mobile traffic is charged to the roaming plan; the home plan keeps its usage.
            roamAbroad(host, telephony);
            NetworkStatsDevice.set(false, VIDEO_UID, 4500, 450);
            assertTrue(await(host, new Condition() {
                public boolean holds() throws Exception {
                    return mobile(host, true) != null;
                }
            }));
            assertEquals(Long.valueOf(1100), mobile(host, true));
            assertEquals(Long.valueOf(2750), mobile(host, false));
        } finally {
            host.shutdown();
        }
    }
}
