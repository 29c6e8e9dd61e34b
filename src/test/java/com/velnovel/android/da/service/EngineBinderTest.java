package com.velnovel.android.da.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

import com.velnovel.android.da.DeviceHost;
import com.velnovel.android.da.client.common.application.DataAssistantApplication;
import com.velnovel.android.da.common.sdk.IAsyncService;
import com.velnovel.android.da.common.sdk.ICallback;
import com.velnovel.android.da.common.sdk.ISyncService;
import com.velnovel.android.da.common.sdk.entities.AlertRule;
import com.velnovel.android.da.common.sdk.entities.ImportExportResponse;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.MdmDate;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.RuleTypeEnum;
import com.velnovel.android.da.common.sdk.entities.Usage;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.da.common.sdk.entities.UsageResponse;
import com.velnovel.android.da.common.sdk.entities.UsageResponseTypeEnum;
import com.velnovel.android.da.common.sdk.enums.AsyncMessageEnum;
import com.velnovel.android.da.common.sdk.implementation.Callback;
import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The UI's calls cross the Binder (Proxy -> transact -> Stub) to the running engine. */
@RunWith(RobolectricTestRunner.class)
public class EngineBinderTest {

    private DeviceHost host;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void boot() throws Exception {
        host = DeviceHost.boot();
    }

    @After
    public void shutdown() {
        host.shutdown();
    }

