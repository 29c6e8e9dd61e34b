package com.velnovel.android.da.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.velnovel.android.da.DeviceHost;
import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.dialog.DialogType;
import com.velnovel.android.da.client.common.fragments.FeedbackFragment;
import com.velnovel.android.da.common.config.RateAppConfig;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Feedback with a debug package, and the rating prompt's way to feedback. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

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
    public void theFeedbackScreenGetsTheDebugPackageOfThePlanPeriod() throws Exception {
        FeedbackActivity feedback = host.launch(FeedbackActivity.class, new Intent());
        host.settle();
        FeedbackFragment fragment = (FeedbackFragment) feedback.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertNotNull(fragment.debugPackagePath);
        assertTrue(fragment.debugPackagePath, new File(fragment.debugPackagePath).exists());
    }

    @Test
    public void notEnjoyingTheAppLeadsToFeedbackByEmailWithoutTheHelpDesk() throws Exception {
        SummaryActivity summary = host.launch(SummaryActivity.class, new Intent());
        summary.showDialogByType(DialogType.RateTheAppDialog);
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn1).performClick();
        host.settle();
        assertEquals(String.valueOf(RateAppConfig.RateAppChoice.DONTENJOYAPP.ordinal()), host.sync.fetchPreference("rate_app_user_preference", ""));

        dialog.findViewById(R.id.btn2).performClick();
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
    }
}
