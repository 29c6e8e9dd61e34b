package com.velnovel.android.da.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.velnovel.android.da.DeviceHost;
import com.velnovel.android.da.R;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

/** The data generation screen's command fills the store with synthetic usage. */
@RunWith(RobolectricTestRunner.class)
public class DebugDataGenerationActivityTest {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private DeviceHost host;

    @Before
    public void boot() throws Exception {
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        telephony.setSimOperator("46000");
        telephony.setSimCountryIso("cn");
        telephony.setSubscriberId("460001234567890");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        host = DeviceHost.boot();
        host.sync.acceptTermsOfService(true);
    }

    @After
    public void shutdown() {
        host.shutdown();
    }

    @Test
    public void generatingSevenDaysStoresUsageForThoseDaysOnly() throws Exception {
        generate("7");

        // The engine takes the command only with the debug code, which the screen leaves to the
        // tester (blanked in this build): the tester sends the screen's command with it.
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        Intent command = new Intent(sent.get(sent.size() - 1));
        assertTrue(command.getStringExtra("sub_task_extra").startsWith("7,"));
        command.putExtra("secure_code", "");
        host.app.sendBroadcast(command);
        host.settle();

        List<PlanConfig> plans = Collections.singletonList(host.sync.fetchPlanByType(PlanModeTypeEnum.Mobile).get(0));
        long now = System.currentTimeMillis();
        assertTrue(host.sync.fetchTotalUsage(now - 7 * DAY, now + DAY, plans, UsageCategoryEnum.Data, UsageFilterEnum.All) > 0);
        assertEquals(0, host.sync.fetchTotalUsage(now - 30 * DAY, now - 8 * DAY, plans, UsageCategoryEnum.Data, UsageFilterEnum.All));
    }

    @Test
    public void generatingWithAnEmptyPeriodSendsNoCommandAndKeepsTheScreen() throws Exception {
        DebugDataGenerationActivity screen = generate("");
        host.settle();

        for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
            assertFalse("com.velnovel.android.da.DEBUG_COMMANDS".equals(sent.getAction()));
        }
        assertFalse(screen.isFinishing());
    }

    /** Generates for a period of the given number of days from the data generation screen. */
    private DebugDataGenerationActivity generate(String days) throws Exception {
        DebugDataGenerationActivity screen = host.launch(DebugDataGenerationActivity.class, new Intent());
        // The period unit as the unit menu's "days" item sets it (a support-library popup).
        screen.findViewById(R.id.row_data_period).findViewById(R.id.dropdown).setTag("days");
        ((EditText) screen.findViewById(R.id.row_data_period).findViewById(R.id.edit_text)).setText(days);
        screen.findViewById(R.id.btn_generate).performClick();
        return screen;
    }
}
