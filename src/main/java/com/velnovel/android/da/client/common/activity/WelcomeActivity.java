/*
 * Runs the first-launch onboarding screen. It hosts a WelcomeFragment and finishes onboarding only
 * when three things are true: the terms are accepted, a plan choice is made, and the engine is
 * connected. These can become true in any order, so each callback that can complete one of them
 * (engine connection, config change, plan selection) calls finishOnboardingIfReady, which checks
 * all three. Preferences record under "SENT_ACCEPTED_TERMS_OF_USE" whether acceptance was already
 * synced. A set "ONBOARDING_COMPLETE" preference sends a returning user straight to
 * DataBufferActivity.
 */
package com.velnovel.android.da.client.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.application.ScreenType;
import com.velnovel.android.da.client.common.data.Screen;
import com.velnovel.android.da.client.common.dialog.BaseDialogFragment;
import com.velnovel.android.da.client.common.dialog.DialogType;
import com.velnovel.android.da.client.common.fragments.WelcomeFragment;
import com.velnovel.android.da.client.common.interfaces.ToggleCallbacks;
import com.velnovel.android.da.client.common.utils.AppConfig;
import com.velnovel.android.da.client.common.utils.PageTracker;
import com.velnovel.android.da.common.sdk.entities.LeanplumEventsEnum;

public class WelcomeActivity extends DrawerActivity implements ToggleCallbacks {
  /**
   * Read once per construction as the DrawerActivity arguments: no drawer shown, no toolbar,
   * navigation on. Because they are static, changing them affects every later instance.
   */
  private static boolean showDrawer  = false;
  private static boolean showToolbar = false;
  private static boolean useNavigation = true;

  /**
   * The path picked on this screen; Unselected means no choice is pending. Of the others, only
   * TrackWithoutPlan leads anywhere in this class.
   */
  public enum WelcomeTarget {
    Unselected,
    SetMobilePlan,
    SetSharedPlan,
    SetRoamingPlan,
    TrackWithoutPlan
  }

  private WelcomeFragment onboardingFragment;
  private boolean termsAccepted;
  /**
   * Cleared on resume, on any terms toggle and once a completion check passes. A choice made
   * before the engine connects stays pending until onConnectedToEngine picks it up.
   */
  private WelcomeTarget selectedPlanChoice;
  private boolean pendingFlag;
  /**
   * True until the first engine connection, so the terms-screen check-in event is sent once per
   * activity instance.
   */
  private boolean firstScreenPending;

  public WelcomeActivity() {
    super(R.string.Title_About, showDrawer, showToolbar, R.layout.phone_layout_empty_no_scroll, useNavigation);
    termsAccepted = false;
    selectedPlanChoice = WelcomeTarget.Unselected;
    hasDrawer = true;
    showBackButton = false;
    pendingFlag = false;
    firstScreenPending = true;
  }

  @Override
  protected final boolean hasFilter() {
      return false;
  }

  @Override
  protected final boolean hasHeader() {
      return false;
  }

