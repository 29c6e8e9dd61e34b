package com.velnovel.android.da.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.velnovel.android.da.DeviceHost;
import com.velnovel.android.da.R;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Setting up a mobile plan from the summary. */
@RunWith(RobolectricTestRunner.class)
public class SetPlanActivityTest {

    private DeviceHost host;

    @Before
    public void setUp() throws Exception {
        host = DeviceHost.boot();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    /** Summary's "Set mobile plan" leads to My Plans, whose add menu opens by itself: "Regular plan". */
    private SetPlanActivity openForm() throws Exception {
        Activity summary = PlanScreens.summary(host);
        summary.findViewById(R.id.configure_button).performClick();
        host.settle();
        assertTrue(host.follow() instanceof PlanActivity);
        PlanScreens.tapPopup(host, "Regular plan");
        SetPlanActivity form = (SetPlanActivity) host.follow();
        // monthly is the default cycle: the start row opens the day-of-month picker; pick the 5th
        form.findViewById(R.id.row_cycle_start_date).findViewById(R.id.dropdown).performClick();
        host.settle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        host.settle();
        return form;
    }

    private static boolean saveEnabled(Activity form) {
        return shadowOf(form).getOptionsMenu().findItem(R.id.save_plan).isEnabled();
    }

    @Test
    public void monthlyPlanEnteredFromSummaryIsStoredAndShown() throws Exception {
        SetPlanActivity form = openForm();
        PlanScreens.type(form, R.id.row_data_limit, "2");
        assertTrue(saveEnabled(form));
        PlanScreens.save(host, form);

        PlanConfig plan = host.sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0);
        assertTrue(plan.getIsConfigured());
        assertEquals(2L * 1024 * 1024 * 1024, plan.getUsageLimit());
        assertEquals(IntervalTypeEnum.Monthly, plan.getIntervalType());
        Calendar start = Calendar.getInstance();
        start.setTime(plan.getStartDate());
        assertEquals(5, start.get(Calendar.DAY_OF_MONTH));

        Activity allSet = host.follow();
        assertTrue(allSet instanceof AllSetActivity);
        assertTrue(DeviceHost.texts(allSet).contains("Your plan is set."));
        allSet.findViewById(R.id.done_button).performClick();
        host.settle();
        Activity shown = host.follow();
        assertTrue(shown instanceof SummaryActivity);
        List<String> texts = DeviceHost.texts(shown);
        int left = texts.indexOf("left in plan");
        assertEquals(Arrays.asList("2", "GB"), texts.subList(left - 2, left));
        assertTrue(texts.toString(), texts.contains("forecast") && !texts.contains("Forecast usage warning"));
    }

    @Test
    public void planEditedAcrossARotationIsStored() throws Exception {
        PlanScreens.type(openForm(), R.id.row_data_limit, "2");
        SetPlanActivity form = (SetPlanActivity) host.rotate();
        PlanScreens.save(host, form);

        PlanConfig plan = host.sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0);
        assertTrue(plan.getIsConfigured());
        assertEquals(2L * 1024 * 1024 * 1024, plan.getUsageLimit());
    }

    @Test
    public void emptyOrNonNumericLimitIsRefused() throws Exception {
        SetPlanActivity form = openForm();
        PlanScreens.type(form, R.id.row_data_limit, "2");
        assertTrue(saveEnabled(form));
        PlanScreens.type(form, R.id.row_data_limit, "");
        assertFalse(saveEnabled(form));
        PlanScreens.type(form, R.id.row_data_limit, "abc");
        assertFalse(saveEnabled(form));
    }
}
