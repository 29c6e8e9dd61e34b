package com.velnovel.android.da.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.velnovel.android.da.DeviceHost;
import com.velnovel.android.da.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The data buffer from the app's start: unlocking it, check-ins, milestones, bonus, store, forced update. */
@RunWith(RobolectricTestRunner.class)
public class DataBufferActivityTest {

    private static final String PHONE = "13800138000";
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
    public void verifiedPhoneNumberUnlocksTheDataBufferAndAWrongCodeIsRefused() throws Exception {
        Activity verification = openPhoneVerification();
        submitPhoneNumber(verification);
        assertTrue(DeviceHost.texts(verification).contains("Your " + PHONE + " phone number"));

        String code = host.backend.getVerificationCode(PHONE);
        submitCode(verification, code.equals("000000") ? "111111" : "000000");
        assertEquals("The verification code is wrong or has expired.", DeviceHost.texts(verification).get(0));
        assertFalse(verification.isFinishing());

        submitCode(verification, code);
        assertTrue(verification.isFinishing());
        Activity gate = host.back();
        assertTrue(gate instanceof DataBufferGateActivity);
        Activity confirmation = host.follow();
        assertTrue(confirmation instanceof DataBufferUngateConfirmationActivity);
        confirmation.findViewById(R.id.confirm_button).performClick();
        Activity summary = host.back();
        assertTrue(summary instanceof DataBufferActivity);
        assertTrue(DeviceHost.texts(summary).contains("Daily check-in"));
    }

    @Test
    public void checkInOncePerDayCollectMilestoneAndBonusShowsServerBalance() throws Exception {
        Activity summary = unlock();
        Activity checkIn = tap(summary, R.id.gate_button);
        assertTrue(checkIn instanceof DataBufferCheckInActivity);
        checkIn.findViewById(R.id.checkin_button).performClick();
        host.settle();
        assertEquals("Checked in!", ShadowToast.getTextOfLatestToast());
        assertEquals("1", ((TextView) checkIn.findViewById(R.id.checkin_days)).getText().toString());

        // A second check-in the same day: the screen offers none, and the server refuses one.
        assertEquals(View.GONE, checkIn.findViewById(R.id.checkin_button).getVisibility());
        assertTrue(DeviceHost.texts(checkIn).contains("Check in again tomorrow"));
        checkIn.findViewById(R.id.checkin_button).performClick();
        host.settle();
        assertEquals("Check-in failed. Please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals("1", ((TextView) checkIn.findViewById(R.id.checkin_days)).getText().toString());

        // The first milestone (1 check-in, 20 points) is reached and collected.
        checkIn.findViewById(R.id.button_collect).performClick();
        host.settle();
        assertEquals("20", ((TextView) checkIn.findViewById(R.id.data_buffer_balance)).getText().toString());
        List<String> texts = DeviceHost.texts(checkIn);
        assertTrue(texts.toString(), texts.contains("Collected"));

        checkIn.finish();
        summary = host.back();
        texts = DeviceHost.texts(summary);
        assertEquals("20", ((TextView) summary.findViewById(R.id.data_buffer_balance)).getText().toString());
        assertTrue(texts.toString(), texts.contains("Collect 10 points"));

        summary.findViewById(R.id.bonus_button).performClick();
        host.settle();
        assertEquals("30", ((TextView) summary.findViewById(R.id.data_buffer_balance)).getText().toString());

        Activity info = tap(summary, R.id.data_buffer_balance);
        assertTrue(info instanceof DataBufferInfoPageActivity);
        assertTrue(DeviceHost.texts(info).contains(info.getString(R.string.DataBuffer_Info_PointsSystem_Body)));
    }

    @Test
    public void storeListsServerItemsRedeemLowersBalanceAndDearerItemIsRefused() throws Exception {
        Activity summary = unlock();
        Activity checkIn = tap(summary, R.id.gate_button);
        checkIn.findViewById(R.id.checkin_button).performClick();
        host.settle();
        checkIn.findViewById(R.id.button_collect).performClick();
        host.settle();
        checkIn.finish();
        summary = host.back();

        Activity store = tap(summary, R.id.store_button);
        assertTrue(store instanceof DataBufferStoreActivity);
        List<String> texts = DeviceHost.texts(store);
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("10 MB", "30 MB", "500 MB", "1200", "5 CNY")));
        assertEquals("20", ((TextView) store.findViewById(R.id.data_buffer_balance)).getText().toString());

        redeem(store, "30 MB");
        assertEquals("You do not have enough points.", ShadowToast.getTextOfLatestToast());
        assertFalse(store.isFinishing());