    /** A binder of another process: no local interface, so asInterface gives the Proxy. */
    private static IBinder remote(final IBinder stub) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
    }

    /** The messages the UI's Callback hands to its handler. */
    private static List<Message> answers() {
        final List<Message> answers = new ArrayList<Message>();
        Callback.getInstance().setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answers.add(Message.obtain(msg));
            }
        });
        return answers;
    }

    private static void addDataUsage(PlanConfig plan, long time, long ingress, long egress) {
        Usage usage = new Usage();
        usage.setPlanConfig(plan);
        usage.setUsageCategory(UsageCategoryEnum.Data);
        usage.setUsageTimestamp(new Date(time));
        usage.setIngressUsage(ingress);
        usage.setEgressUsage(egress);
        assertTrue(PersistentStoreManager.getInstance().addUsage(usage));
    }

    @Test
    public void screensBindToTheRunningEngine() throws Exception {
        host.launchApp();
        assertSame(host.sync.asBinder(), DataAssistantApplication.getSyncService().asBinder());
        assertSame(host.async.asBinder(), DataAssistantApplication.getAsyncService().asBinder());
    }

    @Test
    public void planAndAlertRuleSavedThroughSyncServiceComeBackEqual() throws Exception {
        ISyncService sync = ISyncService.Stub.asInterface(remote(host.sync.asBinder()));
        PlanConfig plan = sync.fetchActivePlan();
        assertNotNull(plan);
        plan.setUsageLimit(3L << 30);
        plan.setCost(25.5f);
        plan.setIntervalType(IntervalTypeEnum.Monthly);
        plan.setIntervalCount(1);
        plan.setIsRecurring(true);
        plan.setStartDate(new Date(1780000000000L));
        plan.setIsConfigured(true);
        assertTrue(sync.updatePlan(plan));

        PlanConfig back = sync.fetchActivePlan();
        assertTrue(back.toString(), back.isStateEqual(plan));
        assertEquals(3L << 30, back.getUsageLimit());
        assertEquals(25.5f, back.getCost(), 0f);

        AlertRule rule = new AlertRule();
        rule.setRuleName("t1_rule");
        rule.setPlanConfig(back);
        rule.setEnabled(true);
        rule.setInterval(1);
        rule.setIntervalType(IntervalTypeEnum.Monthly);
        rule.setThreshold(80);
        rule.setRuleType(RuleTypeEnum.PercentageThreshold);
        assertTrue(sync.addAlertRuleToPlan(rule));

        AlertRule found = null;
        for (AlertRule r : sync.fetchAlertRulesForPlan(back)) {
            if ("t1_rule".equals(r.getRuleName())) {
                found = r;
            }
        }
        assertNotNull(found);
        assertTrue(found.getId() > 0);
        rule.setId(found.getId());
        assertEquals(rule.toString(), found.toString());
    }

    @Test
    public void usageRowsSumThroughAsyncServiceAndCallback() throws Exception {
        ISyncService sync = ISyncService.Stub.asInterface(remote(host.sync.asBinder()));
        IAsyncService async = IAsyncService.Stub.asInterface(remote(host.async.asBinder()));
        sync.acceptTermsOfService(true);
        PlanConfig plan = sync.fetchActivePlan();
        long t0 = 1780000000000L;
        long[][] rows = {{1000, 200}, {3000, 400}, {50, 5}};
        for (int i = 0; i < rows.length; i++) {
            addDataUsage(plan, t0 + i * 60000L, rows[i][0], rows[i][1]);
        }

        List<Message> answers = answers();
        // The answer crosses back through ICallback's Proxy and Stub.
        ICallback callback = ICallback.Stub.asInterface(remote(Callback.getInstance()));
        async.fetchTotalUsage("t1", t0, t0 + 120000L, Collections.singletonList(plan), UsageCategoryEnum.Data,
                UsageFilterEnum.All, callback);
        host.settle();

        assertEquals(1, answers.size());
        assertEquals(AsyncMessageEnum.FetchedTotalUsage, AsyncMessageEnum.fromMessageCode(answers.get(0).what));
        UsageResponse response = (UsageResponse) answers.get(0).obj;
        assertEquals("t1", response.getGuid());
        assertEquals(1000 + 200 + 3000 + 400, response.getTotalUsage());
    }

    @Test
    public void activePlanIsNullWhenTheActiveSubscriberHasNoPlans() throws Exception {
        ISyncService sync = ISyncService.Stub.asInterface(remote(host.sync.asBinder()));
        assertNotNull(sync.fetchActivePlan());
        assertTrue(PersistentStoreManager.getInstance().removeSubscriber(sync.fetchActiveSubscriber()));

        assertNull(sync.fetchActivePlan());
        assertTrue(sync.fetchAllPlans().isEmpty());
    }

    /** The database exported through IAsyncService and imported back gives the same rows. */
    @Test
    public void exportThenImportGivesTheSameRowsBack() throws Exception {
        ISyncService sync = ISyncService.Stub.asInterface(remote(host.sync.asBinder()));
        IAsyncService async = IAsyncService.Stub.asInterface(remote(host.async.asBinder()));
        sync.acceptTermsOfService(true);
        PlanConfig plan = sync.fetchActivePlan();
        PersistentStoreManager store = PersistentStoreManager.getInstance();
        List<PlanConfig> plans = Collections.singletonList(plan);
        long t0 = 1780000000000L;
        addDataUsage(plan, t0, 700, 70);
        File dir = tmp.newFolder("export");

        List<Message> answers = answers();
        async.exportDatabase(dir.getAbsolutePath(), Callback.getInstance());
        host.settle();
        ImportExportResponse exported = (ImportExportResponse) answers.get(0).obj;
        assertEquals(AsyncMessageEnum.ExportedDatabase, AsyncMessageEnum.fromMessageCode(answers.get(0).what));
        assertTrue(exported.getResult());
        assertTrue(new File(exported.getPath()).length() > 0);

        addDataUsage(plan, t0 + 1000, 5000, 0);
        assertEquals(5770, store.sumUsage(t0, t0 + 60000, plans, UsageFilterEnum.All, UsageCategoryEnum.Data));

        // A file older than the allowed age is refused and the store is left as it is.
        new File(exported.getPath()).setLastModified(System.currentTimeMillis() - 3600000L);
        async.importDatabase(dir.getAbsolutePath(), 60000L, Callback.getInstance());
        async.importDatabase(dir.getAbsolutePath(), 0, Callback.getInstance());
        host.settle();
        assertEquals(AsyncMessageEnum.ImportedDatabase, AsyncMessageEnum.fromMessageCode(answers.get(1).what));
        assertEquals(Boolean.FALSE, ((ImportExportResponse) answers.get(1).obj).getResult());
        assertEquals(Boolean.TRUE, ((ImportExportResponse) answers.get(2).obj).getResult());

        assertEquals(770, store.sumUsage(t0, t0 + 60000, plans, UsageFilterEnum.All, UsageCategoryEnum.Data));
        assertTrue(sync.fetchActivePlan().isStateEqual(plan));
    }

    /** The bucketed answer the usage screens draw travels back in chunks through a binder stream. */
    @Test
    public void dailyUsageBucketsCrossTheCallbackBinder() throws Exception {
        IAsyncService async = IAsyncService.Stub.asInterface(remote(host.async.asBinder()));
        host.sync.acceptTermsOfService(true);
        PlanConfig plan = host.sync.fetchActivePlan();
        long day = IntervalDates.getDayStart(new Date(1780000000000L)).getTime();
        addDataUsage(plan, day + 3600000L, 100, 1);
        addDataUsage(plan, day + 7200000L, 200, 2);
        addDataUsage(plan, day + 86400000L + 3600000L, 400, 4);

        List<Message> answers = answers();
        async.fetchUsage("t1-buckets", day, day + 2 * 86400000L, Collections.singletonList(plan), UsageCategoryEnum.Data,
                UsageFilterEnum.All, true, false, IntervalTypeEnum.Daily, 1, new MdmDate(day + 2 * 86400000L),
                ICallback.Stub.asInterface(remote(Callback.getInstance())));
        host.settle();

        UsageResponse response = (UsageResponse) answers.get(0).obj;
        assertEquals(UsageResponseTypeEnum.CombinedUsage, response.getContentType());
        Map<Long, Usage> buckets = response.getUsage().getUsage();
        assertEquals(2, buckets.size());
        assertEquals(303, buckets.get(day).getTotalUsage());
        assertEquals(404, buckets.get(day + 86400000L).getTotalUsage());
    }
}
