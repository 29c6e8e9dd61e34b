package com.velnovel.android.da.client.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.c.a.b_2;
import com.velnovel.android.da.DeviceHost;
import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.activity.AboutActivity;
import com.velnovel.android.da.client.common.activity.SettingsActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Screens record their page start and end through PageTracker. */
@RunWith(RobolectricTestRunner.class)
public class PageTrackerTest {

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
    public void openingAndLeavingAScreenRecordsItsPageStartAndEnd() throws Exception {
        Activity settings = host.launch(SettingsActivity.class, new Intent());
        assertTrue(b_2.getEvents().contains("pageStart Settings"));

        RecyclerView drawer = (RecyclerView) settings.findViewById(R.id.list_view_left_drawer);
        String about = settings.getString(R.string.Title_About);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View item = drawer.getChildAt(i);
            if (DeviceHost.texts(item).contains(about)) {
                item.performClick();
            }
        }
        host.settle();
        assertEquals(AboutActivity.class, host.follow().getClass());
        List<String> events = b_2.getEvents();
        assertTrue(events.toString(), events.indexOf("pageEnd Settings") > events.lastIndexOf("pageStart Settings"));
        assertTrue(events.toString(), events.lastIndexOf("pageStart About") > events.indexOf("pageEnd Settings"));
    }
}
