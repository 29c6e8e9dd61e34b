package com.velnovel.android.da.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.velnovel.android.da.DeviceHost;
import com.velnovel.android.da.R;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J26: My Plans. */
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
}
