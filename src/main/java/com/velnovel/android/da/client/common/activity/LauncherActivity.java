/*
 * Shows a splash screen and forwards the user to the next screen. loadContent reads the
 * terms-of-use value from the engine, and refreshDrawer moves a local onboarding flag to the
 * engine before calling launchNextScreen, which also runs on config changes. With the terms
 * accepted, it opens the welcome, set-plan, summary or last visited screen, possibly behind a
 * what's new screen. Without acceptance, it opens the welcome screen after two seconds. A static
 * instance field gives the static intent builder and the transitions a live context, and onDestroy
 * counts app opens.
 */
package com.velnovel.android.da.client.common.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.application.ScreenType;
import com.velnovel.android.da.client.common.data.MdmVersionType;
import com.velnovel.android.da.client.common.utils.AppConfig;
import com.velnovel.android.da.client.common.utils.ConfigObserver;
import com.velnovel.android.da.common.config.RateAppConfig;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.VersionUtil;

public class LauncherActivity extends UsageViewBaseActivity implements ConfigObserver.Listener {
    /**
     * This is loaded from preferences with a default of 1 and incremented and saved on each
     * destroy; launchNextScreen reads it when deciding on the what's new screen.
     */
    private int appOpenCount;
    /**
     * This starts true in the constructor; the delayed welcome launch only starts a screen while
     * it is true.
     */
    private boolean isResumed;
    /**
     * Set to true when the delayed welcome launch fires while paused, and to false after a launch
     * has been started.
     */
    private boolean pendingLaunch;
    /**
     * This stays null unless loadContent ran while connected. Null, empty or "0" (ignoring case)
     * all send launchNextScreen down the delayed welcome path.
     */
    private String termsOfUseAccepted;
    /**
     * Static handle to the live launcher, used by buildIntent as its context and for the
     * transitions; onDestroy clears it only if it still points at this instance.
     */
    private static LauncherActivity instance;

