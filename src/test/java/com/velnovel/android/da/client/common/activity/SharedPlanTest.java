package com.velnovel.android.da.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velnovel.android.da.DeviceHost;
import com.velnovel.android.da.R;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanDevice;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sharing one plan between devices and splitting its data; the other device talks to the server itself. */
@RunWith(RobolectricTestRunner.class)
public class SharedPlanTest {

    private static final long GB = 1024L * 1024 * 1024;

    private DeviceHost host;

    @Before
    public void setUp() throws Exception {
        host = DeviceHost.boot();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    /**
     * The summary with a 3 GB plan opens the shared plan setup, then create or join. The intent is
     * the one My Plans' "Add plan" sends (MyPlansFragment.startPlanSetup); this build's flavour
     * (PlanCardAdapter2.isChinaBuild) leaves that menu entry out.
     */
    private SetPlanActivity sharedForm(int button) throws Exception {
        PlanScreens.storeMonthlyPlan(host, 3 * GB);
        Activity summary = PlanScreens.summary(host);
        summary.startActivity(new Intent(summary, SetPlanActivity.class).putExtra("intent.setup.type", 4));
        SetPlanActivity form = (SetPlanActivity) host.follow();
        host.settle();
        // reporting is on (a shared plan needs it, else the opt-in dialog comes first)
        assertTrue(host.sync.getReportingEnabled());
        form.findViewById(button).performClick();
        host.settle();
        return form;
    }

    /** Confirms the name in the device-name dialog. */
    private void confirmName(Activity form) {
        PlanScreens.dialog(form).findViewById(R.id.right_button).performClick();
        host.settle();
    }

    /** This device creates a 3 GB group as "Phone"; a tablet joins it through the server. */
    private String groupWithTablet() throws Exception {
        SetPlanActivity form = sharedForm(R.id.create_shared_plan_button);
        PlanScreens.type(form, R.id.row_device_name, "Phone");
        form.findViewById(R.id.btn_create_plan).performClick();
        host.settle();
        confirmName(form);
        String pin = ((TextView) form.findViewById(R.id.plan_pin).findViewById(R.id.text_pin)).getText().toString();
        JsonObject group = host.backend.sharedPlans.findByPin(pin);
        assertNotNull("the PIN shown is the server's", group);
        assertEquals(Arrays.asList("Phone"), names(group));

        JsonObject join = new JsonObject();
        join.addProperty("pin", pin);
        join.addProperty("device_id", "tablet");
        join.addProperty("device_name", "Tablet");
        assertEquals(200, call("groups/" + group.get("group_id").getAsString() + "/join", join).get(0).getAsInt());
        PlanScreens.save(host, form);
        return pin;
    }

    /** Setup done: the all-set page, then My Plans from the summary. */
    private PlanActivity myPlansAfterSetup() throws Exception {
        Activity allSet = host.follow();
        assertTrue(allSet instanceof AllSetActivity);
        allSet.findViewById(R.id.done_button).performClick();
        host.settle();
        return PlanScreens.myPlans(host, host.follow());
    }

    @Test
    public void createdGroupGivesAPinATabletJoinsWithAndTheOwnerRemovesIt() throws Exception {
        String pin = groupWithTablet();
        assertTrue(host.sync.getIsSharedPlanActive());
        assertEquals(Arrays.asList("Phone", "Tablet"), engineNames());

        // the owner opens the shared plan from My Plans and removes the tablet
        PlanActivity plans = myPlansAfterSetup();
        plans.findViewById(R.id.root).performClick();
        host.settle();
        SetPlanActivity form = (SetPlanActivity) host.follow();
        host.settle();
        View tabletRow = form.findViewById(R.id.devices_container).findViewWithTag("tablet");
        tabletRow.findViewById(R.id.remove_member_container).performClick();
        host.settle();
        PlanScreens.tap(PlanScreens.dialog(form), "Remove");
        host.settle();

        assertEquals(Arrays.asList("Phone"), names(host.backend.sharedPlans.findByPin(pin)));
        assertEquals(Arrays.asList("Phone"), engineNames());
        assertNull(form.findViewById(R.id.devices_container).findViewWithTag("tablet"));
    }

    @Test
    public void joiningWithThePinAndANameMakesThisDeviceAMemberUntilItLeaves() throws Exception {
        String pin = otherDevicesGroup();
        SetPlanActivity form = sharedForm(R.id.join_shared_plan_button);
        PlanScreens.type(form, R.id.row_enter_pin, pin);
        form.findViewById(R.id.verify_pin_button).performClick();
        host.settle();
        PlanScreens.type(form, R.id.row_device_name, "Phone");
        form.findViewById(R.id.join_shared_plan_button).performClick();
        host.settle();
        confirmName(form);
        PlanScreens.save(host, form);

        assertEquals(Arrays.asList("Owner", "Phone"), names(host.backend.sharedPlans.findByPin(pin)));
        assertTrue(host.sync.getIsSharedPlanActive());
        assertEquals(3 * GB, host.sync.fetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum.Mobile).getUsageLimit());

        // a member leaves from its plan card
        PlanActivity plans = myPlansAfterSetup();
        PlanScreens.tap(plans.findViewById(R.id.plan_options), plans.getString(R.string.SharePlan_Button_LeaveSharedPlan));
        host.settle();
        PlanScreens.dialog(plans).findViewById(R.id.btn2).performClick();
        host.settle();
        assertEquals(Arrays.asList("Owner"), names(host.backend.sharedPlans.findByPin(pin)));
        assertFalse(host.sync.getIsSharedPlanActive());
    }

