package com.velnovel.android.da.client.common.activity;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.dialog.BaseDialogFragment;
import com.velnovel.android.da.client.common.dialog.ConfirmDialog;
import com.velnovel.android.da.client.common.utils.AppConfig;
import com.velnovel.android.da.client.common.utils.ConfigObserver;
import com.velnovel.android.da.client.common.view.IcomoonIcon;
import com.velnovel.android.da.common.sdk.entities.Carrier;
import com.velnovel.android.da.common.sdk.entities.SharedPlanResponse;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;

import java.util.List;

/**
 * SetupActivity
 * <p/>
 * Base class for the setup screens.
 */
public abstract class SetupActivity extends DrawerActivity implements ConfigObserver.Listener
{

    // ID of the on-boarding survey, -1 if there is none
    private int onboardingSurveyId = -1;

    /** Set by the screens that walk the user through setting plans up. */
    protected boolean isSetupScreen;

    /** Set by the subclass once its first content is in place; data is loaded only after that. */
    protected boolean contentInitialized;

    /** Set when a plan was configured, so the next plan load stores on-boarding as complete. */
    protected boolean markOnboardingComplete;

    /** The carrier action in the toolbar; hidden until the subclass knows the carriers. */
    protected MenuItem actionMenuItem;

    /** Whether the options menu, and with it actionMenuItem, exists. */
    protected boolean menuCreated;

    private boolean pinRestored;

    public SetupActivity(int resourceIdString, boolean alwaysShow, boolean displayHome, int rootLayoutId,
            boolean showDrawer)
    {
        super(resourceIdString, alwaysShow, displayHome, rootLayoutId, showDrawer);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Config changes are delivered only while resumed; a loaded config is delivered at once.
        AppConfig.addListener(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Unregistered on pause so config changes are not delivered while paused.
        AppConfig.removeListener(this);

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

    /**
     * The on-boarding survey belongs to the first setup only: it is skipped on screens that set no
     * plans up and once on-boarding is complete.
     */
    protected boolean shouldSkipOnboarding()
    {
        return !isSetupScreen || "1".equals(syncFetchPreference("ONBOARDING_COMPLETE", "0"));
    }

    @Override
    protected void onConnectedToEngine()
    {
        super.onConnectedToEngine();

        if (contentInitialized)
        {
            refreshData();
        }

        // Once per screen, with the engine at hand
        if (!pinRestored)
        {
            pinRestored = true;
            onPinRestored();
        }
    }

    /**
     * Loads the plans and their usage again.
     */
    public void refreshData()
    {
        reloadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        // One action, the carrier icon. It stays disabled and hidden until the subclass shows it.
        actionMenuItem = menu.add(Menu.NONE, View.NO_ID, Menu.NONE, R.string.DataBuffer_PhoneVerification_SelectCarrier);
        final IcomoonIcon carrierIcon = new IcomoonIcon(this);
        carrierIcon.setText(R.string.ic_mobile);
        carrierIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onCarrierToastRequested();
            }
        });
        actionMenuItem.setActionView(carrierIcon);
        actionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        actionMenuItem.setEnabled(false);
        actionMenuItem.setVisible(false);
        menuCreated = true;

