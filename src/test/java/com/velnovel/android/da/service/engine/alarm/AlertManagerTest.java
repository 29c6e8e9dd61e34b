package com.velnovel.android.da.service.engine.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velnovel.android.da.DeviceHost;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.TriggeredAlert;
import com.velnovel.android.da.common.sdk.implementation.Callback;
import com.velnovel.android.da.common.util.AlertRuleNames;
import com.velnovel.android.da.service.engine.stats.DataUsageCollectorTest;
import com.velnovel.android.da.service.engine.stats.NetworkStatsDevice;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AlertManagerTest {

    /** Boots with 1100 bytes of mobile traffic counted, a monthly mobile plan of the given limit, and 2200 bytes used since. */
    static DeviceHost bootAndUse(long limit) throws Exception {
        NetworkStatsDevice.set(false, DataUsageCollectorTest.VIDEO_UID, 1000, 100);
        DeviceHost host = DataUsageCollectorTest.bootWithApp();
        host.sync.acceptTermsOfService(true);
        for (PlanConfig plan : host.sync.fetchAllPlans()) {
            if (plan.getPlanModeType() == PlanModeTypeEnum.Mobile && !plan.getIsRoaming()) {
                Calendar start = Calendar.getInstance();
                start.set(Calendar.DAY_OF_MONTH, 1);
                plan.setStartDate(start.getTime());
                plan.setIntervalType(IntervalTypeEnum.Monthly);
                plan.setIntervalCount(1);
                plan.setIsRecurring(true);
                plan.setUsageLimit(limit);
                plan.setIsConfigured(true);
                assertTrue(host.sync.updatePlan(plan));
            }
        }
        NetworkStatsDevice.set(false, DataUsageCollectorTest.VIDEO_UID, 3000, 300);
        return host;
    }

    /** The unacknowledged alerts by rule, as asyncFetchAllTriggeredAlerts gives them to the UI. */
    static List<TriggeredAlert> fetchAlerts(DeviceHost host) throws Exception {
        final List<TriggeredAlert> alerts = new ArrayList<TriggeredAlert>();
        Callback.getInstance().setHandler(new Handler(Looper.getMainLooper()) {
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message msg) {
                alerts.addAll((List<TriggeredAlert>) msg.obj);
            }
        });
        host.async.fetchAllTriggeredAlerts(Callback.getInstance());
        ShadowLooper.idleMainLooper();
        return alerts;
    }

    static TriggeredAlert find(List<TriggeredAlert> alerts, AlertRuleNames rule) {
        for (TriggeredAlert alert : alerts) {
            if (AlertRuleNames.parseRule(alert.getAlertRule().getRuleName()) == rule) {
                return alert;
            }
        }
        return null;
    }

    static DataUsageCollectorTest.Condition raised(final DeviceHost host, final AlertRuleNames rule) {
        return new DataUsageCollectorTest.Condition() {
            public boolean holds() throws Exception {
                return find(fetchAlerts(host), rule) != null;
            }
        };
    }

    @Test
    public void usageReachingAnAlertThresholdRaisesAnAlertThatTheUiAcknowledges() throws Exception {
        // A 2445-byte plan: its 90 % rule stands at (long) (2445 * 0.9f) = 2200 bytes, exactly the usage.
        DeviceHost host = bootAndUse(2445L);
        try {
            assertTrue("no 90 % alert", DataUsageCollectorTest.await(host, raised(host, AlertRuleNames.AUTOMATIC_RULE_PLAN_THRESHOLD)));
            assertEquals(null, find(fetchAlerts(host), AlertRuleNames.AUTOMATIC_RULE_PLAN));

            assertTrue(host.sync.updateTriggeredAlert(find(fetchAlerts(host), AlertRuleNames.AUTOMATIC_RULE_PLAN_THRESHOLD)));
            assertEquals(null, find(fetchAlerts(host), AlertRuleNames.AUTOMATIC_RULE_PLAN_THRESHOLD));
        } finally {
            host.shutdown();
        }
    }
}
