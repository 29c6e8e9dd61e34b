package com.velnovel.android.da;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import com.velnovel.android.da.client.common.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): the app as a new user meets it. It launches the app, follows each
 * screen the app opens and prints it with its texts; on the welcome screen it ticks the terms box
 * and taps "track without plan", as a person would, and follows on to the summary.
 */
@RunWith(RobolectricTestRunner.class)
public class StartHost {

    @Test
    public void start() throws Exception {
        DeviceHost device = DeviceHost.boot();
        try {
            Activity screen = device.launchApp();
            show(null, screen);
            for (int step = 0; step < 8; step++) {
                Activity next = device.follow();
                if (next == null && screen instanceof WelcomeActivity) {
                    ((CheckBox) screen.findViewById(R.id.pp_tou_cb)).setChecked(true);
                    View trackWithoutPlan = screen.findViewById(R.id.track_without_plan);
                    System.out.println("  [tick the terms box, tap \"" + DeviceHost.texts(trackWithoutPlan) + "\"]");
                    trackWithoutPlan.performClick();
                    device.settle();
                    next = device.follow();
                }
                if (next == null) {
                    break;
                }
                show(screen, next);
                screen = next;
            }
        } finally {
            device.shutdown();
        }
    }

    private static void show(Activity from, Activity to) {
        String name = to.getClass().getSimpleName();
        System.out.println(from == null ? name : from.getClass().getSimpleName() + " -> " + name);
        for (String text : DeviceHost.texts(to)) {
            System.out.println("    " + text.replace('\n', ' '));
        }
    }
}
