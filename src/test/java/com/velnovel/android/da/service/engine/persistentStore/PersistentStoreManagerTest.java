package com.velnovel.android.da.service.engine.persistentStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velnovel.android.da.DeviceHost;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.Usage;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the store's usage sums that the usage screens and alerts read. */
@RunWith(RobolectricTestRunner.class)
public class PersistentStoreManagerTest {

    private static final long T0 = 1780000000000L;

    private DeviceHost host;
    private PersistentStoreManager store;
    private PlanConfig plan;
    private List<PlanConfig> plans;

    @Before
    public void boot() throws Exception {
        host = DeviceHost.boot();
        host.sync.acceptTermsOfService(true);
        store = PersistentStoreManager.getInstance();
        plan = host.sync.fetchActivePlan();
        plans = Collections.singletonList(plan);
    }

    @After
    public void shutdown() {
        host.shutdown();
    }

    @Test
    public void dataSumsSplitZeroRatedAndFollowNewRows() throws Exception {
        add(UsageCategoryEnum.Data, T0, 1000, (byte) 0);
        add(UsageCategoryEnum.Data, T0 + 1, 500, Usage.ZERO_RATED_APP);
        add(UsageCategoryEnum.Data, T0 + 60000, 7, (byte) 0); // the range's end is excluded
        assertEquals(1500, sum(UsageCategoryEnum.Data, UsageFilterEnum.All));
        assertEquals(500, sum(UsageCategoryEnum.Data, UsageFilterEnum.ZeroRatedOnly));
        assertEquals(1000, sum(UsageCategoryEnum.Data, UsageFilterEnum.NonZeroRatedOnly));

        // A cached total takes in the usage stored after it.
        add(UsageCategoryEnum.Data, T0 + 2, 300, (byte) 0);
        host.settle();
        assertEquals(1800, sum(UsageCategoryEnum.Data, UsageFilterEnum.All));
        assertEquals(500, sum(UsageCategoryEnum.Data, UsageFilterEnum.ZeroRatedOnly));
    }

    @Test
    public void voiceCountsStartedMinutesAndMessagesAddSmsAndMms() throws Exception {
        add(UsageCategoryEnum.Voice, T0, 61, (byte) 0);
        add(UsageCategoryEnum.Voice, T0 + 1, 60, (byte) 0);
        add(UsageCategoryEnum.Voice, T0 + 2, 0, (byte) 0);
        add(UsageCategoryEnum.Sms, T0, 2, (byte) 0);
        add(UsageCategoryEnum.Mms, T0, 1, (byte) 0);
        assertEquals(3, sum(UsageCategoryEnum.Voice, UsageFilterEnum.All));
        assertEquals(3, sum(UsageCategoryEnum.Message, UsageFilterEnum.All));
        assertEquals(2, sum(UsageCategoryEnum.Sms, UsageFilterEnum.All));
    }

    @Test
    public void sharedPlanUsageSumsTheRowsWithoutADevice() throws Exception {
        String insert = "INSERT INTO shared_plan_usage (timestamp, usage, flags) VALUES (?, ?, 0)";
        store.getPersistentStore().getSharedPlanUsageDao().executeRaw(insert, String.valueOf(T0), "4096");
        store.getPersistentStore().getSharedPlanUsageDao().executeRaw(insert, String.valueOf(T0 + 1), "1024");
        assertEquals(5120, store.getSharedPlanUsage(T0, T0 + 60000));
    }

    private long sum(UsageCategoryEnum category, UsageFilterEnum filter) {
        return store.sumUsage(T0, T0 + 60000, plans, filter, category);
    }

    private void add(UsageCategoryEnum category, long time, long ingress, byte flags) {
        Usage usage = new Usage();
        usage.setPlanConfig(plan);
        usage.setUsageCategory(category);
        usage.setUsageTimestamp(new Date(time));
        usage.setIngressUsage(ingress);
        usage.setFlags(flags);
        assertTrue(store.addUsage(usage));
    }
}