    @Test
    public void aWrongPinIsRefused() throws Exception {
        String pin = otherDevicesGroup();
        SetPlanActivity form = sharedForm(R.id.join_shared_plan_button);
        PlanScreens.type(form, R.id.row_enter_pin, pin.equals("AAAAAA") ? "BBBBBB" : "AAAAAA");
        form.findViewById(R.id.verify_pin_button).performClick();
        host.settle();

        assertTrue(DeviceHost.texts(PlanScreens.dialog(form)).contains(form.getString(R.string.PlanConfigScreen_Shared_PIN_Error)));
        assertEquals(Arrays.asList("Owner"), names(host.backend.sharedPlans.findByPin(pin)));
        assertFalse(host.sync.getIsSharedPlanActive());
    }

    @Test
    public void allocatingOneGigabyteToTheTabletIsStoredOnTheServer() throws Exception {
        String pin = groupWithTablet();
        allocateAThirdToTheTablet();

        JsonObject tablet = host.backend.sharedPlans.findByPin(pin).getAsJsonArray("devices").get(1).getAsJsonObject();
        // the bar moves in tenths of a gigabyte
        assertEquals(1.0, tablet.get("quota").getAsLong() / (double) GB, 0.01);
        assertEquals(tablet.get("quota").getAsLong(), host.sync.fetchAllSharedPlanDevices().get(1).getQuota());
    }

    /** From the all-set page, the summary's offer to split the plan; the tablet gets a third. */
    private void allocateAThirdToTheTablet() throws Exception {
        Activity allSet = host.follow();
        allSet.findViewById(R.id.done_button).performClick();
        host.settle();
        // the summary syncs the group and offers to split the plan with the new device
        Activity summary = host.follow();
        PlanScreens.dialog(summary).findViewById(R.id.btn1).performClick();
        host.settle();
        DataAllocationActivity allocation = (DataAllocationActivity) host.follow();

        View tabletRow = null;
        for (View row : rows(allocation.findViewById(R.id.devices_container))) {
            if (DeviceHost.texts(row).contains("Tablet")) {
                tabletRow = row;
            }
        }
        SeekBar bar = (SeekBar) tabletRow.findViewById(R.id.device_allocation_seek_bar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(bar.getMax() / 3);
        listener.onStopTrackingTouch(bar);
        shadowOf(allocation).clickMenuItem(R.id.btn_save);
        host.settle();
    }

    @Test
    public void doublingTheSharedPlanLimitDoublesTheAllocatedQuotas() throws Exception {
        groupWithTablet();
        allocateAThirdToTheTablet();
        List<SharedPlanDevice> before = host.sync.fetchAllSharedPlanDevices();

        // the owner opens the shared plan from My Plans and doubles its 3 GB limit
        PlanActivity plans = PlanScreens.myPlans(host, host.back());
        plans.findViewById(R.id.root).performClick();
        host.settle();
        SetPlanActivity form = (SetPlanActivity) host.follow();
        host.settle();
        PlanScreens.type(form, R.id.row_data_limit, "6");
        PlanScreens.save(host, form);

        assertEquals(6 * GB, host.sync.fetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum.Mobile).getUsageLimit());
        List<SharedPlanDevice> after = host.sync.fetchAllSharedPlanDevices();
        assertEquals(2, after.size());
        for (int i = 0; i < after.size(); i++) {
            assertTrue(before.get(i).getQuota() > 0);
            assertEquals(after.get(i).getDisplayName(), 2 * before.get(i).getQuota(), after.get(i).getQuota());
        }
    }

    private static List<View> rows(View container) {
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < ((android.view.ViewGroup) container).getChildCount(); i++) {
            rows.add(((android.view.ViewGroup) container).getChildAt(i));
        }
        return rows;
    }

    /** A 3 GB group another device created through the server; returns its PIN. */
    private String otherDevicesGroup() throws Exception {
        JsonObject plan = new JsonObject();
        plan.addProperty("usage_limit", 3 * GB);
        plan.addProperty("usage_limit_adjustment", 0);
        plan.addProperty("interval_type", "Monthly");
        plan.addProperty("interval_count", 1);
        plan.addProperty("is_recurring", true);
        plan.addProperty("start_date", System.currentTimeMillis() - 86400000L);
        JsonObject create = new JsonObject();
        create.addProperty("device_id", "owner-phone");
        create.addProperty("device_name", "Owner");
        create.addProperty("quota_type", "Absolute");
        create.add("plan", plan);
        List<JsonElement> answer = call("groups", create);
        assertEquals(200, answer.get(0).getAsInt());
        return answer.get(1).getAsJsonObject().get("pin").getAsString();
    }

    private List<String> engineNames() throws Exception {
        List<String> names = new ArrayList<String>();
        for (SharedPlanDevice device : host.sync.fetchAllSharedPlanDevices()) {
            names.add(device.getDisplayName());
        }
        return names;
    }

    private static List<String> names(JsonObject group) {
        List<String> names = new ArrayList<String>();
        for (JsonElement device : group.getAsJsonArray("devices")) {
            names.add(device.getAsJsonObject().get("device_name").getAsString());
        }
        return names;
    }

    /** POSTs to the stand-in as the other device would: [status, body]. */
    private List<JsonElement> call(String path, JsonObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(host.backend.getBaseUrl() + "/sharedplan/" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        out.close();
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        Scanner scanner = new Scanner(in == null ? new java.io.ByteArrayInputStream(new byte[0]) : in, "UTF-8").useDelimiter("\\A");
        String text = scanner.hasNext() ? scanner.next() : "";
        return Arrays.<JsonElement>asList(new com.google.gson.JsonPrimitive(status), text.isEmpty() ? null : JsonParser.parseString(text));
    }
}
