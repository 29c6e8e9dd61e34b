package com.velnovel.android.da.client.common.activity;

import com.velnovel.android.da.client.common.utils.AppConfig;
import com.velnovel.android.da.client.common.utils.ConfigObserver;

/**
 * SetupActivity
 * <p/>
 * Base class for the setup screens.
 */
public abstract class SetupActivity extends DrawerActivity implements ConfigObserver.Listener
{

    // ID of the on-boarding survey, -1 if there is none
    private int onboardingSurveyId = -1;

    public SetupActivity(int resourceIdString, boolean alwaysShow, boolean displayHome, int rootLayoutId,
            boolean showDrawer)
    {
        super(resourceIdString, alwaysShow, displayHome, rootLayoutId, showDrawer);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Unregistered on pause so config changes are not delivered while paused.
        AppConfig.unregisterListener(this);

        showLoadingSpinner(false);
    }

    @Override
    public final void onConfigChanged()
    {
        showLoadingSpinner(false);

        // Pick up the on-boarding survey if it has not been presented yet
        if (!Boolean.valueOf(syncFetchPreference("on_boarding_survey_presented", "false")) && !shouldSkipOnboarding())
        {
            // Reached only when the stored flag is not "true" (in any case) and onboarding is not
            // skipped.
            onboardingSurveyId = AppConfig.getConfig().getOnboardingQuestionnaireNewUserSurveyID();
        }
    }
}
