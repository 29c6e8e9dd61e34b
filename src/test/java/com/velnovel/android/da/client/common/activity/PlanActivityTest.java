package com.velnovel.android.da.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.velnovel.android.da.DeviceHost;
import com.velnovel.android.da.R;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** My Plans. */
@RunWith(RobolectricTestRunner.class)
public class PlanActivityTest {

    private DeviceHost host;

    @Before
    public void setUp() throws Exception {
        host = DeviceHost.boot();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void myPlansListsTheSavedPlanAndClearingRemovesIt() throws Exception {
        PlanScreens.storeMonthlyPlan(host, 2L * 1024 * 1024 * 1024);
        PlanActivity plans = PlanScreens.myPlans(host);
        assertTrue(DeviceHost.texts(plans).contains("2 GB monthly mobile plan"));

        plans.findViewById(R.id.edit_icon).performClick();
        host.settle();
        PlanScreens.tapPopup(host, "Remove plan");
        PlanScreens.tap(PlanScreens.dialog(plans), plans.getString(R.string.OK));
        host.settle();

        assertFalse(host.sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0).getIsConfigured());
        assertFalse(DeviceHost.texts(plans).contains("2 GB monthly mobile plan"));
        assertEquals(View.VISIBLE, plans.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void aPlanEditedFromItsCardShowsTheNewLimitOnReturn() throws Exception {
        PlanScreens.storeMonthlyPlan(host, 2L * 1024 * 1024 * 1024);
        PlanActivity plans = PlanScreens.myPlans(host);
        PlanScreens.tap(plans.findViewById(R.id.content_frame), "2 GB monthly mobile plan");
        host.settle();
        Activity form = host.follow();
        assertTrue(form instanceof SetPlanActivity);
        PlanScreens.type(form, R.id.row_data_limit, "12");
        PlanScreens.save(host, form);

        assertEquals(12L * 1024 * 1024 * 1024, host.sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0).getUsageLimit());
        assertTrue(host.back() == plans);
        assertTrue(DeviceHost.texts(plans).toString(), DeviceHost.texts(plans).contains("12 GB monthly mobile plan"));
    }
}
