package com.velnovel.android.da.service.engine.persistentStore.trim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import com.velnovel.android.da.DeviceHost;
import com.velnovel.android.da.common.sdk.entities.HistoricalUsageInterval;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.RatEnum;
import com.velnovel.android.da.common.sdk.entities.Usage;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.common.util.JsonPreferences;
import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreManager;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** With the screen off while charging, the engine collapses old fine-grained usage. */
@RunWith(RobolectricTestRunner.class)
public class UsageTrimmerTest {

    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;

    private DeviceHost host;

    @Before
    public void boot() throws Exception {
        host = DeviceHost.boot();
    }

    @After
    public void shutdown() {
        host.shutdown();
    }

    @Test
    public void screenOffWhileChargingPurgesAndCollapsesOldRowsAndKeepsRecentOnes() throws Exception {
        host.sync.acceptTermsOfService(true);
        PlanConfig plan = host.sync.fetchActivePlan();
        PersistentStoreManager store = PersistentStoreManager.getInstance();
        List<PlanConfig> plans = Collections.singletonList(plan);
        long today = IntervalDates.getDayStart(new Date()).getTime();
        long old = today - 20 * DAY + 10 * HOUR;
        long recent = today - 2 * DAY + 10 * HOUR;
        // One hour's usage split over radio technologies: a collapse merges it into one row.
        add(store, plan, old, RatEnum.LTE, 100, 10);
        add(store, plan, old, RatEnum.UMTS, 200, 20);
        add(store, plan, old, RatEnum.EDGE, 300, 30);
        add(store, plan, today - 200 * DAY, RatEnum.LTE, 50000, 0);
        add(store, plan, recent, RatEnum.LTE, 1000, 0);
        add(store, plan, recent, RatEnum.UMTS, 2000, 0);

        // Usage older than three months is purged.
        assertTrue(JsonPreferences.write("historical_usage_data_limit",
                new HistoricalUsageInterval(IntervalTypeEnum.Monthly, 3), HistoricalUsageInterval.class, host.sync));
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        for (int i = 0; i < 10 && store.getUsageForPlans(old - DAY, old + DAY, plans, UsageCategoryEnum.Data).size() > 1; i++) {
            host.settle();
        }

        List<Usage> oldRows = store.getUsageForPlans(old - DAY, old + DAY, plans, UsageCategoryEnum.Data);
        assertEquals(1, oldRows.size());
        assertEquals(600, oldRows.get(0).getIngressUsage());
        assertEquals(60, oldRows.get(0).getEgressUsage());
        assertEquals(2, store.getUsageForPlans(recent - HOUR, recent + HOUR, plans, UsageCategoryEnum.Data).size());
        assertEquals(3660, store.sumUsage(0, today, plans, UsageFilterEnum.All, UsageCategoryEnum.Data));
        assertTrue(store.getLongValue("last_db_trim_check_time", 0L) > 0);
    }

    private static void add(PersistentStoreManager store, PlanConfig plan, long time, RatEnum rat, long in, long out) {
        Usage usage = new Usage();
        usage.setPlanConfig(plan);
        usage.setUsageCategory(UsageCategoryEnum.Data);
        usage.setUsageTimestamp(new Date(time));
        usage.setRadioAccessTechnology(rat);
        usage.setIngressUsage(in);
        usage.setEgressUsage(out);
        assertTrue(store.addUsage(usage));
    }
}