    public LauncherActivity() {
        this.isResumed = true;
        this.pendingLaunch = false;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.appOpenCount = this.prefs.getInt("app.open.count", 1);
        // The screen finishes at once when the launch intent has the tested flag bit set, carries
        // no shared plan pin in its data and is not a permission popup launch.
        if ((this.getIntent().getFlags() & 0x400000) != 0x0 && TextUtils.isEmpty(this.getSharedPlanPin()) && !this.getIntent().hasExtra("usage_permission_popup")) {
            this.finish();
            return;
        }
        // This is set only after the early return, so a launcher that finished immediately never
        // becomes the static instance.
        LauncherActivity.instance = this;
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().hide();
        }
        this.setContentView(R.layout.splash_screen);
        new Handler().post(new Runnable() {
            @Override
            public final void run() {
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppConfig.removeListener(this);
        this.isResumed = false;
        // Finishing on every pause keeps the splash screen from staying behind the next screen.
        // Clearing isResumed also stops a pending delayed launch from starting a screen.
        this.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.isResumed = true;
    }

    @Override
    protected void onDestroy() {
        ++this.appOpenCount;
        // commit writes synchronously, so the new count is saved before teardown finishes.
        this.prefsEditor.putInt("app.open.count", this.appOpenCount).commit();
        // The handle is left alone if a newer launcher has already replaced it.
        if (LauncherActivity.instance == this) {
            LauncherActivity.instance = null;
        }
        super.onDestroy();
    }

    @Override
    protected final boolean isToolbarEnabled() {
        return false;
    }

    @Override
    protected final boolean isDrawerEnabled() {
        return false;
    }

    @Override
    protected final void loadContent() {
        if (this.isConnectedToEngine()) {
            this.termsOfUseAccepted = this.syncFetchPreference("terms_of_use_accepted", "0");
        }
        this.setToolbarVisible(false);
        this.showContent();
    }

    @Override
    protected final void refreshDrawer() {
        if (this.prefs.getBoolean("ONBOARDING_COMPLETE", false)) {
            // The flag is removed locally and stored in the engine as "1", so this transfer
            // happens only once.
            this.prefsEditor.remove("ONBOARDING_COMPLETE").commit();
            this.syncUpdatePreference("ONBOARDING_COMPLETE", "1");
        }
        this.launchNextScreen();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Implementation: ConfigObserver.Listener
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public final void onConfigChanged() {
        this.launchNextScreen();
    }

    @Override
    protected final boolean isMenuEnabled() {
        return false;
    }

    @SuppressLint("CommitPrefEdits")
    private void launchNextScreen() {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("mdm_preferences", 0);
        final String sharedPlanPin = this.getSharedPlanPin();
        // Any value other than "0" means the terms were accepted. The else branch below handles
        // the not-accepted case.
        if (!TextUtils.isEmpty(this.termsOfUseAccepted) && this.termsOfUseAccepted.compareToIgnoreCase("0") != 0) {
            final boolean nonEmpty = VersionUtil.isNonEmpty(this.termsOfUseAccepted);
            final boolean firstTimeOnPlanMatcher = this.prefs.getBoolean("first_time_on_plan_matcher", false);
            final boolean planRecommendationAvailable = Boolean.valueOf(this.syncFetchPreference("plan_recommendation_available", "false"));
            final boolean onboardingComplete = "1".equals(this.syncFetchPreference("ONBOARDING_COMPLETE", "0"));
            boolean displayWhatsNew;
            // With all four conditions true, only a last MDM version of type PlanMatcherUpdate
            // shows what's new. The else branch can only give true when nonEmpty is false and the
            // app has been opened before, because the other three conditions repeat there.
            if (nonEmpty && !firstTimeOnPlanMatcher && planRecommendationAvailable && onboardingComplete) {
                final String lastMdmVersion = this.syncFetchPreference("last_mdmversion", null);
                switch (MdmVersionType.fromVersion(lastMdmVersion)) {
                    case PlanMatcherUpdate:
                        displayWhatsNew = true;
                        break;
                    default:
                        new StringBuilder("Not concerned with this update on launch: ").append(MdmVersionType.fromVersion(lastMdmVersion));
                        displayWhatsNew = false;
                        break;
                }
            }
            else {
                displayWhatsNew = this.appOpenCount > 0 && !firstTimeOnPlanMatcher && planRecommendationAvailable && onboardingComplete;
            }
            Intent intent;
            boolean overrideAnimation;
            // Only the usage permission popup launch skips the "what's new" screen
            boolean suppressWhatsNew = true;
            // These routes are tried in order and the first match wins: an unsupported terms
            // version, a shared plan pin, a permission popup launch, an alarm launch, and then the
            // last visited screen.
            if (nonEmpty && !VersionUtil.isSupportedVersion(this.termsOfUseAccepted)) {
                intent = buildIntent(WelcomeActivity.class, null);
                suppressWhatsNew = false;
                overrideAnimation = false;
            }
            else if (!TextUtils.isEmpty(sharedPlanPin)) {
                intent = buildIntent(SetPlanActivity.class, sharedPlanPin);
                suppressWhatsNew = false;
                overrideAnimation = false;
            }
            else if (this.getIntent().hasExtra("usage_permission_popup") && this.getIntent().getBooleanExtra("usage_permission_popup", false)) {
                (intent = new Intent(this, SummaryActivity.class)).putExtra("usage_permission_popup", true);
                intent.setFlags(268468224);
                overrideAnimation = false;
            }
            else if (this.getIntent().hasExtra("alarm_intent")) {
                intent = new Intent(this, SummaryActivity.class);
                intent.setFlags(268468224);
                suppressWhatsNew = false;
                overrideAnimation = false;
            }
            else {
                final Class<?> activityClass;
                // The last_activity value in mdm_preferences picks the class; a missing or unknown
                // name falls back to the default class.
                if ((activityClass = this.getActivityClass(sharedPreferences.getString("last_activity", null))) == DataBufferActivity.class) {
                    intent = this.createDataBufferIntent();
                    overrideAnimation = true;
                }
                else {
                    (intent = new Intent(this, activityClass)).putExtra("activity_drawer_id", ScreenType.fromActivityName(this.getActivityClass(sharedPreferences.getString("last_activity", null)).getName()).label);
                    overrideAnimation = true;
                }
                intent.addFlags(67108864);
                intent.addFlags(268435456);
                suppressWhatsNew = false;
            }
            // The chosen intent is wrapped: WhatsNewActivity is started instead, with a copy of
            // the original intent under "postponed.intent".
            if (displayWhatsNew && !suppressWhatsNew) {
                final Intent intent2 = new Intent(intent);
                intent = new Intent(this, WhatsNewActivity.class);
                intent.putExtra("postponed.intent", intent2);
            }
            this.startActivity(intent);
            this.finish();
            this.pendingLaunch = false;
            // Restored last screens open without animation; every other route uses the
            // enter_from_front animation through the static instance.
            if (overrideAnimation) {
                this.overridePendingTransition(0, 0);
            }
            else {
                LauncherActivity.instance.overridePendingTransition(R.anim.enter_from_front, R.anim.none);
            }
        }
        else {
            SharedPreferences.Editor editor;
            // ThemeIndex is set to 0 the first time, when it reads as the missing marker -1.
            if (sharedPreferences.getInt("ThemeIndex", -1) == -1) {
                editor = sharedPreferences.edit();
                editor.putInt("ThemeIndex", 0).commit();
            }
            // The welcome screen opens after 2000 ms with any shared plan pin. If the launcher has
            // been paused by then, only pendingLaunch is set.
            new Handler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    if (LauncherActivity.this.isResumed) {
                        LauncherActivity.this.startActivity(buildIntent(WelcomeActivity.class, sharedPlanPin));
                        LauncherActivity.this.finish();
                        LauncherActivity.this.pendingLaunch = false;
                        LauncherActivity.instance.overridePendingTransition(R.anim.enter_from_front, R.anim.none);
                    }
                    else {
                        LauncherActivity.this.pendingLaunch = true;
                    }
                }
            }, 2000L);
        }
    }