  @Override
  protected final com.velnovel.android.da.client.common.data.ActivityModel createModel() {
    return null;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A user who already finished onboarding is forwarded to DataBufferActivity and this activity
    // finishes.
    if (prefs.getBoolean("ONBOARDING_COMPLETE", false)) {
      startActivity(new Intent(this, DataBufferActivity.class));
      finish();
    }

    getSupportActionBar().hide();

    onboardingFragment = new WelcomeFragment();

    // Starts from the stored flag, so a user who accepted on an earlier run only needs to choose a
    // plan. The same value goes to the fragment as an argument under the same key.
    termsAccepted = prefs.getBoolean("SENT_ACCEPTED_TERMS_OF_USE", false);
    Bundle metaData = new Bundle();
    metaData.putBoolean("SENT_ACCEPTED_TERMS_OF_USE", termsAccepted);
    onboardingFragment.setArguments(metaData);

    getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, onboardingFragment).commit();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Registers for config callbacks; onConfigChanged then reruns the completion check.
    AppConfig.addListener(this);
    // Any choice made before a pause is dropped, so returning to the screen needs a fresh
    // selection.
    selectedPlanChoice = WelcomeTarget.Unselected;
    PageTracker.trackPageStart(this, Screen.Welcome);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // no options menu on this screen
    return false;
  }

  @Override
  protected void onPause() {
    super.onPause();
    PageTracker.trackPageEnd(this, Screen.Welcome);
  }

  @Override
  public final void onConnectedToEngine() {
    super.onConnectedToEngine();
    refreshDrawer();
    if (firstScreenPending) {
      firstScreenPending = false;
      sendLeanplumCheckInEvent(LeanplumEventsEnum.EVENT_SCREEN_TOS);
    }
    // The engine connection is one of the three conditions, so a choice made while disconnected
    // completes here.
    finishOnboardingIfReady();
  }

  @Override
  public final void onConfigChanged() {
    finishOnboardingIfReady();
  }

  @Override
  public final void onTrackWithoutPlanClicked() {
    sendLeanplumCheckInEvent(LeanplumEventsEnum.EVENT_SCREEN_SKIP_PLAN);
    selectPlanChoice(WelcomeTarget.TrackWithoutPlan);
  }

  @Override
  public final void setTermsAccepted(boolean newValue) {
    // Any toggle clears the plan choice. Checking the box sends nothing here; acceptance is only
    // written and synced once finishOnboardingIfReady passes.
    selectedPlanChoice = WelcomeTarget.Unselected;
    termsAccepted = newValue;

    //withdraw an acceptance of the terms that was already sent
    if (!newValue && prefs.getBoolean("SENT_ACCEPTED_TERMS_OF_USE", false)) {
      prefsEditor.putBoolean("SENT_ACCEPTED_TERMS_OF_USE", newValue).commit();
      syncAcceptTermsOfService(newValue);
    }
  }

  @Override
  public final void notifyDialogDismissed(BaseDialogFragment dialog) {
    super.notifyDialogDismissed(dialog);

    // Dismissing the no-plan dialog counts as choosing to track without a plan, like
    // onTrackWithoutPlanClicked but without its check-in event.
    if (dialog.getDialogType() == DialogType.OnBoardingNoPlanConfigured) {
      selectPlanChoice(WelcomeTarget.TrackWithoutPlan);
    }
  }

  @Override
  public final void onDialogClosed(BaseDialogFragment dialog) {
    super.onDialogClosed(dialog);

    if (dialog.getDialogType() == DialogType.OnBoardingNoPlanConfigured) {
      // Closing the same dialog instead has the fragment re-evaluate its continue state.
      onboardingFragment.refreshContinueState();
    }
  }

  private void selectPlanChoice(WelcomeTarget selected) {
    WelcomeFragment.noOp();

    // The spinner goes up before the check; if the engine is not connected yet, the choice waits
    // for onConnectedToEngine.
    showLoadingSpinner(true);
    selectedPlanChoice = selected;
    finishOnboardingIfReady();
  }

  /**
   * Example: terms accepted, choice TrackWithoutPlan, engine connected. Acceptance is synced if
   * not yet sent, ONBOARDING_COMPLETE is set to "1", the redirect or Summary screen opens, and
   * this activity finishes. Any other non-Unselected choice passes the gate but only syncs
   * acceptance and resets the choice.
   */
  private void finishOnboardingIfReady() {
    if (termsAccepted &&
        selectedPlanChoice != WelcomeTarget.Unselected &&
        isConnectedToEngine()) {
      // The preference is written before the sync call and guards it, so acceptance is sent at
      // most once until setTermsAccepted(false) clears it.
      if (!prefs.getBoolean("SENT_ACCEPTED_TERMS_OF_USE", false)) {
        prefsEditor.putBoolean("SENT_ACCEPTED_TERMS_OF_USE", termsAccepted).commit();
        syncAcceptTermsOfService(termsAccepted);
      }

      if (selectedPlanChoice == WelcomeTarget.TrackWithoutPlan) {
        syncUpdatePreference("ONBOARDING_COMPLETE", "1");
        final Intent destinationIntent;
        // A "postponed.intent" handed to this activity takes priority over the Summary screen.
        if (hasRedirectIntent()) {
          destinationIntent = getRedirectIntent();
        } else {
          destinationIntent = new Intent(this, ScreenType.Summary.activityClass);
          // Resolves the Summary ScreenType by activity class name and passes its label as
          // "activity_drawer_id".
          ScreenType summaryType = ScreenType.fromActivityName(ScreenType.Summary.activityClass.getName());
          destinationIntent.putExtra("activity_drawer_id", summaryType.label);
        }
        // NEW_TASK with CLEAR_TASK starts the destination in a fresh task, so Back cannot return
        // to onboarding.
        destinationIntent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(destinationIntent);
        finish();
      }

      // Reset after a passing check, so a later call needs a new choice.
      selectedPlanChoice = WelcomeTarget.Unselected;
    }
  }

  /**
   * A caller may pass the screen to open after onboarding as "postponed.intent", as it does for
   * WhatsNewActivity.
   */
  private boolean hasRedirectIntent() {
    return getIntent() != null && getIntent().hasExtra("postponed.intent");
  }

  /**
   * Call only after hasRedirectIntent returns true; the cast expects the extra to be an Intent.
   */
  private Intent getRedirectIntent() {
    return (Intent) getIntent().getParcelableExtra("postponed.intent");
  }
}
