package com.velnovel.android.da.client.common.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velnovel.android.da.DeviceHost;
import com.velnovel.android.da.R;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;

import java.util.Calendar;

/** The screens the plan tests pass through, tapped as a person would. */
final class PlanScreens {

    private PlanScreens() {
    }

    /** Launch, accept the terms, track without a plan: the summary. */
    static Activity summary(DeviceHost host) throws Exception {
        host.launchApp();
        Activity welcome = host.follow();
        ((CheckBox) welcome.findViewById(R.id.pp_tou_cb)).setChecked(true);
        welcome.findViewById(R.id.track_without_plan).performClick();
        host.settle();
        Activity summary = host.follow();
        assertTrue(summary instanceof SummaryActivity);
        return summary;
    }

    /** Summary, then the drawer's "My plans". */
    static PlanActivity myPlans(DeviceHost host) throws Exception {
        return myPlans(host, summary(host));
    }

    static PlanActivity myPlans(DeviceHost host, Activity summary) throws Exception {
        tap(summary.findViewById(R.id.list_view_left_drawer), summary.getString(R.string.Title_MyPlans));
        host.settle();
        return (PlanActivity) host.follow();
    }

    /** A configured monthly mobile plan of the given size in the engine, as a saved form leaves it. */
    static PlanConfig storeMonthlyPlan(DeviceHost host, long limit) throws Exception {
        PlanConfig plan = host.sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0);
        Calendar start = Calendar.getInstance();
        start.set(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        plan.setStartDate(start.getTime());
        plan.setIntervalType(IntervalTypeEnum.Monthly);
        plan.setIntervalCount(1);
        plan.setIsRecurring(true);
        plan.setUsageLimit(limit);
        plan.setIsConfigured(true);
        assertTrue(host.sync.updatePlan(plan));
        return host.sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0);
    }

    /** Taps the visible view showing the text (or the nearest clickable view holding it). */
    static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull("no \"" + text + "\" in " + DeviceHost.texts(root), view);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types the text into the edit field of a plan form's row. */
    static void type(Activity form, int row, String text) {
        ((EditText) form.findViewById(row).findViewById(R.id.edit_text)).setText(text);
    }

    /** Taps the plan form's save action. */
    static void save(DeviceHost host, Activity form) {
        shadowOf(form).clickMenuItem(R.id.save_plan);
        host.settle();
    }

    /** Taps an entry of the popup menu or list window shown last. */
    static void tapPopup(DeviceHost host, String text) {
        PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
        ListView items = findList(popup.getContentView());
        for (int i = 0; i < items.getChildCount(); i++) {
            if (DeviceHost.texts(items.getChildAt(i)).contains(text)) {
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
                host.settle();
                return;
            }
        }
        throw new AssertionError("no \"" + text + "\" in " + DeviceHost.texts(items));
    }

    static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view of the dialog fragment the screen shows. */
    static View dialog(Activity screen) {
        for (Fragment fragment : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                return ((DialogFragment) fragment).getDialog().getWindow().getDecorView();
            }
        }
        throw new AssertionError("no dialog on " + screen);
    }
}