    /**
     * Returns the first six characters of the pin query parameter when the data URI's scheme and
     * host match the configured values, otherwise null. For example, a pin of "12345678" gives
     * "123456" and "1234" stays "1234". A URI that makes getQueryParameter throw
     * UnsupportedOperationException is logged and gives null.
     */
    private String getSharedPlanPin() {
        String substring = null;
        final Uri data;
        if ((data = this.getIntent().getData()) != null) {
            try {
                final String scheme = data.getScheme();
                final String host = data.getHost();
                final String pinParameter = data.getQueryParameter(RateAppConfig.groupPinKey);
                if (RateAppConfig.defaultString.equals(scheme) && RateAppConfig.sharedPlanKey.equals(host) && !TextUtils.isEmpty(pinParameter)) {
                    substring = pinParameter.substring(0, Math.min(pinParameter.length(), 6));
                }
                new StringBuilder("scheme: ").append(scheme).append(", host: ").append(host).append(", pin: ").append(substring);
            }
            catch (NullPointerException ex) {
                Logger.error("LauncherActivity", "Caught a NullPointerException when parsing pin. ex: " + ex.getMessage());
            }
            catch (UnsupportedOperationException ex2) {
                Logger.error("LauncherActivity", "Caught a UnsupportedOperationException when parsing pin. ex: " + ex2.getMessage());
            }
        }
        return substring;
    }

    /**
     * Maps a stored class name to a known screen. Null and unknown names give the default screen,
     * and the plan screen is restored only while onboarding is not complete.
     */
    private Class<?> getActivityClass(final String activityName) {
        Class<?> clazz;
        if (activityName == null) {
            clazz = getDefaultActivityClass();
        }
        else if (activityName.equals(GraphActivity.class.getName())) {
            clazz = GraphActivity.class;
        }
        else if (activityName.equals(AppsActivity.class.getName())) {
            clazz = AppsActivity.class;
        }
        else if (activityName.equals(MapsActivity.class.getName())) {
            clazz = MapsActivity.class;
        }
        else if (activityName.equals(SurveyActivity.class.getName())) {
            clazz = SurveyActivity.class;
        }
        else if (activityName.equals(WelcomeActivity.class.getName())) {
            clazz = WelcomeActivity.class;
        }
        else if (activityName.equals(PlanActivity.class.getName())) {
            clazz = ("1".equals(this.syncFetchPreference("ONBOARDING_COMPLETE", "0")) ? getDefaultActivityClass() : PlanActivity.class);
        }
        else {
            clazz = getDefaultActivityClass();
        }
        return clazz;
    }

    /**
     * Returns DataBufferActivity when the data buffer is enabled and SummaryActivity otherwise.
     */
    private static Class<?> getDefaultActivityClass() {
        return isDataBufferEnabled() ? DataBufferActivity.class : SummaryActivity.class;
    }

    /**
     * This needs a live launcher, because the static instance is the intent's context. A non-empty
     * pin is added together with setup type 3.
     */
    private static Intent buildIntent(final Class<?> clazz, final String s) {
        final Intent intent = new Intent(LauncherActivity.instance, clazz);
        if (!TextUtils.isEmpty(s)) {
            final Bundle extras = new Bundle();
            extras.putString("ARG_SHARED_PLAN_PIN", s);
            extras.putInt("intent.setup.type", 3);
            intent.putExtras(extras);
        }
        return intent;
    }
}
