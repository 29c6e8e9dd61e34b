/*
 * Shows a final checklist screen whose second line is worded by plan type and whose third image is
 * hidden while alerts are off. When the engine connects and hasNextInterval holds, notifications
 * are turned off and the setting returned by that call is kept, across recreation too, until the
 * user leaves. Done restores that setting, records which summary page to open first and starts the
 * summary screen as a new task. Back restores the setting and closes the screen with a slide-out.
 */
package com.velnovel.android.da.client.common.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.caverock.androidsvg.SVGImageView;
import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.application.ScreenType;
import com.velnovel.android.da.client.common.view.CustomTextView;
import com.velnovel.android.da.client.common.view.CustomTypeFaceButton;

public class AllSetActivity extends UsageViewBaseActivity {

    /**
     * Read from the launch intent or from saved state; 2 and 3 pick the roaming and shared plan
     * bullet texts, and 1 to 4 set the stored summary page.
     */
    int planType;

    boolean notificationsEnabled;
    /**
     * True once notificationsEnabled holds a captured value. Until then notificationsEnabled is
     * false and is not saved.
     */
    private boolean notificationsStateKnown;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // get plan type
        Intent intent = getIntent();
        if (intent != null) {
            planType = intent.getIntExtra("extra.plan.p", 0);
            // Removed from the intent so that on recreation the value comes from saved state,
            // which is read next and wins when present.
            intent.removeExtra("extra.plan.p");
        }
        if (savedInstance != null) {
            planType = savedInstance.getInt("extra.plan.p", planType);
            // Restored only if a value was captured before, so the earlier setting survives
            // recreation and a later connection cannot replace it.
            if (savedInstance.containsKey("extra.notifications.enabled")) {
                notificationsEnabled = savedInstance.getBoolean("extra.notifications.enabled");
                notificationsStateKnown = true;
            }
        }

        setContentView(R.layout.activity_all_set);

        // find views
        CustomTypeFaceButton button = (CustomTypeFaceButton) findViewById(R.id.done_button);
        CustomTextView text2 = (CustomTextView) findViewById(R.id.checklist_item_text_2);
        SVGImageView img3 = (SVGImageView) findViewById(R.id.checklist_item_image_3);

        // update text based on plan type and whether this is shared plan
        switch(planType) {
            case 2:
                text2.setText(getResources().getString(R.string.OnBoarding_Alert_PlanSet_Bullet_Roaming));
                break;
            case 3:
                text2.setText(getResources().getString(R.string.OnBoarding_Alert_PlanSet_Bullet_Sharedplan));
                break;
            default:
                text2.setText(getResources().getString(R.string.OnBoarding_Alert_PlanSet_Bullet));
                break;
        }

        // hide the image when alerts are disabled
        if (!getBooleanPreference("alerts_enabled", true)) {
            img3.setVisibility(View.INVISIBLE);
        }

        // assign click listener
        button.setOnClickListener(new View.OnClickListener() {
            // Done and Back both pass notificationsEnabled; if no value was captured it is false,
            // so notifications end up off.
            @Override
            public void onClick(View v) {
                // restore the notification setting
                syncEnableOrDisableNotifications(notificationsEnabled);

                // start main ui with settings
                SharedPreferences prefs =
                        getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                // Example: with a shared plan active, planType 2 stores 3; with no shared plan,
                // planType 1 stores 0; types 3 and 4 always store 0. Any other type writes
                // nothing, so the previous value stays.
                int lastTypeViewed = 0;
                // check if shared plan:
                if (syncGetIsSharedPlanActive()) {
                    lastTypeViewed += 1;
                }

                if (syncGetIsSharedPlanActive()) {
                    lastTypeViewed += 0;
                }

                switch (planType) {
                    case 3:
                    case 4:
                        lastTypeViewed = 0;
                        editor.putInt("SummaryLastPageViewed", lastTypeViewed);
                        editor.commit();
                        break;

                        // roaming
                    case 2:
                        lastTypeViewed += 2;
                        editor.putInt("SummaryLastPageViewed", lastTypeViewed);
                        editor.commit();
                        break;

                    case 1:
                        editor.putInt("SummaryLastPageViewed", lastTypeViewed);
                        editor.commit();
                        break;
                }


                // These flags clear the current task and start the summary screen as the root of a
                // new one, so Back does not return here.
                Intent intent = new Intent(AllSetActivity.this, ScreenType.Summary.activityClass);
                intent.putExtra("activity_drawer_id",
                        ScreenType.fromActivityName(ScreenType.Summary.activityClass.getName()).label);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("extra.plan.p", planType);
        if (notificationsStateKnown) {
            outState.putBoolean("extra.notifications.enabled", notificationsEnabled);
        }
    }

    @Override
    protected final void onConnectedToEngine() {
        super.onConnectedToEngine();

        // Checked on each connection; when it is false, notifications are left as they are.
        if (hasNextInterval()) {
            // disable notifications, keeping the setting from before the first disable
            boolean wasEnabled = syncEnableOrDisableNotifications(false);
            // Only the first returned value is kept, so a later connection cannot replace the
            // setting that Done or Back restores.
            if (!notificationsStateKnown) {
                notificationsEnabled = wasEnabled;
                notificationsStateKnown = true;
            }
        }
    }

    @Override
    protected final void loadPlans() {
        // Nothing to load here; only the loading state is cleared.
        setLoading(false);
    }

    @Override
    protected final boolean supportsAlerts() {
        return false;
    }

    @Override
    protected final boolean isMenuEnabled() {
        return false;
    }

    @Override
    protected final boolean isDrawerEnabled() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // restore the notification setting
        syncEnableOrDisableNotifications(notificationsEnabled);
        finish();
        overridePendingTransition(R.anim.none, R.anim.slide_out_bottom);
    }


}