        return true;
    }

    /**
     * The carrier action in the toolbar was tapped.
     */
    protected void onCarrierToastRequested()
    {
    }

    /**
     * Asks for the carriers of the current network, answered through onFetchedCarrierDetails.
     * Neither engine service offers a call that reads carrier rows, so no request is sent and no
     * answer arrives.
     */
    protected final void asyncFetchCarrierDetails()
    {
    }

    /**
     * The carriers of the current network arrived (asyncFetchCarrierDetails).
     */
    public void onFetchedCarrierDetails(List<Carrier> carrierList)
    {
    }

    /**
     * Re-reads the totals of the loaded plans, after a plan was changed in place.
     */
    protected final void refreshPlanState()
    {
        refreshDrawer();
    }

    /**
     * A plan was stored (configured) or cleared. Keeps the analytics plan state in step and
     * loads the plans again; a configured plan also completes on-boarding on that load.
     */
    protected final void notifyPlanChanged(IPlanConfig planConfig, boolean configured)
    {
        updateGaPlanState(planConfig);
        if (configured)
        {
            markOnboardingComplete = true;
        }
        reloadData();
    }

    /**
     * Whether a loaded plan was edited without being stored.
     */
    protected final boolean hasPendingChanges()
    {
        for (IPlanConfig planConfig : getAllPlans())
        {
            final IPlanConfig stored = planConfig.getIsShared()
                    ? syncFetchSharedPlanConfigForPlanModeType(planConfig.getPlanModeType())
                    : syncFetchPlanByType(planConfig.getPlanModeType()).get(0);
            if (!stored.isStateEqual(planConfig))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The drawer is only offered once on-boarding is complete.
     */
    protected final void setOnboardingComplete(boolean complete)
    {
        setHasDrawer(complete);
    }

    /**
     * Shows the dialog through the dialog queue.
     */
    protected final void presentDialog(BaseDialogFragment dialog)
    {
        presentDialog(dialog, true);
    }

    /**
     * Shows the dialog through the dialog queue; a confirm dialog is reported to onDialogShown.
     */
    protected final void presentDialog(BaseDialogFragment dialog, boolean allowMultipleInstances)
    {
        if (dialog instanceof ConfirmDialog)
        {
            onDialogShown((ConfirmDialog) dialog);
        }
        enqueueDialog(dialog, allowMultipleInstances);
    }

    @Override
    public void notifyDialogDismissed(BaseDialogFragment dialog)
    {
        super.notifyDialogDismissed(dialog);

        // The right (positive) button of a confirm dialog
        if (dialog instanceof ConfirmDialog)
        {
            onDialogPositive((ConfirmDialog) dialog);
        }
    }

    @Override
    public void removeDialogListener(BaseDialogFragment dialog)
    {
        super.removeDialogListener(dialog);

        // The left (negative) button of a confirm dialog
        if (dialog instanceof ConfirmDialog)
        {
            onDialogNegative((ConfirmDialog) dialog);
        }
    }

    @Override
    public void onDialogClosed(BaseDialogFragment dialog)
    {
        super.onDialogClosed(dialog);

        // Any way the dialog closed
        if (dialog instanceof ConfirmDialog)
        {
            onDialogDismissed((ConfirmDialog) dialog);
        }
    }

    /** A confirm dialog is about to be shown. */
    public void onDialogShown(ConfirmDialog confirmDialog)
    {
    }

    /** The positive button of a confirm dialog was tapped. */
    public void onDialogPositive(ConfirmDialog confirmDialog)
    {
        onDialogConfirmed(confirmDialog);
    }

    /** The positive button of a confirm dialog was tapped (the name the PIN screens use). */
    public void onDialogConfirmed(ConfirmDialog confirmDialog)
    {
    }

    /** The negative button of a confirm dialog was tapped. */
    public void onDialogNegative(ConfirmDialog confirmDialog)
    {
    }

    /** A confirm dialog closed. */
    public void onDialogDismissed(ConfirmDialog confirmDialog)
    {
    }

    @Override
    protected void handleSharedPlanFailure(SharedPlanResponse response)
    {
        super.handleSharedPlanFailure(response);

        // A failed request ends the step it belongs to as well; the subclass picks the stats report.
        onStatsReportCompleted(response);
    }

    /**
     * A shared-plan request ended without success; for a stats report the setup can go on
     * without it.
     */
    protected void onStatsReportCompleted(SharedPlanResponse response)
    {
    }

    /**
     * The engine is connected for the first time on this screen; a subclass picks up a PIN it was
     * given.
     */
    protected void onPinRestored()
    {
    }

    /**
     * Runs before the setup is finished.
     */
    protected final void beforeSetupFinished()
    {
        showLoadingSpinner(false);
    }

    /**
     * Stores on-boarding as complete and opens what follows it: the on-boarding survey when one is
     * due, else the all-set screen when a plan was configured.
     */
    protected final void finishSetup(boolean planConfigured)
    {
        syncUpdatePreference("ONBOARDING_COMPLETE", "1");
        setOnboardingComplete(true);

        final boolean surveyed = Boolean.valueOf(syncFetchPreference("on_boarding_survey_presented", "false"));
        if (onboardingSurveyId > 0 && !surveyed)
        {
            prefsEditor.putInt("OnboardingQuestionnaireSurveyID", onboardingSurveyId).commit();
            final Intent surveyIntent = new Intent(this, SurveyActivity.class);
            surveyIntent.putExtra("survey.show.all.set", planConfigured);
            surveyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(surveyIntent);
        }
        else if (planConfigured)
        {
            final Intent allSetIntent = new Intent(this, AllSetActivity.class);
            allSetIntent.putExtra("extra.plan.p", syncGetIsSharedPlanActive() ? 3 : 1);
            startActivity(allSetIntent);
        }
    }

    /**
     * Closes the setup screen once the setup is finished.
     */
    protected final void onSetupFinished()
    {
        finish();
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.none);
    }
}
