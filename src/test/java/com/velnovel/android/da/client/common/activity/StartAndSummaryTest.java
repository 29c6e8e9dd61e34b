package com.velnovel.android.da.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import com.velnovel.android.da.DeviceHost;
import com.velnovel.android.da.R;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.da.common.util.BinaryUnitType;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

/** The app's start, the terms, the drawer and the summary. */
@RunWith(RobolectricTestRunner.class)
public class StartAndSummaryTest {

    private DeviceHost host;

    @Before
    public void boot() throws Exception {
        // A phone with a ready SIM of a home network.
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        telephony.setSimOperator("46000");
        telephony.setSimCountryIso("cn");
        telephony.setNetworkOperator("46000");
        telephony.setNetworkCountryIso("cn");
        telephony.setSubscriberId("460001234567890");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        host = DeviceHost.boot();
    }

    @After
    public void shutdown() {
        host.shutdown();
    }

    /** Launches the app and returns the screen it routes to, without opening that screen. */
    private String launchAndRoute() throws Exception {
        host.launchApp();
        host.settle();
        Intent next = shadowOf(host.app).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    private Activity launchAndFollow() throws Exception {
        host.launchApp();
        host.settle();
        return host.follow();
    }

    @Test
    public void firstLaunchRoutesToWelcome() throws Exception {
        assertEquals(WelcomeActivity.class, launchAndFollow().getClass());
    }

    @Test
    public void launchAfterAcceptanceOpensTheDefaultOrLastScreenButWelcomesAnUnsupportedTermsVersion() throws Exception {
        host.sync.acceptTermsOfService(true);
        host.app.getSharedPreferences("mdm_preferences", 0).edit().putString("last_activity", AboutActivity.class.getName()).commit();
        // About is no restorable screen: the default screen opens (the data-buffer home when it is on).
        Class<?> home = UsageViewBaseActivity.isDataBufferEnabled() ? DataBufferActivity.class : SummaryActivity.class;
        assertEquals(home.getName(), launchAndRoute());
        host.app.getSharedPreferences("mdm_preferences", 0).edit().putString("last_activity", AppsActivity.class.getName()).commit();
        assertEquals(AppsActivity.class.getName(), launchAndRoute());

        host.sync.updatePreference("terms_of_use_accepted", "1.0.0-MDM-1");
        assertEquals(WelcomeActivity.class.getName(), launchAndRoute());
    }

    @Test
    public void tickingTheTermsAndContinuingStoresAcceptanceAndOpensSummary() throws Exception {
        Activity welcome = launchAndFollow();
        View trackWithoutPlan = welcome.findViewById(R.id.track_without_plan);
        trackWithoutPlan.performClick();
        host.settle();
        assertEquals("0", host.sync.fetchPreference("terms_of_use_accepted", "0"));

        ((CheckBox) welcome.findViewById(R.id.pp_tou_cb)).setChecked(true);
        trackWithoutPlan.performClick();
        host.settle();
        assertNotEquals("0", host.sync.fetchPreference("terms_of_use_accepted", "0"));
        assertTrue(host.sync.getReportingEnabled());
        assertEquals(SummaryActivity.class, host.follow().getClass());
    }

    @Test
    public void aDrawerItemOpensItsScreen() throws Exception {
        host.sync.acceptTermsOfService(true);
        Activity summary = launchAndFollow();
        RecyclerView drawer = (RecyclerView) summary.findViewById(R.id.list_view_left_drawer);
        String about = summary.getString(R.string.Title_About);
        View item = null;
        for (int i = 0; i < drawer.getChildCount(); i++) {
            if (DeviceHost.texts(drawer.getChildAt(i)).contains(about)) {
                item = drawer.getChildAt(i);
            }
        }
        item.performClick();
        host.settle();
        assertEquals(AboutActivity.class, host.follow().getClass());
    }

    @Test
    public void summaryShowsThePlansUsedAmountAndLimit() throws Exception {
        host.sync.acceptTermsOfService(true);
        PlanConfig plan = host.sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0);
        plan.setUsageLimit(2L * BinaryUnitType.Gibibyte.bytes);
        plan.setIsConfigured(true);
        assertTrue(host.sync.updatePlan(plan));
        Intent generate = new Intent("com.velnovel.android.da.DEBUG_COMMANDS");
        generate.putExtra("secure_code", "");
        generate.putExtra("debug_cmd_id", 22);
        generate.putExtra("sub_task_id", 6);
        generate.putExtra("sub_task_extra", "7,300000000,0,0,0,0,0,0,0,1");
        host.app.sendBroadcast(generate);
        host.settle();

        Activity summary = host.launch(SummaryActivity.class, new Intent());
        host.settle();
        // Generated days run to the end of today: count to well past now.
        List<PlanConfig> plans = Collections.singletonList(host.sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0));
        long used = host.sync.fetchTotalUsage(plan.getStartDate().getTime(), System.currentTimeMillis() + 40L * 86400000L, plans, UsageCategoryEnum.Data, UsageFilterEnum.All);
        assertTrue(used > 0);
        long left = plan.getUsageLimit() - used;
        List<String> texts = DeviceHost.texts(summary);
        for (long amount : new long[] {used, left}) {
            String shown = BinaryUnitType.formatWithUnit(summary, amount, BinaryUnitType.unitFor(amount), false);
            assertTrue(shown, shown.matches("\\d+(\\.\\d+)?"));
            assertTrue(shown + " in " + texts, texts.contains(shown));
        }
    }
}
