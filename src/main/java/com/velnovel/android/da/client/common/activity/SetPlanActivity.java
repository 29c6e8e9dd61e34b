/*
 * Runs the plan setup screen. It reads a setup type from the launching intent, configures a
 * PlanStateController for a mobile, roaming or shared plan, and puts in the matching setup
 * fragment once the controller reports the plan loaded. The controller calls back through
 * PlanStateListener to drive the save menu item, the loading spinner, shared-plan step changes and
 * error dialogs, while fragments reach the controller through PlanSetupHost. The listener is
 * attached in onCreate and onResume and detached in onPause, where pending usage requests are
 * cancelled and the AsyncHandler is paused. Saving either finishes at once or advances the shared
 * state machine until it reaches step 4, and leaving without saving restores or resets the plan.
 */
package com.velnovel.android.da.client.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.controller.PlanStateController;
import com.velnovel.android.da.client.common.controller.PlansDbController;
import com.velnovel.android.da.client.common.controller.state.PlanState;
import com.velnovel.android.da.client.common.controller.state.StateMachine;
import com.velnovel.android.da.client.common.plansetup.AbstractPlanConfigFragment;
import com.velnovel.android.da.client.common.plansetup.BaseSetPlanFragment;
import com.velnovel.android.da.client.common.plansetup.MobilePlanSetupFragment;
import com.velnovel.android.da.client.common.plansetup.RoamingPlanConfigFragment;
import com.velnovel.android.da.client.common.plansetup.SharedJoinPlanFragment;
import com.velnovel.android.da.client.common.plansetup.SharedPlanCreateOrJoinFragment;
import com.velnovel.android.da.client.common.plansetup.SharedPlanMembersView;
import com.velnovel.android.da.client.common.plansetup.SharedSetPlanFragment;
import com.velnovel.android.da.client.common.data.Screen;
import com.velnovel.android.da.client.common.data.PlanSetupType;
import com.velnovel.android.da.client.common.data.TrackingEvent;
import com.velnovel.android.da.client.common.dialog.BaseDialogFragment;
import com.velnovel.android.da.client.common.dialog.DialogType;
import com.velnovel.android.da.client.common.dialog.OptInDialog;
import com.velnovel.android.da.client.common.dialog.SharedPlanServerErrorDialog;
import com.velnovel.android.da.client.common.interfaces.DialogEventListener;
import com.velnovel.android.da.client.common.interfaces.StatusTextCallbacks;
import com.velnovel.android.da.client.common.utils.PageTracker;
import com.velnovel.android.da.client.common.utils.AppConfig;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.VersionUtil;
import com.velnovel.android.da.common.sdk.entities.LeanplumEventsEnum;
import com.velnovel.android.da.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.da.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.da.common.sdk.entities.SharedPlanRequestTypeEnum;
import com.velnovel.android.da.common.sdk.implementation.AsyncHandler;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

/**
 * One instance serves as controller listener, fragment host, create-or-join listener, status text
 * callback and dialog listener, so every callback below shares the same fields and the same
 * current fragment.
 */
