package com.velnovel.android.da.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.EditText;

import com.velnovel.android.da.DeviceHost;
import com.velnovel.android.da.R;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The step-by-step onboarding wizard, started by intent (nothing in the app routes to it). */
@RunWith(RobolectricTestRunner.class)
public class OnBoardingActivityTest {

    private DeviceHost host;

    @Before
    public void setUp() throws Exception {
        host = DeviceHost.boot();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The wizard by intent (the terms accepted first), on its data limit step. */
    private OnBoardingActivity limitStep() throws Exception {
        PlanScreens.summary(host);
        OnBoardingActivity wizard = host.launch(OnBoardingActivity.class, new Intent(host.app, OnBoardingActivity.class));
        PlanScreens.tap(wizard.findViewById(R.id.content_container), "Set mobile plan");
        host.settle();
        return wizard;
    }

    @Test
    public void steppingThroughAFiveGigabyteMonthlyPlanSavesIt() throws Exception {
        OnBoardingActivity wizard = limitStep();
        View content = wizard.findViewById(R.id.content_container);
        find(content, EditText.class).setText("5");
        PlanScreens.tap(content, "GB");
        PlanScreens.tap(content, "Continue");
        host.settle();
        PlanScreens.tap(content, "Monthly");
        host.settle();
        PlanScreens.tap(content, wizard.getString(R.string.PlanConfigScreen_Plan_Start));
        host.settle();
        AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
        find(days.getWindow().getDecorView(), NumberPicker.class).setValue(5);
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // nothing used yet this cycle
        PlanScreens.tap(content, "Continue");
        host.settle();

        PlanConfig plan = host.sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0);
        assertTrue(plan.getIsConfigured());
        assertEquals(5L * 1024 * 1024 * 1024, plan.getUsageLimit());
        assertEquals(IntervalTypeEnum.Monthly, plan.getIntervalType());
        Calendar start = Calendar.getInstance();
        start.setTime(plan.getStartDate());
        assertEquals(5, start.get(Calendar.DAY_OF_MONTH));
        assertTrue(host.follow() instanceof AllSetActivity);
    }

    @Test
    public void anEmptyLimitKeepsTheUserOnTheStep() throws Exception {
        OnBoardingActivity wizard = limitStep();
        View content = wizard.findViewById(R.id.content_container);
        find(content, EditText.class).setText("");
        PlanScreens.tap(content, "Continue");
        host.settle();
        assertFalse(DeviceHost.texts(wizard).contains("Billing cycle"));
        assertTrue(DeviceHost.texts(wizard).contains("Unlimited data"));
        assertFalse(host.sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0).getIsConfigured());
    }
}
