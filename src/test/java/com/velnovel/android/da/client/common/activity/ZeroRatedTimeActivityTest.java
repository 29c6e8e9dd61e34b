package com.velnovel.android.da.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.velnovel.android.da.DeviceHost;
import com.velnovel.android.da.R;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.da.common.sdk.entities.ZeroRatedTimeSlot;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreManager;
import com.velnovel.android.da.service.engine.stats.DataUsageCollectorTest;
import com.velnovel.android.da.service.engine.stats.NetworkStatsDevice;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Zero-rated apps and time slots, from My Plans' additional options. */
@RunWith(RobolectricTestRunner.class)
public class ZeroRatedTimeActivityTest {

    private DeviceHost host;

    @Before
    public void setUp() throws Exception {
        NetworkStatsDevice.set(false, DataUsageCollectorTest.VIDEO_UID, 1000, 100);
        host = DataUsageCollectorTest.bootWithApp();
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

    /** Picks a half-hour slot in the time picker dialog and taps "Set". */
    private void pick(Activity screen, int halfHours) {
        View dialog = PlanScreens.dialog(screen);
        ((NumberPicker) dialog.findViewById(R.id.number_picker)).a(halfHours, true);
        dialog.findViewById(R.id.button_set).performClick();
        host.settle();
    }

    private static ViewGroup content(RecyclerView list) {
        return (ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(0);
    }

    private static ViewGroup timeRow(RecyclerView list) {
        return (ViewGroup) content(list).getChildAt(0);
    }

    private static ViewGroup dayRow(RecyclerView list) {
        return (ViewGroup) content(list).getChildAt(1);
    }

    /** Lets the engine poll until the plan's stored usage, zero-rated included, reaches the bytes. */
    private void awaitStored(PlanConfig plan, final long bytes) throws Exception {
        final List<PlanConfig> plans = Collections.singletonList(plan);
        assertTrue(DataUsageCollectorTest.await(host, new DataUsageCollectorTest.Condition() {
            public boolean holds() {
                return PersistentStoreManager.getInstance().sumUsage(0, Long.MAX_VALUE, plans,
                        UsageFilterEnum.All, UsageCategoryEnum.Data) >= bytes;
            }
        }));
    }

    /** A time zone in which the device's clock now reads the given hour, on a weekday. */
    private static TimeZone zoneAt(int hour) {
        Calendar local = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long now = local.getTimeInMillis();
        local.set(Calendar.HOUR_OF_DAY, hour);
        local.set(Calendar.MINUTE, 0);
        int day = local.get(Calendar.DAY_OF_WEEK);
        local.add(Calendar.DAY_OF_MONTH, day == Calendar.SATURDAY ? -1 : day == Calendar.SUNDAY ? 1 : 0);
        return new SimpleTimeZone((int) (local.getTimeInMillis() - now), "device");
    }

    @Test
    public void weekdayNightSlotIsStoredForThePlan() throws Exception {
        PlanConfig plan = PlanScreens.storeMonthlyPlan(host, 2L * 1024 * 1024 * 1024);
        PlanActivity plans = PlanScreens.myPlans(host);
        Activity times = option(plans, "Zero-rated time slots");
        times.findViewById(R.id.button_add_first).performClick();
        host.settle();
        RecyclerView list = (RecyclerView) times.findViewById(R.id.time_slots_container);
        // the new slot: 10 PM for 8 hours on Mondays; a start at noon reads 12:00 PM
        timeRow(list).getChildAt(1).performClick();
        host.settle();
        pick(times, 24);
        assertEquals(Arrays.asList("12:00 PM - 08:00 PM", "8 hours"), DeviceHost.texts(timeRow(list)).subList(0, 2));
        // make it 01:00-06:00 on weekdays
        timeRow(list).getChildAt(1).performClick();
        host.settle();
        pick(times, 2);
        timeRow(list).getChildAt(2).performClick();
        host.settle();
        pick(times, 12);
        for (int day = 1; day < 5; day++) {
            ((CompoundButton) dayRow(list).getChildAt(day)).setChecked(true);
            host.settle();
        }
        assertEquals(Arrays.asList("01:00 AM - 06:00 AM", "5 hours"), DeviceHost.texts(timeRow(list)).subList(0, 2));
        timeRow(list).getChildAt(3).performClick();
        host.settle();

        List<ZeroRatedTimeSlot> slots = host.sync.fetchZeroRatedTimeSlotsForPlanConfig(plan);
        assertEquals(1, slots.size());
        assertEquals(3600, slots.get(0).getStartTime());
        assertEquals(6 * 3600, slots.get(0).getEndTime());
        assertEquals(2 | 4 | 8 | 16 | 32, slots.get(0).getDays());

        // 5 MB at 03:00 on a weekday are zero-rated; 2 MB at noon count
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(zoneAt(3));
            NetworkStatsDevice.set(false, DataUsageCollectorTest.VIDEO_UID, 5L * 1024 * 1024 + 1000, 100);
            awaitStored(plan, 5L * 1024 * 1024);
            TimeZone.setDefault(zoneAt(12));
            NetworkStatsDevice.set(false, DataUsageCollectorTest.VIDEO_UID, 7L * 1024 * 1024 + 1000, 100);
            awaitStored(plan, 7L * 1024 * 1024);
        } finally {
            TimeZone.setDefault(zone);
        }
        times.onBackPressed();
        assertTrue(host.back() == plans);
        List<String> texts = DeviceHost.texts(plans);
        assertTrue(texts.toString(), texts.contains("2 MB used this cycle"));
    }

    @Test
    public void usageOfAZeroRatedAppIsLeftOutOfThePlanTotal() throws Exception {
        PlanConfig plan = PlanScreens.storeMonthlyPlan(host, 2L * 1024 * 1024 * 1024);
        Activity summary = PlanScreens.summary(host);
        NetworkStatsDevice.set(false, DataUsageCollectorTest.VIDEO_UID, 5L * 1024 * 1024 + 1000, 100);
        awaitStored(plan, 5L * 1024 * 1024);
        PlanActivity plans = PlanScreens.myPlans(host, summary);
        assertTrue(DeviceHost.texts(plans).contains("5 MB used this cycle"));
        Activity apps = option(plans, "Zero-rated apps");
        ListView list = (ListView) apps.findViewById(R.id.list_view);
        View video = list.getChildAt(0);
        assertEquals("com.example.video", DeviceHost.texts(video).get(0));
        list.performItemClick(video, 0, list.getItemIdAtPosition(0));
        host.settle();
        apps.onBackPressed();
        assertTrue(host.back() == plans);
        // from now on the app's traffic is zero-rated: 5 MB more leave the plan's total as it was
        NetworkStatsDevice.set(false, DataUsageCollectorTest.VIDEO_UID, 10L * 1024 * 1024 + 1000, 100);
        awaitStored(plan, 10L * 1024 * 1024);
        option(plans, "Zero-rated apps").onBackPressed();
        host.back();
        assertTrue(DeviceHost.texts(plans).contains("5 MB used this cycle"));
    }
}