public class SetPlanActivity extends BaseActivity implements PlanStateController.PlanStateListener, 
BaseSetPlanFragment.PlanSetupHost, SharedPlanCreateOrJoinFragment.SharedPlanCreateOrJoinListener, 
StatusTextCallbacks, DialogEventListener
{

    /* Plan Data */
    private PlanStateController planStateController;
    /**
     * Assigned only through onPlanConfigChanged, so it stays null until the controller reports a
     * config; showPlanFragment casts it to PlanConfig or SharedPlanPlanConfig depending on the
     * setup type and role.
     */
    private IPlanConfig planConfig;
    /**
     * Stays 0 until onCreate reads the extra. Value 1 means mobile, 2 roaming, and 3 and 4 shared;
     * a save press with any other value does nothing beyond setting saveRequested.
     */
    private int setupType = 0;

    /**
     * Replaced on every showPlanFragment call, so callbacks test its type before casting; it is
     * null until the first fragment is shown.
     */
    private Fragment currentFragment;
    /**
     * Kept so that updateSaveMenuItem can change the save item after creation; updates made before
     * the menu exists are dropped.
     */
    private Menu optionsMenu;
    /**
     * Shown while the controller reports a remote request in progress and hidden again when it
     * ends or the activity pauses.
     */
    private ProgressBar progressBar;
    /**
     * At most one dialog is tracked: showDialog dismisses the previous one, and onDialogClosed and
     * onPause clear the field.
     */
    private BaseDialogFragment currentDialog;

    /* Save data */
    private boolean saveRequested;
    /**
     * Starts true so that any exit which does not clear it reverts edits. A mobile or roaming
     * save, a shared save that reaches step 4, an unchanged back exit and the discard in onPause
     * clear it.
     */
    private boolean discardChanges = true;
    /**
     * Set in onLoadStarted when the stored preference equals "1".
     */
    private boolean onboardingComplete = false;
    /**
     * When true, completeSetup records onboarding as complete before finishing.
     */
    private boolean fromOnboarding = false;
    /**
     * Null unless the intent carries a PIN; it is passed to both shared setup fragments.
     */
    private String sharedPlanPin = null;


    /**
     * Created here rather than in onCreate so its fields can be set while reading the intent;
     * onRestoreInstanceState may replace it.
     */
    public SetPlanActivity()
    {
        planStateController = new PlanStateController();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_layout_toolbar);
        setupToolbar(false);
        // Attached before the extras are read so controller callbacks reach this activity from the
        // start.
        planStateController.listener = this;

        final Intent intent = getIntent();
        // Without the setup type extra, none of the controller setup below runs and the progress
        // bar is not looked up.
        if (!intent.hasExtra("intent.setup.type"))
        {
            Logger.error("SetPlanActivity", "Missing EXTRA_SETUP_TYPE. Pass a valid SetupType in the intent");
        }
        else
        {
            if (intent.hasExtra("intent.planrecommender.available"))
            {
                planStateController.planRecommenderAvailable = intent.getBooleanExtra("intent.planrecommender.available", false);
            }
            // A PIN forces role 2, but the setup-type switch runs afterwards: a PIN with setup
            // type 4 ends with role 3.
            if (intent.hasExtra("ARG_SHARED_PLAN_PIN"))
            {
                sharedPlanPin = intent.getStringExtra("ARG_SHARED_PLAN_PIN");
                // role 2: joining an existing shared plan
                planStateController.sharedGroupRole = 2;
            }
            if (intent.hasExtra("extra.from.onboarding"))
            {
                fromOnboarding = intent.getBooleanExtra("extra.from.onboarding", false);
            }

            // The default 0 matches no case below, so no plan mode type is set for it.
            setupType = intent.getIntExtra("intent.setup.type", 0);
            // Defaults to false, which leaves the roaming check enabled.
            planStateController.roamingCheckDisabled = intent.getBooleanExtra("intent.allow.roaming.data", false);

            switch (setupType)
            {
                case 1:
                {
                    planStateController.setPlanModeType(PlanModeTypeEnum.Mobile);
                }
                break;
                case 2:
                {
                    planStateController.setPlanModeType(PlanModeTypeEnum.Roaming);
                }
                break;
                case 3:
                {
                    // Setup type 3 flags the plan as shared but leaves the role as it was, so it
                    // stays 2 if a PIN was passed.
                    planStateController.isSharedPlan = true;
                    planStateController.setPlanModeType(PlanModeTypeEnum.Mobile);
                }
                break;
                case 4:
                {
                    // Role 3 is treated like role 0 in showPlanFragment, so the create-or-join
                    // chooser is shown.
                    planStateController.sharedGroupRole = 3;
                    planStateController.setPlanModeType(PlanModeTypeEnum.Mobile);
                }
                break;
                default:
                    break;
            }
            progressBar = (ProgressBar)findViewById(R.id.loading_spinner);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Reattached here because onPause clears it, and onCreate does not run again when the
        // screen returns from the background.
        planStateController.listener = this;

        PlansDbController plansDbController = planStateController.getSyncController();
        // A SecurityException is only logged; page tracking below still runs.
        try
        {
            // The handler is bound to the db controller and unpaused while the screen is in front;
            // onPause unbinds and pauses it again.
            AsyncHandler.getInstance().setActivity(plansDbController);
            AsyncHandler.getInstance().setPaused(false);
            plansDbController.checkIsConnectedToEngine();
        }
        catch (SecurityException e)
        {
            Logger.warn("PlansDbController", "Application does not have permission to access services");
        }

        // Track screen as page
        PageTracker.trackPageStart(this, Screen.SetPlan);
    }

    @Override
    protected void onPause()
    {
        // When the screen is finishing with unsaved edits, they are reverted here while the
        // controller is still reachable. The flag is cleared so that onDestroy does not revert a
        // second time.
        if (isFinishing() && discardChanges)
        {
            discardPlanChanges();
            discardChanges = false;
        }
        // The open dialog is dismissed so it is not left attached while paused.
        if (currentDialog != null)
        {
            currentDialog.dismiss();
            currentDialog = null;
        }
        // Hides the spinner and restores the view's own progress in case a request was still
        // running.
        onRemoteRequestEnded();
        super.onPause();

        // Detached until onResume attaches it again.
        planStateController.listener = null;

        PlansDbController plansDbController = planStateController.getSyncController();
        // Outstanding usage requests are cancelled by key. The keys are copied into a new list
        // before the map is cleared, so the list passed on does not depend on the map's contents
        // afterwards.
        if (!plansDbController.pendingUsageRequests.isEmpty())
        {
            plansDbController.syncCancelRequests(new ArrayList<>(plansDbController.pendingUsageRequests.keySet()));
            plansDbController.pendingUsageRequests.clear();
        }
        AsyncHandler.getInstance().setPaused(true);
        AsyncHandler.getInstance().setActivity(null);
        // Marked as disconnected; onResume checks the connection again.
        plansDbController.connectedToEngine = false;

        // Track the end of the screen
        PageTracker.trackPageEnd(this, Screen.SetPlan);
    }

    @Override
    protected void onDestroy()
    {
        new StringBuilder("onDestroy, discarding changes: ").append(discardChanges);
        // Runs only if nothing has already cleared the flag, whether a save, an unchanged exit or
        // the discard in onPause, and not when the screen is recreated for a configuration change.
        if (discardChanges && !isChangingConfigurations()) {
            discardPlanChanges();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates only when the save item is not already present, so repeated calls do not add
        // duplicate items. The save item is then synced with the result of updateDisplayState.
        if (menu.findItem(R.id.save_plan) == null) {
            getMenuInflater().inflate(R.menu.set_plan_menu, menu);
            optionsMenu = menu;
            updateSaveMenuItem(planStateController.updateDisplayState());
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.save_plan:
                // Recorded so that onSharedStepChanged completes setup at step 4 only after the
                // user has pressed save.
                saveRequested = true;
                switch (setupType) {
                    case 1:
                    case 2: {
                        if (setupType == 1) {
                            PageTracker.trackEvent(SetPlanActivity.this, TrackingEvent.SetMobilePlan);
                        } else {
                            PageTracker.trackEvent(SetPlanActivity.this, TrackingEvent.SetRoamingPlan);
                        }
                        // Mobile and roaming plans are marked configured and saved at once. The
                        // discard flag is cleared before completeSetup finishes, so onPause and
                        // onDestroy do not revert the saved plan.
                        planStateController.planConfig.setIsConfigured(true);

                        planStateController.saveChanges();
                        discardChanges = false;
                        completeSetup();
                    }
                    break;

                    case 3:
                    case 4: {
                        PageTracker.trackEvent(SetPlanActivity.this, TrackingEvent.SetSharedPlan);
                        // For shared plans, save only advances the state machine;
                        // onSharedStepChanged finishes the screen when state 4 arrives.
                        planStateController.advanceSharedPlanState();
                    }
                }
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The whole controller is parcelled so plan edits survive recreation of the activity.
        outState.putParcelable("extra.plan.state.controller", planStateController);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Replaced only when a non-null controller was saved, otherwise the constructor's instance
        // is kept. The restored instance gets its listener again in onResume.
        if (savedInstanceState.containsKey("extra.plan.state.controller")) {
            if (savedInstanceState.getParcelable("extra.plan.state.controller") != null) {
                planStateController = (PlanStateController) savedInstanceState.getParcelable("extra.plan.state.controller");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // For shared plans, the current state's transition is tried first. A true result counts as
        // a step taken back, and the listener is told which state ended.
        final PlanStateController controller = planStateController;
        boolean stateReversed;
        // first try to step back within the shared plan flow
        if (controller.planConfig.getIsShared()) {
            final StateMachine stateHolder = controller.sharedStateHolder;
            if (stateHolder.state.transition(stateHolder, stateHolder.controller)) {
                if (controller.listener != null) {
                    controller.listener.onSharedStepEnded(controller.sharedStateHolder.state);
                }
                stateReversed = true;
            } else {
                stateReversed = false;
            }
        } else {
            Logger.error("PlanStateController", "Can't reverse the shared plan state, mPlanConfig is not a shared plan");
            stateReversed = false;
        }

        // When no shared step was reversed, an unchanged plan exits at once with the discard flag
        // cleared. Otherwise the discard dialog is shown, and its dismissal in
        // notifyDialogDismissed finishes the screen.
        if (!stateReversed) {
            if (planStateController.isPlanUnchanged()) {
                // allows us to exit at any time if there's nothing to save
                discardChanges = false;
                finishWithTransition();
            } else {
                showDialog(BaseDialogFragment.create(DialogType.SetPlanDiscardChangesDialog));
            }
        }
    }

    private void finishWithTransition() {
        // Calls the superclass directly to skip this class's own back handling, then slides the
        // screen out downwards.
        super.onBackPressed();
        overridePendingTransition(R.anim.none, R.anim.slide_out_bottom);
    }

    @Override
    public final void onLoadStarted() {
        // Any stored value other than "1", including the default "0", leaves onboardingComplete
        // false.
        onboardingComplete = "1".equals(planStateController.getPreference("ONBOARDING_COMPLETE", "0"));
        sendTrackingEvent(VersionUtil.isNonEmpty(planStateController.getPreference("last_mdmversion", "7.5.2-MDM-1705011022")),
            VersionUtil.isSupportedVersion(planStateController.getPreference("terms_of_use_accepted", "7.5.2-MDM-1705011022")));
    }

    @Override
    public final void onNeedsActionChanged(boolean isChanged) {
        // The controller reports whether there is something to act on, and the save item is
        // enabled to match.
        updateSaveMenuItem(isChanged);
    }

    @Override
    public final void onPlanConfigChanged(IPlanConfig config) {
        planConfig = config;
    }

    @Override
    public final void onPlanLoaded() {
        // The first fragment is shown without animation; only the switch away from the
        // create-or-join chooser animates.
        showPlanFragment(false);
    }

    @Override
    public final void onCycleReloaded() {
        // Only the standard set-plan fragments refresh their used-this-cycle value; other
        // fragments ignore the reload.
        if ((currentFragment != null) && (currentFragment instanceof BaseSetPlanFragment)) {
            ((BaseSetPlanFragment) currentFragment).refreshUsedThisCycle();
        }
    }

    @Override
    public final void onSharedStepChanged(PlanState state) {
        // Ignored unless a shared members view is showing. State ids 1 to 4 are handled, and any
        // other id is logged as invalid.
        if ((currentFragment != null) && (currentFragment instanceof SharedPlanMembersView)) {
            final SharedPlanMembersView sharedPlanView = (SharedPlanMembersView) currentFragment;
            switch (state.getStateId()) {
                case 1: {
                    sharedPlanView.reload();
                    LeanplumEventsEnum leanplumEvent = LeanplumEventsEnum.EVENT_SCREEN_SHARED_PLAN_FOUND;
                    break;
                }
                case 2: {
                        // State 2 hands the group's PIN to the view.
                        sharedPlanView.showError(planStateController.planConfig.getGroup().getGroupPin());
                        //At this point, the user is a creator and group has been created on the remote side.
                        LeanplumEventsEnum leanplumEvent = LeanplumEventsEnum.EVENT_SCREEN_SHARED_PLAN_REMOTE_CREATED;
                        break;
                }
                case 3: {
                    // State 3 asks the controller to advance again rather than waiting for another
                    // save press.
                    planStateController.advanceSharedPlanState();
                    LeanplumEventsEnum leanplumEvent = LeanplumEventsEnum.EVENT_SCREEN_SHARED_PLAN_CONFIGURED;
                    break;
                }
                case 4:
                    // Reaching state 4 closes the screen only after the user has pressed save;
                    // otherwise the screen stays open.
                    if (saveRequested) {
                        discardChanges = false;
                        completeSetup();
                    }
                    break;
                default:
                    Logger.error("SetPlanActivity", "Invalid state: " + state.getClass().getSimpleName());
                    break;
            }
        }
    }

    @Override
    public final void onSharedStepEnded(PlanState oldState) {
        if ((currentFragment != null) && (currentFragment instanceof SharedPlanMembersView)) {
            final SharedPlanMembersView sharedPlanView = (SharedPlanMembersView) currentFragment;
            // The view is moved to the id of the state that just ended, which is how a back step
            // is shown.
            sharedPlanView.setStep(oldState.getStateId());
        }
    }

    @Override
    public final void onSharedStepUpdated(PlanState planState, boolean isChecked) {
         if ((currentFragment != null) && (currentFragment instanceof SharedPlanMembersView)) {
             final SharedPlanMembersView sharedPlanView = (SharedPlanMembersView) currentFragment;
             // Role 1 only reacts to state 0, where the flag enables save. Role 2 maps state 0 to
             // enabling the controls and state 1 to the notify checkbox. Other roles are ignored.
             switch (planStateController.sharedGroupRole) {
                 case 1: {
                     if (planState.getStateId() == 0) {
                         sharedPlanView.setSaveEnabled(isChecked);
                     }
                 }
                 break;
                 case 2:
                     switch (planState.getStateId()) {
                         case 0:
                             sharedPlanView.setControlsEnabled(isChecked);
                             break;
                         case 1:
                             sharedPlanView.setNotifyChecked(isChecked);
                             break;
                         default:
                             Logger.error("SetPlanActivity", "Invalid state: " + planState.getClass().getSimpleName());
                             break;
                     }
                     break;
                 default:
                     break;
             }
         }
    }

    @Override
    public final void onRemoteRequestStarted() {
        // While a request runs, the view's own progress is hidden in favour of the activity
        // spinner.
        if (getPlanScreen() != null) {
            getPlanScreen().setProgressVisible(false);
        }
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onRemoteRequestEnded() {
        // The view's progress returns only when the view reports a change; the spinner is hidden
        // in every case.
        if ((getPlanScreen() != null) && getPlanScreen().isChanged()) {
            getPlanScreen().setProgressVisible(true);
        }
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public final void onRequestFailed(SharedPlanRequestTypeEnum requestType) {
        // PIN-based group fetches get the PIN error message, and every other request type gets the
        // generic error message.
        switch (requestType) {
            case SendGroupFetchRequestWithPin:
            case SendGroupFetchServerIdOnlyRequestWithPin:
                showDialog(SharedPlanServerErrorDialog.newInstance(getString(R.string.PlanConfigScreen_Shared_PIN_Error), requestType, null));
                break;
            default:
                showDialog(SharedPlanServerErrorDialog.newInstance(getString(R.string.Notification_Error_SomethingWentWrongMessage), requestType, null));
                break;
        }
    }

    @Override
    public final boolean isReady() {
        // Returns false when there is no network and, as a side effect, shows the no-internet
        // dialog; member removal in notifyDialogDismissed depends on this check.
        boolean hasNetwork = !isNetworkUnavailable();
        if (!hasNetwork) {
            showDialog(BaseDialogFragment.create(DialogType.NoInternetDialog));
        }
        return hasNetwork;
    }

    @Override
    public final void onDeviceRemoved(SharedPlanDevice device) {
        // Forwarded only when a shared members view is showing.
        if (getPlanScreen() != null) {
            getPlanScreen().showDevice(device);
        }
    }

    @Override
    public final void onPlanCleared() {
        finishWithTransition();
    }

    @Override
    public final void showDialog(BaseDialogFragment dialog) {
        // The previous dialog is dismissed before the new one is tracked. The new dialog is shown
        // only when the fragment manager holds no fragment with the shared tag.
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
        currentDialog = dialog;

        final FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag("showing.dialog") == null) {
            dialog.show(fm, "showing.dialog");
        }
    }

    @Override
    public final void onCreateSharedPlan() {
        // Creating a shared plan requires reporting to be enabled. Otherwise an opt-in dialog is
        // shown, and its dismissal turns reporting on and calls this method again.
        if (planStateController.getSyncController().syncGetReportingEnabled()) {
            // Role 1 leads showPlanFragment to SharedSetPlanFragment. The state holder and display
            // state are refreshed first, so the fragment is built with the current shared step.
            planStateController.sharedGroupRole = 1;
            planStateController.sharedStateHolder.update();
            planStateController.updateDisplayState();
            showPlanFragment(true);
        } else {
            showDialog(OptInDialog.newInstance(PlanSetupType.CreateShared));
        }
    }

    @Override
    public final void onJoinSharedPlan() {
        if (planStateController.getSyncController().syncGetReportingEnabled()) {
            // Same sequence as onCreateSharedPlan, but role 2 selects SharedJoinPlanFragment.
            planStateController.sharedGroupRole = 2;
            planStateController.sharedStateHolder.update();
            planStateController.updateDisplayState();
            showPlanFragment(true);
        } else {
            showDialog(OptInDialog.newInstance(PlanSetupType.JoinShared));
        }
    }

    @Override
    public final void onDialogClosed(BaseDialogFragment dialog) {
        // Clears the tracked dialog and passes the closed dialog to the shared members view, if
        // one is showing.
        currentDialog = null;
        if (getPlanScreen() != null) {
            getPlanScreen().showDialog(dialog);
        }
    }

    @Override
    public final void removeDialogListener(BaseDialogFragment dialog) {
        // Dismissing the dialog is all that is done here.
        dialog.dismiss();
    }

    @Override
    public final void notifyDialogDismissed(BaseDialogFragment dialog) {
        switch (dialog.getDialogType()) {
            case SetPlanDiscardChangesDialog:
                // If a remote request is still pending, the listener is detached and the spinner
                // hidden before the shared plan is discarded remotely. finish() leaves
                // discardChanges set, so onPause then reverts the local edits.
                if (planStateController.remoteRequestPending) {
                    planStateController.listener = null;
                    progressBar.setVisibility(View.GONE);
                    planStateController.getSyncController().syncDiscardSharedPlan(null);
                }
                finish();
                break;
            case OnBoardingRoamingWarningDialog:
                // Once the user accepts the roaming warning, the check is turned off and the
                // shared view refreshed.
                planStateController.roamingCheckDisabled = true;
                if (getPlanScreen() != null) {
                    getPlanScreen().onRefresh();
                }
                break;
            case SharedPlanRemoveMemberConfirmationDialog: {
                final PlanStateController controller = planStateController;
                // Removal is sent only when a listener is attached, the network is available and a
                // device was chosen. The loading state is set before the request, which uses the
                // stored guid, defaulting to empty.
                if (controller.listener != null && controller.listener.isReady() && controller.sharedDevice != null) {
                    controller.setLoading(true);
                    String guid = controller.getSyncController().syncFetchPreference("guid", "");
                    controller.getSyncController().asyncSendDeviceDeletionRequest(guid, controller.sharedDevice);
                }
            }
            break;
            case SharedPlanOptInToJoinDialog: {
                //Opt in is shown if the user is not already Opted in for Join Shared.
                planStateController.getSyncController().syncSetReportingEnabled(true);
                // This dialog type is expected to be an OptInDialog; the cast relies on that.
                final OptInDialog optInDialog = (OptInDialog) dialog;
                PlanSetupType planSetupType = optInDialog.sharedPlanType;
                switch (planSetupType) {
                    case CreateShared:
                        onCreateSharedPlan();
                        break;
                    case JoinShared:
                        onJoinSharedPlan();
                        break;
                    // Setup types other than create and join end here without starting either
                    // flow.
                    default:
                        return;
                }
            }
            break;
            case AlreadyPartOfAPlanDialog:
            {
                //Called from Duplicate Shared Plan Modal
                //clear the current plan
                planStateController.leaveOrResetPlan();
                // The join flow repeats its reporting check through onJoinSharedPlan.
                onJoinSharedPlan();
            }
            break;
            default:
                break;
        }
    }

    @Override
    public final void onDeviceNameConfirmed(String deviceName) {
        // The confirmation is stored on the controller before the view is told, so it holds even
        // when no members view is showing.
        planStateController.deviceNameConfirmed = true;
        if (getPlanScreen() != null) {
            getPlanScreen().onDeviceNameConfirmed(deviceName);
        }
    }

    @Override
    protected final void setupToolbar(boolean canReturn) {
        super.setupToolbar(canReturn);
        // apply the root horizontal padding to the toolbar's right edge
        toolbar.setPadding(toolbar.getPaddingLeft(),toolbar.getPaddingTop(),getResources().getDimensionPixelSize(R.dimen.root_horizontal_padding),toolbar.getPaddingBottom());
    }

    /**
     * Picks the fragment from the setup type and, for shared types, from the role: role 0 or 3
     * shows the chooser, 1 the create view and 2 the join view. planConfig must be a PlanConfig
     * for mobile and roaming and a SharedPlanPlanConfig for roles 1 and 2, or the cast throws
     * ClassCastException.
     */
    private void showPlanFragment(boolean animate) {

        switch (setupType)
        {
            case 2:
            {
                setTitle(R.string.Title_SetRoamingPlan);
                currentFragment = RoamingPlanConfigFragment.newInstance((PlanConfig)planConfig);
                LeanplumEventsEnum leanplumEvent = LeanplumEventsEnum.EVENT_SCREEN_SET_ROAMING_PLAN;
                break;
            }
            case 3:
            case 4:
            {
                // A role outside 0 to 3 leaves currentFragment and the title unchanged.
                switch (planStateController.sharedGroupRole)
                {
                    case 0:
                    case 3:
                    {
                        setTitle(R.string.SetOrJoin_SharedPlan);
                        currentFragment = SharedPlanCreateOrJoinFragment.newInstance();
                        LeanplumEventsEnum leanplumEvent = LeanplumEventsEnum.EVENT_SCREEN_SET_OR_JOIN_SHARED_PLAN;
                        break;
                    }
                    case 1:
                    {
                        setTitle(R.string.Title_SharePlanConfig);
                        currentFragment = SharedSetPlanFragment.newInstance((SharedPlanPlanConfig)planConfig, planStateController.getSharedStep(), sharedPlanPin);
                        LeanplumEventsEnum leanplumEvent = LeanplumEventsEnum.EVENT_SCREEN_SET_SHARED_PLAN;
                        break;
                    }
                    case 2:
                    {
                        setTitle(R.string.Title_JoinSharedPlan);
                        currentFragment = SharedJoinPlanFragment.newInstance((SharedPlanPlanConfig)planConfig, planStateController.getSharedStep(), sharedPlanPin);
                        LeanplumEventsEnum leanplumEvent = LeanplumEventsEnum.EVENT_SCREEN_JOIN_SHARED_PLAN;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 1:
            // Setup type 1 and any unmatched value, including 0, get the mobile plan fragment.
            default:
            {
                setTitle(R.string.Title_SetMobilePlan);
                currentFragment = MobilePlanSetupFragment.newInstance((PlanConfig)planConfig);
                LeanplumEventsEnum leanplumEvent = LeanplumEventsEnum.EVENT_SCREEN_SET_MOBILE_PLAN;
                break;
            }
        }

        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The slide-in animation is used only for switches made by the user.
        if (animate) {
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.none);
        }
        // Replacing the content frame drops the previous fragment, matching the currentFragment
        // reference just set.
        fragmentTransaction.replace(R.id.content_frame, currentFragment);
        fragmentTransaction.commit();
    }

    @Override
    public final PlanStateController getPlanStateController() {
        return planStateController;
    }

    /**
     * Tries the stored currency code first. Next comes the subscriber's home network country, then
     * the last known network country, with "US" as the default and replacing an empty code. The
     * country is combined with the app's language string to form a Locale. For example, no stored
     * code, no subscriber and a stored country "DE" give EUR.
     */
    @Override
    public final Currency getCurrency() {
        Currency curr;

        try {
            String currencyCode = planStateController.getPreference("available_plan_currency_code", null);
            if(currencyCode != null){
                curr = Currency.getInstance(currencyCode);
            }else {
                MobileSubscriber subscriber = planConfig.getSubscriber();
                String isoCountryCode;
                if (subscriber != null && subscriber.getHomeNetwork() != null) {
                    isoCountryCode = subscriber.getHomeNetwork().getIsoCountryCode();
                } else {
                    isoCountryCode = planStateController.getPreference("last_known_network_country_iso", "US");
                }
                if (TextUtils.isEmpty(isoCountryCode)) {
                    isoCountryCode = "US";
                }
                curr = Currency.getInstance(new Locale(getString(R.string.iso639LanguageCode), isoCountryCode));
            }
        }
        catch (IllegalArgumentException ex) {
            // An unknown currency code or unsupported country raises IllegalArgumentException, and
            // USD is used instead.
            Logger.warn("SetPlanActivity", "Currency unknown! Falling back to USD");
            curr = Currency.getInstance("USD");
        }
        return curr;
    }

    @Override
    public final float getMyPlanCost() {
        // A missing preference falls back to "0", which gives 0.0f.
        return Float.valueOf(planStateController.getPreference("my_plan_cost", "0"));
    }

    /**
     * The save item's enabled state follows the argument. It is always visible for non-shared
     * setup types. For shared types it is visible when the role is neither 0 nor 2, or when the
     * shared step is 2: setup type 3 with role 2 hides it at step 1 and shows it at step 2.
     */
    private void updateSaveMenuItem(boolean enabled) {
        if (optionsMenu != null) {
            // Relies on the inflated menu containing the save item.
            final MenuItem saveItem = optionsMenu.findItem(R.id.save_plan);
            saveItem.setEnabled(enabled);
            if (((setupType != 3) && (setupType != 4)) ||
                    ((planStateController.sharedGroupRole != 0) && (planStateController.sharedGroupRole != 2)) ||
                    (planStateController.getSharedStep() == 2))
                saveItem.setVisible(true);
            else
                saveItem.setVisible(false);
        }
    }

    private SharedPlanMembersView getPlanScreen() {
        // Returns null for any fragment that is not a shared members view, so every caller
        // null-checks the result.
        return ((currentFragment != null) && (currentFragment instanceof SharedPlanMembersView)) ? (SharedPlanMembersView) currentFragment : null;
    }

    /**
     * A plan that was configured before is restored. A pending shared update is first reset
     * remotely, then the baseline config is put back and pushed to the db controller. A plan that
     * was never configured is left or reset instead.
     */
    private void discardPlanChanges() {
        if (planStateController.isPlanConfigured) {
            final PlanStateController controller = planStateController;
            if (controller.planUpdatePending) {
                controller.getSyncController().syncResetSharedPlanConfig();
            }
            // restore the plan as it was before editing
            controller.planConfig = controller.baselinePlanConfig;

            controller.getSyncController().updatePlanConfig(controller.planConfig);

        } else {
            planStateController.leaveOrResetPlan();
        }
        // Written on every discard, whichever branch ran.
        planStateController.setPreference("plan_config_to_shared_plan", "false");
    }

    private void completeSetup() {
        // Touch input on the scroll view is turned off so the fragment cannot be edited while the
        // screen finishes.
        if ((currentFragment != null) && (currentFragment instanceof BaseSetPlanFragment)) {
            ((BaseSetPlanFragment) currentFragment).rootScroll.setTouchEventsEnabled(false);
        }
        // Only a stored "true" (in any letter case) counts as surveyed; the default "false" and
        // any other value do not.
        boolean hasBeenSurveyed = Boolean.valueOf(planStateController.getPreference("on_boarding_survey_presented", "false"));
        // A positive survey id and no earlier survey lead to the survey screen, with the id stored
        // in preferences first. Otherwise AllSetActivity opens when isPlanConfigured is false.
        // When neither applies, the screen just finishes.
        if ((AppConfig.getConfig().getOnboardingQuestionnaireNewUserSurveyID() > 0) && !hasBeenSurveyed) {
            prefsEditor.putInt("OnboardingQuestionnaireSurveyID",
                    AppConfig.getConfig().getOnboardingQuestionnaireNewUserSurveyID()).commit();
            final Intent surveyIntent = new Intent(this, SurveyActivity.class);
            surveyIntent.putExtra("survey.show.all.set", true);
            surveyIntent.putExtra("extra.plan.p", setupType);
            // CLEAR_TASK together with NEW_TASK makes the survey the root of a fresh task and
            // removes the activities beneath it.
            surveyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(surveyIntent);
        } else if (!planStateController.isPlanConfigured) {
            final Intent allSetIntent = new Intent(this, AllSetActivity.class);
            allSetIntent.putExtra("extra.plan.p", setupType);
            startActivity(allSetIntent);
        }
        
        // Onboarding is marked complete only when this screen was launched from onboarding.
        if (fromOnboarding) {
            planStateController.setPreference("ONBOARDING_COMPLETE", "1");
        }

        finish();
        // The transition override applies to the close started by finish() just above.
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.none);
    }

	@Override
	public final void setPlanStartHour(int startHour) {
	    // The start hour is stored only on plan config fragments; for any other fragment type the
	    // call has no effect.
	    if (currentFragment instanceof AbstractPlanConfigFragment) {
	        ((AbstractPlanConfigFragment)currentFragment).startHour = startHour;
	    }
	}
	
}