        redeem(store, "10 MB");
        assertTrue(store.isFinishing());
        Activity back = host.follow();
        assertTrue(back instanceof DataBufferActivity);
        // The redeem is announced once; dismissing it shows the lowered balance.
        Dialog success = ShadowDialog.getLatestDialog();
        success.findViewById(R.id.btn_gotit).performClick();
        host.settle();
        assertEquals("10", ((TextView) back.findViewById(R.id.data_buffer_balance)).getText().toString());
    }

    @Test
    public void dueWhiteListTutorialOnXiaomiOpensTheTutorialAndClosesItsDialog() throws Exception {
        ShadowBuild.setManufacturer("Xiaomi");
        Activity summary = unlock();
        // the prompt is due and the app was opened three times
        host.app.getSharedPreferences("mdm_preferences", 0).edit()
                .putLong("next_whitelist_dialog_prompt_time", 1).putInt("app.open.count", 3).commit();
        tap(summary, R.id.gate_button).finish();
        host.back();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.go_to_tutorial).performClick();
        host.settle();
        assertFalse(dialog.isShowing());
        assertTrue(host.follow() instanceof WhiteListTutorialActivity);
    }

    @Test
    public void forcedMinimumVersionAboveTheAppsOpensTheForceUpdatePage() throws Exception {
        // The server forces 6.0.0 and recommends 7.0.0.
        installVersion("5.9.0");
        start();
        Activity last = followAll();
        assertTrue(String.valueOf(last), last instanceof DataBufferForceUpdateActivity);
        assertTrue(DeviceHost.texts(last).contains("This version is no longer supported. Please update Data Assistant."));
    }

    @Test
    public void versionBelowOnlyTheRecommendedMinimumGetsTheOptionalUpdateDialog() throws Exception {
        installVersion("6.5.0");
        Activity summary = start();
        assertNull(followAll());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(DeviceHost.texts(dialog.getWindow().getDecorView()).contains("A new version of Data Assistant is available."));
        assertFalse(summary.isFinishing());
    }

    /** The device has the given build of the app installed instead of the manifest's. */
    private void installVersion(String versionName) throws Exception {
        host.shutdown();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = versionName;
        host = DeviceHost.boot();
    }

    private Activity followAll() throws Exception {
        Activity last = null;
        for (Activity next = host.follow(); next != null; next = host.follow()) {
            last = next;
        }
        return last;
    }

    // ------------------------------------------------------------------ the way there

    /** Launch, accept the terms, and open the data buffer from the drawer. */
    private Activity start() throws Exception {
        host.launchApp();
        Activity welcome = host.follow();
        ((CheckBox) welcome.findViewById(R.id.pp_tou_cb)).setChecked(true);
        welcome.findViewById(R.id.track_without_plan).performClick();
        host.settle();
        return host.follow();
    }

    private Activity openPhoneVerification() throws Exception {
        Activity summary = start();
        assertTrue(clickText(summary.getWindow().getDecorView(), summary.getString(R.string.Title_DataBufferSummary)));
        host.settle();
        Activity dataBuffer = host.follow();
        assertTrue(dataBuffer instanceof DataBufferActivity);
        Activity gate = tap(dataBuffer, R.id.gate_button);
        assertTrue(gate instanceof DataBufferGateActivity);
        Activity verification = tap(gate, R.id.button_verify);
        assertTrue(verification instanceof PhoneNumberVerificationActivity);
        return verification;
    }

    private Activity unlock() throws Exception {
        Activity verification = openPhoneVerification();
        submitPhoneNumber(verification);
        submitCode(verification, host.backend.getVerificationCode(PHONE));
        host.back();
        host.follow().findViewById(R.id.confirm_button).performClick();
        return host.back();
    }

    private void submitPhoneNumber(Activity verification) {
        ((EditText) verification.findViewById(R.id.edit_phone_number)).setText(PHONE);
        verification.findViewById(R.id.carrier_mobile_wrapper).performClick();
        verification.findViewById(R.id.button_submit).performClick();
        host.settle();
    }

    private void submitCode(Activity verification, String code) {
        ((EditText) verification.findViewById(R.id.edit_verification_code)).setText(code);
        verification.findViewById(R.id.button_submit).performClick();
        host.settle();
    }

    private void redeem(Activity store, String title) {
        assertTrue(clickText(store.getWindow().getDecorView(), title));
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.findViewById(R.id.redeem).performClick();
        host.settle();
    }

    private Activity tap(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        host.settle();
        return host.follow();
    }

    /** Clicks the nearest clickable parent of the view showing the text. */
    static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) {
                    return v.performClick();
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
