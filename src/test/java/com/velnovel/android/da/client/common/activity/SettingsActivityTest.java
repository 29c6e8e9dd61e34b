package com.velnovel.android.da.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velnovel.android.da.DeviceHost;
import com.velnovel.android.da.R;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings switches reach the engine. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private DeviceHost host;

    @Before
    public void boot() throws Exception {
        host = DeviceHost.boot();
        host.sync.acceptTermsOfService(true);
    }

    @After
    public void shutdown() {
        host.shutdown();
    }

    @Test
    public void turningReportingOffStoresItInTheEngine() throws Exception {
        assertTrue(host.sync.getReportingEnabled());
        SettingsActivity settings = host.launch(SettingsActivity.class, new Intent());
        View row = rowOf(settings.getWindow().getDecorView(), settings.getString(R.string.Settings_Toggle_AnonymousReporting));
        row.performClick();
        host.settle();
        assertFalse(host.sync.getReportingEnabled());
        assertTrue(((CheckBox) row.findViewById(R.id.checkbox)).isChecked());
    }

    /** Choosing "Plan cycle" for Wi-Fi gives the Wi-Fi plan the mobile plan's cycle. */
    @Test
    public void planCycleAlignmentGivesTheWifiPlanTheMobileCycle() throws Exception {
        PlanConfig mobile = PlanScreens.storeMonthlyPlan(host, 1024L * 1024 * 1024);
        mobile.setIntervalType(IntervalTypeEnum.Weekly);
        assertTrue(host.sync.updatePlan(mobile));
        SettingsActivity settings = host.launch(SettingsActivity.class, new Intent());
        host.settle();
        PlanScreens.tap(settings.getWindow().getDecorView(), settings.getString(R.string.PlansAndAlarms_Caption_PlanCycle));
        host.settle();
        PlanConfig wifi = host.sync.fetchPlanByType(PlanModeTypeEnum.Wifi).get(0);
        assertEquals(IntervalTypeEnum.Weekly, wifi.getIntervalType());
        assertEquals(mobile.getStartDate(), wifi.getStartDate());
    }

    /** The settings row (a row layout's root) whose title is the given text. */
    private static View rowOf(View view, String title) {
        if (view instanceof TextView && title.equals(((TextView) view).getText().toString())) {
            View row = view;
            while (row.getId() != R.id.root) {
                row = (View) row.getParent();
            }
            return row;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = rowOf(group.getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
