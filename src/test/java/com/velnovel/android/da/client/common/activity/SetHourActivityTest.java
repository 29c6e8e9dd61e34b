package com.velnovel.android.da.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import com.velnovel.android.da.DeviceHost;
import com.velnovel.android.da.R;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;

import java.util.Calendar;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plan's start hour and data rollover, from My Plans' additional options. */
@RunWith(RobolectricTestRunner.class)
public class SetHourActivityTest {

    private DeviceHost host;

    @Before
    public void setUp() throws Exception {
        host = DeviceHost.boot();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    private Activity option(PlanActivity plans, String name) throws Exception {
        plans.findViewById(R.id.plan_options).performClick();
        host.settle();
        PlanScreens.tapPopup(host, name);
        return host.follow();
    }

    @Test
    public void newStartHourAndRolloverAreStoredInThePlan() throws Exception {
        PlanScreens.storeMonthlyPlan(host, 2L * 1024 * 1024 * 1024);
        PlanActivity plans = PlanScreens.myPlans(host);

        SetHourActivity hours = (SetHourActivity) option(plans, "Set hours");
        NumberPicker picker = (NumberPicker) hours.findViewById(R.id.number_picker);
        assertEquals(0, picker.getValue());
        picker.a(7, true);
        host.settle();
        assertEquals(View.VISIBLE, hours.findViewById(R.id.updated_container).getVisibility());
        PlanConfig plan = host.sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0);
        Calendar start = Calendar.getInstance();
        start.setTime(plan.getStartDate());
        assertEquals(7, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(1, start.get(Calendar.DAY_OF_MONTH));
        hours.onBackPressed();
        host.settle();

        Activity rollover = option(plans, "Data rollover");
        assertTrue(rollover instanceof DataRolloverActivity);
        CheckBox enabled = (CheckBox) rollover.findViewById(R.id.checkbox);
        assertFalse(enabled.isChecked());
        PlanScreens.tap(rollover.findViewById(R.id.content_frame), rollover.getString(R.string.DataRollover_Enable));
        host.settle();
        assertTrue(enabled.isChecked());
        plan = host.sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0);
        assertTrue(plan.getIsRollover());
        start.setTime(plan.getStartDate());
        assertEquals(7, start.get(Calendar.HOUR_OF_DAY));
    }
}
