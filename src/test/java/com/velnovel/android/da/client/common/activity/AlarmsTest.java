package com.velnovel.android.da.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.velnovel.android.da.DeviceHost;
import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.dialog.AlarmDialog;
import com.velnovel.android.da.client.common.fragments.AlarmRulesFragment;
import com.velnovel.android.da.common.sdk.entities.AlertRule;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.Usage;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.interfaces.ITriggeredAlert;
import com.velnovel.android.da.common.util.AlertRuleNames;
import com.velnovel.android.da.service.engine.alarm.AlertManager;
import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreManager;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Configuring plan alarms, and a triggered alert shown and acknowledged. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    private static final long MIB = 1024L * 1024;

    private DeviceHost host;
    private PlanConfig plan;

    @Before
    public void setUp() throws Exception {
        host = DeviceHost.boot();
        host.sync.acceptTermsOfService(true);
        plan = host.sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0);
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -3);
        plan.setStartDate(start.getTime());
        plan.setIntervalType(IntervalTypeEnum.Monthly);
        plan.setIntervalCount(1);
        plan.setIsRecurring(true);
        plan.setUsageLimit(1000 * MIB);
        plan.setIsConfigured(true);
        assertTrue(host.sync.updatePlan(plan));
        host.settle();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    private AlertRule lowerRule() throws Exception {
        String name = AlertRuleNames.keyFor(plan, AlertRuleNames.LEGACY_RULE_PLAN_LOWER);
        for (AlertRule rule : host.sync.fetchAlertRulesForPlan(plan)) {
            if (name.equals(rule.getRuleName())) {
                return rule;
            }
        }
        return null;
    }

    /** Types a threshold into the plan's first custom alarm and leaves the screen. */
    private void setCustomAlarm(String mebibytes) {
        Intent intent = new Intent(host.app, AlarmsActivity.class).putExtra("PlanType", (android.os.Parcelable) PlanModeTypeEnum.Mobile);
        ActivityController<AlarmsActivity> screen = Robolectric.buildActivity(AlarmsActivity.class, intent).setup();
        host.settle();
        View row = screen.get().findViewById(R.id.root);
        EditText first = (EditText) ((android.view.ViewGroup) row).getChildAt(0).findViewById(R.id.edit_text);
        first.setText(mebibytes);
        screen.pause().stop().destroy();
        host.settle();
    }

    @Test
    public void customAlarmIsStoredSwitchedOffAndRemoved() throws Exception {
        setCustomAlarm("800");
        AlertRule rule = lowerRule();
        assertNotNull(rule);
        assertTrue(rule.getEnabled());
        assertEquals(800 * MIB, rule.getThresholdAsByteCount());
        assertEquals(0.8, rule.getThresholdAsByteCount() / (double) plan.getUsageLimit(), 0.001);

        AlarmsOnlyActivity alarms = host.launch(AlarmsOnlyActivity.class, new Intent());
        assertTrue(DeviceHost.texts(alarms).toString(), DeviceHost.texts(alarms).toString().contains("800"));
        AlarmRulesFragment rules = null;
        for (Fragment f : alarms.getSupportFragmentManager().getFragments()) {
            if (f instanceof AlarmRulesFragment) {
                rules = (AlarmRulesFragment) f;
            }
        }
        // The first row is the automatic plan-limit alarm; tapping it switches that rule off.
        ((android.view.ViewGroup) rules.getView().findViewById(R.id.root)).getChildAt(0).performClick();
        host.settle();
        String limitRule = AlertRuleNames.keyFor(plan, AlertRuleNames.AUTOMATIC_RULE_PLAN);
        boolean switchedOff = false;
        for (AlertRule r : host.sync.fetchAlertRulesForPlan(plan)) {
            switchedOff |= limitRule.equals(r.getRuleName()) && !r.getEnabled();
        }
        assertTrue(switchedOff);

        alarms.findViewById(R.id.toggle_container).performClick();
        host.settle();
        assertEquals("false", host.sync.fetchPreference("alerts_enabled", "true"));

        setCustomAlarm("");
        rule = lowerRule();
        assertTrue(rule == null || (!rule.getEnabled() && rule.getThresholdAsByteCount() == 0));
    }

    @Test
    public void triggeredAlertIsShownAndAcknowledged() throws Exception {
        host.sync.enableOrDisableAlerts(true);
        Usage usage = new Usage();
        usage.setPlanConfig(plan);
        usage.setUsageCategory(UsageCategoryEnum.Data);
        usage.setUsageTimestamp(new Date(System.currentTimeMillis() - 3600 * 1000L));
        usage.setIngressUsage(950 * MIB);
        assertTrue(PersistentStoreManager.getInstance().addUsage(usage));
        AlertManager.getInstance().sendMessage2(2, null);
        host.settle();
        List<ITriggeredAlert> raised = AlertManager.getInstance().getTriggeredAlerts();
        assertFalse(raised.isEmpty());

        SummaryActivity summary = host.launch(SummaryActivity.class, new Intent());
        AlarmDialog dialog = null;
        for (Fragment f : summary.getSupportFragmentManager().getFragments()) {
            if (f instanceof AlarmDialog) {
                dialog = (AlarmDialog) f;
            }
        }
        assertNotNull(dialog);
        ITriggeredAlert shown = (ITriggeredAlert) dialog.getArguments().getParcelable("BundledTriggerAlert");
        assertEquals(raised.get(0).getId(), shown.getId());
        String texts = DeviceHost.texts(dialog.getDialog().getWindow().getDecorView()).toString();
        assertTrue(texts, texts.matches(".*\\d+(\\.\\d+)? (MB|GB).*"));

        dialog.getDialog().findViewById(R.id.btn2).performClick();
        host.settle();
        List<ITriggeredAlert> left = AlertManager.getInstance().getTriggeredAlerts();
        assertEquals(raised.size() - 1, left.size());
        for (ITriggeredAlert alert : left) {
            assertFalse(alert.getId() == shown.getId());
        }
    }
}
