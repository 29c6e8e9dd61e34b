/*
 * Runs the plan setup screens for a mobile plan and a roaming plan. onCreate picks a SetupMode
 * from saved state or intent extras and adds the intro and carrier-toast fragments. refreshData
 * then triggers the plan, usage and carrier fetches, and the first refreshDrawer builds every step
 * fragment and lays them out through showSetupFragments. After that, fragment and dialog callbacks
 * move the user through the pick-plan, limit, recurrence and already-used steps. Shared-plan
 * server responses refresh or roll back the same views. setupMode, currentStep, planOption and
 * navigationLocked are shared across these callbacks, and the step fragments must exist before any
 * step callback arrives.
 */
package com.velnovel.android.da.client.common.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.dialog.CarrierPickerDialog;
import com.velnovel.android.da.client.common.dialog.ConfirmDialog;
import com.velnovel.android.da.client.common.dialog.SharedPlanWarningDialog;
import com.velnovel.android.da.client.common.dialog.DialogType;
import com.velnovel.android.da.client.common.dialog.MessageDialogHelper;
import com.velnovel.android.da.client.common.dialog.OptInDialog;
import com.velnovel.android.da.client.common.dialog.PlanStartDialog;
import com.velnovel.android.da.client.common.dialog.DeviceNameDialog;
import com.velnovel.android.da.client.common.fragment.AlreadyUsedFragment;
import com.velnovel.android.da.client.common.fragment.ClearPlanFragment;
import com.velnovel.android.da.client.common.fragment.CarrierPlanFragment;
import com.velnovel.android.da.client.common.fragment.Daily30CalendarFragment;
import com.velnovel.android.da.client.common.fragment.DailyCalendarFragment;
import com.velnovel.android.da.client.common.fragment.MobileDataLimitFragment;
import com.velnovel.android.da.client.common.fragment.MonthlyCalendarFragment;
import com.velnovel.android.da.client.common.fragment.OnBoardingIntroFragment;
import com.velnovel.android.da.client.common.fragment.PickMobilePlanFragment;
import com.velnovel.android.da.client.common.fragment.PingCarrierToastFragment;
import com.velnovel.android.da.client.common.fragment.PlanSetupFragment;
import com.velnovel.android.da.client.common.fragment.PrePaidCalendarFragment;
import com.velnovel.android.da.client.common.fragment.RecurrenceFragment;
import com.velnovel.android.da.client.common.fragment.SharedPlanUserFragment;
import com.velnovel.android.da.client.common.fragment.WeeklyCalendarFragment;
import com.velnovel.android.da.client.common.util.FragmentUtils;
import com.velnovel.android.da.client.common.util.PingCarrierToastHelper;
import com.velnovel.android.da.client.common.util.SharedPlanUtils;
import com.velnovel.android.da.client.common.data.CalendarPeriod;
import com.velnovel.android.da.client.common.data.OnBoardingSeries;
import com.velnovel.android.da.client.common.data.PlanSetupAction;
import com.velnovel.android.da.client.common.data.PlanSetupType;
import com.velnovel.android.da.client.common.interfaces.IUsageSeries;
import com.velnovel.android.da.client.common.interfaces.OnBoardingListener;
import com.velnovel.android.da.client.common.interfaces.PlanSetupListener;
import com.velnovel.android.da.client.common.interfaces.SharedPlanListener;
import com.velnovel.android.da.common.config.PreferenceKeys;
import com.velnovel.android.da.common.util.CollectionHelper;
import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.PeriodBoundary;
import com.velnovel.android.da.common.sdk.entities.AlertRule;
import com.velnovel.android.da.common.sdk.entities.Carrier;
import com.velnovel.android.da.common.sdk.entities.CheckInReasonEnum;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.LeanplumEventsEnum;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.da.common.sdk.entities.SharedPlanGroup;
import com.velnovel.android.da.common.sdk.entities.SharedPlanPinRequestTypeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.da.common.sdk.entities.SharedPlanQuotaTypeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanResponse;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.da.common.sdk.entities.UsageResponse;
import com.velnovel.android.da.common.sdk.entities.UsageResponseTypeEnum;
import com.velnovel.android.da.common.sdk.entities.ZeroRatedAppRule;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * The activity used to on-board the user to their plans
 */
public class OnBoardingActivity extends SetupActivity implements OnBoardingListener, PlanSetupListener, SharedPlanListener {

    public static String TAG = "OnBoardingActivity";

    /**
     * The interval count applied when the default interval is selected
     */
    public static int    DEFAULT_INTERVAL_COUNT       = 30;

    /**
     * Mode the activity was launched with, or restored with, saved under "PLAN_STATE" in
     * onSaveInstanceState. Back navigation compares against it to decide whether to return to the
     * AllPlans overview or leave the activity.
     */
    private SetupMode  initialSetupMode;

    /**
     * Working mode, which changes as the user starts a single-plan flow or backs out of one;
     * updateTitle and showSetupFragments both switch on it.
     */
    private SetupMode  setupMode;

    /**
     * MobileSetup and RoamingSetup are the single-plan flows and AllPlans is the overview of both
     * plans; being an enum, a value can travel in a Bundle or Intent as a Serializable.
     */
    public enum SetupMode {
        MobileSetup, RoamingSetup, AllPlans
    }

    /**
     * mobilePlan and roamingPlan are resolved lazily in getAllPlans, and mobilePlan may hold
     * either the shared-plan config or the individual mobile plan. clearPlanTarget is set by the
     * ClearPlan action and read when the clear confirmation dialog is accepted.
     */
    private IPlanConfig mobilePlan, roamingPlan, clearPlanTarget;

    /**
     * Holds the prompt that invites setup, shown from showSetupFragments and updateIntroPrompt and
     * hidden from several step callbacks.
     */
    private OnBoardingIntroFragment      introFragment;

    /**
     * Supplies the layout that showPingCarrierToast slides in and out.
     */
    private PingCarrierToastFragment     pingToastFragment;

    /**
     * Created once in refreshDrawer with the change-to-shared flag as an argument, and shown as
     * the first mobile step.
     */
    private PickMobilePlanFragment       pickMobilePlanFragment;

    private MobileDataLimitFragment      mobileDataLimitFragment;

    private RecurrenceFragment           mobileRecurrenceFragment;

    private AlreadyUsedFragment          mobileAlreadyUsedFragment;

    /**
     * Package-private, unlike its siblings; set up with name, pin and group-name arguments when a
     * configured shared plan is shown.
     */
    SharedPlanUserFragment               sharedPlanUserFragment;

    private ClearPlanFragment            mobileClearPlanFragment;

    /**
     * The calendar fields for both modes start null and are created on first use by
     * getOrCreateCalendar when the user picks a period.
     */
    private DailyCalendarFragment        mobileDailyCalendar;

    private WeeklyCalendarFragment       mobileWeeklyCalendar;

    private Daily30CalendarFragment      mobileDaily30Calendar;

    private MonthlyCalendarFragment      mobileMonthlyCalendar;

    private PrePaidCalendarFragment      mobilePrePaidCalendar;

    /**
     * The roaming fragments mirror the mobile ones but live in the roaming containers; the roaming
     * side has no picker or shared-user fragment.
     */
    private MobileDataLimitFragment      roamingDataLimitFragment;

    private RecurrenceFragment           roamingRecurrenceFragment;

    private AlreadyUsedFragment          roamingAlreadyUsedFragment;

    private ClearPlanFragment            roamingClearPlanFragment;

    private DailyCalendarFragment        roamingDailyCalendar;

    private WeeklyCalendarFragment       roamingWeeklyCalendar;

    private Daily30CalendarFragment      roamingDaily30Calendar;

    private MonthlyCalendarFragment      roamingMonthlyCalendar;

    private PrePaidCalendarFragment      roamingPrePaidCalendar;

    /**
     * Carrier plan fragments stand in for the limit, recurrence and already-used group while a
     * plan is not configured.
     */
    private CarrierPlanFragment          roamingCarrierPlanFragment;

    private CarrierPlanFragment          mobileCarrierPlanFragment;

    /**
     * Current-period totals read from the series in refreshDrawer and pushed into the already-used
     * fragments.
     */
    private long                         mobileUsage, roamingUsage;

    /**
     * Posts the navigation unlock tasks; createHideToastTask clears every callback on it once one
     * of them runs.
     */
    private Handler                      handler                      = new Handler();

    /**
     * While true, onBackPressed swallows the press; lockNavigation sets it and clears it again
     * after transitionDelay.
     */
    private boolean                      navigationLocked;

    /**
     * True only while onDialogPositive handles a result, so back presses during that handling are
     * ignored.
     */
    private boolean                      dialogOpen                   = false;
    /**
     * The last determined step the user is on during configuration
     */
    private OnBoardingStep               currentStep                  = OnBoardingStep.Step2SetRecurrence;

    /**
     * Read from the intent or saved state, saved again on rotation, and forwarded to
     * pickMobilePlanFragment as an argument.
     */
    private boolean                      changeToShared               = false;

    /**
     * Guards the one-time creation of the step fragments in refreshDrawer, which can run many
     * times.
     */
    private boolean                      setupFragmentsCreated        = false;

    /**
     * Setup option for the mobile plan; CreateShared switches the already-used step to the
     * shared-user fragment and changes how carrier picks are handled.
     */
    private PlanSetupType              planOption                   = PlanSetupType.Individual;

    /**
     * Set by restartPlanSetup; pressing back on a limit step after that recreates the activity
     * instead of stepping back.
     */
    private boolean                      planSetupStarted;

    /**
     * Virgin until the carrier toast is first shown. Automatic display happens only in Virgin,
     * while a manual request can show it again once it is Hidden.
     */
    private ToastState                   toastState                   = ToastState.Virgin;

    private Handler                      toastHandler                 = new Handler();

    /**
     * Created lazily the first time the toast is shown and reused, so hideToast and later shows
     * cancel and repost the same task.
     */
    private Runnable                     hideToastRunnable;

    /**
     * Null until isMobileFirstStep first reads it.
     */
    private Boolean                      mobileFirstStep              = null;

    /**
     * Milliseconds the navigation lock lasts after lockNavigation.
     */
    private long                         transitionDelay              = 500L;

    /**
     * Null until onFetchedCarrierDetails, and refreshData keeps requesting carriers while it is
     * null. The menu item, the toast and the carrier picker all need a non-empty list.
     */
    private List<Carrier>                carriers;

    /**
     * Ensures the menu item fade-in plays only once per activity instance.
     */
    private Boolean                      actionIconAnimated           = false;

    /**
     * Built once from the carrier list the first time the toast is shown.
     */
    private PingCarrierToastHelper       pingCarrierToastHelper;

    enum ToastState {
        Virgin, Displayed, Hidden
    }

    /**
     * Option held while a warning dialog is open, and resumed by the dialog's positive result.
     */
    private PlanSetupType pendingOption;

    /**
     * Last dialog shown by showPlanStartDialog; onDialogNegative reads its arguments.
     */
    private ConfirmDialog   currentDialog;

    private CarrierPickerDialog carrierPicker;

    /**
     * sharedNameEntered stops back navigation from tearing down the shared-user step after a name
     * is submitted. sharedErrorShown limits the edit-failure dialog to once. leavingShared marks a
     * group-leave request whose success should re-apply the option.
     */
    private boolean sharedNameEntered, sharedErrorShown, leavingShared;
    
    /**
     * Button actions from the step fragments, dispatched by onPlanAction.
     */
    public enum OnBoardingAction {
        ClearPlan, JoinSharedPlan, LeaveGroup
    }

    /**
     * Returned by getCurrentStep so fragments can tell which step is active.
     */
    public enum OnBoardingStep {
        Step0PickMobilePlan, Step1SetDataLimit, Step2SetRecurrence, Step3SetAlreadyUsed
    }

    /**
     * Passes the initial title, layout and flags to SetupActivity and marks the screen as a setup
     * screen.
     */
    public OnBoardingActivity() {
        super(R.string.Title_SetMobilePlan, true, true, R.layout.phone_layout_onboarding, false);
        isSetupScreen = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over intent extras, so a recreated activity keeps the mode it saved
        // rather than re-reading the launch intent.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();

        // Does not have the intent with an argument... must be coming in from the main screen
        if (bundle == null) {
            initialSetupMode = SetupMode.AllPlans;
        } else {
            // A bundle without the key yields null here, and that case falls back to AllPlans
            // below.
            initialSetupMode = (SetupMode) bundle.getSerializable("PLAN_STATE");

            changeToShared = bundle.getBoolean("ACTIVITY_ARG_IS_CHANGE_TO_SHARED", false);

            if (initialSetupMode == null) {
                initialSetupMode = SetupMode.AllPlans;
            }
        }

        // The working mode starts equal to the launch mode and diverges only as the user moves
        // between flows.
        setupMode = initialSetupMode;

        // Update the activity title based on the changed plan mode
        updateTitle();

        // Only the intro and toast fragments exist at this point; the step fragments wait for the
        // first drawer refresh, when plan data and usage are available.
        introFragment = new OnBoardingIntroFragment();
        pingToastFragment = new PingCarrierToastFragment();

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.content_container, introFragment);
        fragmentTransaction.add(R.id.content_container, pingToastFragment);

        // commitAllowingStateLoss lets the commit go through even if state has already been saved,
        // instead of throwing.
        fragmentTransaction.commitAllowingStateLoss();
        
        contentInitialized = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The launch mode is saved rather than the working mode, so a restored activity restarts
        // from the flow it was opened for.
        outState.putSerializable("PLAN_STATE", initialSetupMode);
        outState.putBoolean("ACTIVITY_ARG_IS_CHANGE_TO_SHARED", changeToShared);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clear any lingering tooltips
        FragmentUtils.dismissTooltips(this);
    }
    
    /**
     * A manual request bypasses the Virgin-only rule in showPingCarrierToast and can show the
     * toast again after it was hidden.
     */
    @Override
    protected final void onCarrierToastRequested() {
        showPingCarrierToast(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Carriers may arrive before or after the menu is built, so both this method and
        // onFetchedCarrierDetails try to reveal the item.
        if (!CollectionHelper.isNullOrEmpty(carriers)) {
            updateMenuItem();
        }

        return true;
    }

    @Override
    protected final boolean isPrimaryScreen() {
        return false;
    }

    /**
     * Resolves the two plans lazily and returns them with the mobile plan first. When shared plans
     * are active, the mobile slot holds the shared config; otherwise it holds the first stored
     * mobile plan. Clearing mobilePlan, as onBackPressed does, forces the next call to resolve it
     * again.
     */
    @Override
    protected final List<IPlanConfig> getAllPlans() {
        List<IPlanConfig> initialConfigs = new ArrayList<IPlanConfig>();

        // If we are a shared plan user, we have to set up the correct data
        if (mobilePlan == null) {
            if (syncGetIsSharedPlanActive()) {
                mobilePlan = getSharedPlanConfig();
            } else {
                // Only the first plan of each type is used; the fetch is expected to return at
                // least one.
                mobilePlan = syncFetchPlanByType(PlanModeTypeEnum.Mobile).get(0);
            }
        }

        if (roamingPlan == null) {
            roamingPlan = syncFetchPlanByType(PlanModeTypeEnum.Roaming).get(0);
        }

        initialConfigs.add(mobilePlan);
        initialConfigs.add(roamingPlan);

        return initialConfigs;
    }

    /**
     * Requests carriers only while none are known, then runs the base refresh; the carrier result
     * arrives later in onFetchedCarrierDetails.
     */
    @Override
    public final void refreshData() {
        if (carriers == null) {
            asyncFetchCarrierDetails();
        }

        super.refreshData();
    }

    @Override
    public void onFetchedCarrierDetails(List<Carrier> carrierList) {
        super.onFetchedCarrierDetails(carrierList);

        carriers = carrierList;

        if (!CollectionHelper.isNullOrEmpty(carriers)) {
            updateMenuItem();

            // The toast is shown automatically only while the picker is on screen; the call passes
            // false, so it runs only from the Virgin state.
            if (FragmentUtils.isVisible(pickMobilePlanFragment)) {
                showPingCarrierToast(false);
            }
        }
    }
    
    /**
     * Starts one usage request for the current period of the plan and records the request GUID
     * against the plan whose usage was requested. The period bounds are taken from the plan passed
     * in, even when the individual plan is used below. For example, a shared plan whose group has
     * one device is swapped for the individual plan of the same mode, so it takes the total-usage
     * branch with non-zero-rated data only.
     */
    @Override
    protected final void fetchUsage2(IPlanConfig planConfig) {
        IPlanConfig planConfigToUse = planConfig;

        Date now = new Date();
        // The true flag is passed to both clamps of the same instant, giving the start and end of
        // the period that contains now.
        long startDate = planConfigToUse.clampToPeriodBoundary(now, PeriodBoundary.StartBoundary, true).getTime();
        long endDate = planConfigToUse.clampToPeriodBoundary(now, PeriodBoundary.EndBoundary, true).getTime();

        // A shared plan with fewer than two devices uses the usage of the individual plan
        if (planConfigToUse.getIsShared()) {
            if (syncFetchAllSharedPlanDevices().size() < 2) {
                planConfigToUse = syncFetchPlanByType(planConfigToUse.getPlanModeType()).get(0);
            }
        }

        // A shared plan asks for group usage, answered in handleSharedPlanSuccess. An individual
        // plan asks for total usage, answered in onFetchedTotalUsage.
        String request = planConfigToUse.getIsShared() ? asyncFetchUsageForSharedPlanGroup((SharedPlanGroup) planConfigToUse.getGroup(), startDate, endDate)
                : asyncFetchTotalUsage(startDate, endDate, Arrays.asList((PlanConfig) planConfigToUse), UsageCategoryEnum.Data, UsageFilterEnum.NonZeroRatedOnly);

        // onFetchedTotalUsage and handleSharedPlanSuccess use this mapping to route each response
        // back to its plan and to drop stale ones.
        pendingRequests.put(request, planConfigToUse);
    }

    /**
     * Each series carries the load time so the summary values it builds refer to when data was
     * loaded.
     */
    @Override
    protected final IUsageSeries createSeries(IPlanConfig planConfig) {
        return new OnBoardingSeries(planConfig, loadedAt);
    }

    /**
     * Runs after data loads. It copies the per-mode usage totals into the already-used fragments,
     * creates the step fragments on the first run, and lays them out. It then updates the clear
     * buttons and the onboarding-complete flag. Fragment creation needs mobilePlan and roamingPlan
     * already resolved, because showSetupFragments reads their configured state.
     */
    @Override
    protected final void refreshDrawer() {
        super.refreshDrawer();

        // Only Mobile and Roaming series are expected; any other type is logged and ignored,
        // leaving both totals unchanged.
        for (IUsageSeries series : getSeries()) {
            switch (series.getPlanModeType()) {
                case Mobile: {
                    mobileUsage = series.getTotalUsage(filter);
                    break;
                }
                case Roaming: {
                    roamingUsage = series.getTotalUsage(filter);
                    break;
                }
                default: {
                    // Incorrect plan mode type specified
                    Logger.format("Unexpected plan mode type in list [%s]", new Object[]{series.getPlanModeType().name()});
                    break;
                }
            }
        }

        {
            // Set up the already used views
            setCycleUsage(mobileAlreadyUsedFragment, mobileUsage);
            // On the first run both fragments are still null, and setCycleUsage skips them; the
            // usage is passed through newInstance below instead.
            setCycleUsage(roamingAlreadyUsedFragment, roamingUsage);
        }

        // Everything in this block runs once, so the later runs only refresh data in fragments
        // that already exist.
        if (!setupFragmentsCreated) {
            setupFragmentsCreated = true;

            pickMobilePlanFragment = new PickMobilePlanFragment();

            // Tell the fragment whether this is a change to a shared plan
            Bundle argumentBundle = new Bundle();
            // The picker reads this argument when it builds its view, so it must be set before the
            // fragment is added.
            argumentBundle.putBoolean("ACTIVITY_ARG_IS_CHANGE_TO_SHARED", changeToShared);
            pickMobilePlanFragment.setArguments(argumentBundle);

            // Mobile-specific setup fragments
            mobileDataLimitFragment = MobileDataLimitFragment.newInstance(PlanModeTypeEnum.Mobile);

            sharedPlanUserFragment = SharedPlanUserFragment.newInstance(PlanModeTypeEnum.Mobile);

            mobileRecurrenceFragment = RecurrenceFragment.newInstance(PlanModeTypeEnum.Mobile);

            // The already-used fragments start with the usage totals computed just above.
            mobileAlreadyUsedFragment = AlreadyUsedFragment.newInstance(PlanModeTypeEnum.Mobile, mobileUsage);

            mobileClearPlanFragment = ClearPlanFragment.newInstance(PlanModeTypeEnum.Mobile);

            mobileCarrierPlanFragment = CarrierPlanFragment.newInstance(PlanModeTypeEnum.Mobile);

            // Roaming-specific setup fragments
            roamingDataLimitFragment = MobileDataLimitFragment.newInstance(PlanModeTypeEnum.Roaming);

            roamingRecurrenceFragment = RecurrenceFragment.newInstance(PlanModeTypeEnum.Roaming);

            roamingAlreadyUsedFragment = AlreadyUsedFragment.newInstance(PlanModeTypeEnum.Roaming, roamingUsage);

            roamingClearPlanFragment = ClearPlanFragment.newInstance(PlanModeTypeEnum.Roaming);

            roamingCarrierPlanFragment = CarrierPlanFragment.newInstance(PlanModeTypeEnum.Roaming);

            // Lays out the fragments for the current mode as soon as they exist.
            showSetupFragments();
        }

        // Update the intro fragment prompt
        updateIntroPrompt(false);

        // For a shared mobile plan, the clear fragment switches to its alternate mode unless this
        // device owns the group. For example, a member device gets alternate mode and the group
        // owner does not.
        if (mobileClearPlanFragment != null) {
            // Shared plan users that do not own the group
            boolean isDisabled = mobilePlan.getIsShared() && !syncFetchSharedPlanDevice().getSharedPlanUser().getSharedPlanGroup().getAmGroupOwner() ? true : false;
            mobileClearPlanFragment.setAlternateMode(isDisabled);
        }

        if (roamingClearPlanFragment != null) {
            // Alternate mode applies only to a recurring daily roaming plan with an interval count
            // of 1.
            boolean isRecurringDaily = roamingPlan.getIntervalType() == IntervalTypeEnum.Daily && roamingPlan.getIsRecurring() && roamingPlan.getIntervalCount() == 1;
            roamingClearPlanFragment.setAlternateMode(isRecurringDaily);
            roamingClearPlanFragment.setActionDisabled(false);
        }

        // Check to see if we've shown onboarding on this device before
        boolean setupComplete = "1".equals(syncFetchPreference("ONBOARDING_COMPLETE", "0"));

        // markOnboardingComplete comes from the base class; when it is set, completion is stored
        // as "1". Otherwise the stored flag, defaulting to "0", decides the state.
        if (markOnboardingComplete) {
            syncUpdatePreference("ONBOARDING_COMPLETE", "1");
            setOnboardingComplete(true);
        } else {
            setOnboardingComplete(setupComplete);
        }
    }

    /**
     * Adds the total to the plan's data series under the current filter, removes the request from
     * the pending map, and lets the base class finish once all requests have answered.
     */
    @Override
    protected final void onUsageReceived(IPlanConfig planConfig, UsageResponse response) {
        ((OnBoardingSeries) getOrCreateSeries(planConfig, UsageCategoryEnum.Data)).addUsage(filter, response.getTotalUsage());

        pendingRequests.remove(response.getGuid());

        onRequestsCompleted();
    }

    /**
     * Drops responses whose GUID is no longer pending, for example after a reload replaced the
     * request set.
     */
    @Override
    public void onFetchedTotalUsage(UsageResponse response) {
        String request = response.getGuid();

        if (!pendingRequests.containsKey(request)) {
            Logger.format("Request [%s] no longer required", new Object[]{request});
            return;
        }

        IPlanConfig planConfig = pendingRequests.get(request);

        onUsageReceived(planConfig, response);
    }

    /**
     * Only a failed stats report and a failed group creation are acted on; other failures fall
     * through with no effect.
     */
    @Override
    protected final void handleSharedPlanFailure(SharedPlanResponse response) {
        switch (response.getRequestType()) {
            case SendStatsReportRequest:
                // Even when the stats report fails, the user view is rebuilt from the locally
                // stored device data.
                updateSharedPlanUser();
                break;
            case SendGroupCreateRequest:
                // We created an invalid shared plan, reset it out
                if (mobilePlan != null && mobilePlan.getIsShared() && mobilePlan.getIsConfigured()) {
                    // A failed group creation marks the shared plan as unconfigured again, so it
                    // is not treated as set up on the next load.
                    mobilePlan.setIsConfigured(false);
                    syncUpdateSharedPlanConfig((SharedPlanPlanConfig) mobilePlan);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Dispatches successful shared-plan responses after the base class has handled them. Group
     * usage is turned into a UsageResponse so it follows the same path as individual totals.
     */
    @Override
    protected final void handleSharedPlanSuccess(SharedPlanResponse response) {
        super.handleSharedPlanSuccess(response);

        switch (response.getRequestType()) {
            case SendGroupLeaveRequest:
                // The leaving was successful
                if (leavingShared) {
                    leavingShared = false;
                    notifyPlanChanged(getSharedPlanConfig(), false);

                    // If the picker is attached, the remembered option is applied directly;
                    // otherwise the whole activity is recreated to reload plan state.
                    if (pickMobilePlanFragment != null && pickMobilePlanFragment.isAdded()) {
                        pickMobilePlanFragment.applyOption(planOption);
                    } else {
                        super.recreate();
                    }
                }

                break;
            case SendStatsFetchRequest:
                refreshSharedPlanViews();
                break;
            case SendStatsReportRequest:
                updateSharedPlanUser();
                break;
            case FetchUsageForSharedPlanGroup: {
                String requestGuid = response.getGuid();

                if (!pendingRequests.containsKey(requestGuid)) {
                    Logger.format("Request [%s] no longer required", new Object[]{requestGuid});
                    return;
                }

                IPlanConfig planConfig = pendingRequests.get(requestGuid);

                // Wraps the group usage as a total-usage response under the original GUID, so
                // onUsageReceived removes the right pending entry.
                UsageResponse usageResponse = new UsageResponse();
                usageResponse.setGuid(requestGuid);
                usageResponse.setContentType(UsageResponseTypeEnum.TotalUsage);
                usageResponse.setTotalUsage(response.getUsage());

                onUsageReceived(planConfig, usageResponse);
                break;
            }
            // After a group is created, the stats report is sent, which refreshes the user view
            // through updateSharedPlanUser, and a preference marks the shared plan dialog as
            // shown.
            case SendGroupCreateRequest:
                asyncSendStatsReportRequest();
                notifyPlanChanged(getSharedPlanConfig(), true);

                // Mark the shared plan dialog as shown
                SharedPreferences preferences = getSharedPreferences("mdm_preferences", 0);
                preferences.edit().putBoolean("SharedPlanDialogShown", true).commit();

                break;
            case SendGroupSyncRequest:
                break;
            // The pin is read again from the stored device after a pin reset, so the fragment
            // shows the new value.
            case SendGroupPinUpdateRequest: {
                String pin = syncFetchSharedPlanDevice().getSharedPlanUser().getSharedPlanGroup().getGroupPin();

                sharedPlanUserFragment.setGroupPin(pin);
                break;
            }
            default:
                Logger.format("Unexpected response type [%s]", new Object[]{response.getRequestType().name()});
                break;
        }
    }

    /**
     * Rebinds the limit fragment to the current shared config and rebuilds the other shared-plan
     * views so they show updated group data.
     */
    private void refreshSharedPlanViews() {
        // Refresh the needed fragments
        {
            if (mobileDataLimitFragment != null && mobileDataLimitFragment.isAdded()) {
                mobileDataLimitFragment.refresh();
                mobileDataLimitFragment.bindPlan(getSharedPlanConfig());
            }
        }

        // reattachFragment skips fragments that are null, have no view or are hidden, so only
        // visible views are rebuilt.
        reattachFragment(mobileRecurrenceFragment);
        reattachFragment(mobileMonthlyCalendar);
        reattachFragment(mobileAlreadyUsedFragment);
        reattachFragment(sharedPlanUserFragment);
        reattachFragment(mobileClearPlanFragment);
    }

    /**
     * Switches the shared-user fragment from its setup layout to its summary, showing the stored
     * name and group pin. It then clears the toolbar navigation icon, hides the intro prompt and
     * stores onboarding as complete. The fragment must be attached, because its activity is cast
     * to DrawerActivity.
     */
    private void updateSharedPlanUser() {
        SharedPlanDevice device = syncFetchSharedPlanDevice();

        String displayName = device.getSharedPlanUser().getDisplayName();
        sharedPlanUserFragment.getArguments().putString("ARG_USER_NAME", displayName);
        sharedPlanUserFragment.refreshUserName();
        // Direct access to the fragment's layout fields requires its view to have been created.
        sharedPlanUserFragment.setupLayout.setVisibility(View.GONE);
        sharedPlanUserFragment.summaryLayout.setVisibility(View.VISIBLE);

        DrawerActivity activity = (DrawerActivity) sharedPlanUserFragment.getActivity();
        activity.toolbar.setNavigationIcon(null);
        activity.toolbar.invalidate();

        String groupPin = device.getSharedPlanUser().getSharedPlanGroup().getGroupPin();
        sharedPlanUserFragment.getArguments().putString("ARG_USER_PIN", groupPin);
        sharedPlanUserFragment.refreshPin();

        FragmentUtils.hidePrompt(introFragment.getPrompt());
        syncUpdatePreference("ONBOARDING_COMPLETE", "1");
    }

    /**
     * Detaching and attaching in one transaction destroys and rebuilds the fragment's view while
     * keeping the instance, so onCreateView reads current data again.
     */
    private void reattachFragment(final Fragment fragment) {
        if (fragment == null || fragment.getView() == null || fragment.getView().getVisibility() == View.GONE) {
            return;
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.detach(fragment);
        fragmentTransaction.attach(fragment);
        fragmentTransaction.commit();
    }

    /**
     * Steps backwards through whichever setup step is visible, checking the fragments in order
     * from the latest step to the earliest. In AllPlans mode, and when nothing matches, the press
     * goes to the base class.
     */
    @Override
    public void onBackPressed() {
        // Ignore back presses while navigation is locked or a dialog is being handled
        if (navigationLocked || dialogOpen) {
            // The press is swallowed, and an unlock task is posted one second later so a lock set
            // without a timer is still cleared.
            handler.postDelayed(createHideToastTask(), 1000);
            return;
        }

        // Remove any tooltips on the screen
        FragmentUtils.dismissTooltips(this);

        // For a shared mobile plan with unsaved changes, the cached plan is dropped and data
        // reloaded, so edits that were not saved are discarded.
        if (hasPendingChanges() && getPlanConfig(PlanModeTypeEnum.Mobile).getIsShared()) {
            mobilePlan = null;
            reloadData();
        }

        switch (setupMode) {
            case AllPlans: {
                super.onBackPressed();
                break;
            }
            case MobileSetup: {
                // Shared-user step: a press while the name editor is shown only clears the entered
                // flag. Before a name is submitted, the fragment is removed and the user returns
                // to the already-used input, or to a custom recurrence if that step is not on
                // screen.
                if (FragmentUtils.isVisible(sharedPlanUserFragment)) {

                    // Edit name
                    if (sharedPlanUserFragment.editNameView.isShown()) {
                        sharedNameEntered = false;
                        return;
                    }

                    if (!sharedNameEntered) {
                        getSupportFragmentManager().beginTransaction().remove(sharedPlanUserFragment).commit();

                        boolean alreadyUsedShowing = mobileAlreadyUsedFragment.isAdded();

                        if (alreadyUsedShowing) {
                            mobileAlreadyUsedFragment.setInputEnabled(true);
                        } else {
                            mobileRecurrenceFragment.beginCustomPlan(PlanModeTypeEnum.Mobile);
                        }
                    }
                } else if (FragmentUtils.isVisible(mobileAlreadyUsedFragment)) {
                    // Go back to set recurrence step
                    getSupportFragmentManager().beginTransaction().remove(mobileAlreadyUsedFragment).commit();

                    // Already-used step: after removing it, the recurrence step is shown again
                    // only if its content view is hidden.
                    boolean recurrenceFragmentShown = mobileRecurrenceFragment.contentView.getVisibility() == View.VISIBLE;

                    if (!recurrenceFragmentShown) {
                        showRecurrenceStep(mobilePlan.getPlanModeType());
                    }
                } else if (FragmentUtils.isVisible(mobileRecurrenceFragment)) {
                    // Recurrence step: leaving it ends the recurrence setup flow before the limit
                    // step is restored.
                    mobileRecurrenceFragment.setupFlowActive = false;

                    // Go to set limit step
                    mobileDataLimitFragment.returnToLimit();

                } else if (FragmentUtils.isVisible(mobileDataLimitFragment)) {

                    // After restartPlanSetup, a back press from the limit step restarts the
                    // activity instead of stepping back.
                    if (planSetupStarted) {
                        recreate();

                    } else {
                        // When the picker was the first step, the layout returns to it and
                        // Step0PickMobilePlan; otherwise the user goes to the overview if they
                        // came from there, or leaves the activity.
                        if (isMobileFirstStep()) {
                            // Go back to pick mobile plan step
                            hideAllFragments();
                            showPingCarrierToast(false);

                            if (!pickMobilePlanFragment.isAdded()) {
                                getSupportFragmentManager().beginTransaction().add(R.id.mobile_data_container, pickMobilePlanFragment).commit();

                            } else {
                                pickMobilePlanFragment.setActive(true);
                            }

                            // Update fields
                            currentStep = OnBoardingStep.Step0PickMobilePlan;

                            if (mobileDataLimitFragment != null && mobileDataLimitFragment.isAdded()) {
                                mobileDataLimitFragment.refresh();
                            }

                            FragmentUtils.setVisibility(View.VISIBLE, mobileDataLimitFragment);
                            FragmentUtils.setVisibility(View.VISIBLE, pickMobilePlanFragment);
                        } else {

                            if (initialSetupMode == SetupMode.AllPlans) {
                                setupMode = SetupMode.AllPlans;
                                showSetupFragments();
                            } else {
                                super.onBackPressed();
                            }
                        }
                    }
                } else if (FragmentUtils.isVisible(pickMobilePlanFragment)) {

                    // Picker step: the pending toast hide is cancelled before leaving.
                    hideToast();

                    // From the overview, an already configured shared plan ends setup at once;
                    // otherwise the overview is shown again.
                    if (initialSetupMode == SetupMode.AllPlans) {
                        if (mobilePlan.getIsShared() && mobilePlan.getIsConfigured()) {
                            completeSetup(false);
                            return;
                        }

                        setupMode = SetupMode.AllPlans;
                        showSetupFragments();

                    } else {

                        // Opened directly for a mobile plan, the activity closes when no plan
                        // exists yet, and restarts when one does.
                        if (initialSetupMode != SetupMode.AllPlans && !pickMobilePlanFragment.hasExistingPlan) {
                            super.onBackPressed();
                            return;
                        }

                        super.recreate();
                    }

                } else {
                    super.onBackPressed();
                }
                break;
            }
            case RoamingSetup: {
                // Roaming limit step: returns to the overview or leaves, depending on the launch
                // mode, and restarts instead when setup was restarted.
                if (FragmentUtils.isVisible(roamingDataLimitFragment)) {

                    if (initialSetupMode == SetupMode.AllPlans) {

                        if (planSetupStarted) {
                            recreate();
                            return;
                        }

                        setupMode = SetupMode.AllPlans;
                        showSetupFragments();
                    } else {
                        super.onBackPressed();
                    }
                } else if (FragmentUtils.isVisible(roamingRecurrenceFragment)) {
                    showLimitStep(roamingPlan.getPlanModeType());
                } else if (FragmentUtils.isVisible(roamingAlreadyUsedFragment)) {
                    // The already-used fragment is removed, not hidden, so re-entering that step
                    // adds a fresh one.
                    getSupportFragmentManager().beginTransaction().remove(roamingAlreadyUsedFragment).commit();
                    showRecurrenceStep(roamingPlan.getPlanModeType());
                } else {
                    super.onBackPressed();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The task unlocks navigation and clears every pending callback and message on handler, so any
     * other unlock tasks still queued are dropped as well.
     */
    private Runnable createHideToastTask() {
        return new Runnable() {
            @Override
            public final void run() {
                navigationLocked = false;

                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
            }
        };
    }

    /**
     * Saves a plan configuration
     */
    private void saveConfig(IPlanConfig planConfig) {
        // Shared plans are saved by a group update request that includes a quota flag, true when
        // the group quota type is Relative. Individual plans are written directly and announced
        // with notifyPlanChanged.
        if (planConfig.getIsShared()) {
            SharedPlanQuotaTypeEnum currentAllocation = ((SharedPlanPlanConfig) planConfig).getSharedPlanGroup().getQuotaType();
            boolean isSwitchingFromAbsoluteToRelative = currentAllocation.equals(SharedPlanQuotaTypeEnum.Relative);
            asyncSendGroupUpdateRequest(getGuid(), null, (SharedPlanPlanConfig) planConfig, isSwitchingFromAbsoluteToRelative, true);
        } else {
            syncUpdatePlan((PlanConfig) planConfig);
            notifyPlanChanged(planConfig, true);
        }
    }

    /**
     * Blocks back presses for transitionDelay milliseconds, 500 by default, while the fragment
     * animations settle.
     */
    private void lockNavigation() {
        navigationLocked = true;
        handler.postDelayed(createHideToastTask(), transitionDelay);
    }

    private void updateTitle() {
        // Restart the activity when no setup mode is known
        if (setupMode == null) {
            // With no mode known, a fresh instance without extras starts in AllPlans and this one
            // finishes.
            startActivity(new Intent(this, OnBoardingActivity.class));
            finish();

        } else {
            switch (setupMode) {
                case MobileSetup:
                    setTitle(R.string.Title_SetMobilePlan);
                    break;
                case RoamingSetup:
                    setTitle(R.string.Title_SetRoamingPlan);
                    break;
                default:
                    setTitle(R.string.Title_MyPlans);
                    break;
            }
        }
    }

    /**
     * Ends setup: records a completion check-in for the single-plan modes and chooses the summary
     * start page, page 0 for AllPlans. It then runs the base finish hooks and stores the page for
     * the summary screen. The action flag is passed straight to finishSetup.
     */
    private void completeSetup(boolean action) {
        int startPage = 0;

        switch (setupMode) {
            case MobileSetup:
                sendLeanplumCheckInEvent(LeanplumEventsEnum.EVENT_SET_MOBILE_PLAN_COMPLETED);
                startPage = summaryPageFor(setupMode);
                break;
            case RoamingSetup:
                sendLeanplumCheckInEvent(LeanplumEventsEnum.EVENT_SET_ROAMING_PLAN_COMPLETED);
                startPage = summaryPageFor(setupMode);
                break;
            default:
                break;
        }

        beforeSetupFinished();

        finishSetup(action);

        // Set the last step viewed for the summary screen
        SharedPreferences preferences = getSharedPreferences("mdm_preferences", 0);

        // commit writes the page synchronously, so the summary screen reads it even if it starts
        // right away.
        preferences.edit().putInt("SummaryLastPageViewed", startPage).commit();

        onSetupFinished();
    }

    /**
     * MobileSetup always gives page 0. Other modes give 2, plus 1 when the shared plan is
     * configured: a roaming setup gives 3 with a configured shared plan and 2 without.
     * getSharedPlanConfig is called in every case and may store the shared config as unconfigured.
     */
    private int summaryPageFor(SetupMode mode) {
        int summaryStartPage = getSharedPlanConfig().getIsConfigured() ? 1 : 0;

        switch (mode) {
            case MobileSetup:
                summaryStartPage = 0;
                break;
            default:
                summaryStartPage += 2;
                break;
        }

        return summaryStartPage;
    }

    /**
     * Returns whether the mobile plan set up step is the first or second step the user has taken
     * 
     * @return true if it's the first step for plan set up
     */
    private boolean isMobileFirstStep() {
        // The flag is set to false on its first read.
        if (mobileFirstStep == null) {
            mobileFirstStep = false;
        }

        return mobileFirstStep;
    }

    /**
     * Hides every step fragment, then adds or re-shows the ones for the current mode and updates
     * the title to match. Fragments not yet added are added in separate transactions; committed
     * transactions execute in order, so the fragments stack in each container in the order listed.
     * It relies on the fragments built in refreshDrawer and on both plans being loaded.
     */
    private void showSetupFragments() {

        updateTitle();

        FragmentManager fragmentManager = getSupportFragmentManager();

        hideAllFragments();

        switch (this.setupMode) {
            case MobileSetup: {

                // Start mobile flow
                showPingCarrierToast(false);
                currentStep = OnBoardingStep.Step0PickMobilePlan;

                if (!pickMobilePlanFragment.isAdded()) {
                    // Both branches add the limit fragment first, so the picker, faded in
                    // afterwards, sits after it in the container.
                    if (isMobileFirstStep()) {
                        fragmentManager.beginTransaction().add(R.id.mobile_data_container, mobileDataLimitFragment).commit();

                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
                        transaction.add(R.id.mobile_data_container, pickMobilePlanFragment);
                        transaction.commit();

                    } else {
                        // When the picker is skipped, setup starts at the limit step and the
                        // roaming views are hidden by showPlanFragments.
                        currentStep = OnBoardingStep.Step1SetDataLimit;

                        if (!mobileDataLimitFragment.isAdded()) {
                            fragmentManager.beginTransaction().add(R.id.mobile_data_container, mobileDataLimitFragment).commit();
                        } else {
                            FragmentUtils.setVisibility(View.VISIBLE, mobileDataLimitFragment);
                        }

                        showPlanFragments(mobileDataLimitFragment, PlanSetupType.Individual);
                    }
                } else {
                    // If the picker was already added, its existing views are revealed again
                    // instead of being added twice.
                    FragmentUtils.setVisibility(View.VISIBLE, mobileDataLimitFragment);
                    if (mobileDataLimitFragment != null && mobileDataLimitFragment.isAdded()) {
                        mobileDataLimitFragment.refresh();
                    }

                    FragmentUtils.setVisibility(View.VISIBLE, pickMobilePlanFragment);
                }

                break;
            }
            case RoamingSetup: {
                // Start roaming flow
                currentStep = OnBoardingStep.Step1SetDataLimit;

                // The roaming flow starts at the limit step and hides every mobile fragment
                // through showPlanFragments.
                if (!roamingDataLimitFragment.isAdded()) {
                    fragmentManager.beginTransaction().add(R.id.roaming_data_container, roamingDataLimitFragment).commit();
                } else {
                    FragmentUtils.setVisibility(View.VISIBLE, roamingDataLimitFragment);
                }

                showPlanFragments(roamingDataLimitFragment, PlanSetupType.Roaming);
                break;
            }
            case AllPlans: {
                // A configured plan shows its full set of steps; an unconfigured one shows only
                // its carrier-plan fragment.
                if (mobilePlan.getIsConfigured()) {
                    if (!mobileDataLimitFragment.isAdded()) {
                        // A configured shared plan also gets the shared-user and clear fragments,
                        // and marks the option as CreateShared.
                        if (mobilePlan.getIsShared()) {

                            planOption = PlanSetupType.CreateShared;

                            // Add in the mobile plan views
                            getSupportFragmentManager().beginTransaction().add(R.id.mobile_data_container, mobileDataLimitFragment).commit();
                            getSupportFragmentManager().beginTransaction().add(R.id.mobile_data_container, mobileRecurrenceFragment).commit();
                            getSupportFragmentManager().beginTransaction().add(R.id.mobile_data_container, mobileAlreadyUsedFragment).commit();

                            // Grab unique names for the shared plan devices
                            Set<String> deviceNames = SharedPlanUtils.getUniqueNames(syncFetchAllSharedPlanDevices());
                            // putStringArrayList needs an ArrayList, so the set of unique device
                            // names is copied into one.
                            ArrayList<String> sortableNames = new ArrayList<String>(deviceNames);

                            // Pass names into fragment as arguments
                            Bundle bundle = new Bundle();
                            bundle.putStringArrayList("ARG_USER_GROUP_LIST", sortableNames);

                            SharedPlanDevice device = syncFetchSharedPlanDevice();
                            bundle.putString("ARG_USER_NAME", device.getSharedPlanUser().getDisplayName());
                            bundle.putString("ARG_USER_PIN", device.getSharedPlanUser().getSharedPlanGroup().getGroupPin());

                            // Arguments are set before the fragment is added, because it reads
                            // them when it builds its view.
                            sharedPlanUserFragment.setArguments(bundle);
                            getSupportFragmentManager().beginTransaction().add(R.id.mobile_clear_container, sharedPlanUserFragment).commit();

                            getSupportFragmentManager().beginTransaction().add(R.id.mobile_clear_container, mobileClearPlanFragment).commit();

                            // Asks the service to sync shared-plan data, which later refreshes
                            // these views through the shared-plan callbacks.
                            asyncSendGenericSyncRequest();

                        } else {

                            // Add in the mobile plan views
                            fragmentManager.beginTransaction().add(R.id.mobile_data_container, mobileDataLimitFragment).commit();
                            fragmentManager.beginTransaction().add(R.id.mobile_data_container, mobileRecurrenceFragment).commit();
                            fragmentManager.beginTransaction().add(R.id.mobile_data_container, mobileAlreadyUsedFragment).commit();
                            fragmentManager.beginTransaction().add(R.id.mobile_clear_container, mobileClearPlanFragment).commit();
                        }
                    } else {
                        FragmentUtils.setVisibility(View.VISIBLE, mobileDataLimitFragment);
                        FragmentUtils.setVisibility(View.VISIBLE, mobileRecurrenceFragment);
                        FragmentUtils.setVisibility(View.VISIBLE, mobileAlreadyUsedFragment);
                        FragmentUtils.setVisibility(View.VISIBLE, sharedPlanUserFragment);
                        FragmentUtils.setVisibility(View.VISIBLE, mobileClearPlanFragment);

                        if (planOption == PlanSetupType.CreateShared && sharedPlanUserFragment != null) {
                            FragmentUtils.setVisibility(View.VISIBLE, sharedPlanUserFragment);
                        }
                    }
                } else {
                    // Show the carrier plan for mobile plan
                    if (!mobileCarrierPlanFragment.isAdded()) {
                        fragmentManager.beginTransaction().add(R.id.mobile_data_container, mobileCarrierPlanFragment).commit();
                    } else {
                        FragmentUtils.setVisibility(View.VISIBLE, mobileCarrierPlanFragment);
                    }
                }

                if (roamingPlan.getIsConfigured()) {
                    if (!roamingDataLimitFragment.isAdded()) {
                        fragmentManager.beginTransaction().add(R.id.roaming_data_container, roamingDataLimitFragment).commit();
                        fragmentManager.beginTransaction().add(R.id.roaming_data_container, roamingRecurrenceFragment).commit();
                        fragmentManager.beginTransaction().add(R.id.roaming_data_container, roamingAlreadyUsedFragment).commit();
                        fragmentManager.beginTransaction().add(R.id.roaming_clear_container, roamingClearPlanFragment).commit();

                        // The roaming clear button stays visible but disabled when FragmentUtils
                        // reports the plan as not clearable.
                        if (!FragmentUtils.isPlanClearable(roamingPlan)) {
                            roamingClearPlanFragment.setActionDisabled(true);
                        }
                    } else {
                        FragmentUtils.setVisibility(View.VISIBLE, roamingDataLimitFragment);
                        FragmentUtils.setVisibility(View.VISIBLE, roamingRecurrenceFragment);
                        FragmentUtils.setVisibility(View.VISIBLE, roamingAlreadyUsedFragment);
                        FragmentUtils.setVisibility(View.VISIBLE, roamingClearPlanFragment);
                    }

                } else {
                    // Show the carrier plan for roaming plan
                    if (!roamingCarrierPlanFragment.isAdded()) {
                        fragmentManager.beginTransaction().add(R.id.roaming_data_container, roamingCarrierPlanFragment).commit();
                    } else {
                        FragmentUtils.setVisibility(View.VISIBLE, roamingCarrierPlanFragment);
                    }
                }

                // The intro prompt invites setup only when neither plan is configured.
                if (!mobilePlan.getIsConfigured() && !roamingPlan.getIsConfigured()) {
                    introFragment.setPromptVisible(true);
                }

                break;
            }
            default:
                break;
        }
    }

    /**
     * Shows the plan fragments for the given mode
     */
    private void showPlanFragments(MobileDataLimitFragment selectedFragment, PlanSetupType mode) {
        if (mode == PlanSetupType.Roaming) {
            FragmentUtils.setVisibility(View.GONE, mobileDataLimitFragment);
            FragmentUtils.setVisibility(View.GONE, mobileRecurrenceFragment);
            FragmentUtils.setVisibility(View.GONE, mobileAlreadyUsedFragment);
            FragmentUtils.setVisibility(View.GONE, mobileCarrierPlanFragment);
            FragmentUtils.setVisibility(View.GONE, mobileClearPlanFragment);
        } else {
            FragmentUtils.setVisibility(View.GONE, roamingDataLimitFragment);
            FragmentUtils.setVisibility(View.GONE, roamingRecurrenceFragment);
            FragmentUtils.setVisibility(View.GONE, roamingAlreadyUsedFragment);
            FragmentUtils.setVisibility(View.GONE, roamingCarrierPlanFragment);
            FragmentUtils.setVisibility(View.GONE, roamingClearPlanFragment);
        }

        if (selectedFragment.getView() != null && selectedFragment.isAdded()) {
            selectedFragment.reset();
            currentStep = OnBoardingStep.Step1SetDataLimit;
            selectedFragment.refresh();
            FragmentUtils.setVisibility(View.VISIBLE, selectedFragment);
        }
    }

    /**
     * Only acts from the overview; a request made while a single-plan flow is active is ignored.
     */
    @Override
    public final void startPlanSetup(PlanModeTypeEnum planModeType) {
        FragmentUtils.dismissTooltips(this);

        if (setupMode == SetupMode.AllPlans) {
            if (planModeType == PlanModeTypeEnum.Mobile) {
                setupMode = SetupMode.MobileSetup;
            } else {
                setupMode = SetupMode.RoamingSetup;
            }

            FragmentUtils.setVisibility(View.GONE, mobileCarrierPlanFragment);
            FragmentUtils.setVisibility(View.GONE, roamingCarrierPlanFragment);
            introFragment.setPromptVisible(false);
            showSetupFragments();
        }
    }

    /**
     * Hides the picker and every limit, recurrence, already-used, carrier-plan, shared-user and
     * clear fragment; calendar fragments are not touched.
     */
    private void hideAllFragments() {
        FragmentUtils.setVisibility(View.GONE, pickMobilePlanFragment);

        FragmentUtils.setVisibility(View.GONE, mobileDataLimitFragment);
        FragmentUtils.setVisibility(View.GONE, mobileRecurrenceFragment);
        FragmentUtils.setVisibility(View.GONE, mobileAlreadyUsedFragment);
        FragmentUtils.setVisibility(View.GONE, mobileCarrierPlanFragment);
        FragmentUtils.setVisibility(View.GONE, sharedPlanUserFragment);
        FragmentUtils.setVisibility(View.GONE, mobileClearPlanFragment);

        FragmentUtils.setVisibility(View.GONE, roamingDataLimitFragment);
        FragmentUtils.setVisibility(View.GONE, roamingRecurrenceFragment);
        FragmentUtils.setVisibility(View.GONE, roamingAlreadyUsedFragment);
        FragmentUtils.setVisibility(View.GONE, roamingCarrierPlanFragment);
        FragmentUtils.setVisibility(View.GONE, roamingClearPlanFragment);
    }

    /**
     * Hides the other mobile calendars and shows the desired calendar fragment
     * 
     * @param newcalendarFragment The calendar to show
     */
    private void showMobileCalendar(PlanSetupFragment newcalendarFragment) {
        // Exactly one calendar stays visible; if the target has not been created yet, all existing
        // calendars are hidden.
        setCalendarVisibility(newcalendarFragment, mobileDailyCalendar);
        setCalendarVisibility(newcalendarFragment, mobileWeeklyCalendar);
        setCalendarVisibility(newcalendarFragment, mobileDaily30Calendar);
        setCalendarVisibility(newcalendarFragment, mobileMonthlyCalendar);
        setCalendarVisibility(newcalendarFragment, mobilePrePaidCalendar);
    }

    private void showRoamingCalendar(PlanSetupFragment newcalendarFragment) {
        setCalendarVisibility(newcalendarFragment, roamingDailyCalendar);
        setCalendarVisibility(newcalendarFragment, roamingWeeklyCalendar);
        setCalendarVisibility(newcalendarFragment, roamingDaily30Calendar);
        setCalendarVisibility(newcalendarFragment, roamingMonthlyCalendar);
        setCalendarVisibility(newcalendarFragment, roamingPrePaidCalendar);
    }

    /**
     * Compares by reference, so only the instance passed as the target is shown.
     */
    private static void setCalendarVisibility(PlanSetupFragment newcalendarFragment, PlanSetupFragment updateFragment) {
        if (newcalendarFragment == updateFragment) {
            FragmentUtils.setVisibility(View.VISIBLE, updateFragment);
        } else {
            FragmentUtils.setVisibility(View.GONE, updateFragment);
        }
    }

    @Override
    public final void showAdditionalOptions(PlanModeTypeEnum planModeType) {
        Intent additionalOptionsIntent = new Intent(this, AdditionalOptionsActivity.class);
        // The enum is sent as a Serializable extra for the options screen to read back.
        additionalOptionsIntent.putExtra("ARG_PLAN_MODE_TYPE", (Serializable) planModeType);

        startActivity(additionalOptionsIntent);
    }

    @Override
    public final void dismissIntroPrompt() {
        FragmentUtils.hidePrompt(introFragment.getPrompt());
    }

    /**
     * The intro prompt invites the user to set a plan up, so it shows in the overview only while
     * no plan is configured. Once shared-plan data came in it is hidden.
     */
    private void updateIntroPrompt(boolean sharedPlanUpdated) {
        // If either plan is not loaded yet, noPlanConfigured is false and the prompt is hidden.
        boolean noPlanConfigured = mobilePlan != null && roamingPlan != null
                && !mobilePlan.getIsConfigured() && !roamingPlan.getIsConfigured();

        if (!sharedPlanUpdated && setupMode == SetupMode.AllPlans && noPlanConfigured) {
            introFragment.setPromptVisible(true);
        } else {
            FragmentUtils.hidePrompt(introFragment.getPrompt());
        }
    }

    @Override
    public final OnBoardingStep getCurrentStep() {
        return currentStep;
    }

    @Override
    public final boolean isNavigationLocked() {
        return navigationLocked;
    }

    /**
     * Unlike lockNavigation, no unlock is scheduled; the lock stays until an unlock task from the
     * handler runs.
     */
    @Override
    public final void setNavigationLocked() {
        navigationLocked = true;
    }

    @Override
    public final SetupMode getSetupMode() {
        return setupMode;
    }

    /**
     * Any mode other than Mobile maps to the roaming plan.
     */
    @Override
    public final IPlanConfig getPlanConfig(PlanModeTypeEnum planModeType) {
        return planModeType == PlanModeTypeEnum.Mobile ? mobilePlan : roamingPlan;
    }

    /**
     * Keeps the fragment in step with the latest usage total. The value goes into its arguments so
     * a view created later reads it, and a view that already exists reloads those arguments and
     * redraws.
     */
    private static void setCycleUsage(AlreadyUsedFragment fragment, long cycleUsage) {
        if (fragment != null) {
            if (fragment.getArguments() != null) {
                fragment.getArguments().putLong("ARG_CYCLE_USAGE", cycleUsage);
            }

            if (fragment.getView() != null) {
                fragment.reloadArguments();
                fragment.updateViews();
            }
        }
    }

    @Override
    public final PlanSetupType getPlanOption() {
        return planOption;
    }

    /**
     * Reopens a completed step for editing after briefly locking navigation; only Limit and
     * Recurrence are handled.
     */
    @Override
    public final void onEditStep(PlanSetupAction action, PlanModeTypeEnum planModeType) {
        // Lock navigation to avoid fast switching between states
        lockNavigation();

        // Remove any tooltips on the screen
        FragmentUtils.dismissTooltips(this);

        switch (action) {
            case Limit: {
                showLimitStep(planModeType);
                break;
            }
            case Recurrence: {
                showRecurrenceStep(planModeType);
                break;
            }
            default: {
                new NullPointerException();
            }
        }
    }

    /**
     * Moves the flow forward after a step fragment reports completion. Limit reveals the
     * recurrence step, AlreadyUsed finishes or saves the plan, CreateShared finishes the shared
     * setup, and Recurrence either finishes a future one-off plan or reveals the already-used
     * step. Navigation is locked first so a quick back press cannot interrupt the transition. Any
     * other action throws.
     */
    @Override
    public final void onStepCompleted(PlanSetupAction action, final PlanModeTypeEnum planModeType) {
        IPlanConfig planConfig = getPlanConfig(planModeType);

        // Lock navigation to avoid fast switching between states
        lockNavigation();

        // Remove any tooltips on the screen
        FragmentUtils.dismissTooltips(this);

        switch (action) {
            case Limit: {
                // Changes are saved here only for a plan that is already configured; a new plan is
                // saved when it is completed at the already-used step.
                if (planConfig.getIsConfigured()) {
                    saveConfig(planConfig);
                }

                final MobileDataLimitFragment limitFragment;
                final RecurrenceFragment recurrenceFragment;
                final AlreadyUsedFragment alreadyUsedFragment;
                final int containerId;

                // Fragments and the container are chosen per mode; in the overview, the other
                // mode's views are shown again because they may have been hidden while editing.
                if (planConfig.getPlanModeType() == PlanModeTypeEnum.Mobile) {
                    limitFragment = mobileDataLimitFragment;
                    recurrenceFragment = mobileRecurrenceFragment;
                    alreadyUsedFragment = mobileAlreadyUsedFragment;
                    containerId = R.id.mobile_data_container;

                    if (setupMode == SetupMode.AllPlans) {
                        FragmentUtils.setVisibility(View.VISIBLE, roamingDataLimitFragment);
                        FragmentUtils.setVisibility(View.VISIBLE, roamingRecurrenceFragment);
                        FragmentUtils.setVisibility(View.VISIBLE, roamingAlreadyUsedFragment);
                        FragmentUtils.setVisibility(View.VISIBLE, roamingClearPlanFragment);

                        if (!roamingPlan.getIsConfigured()) {
                            FragmentUtils.setVisibility(View.VISIBLE, roamingCarrierPlanFragment);
                        }
                    }

                    FragmentUtils.setVisibility(View.VISIBLE, mobileClearPlanFragment);
                    FragmentUtils.setVisibility(View.VISIBLE, sharedPlanUserFragment);
                } else {
                    limitFragment = roamingDataLimitFragment;
                    recurrenceFragment = roamingRecurrenceFragment;
                    alreadyUsedFragment = roamingAlreadyUsedFragment;
                    containerId = R.id.roaming_data_container;

                    if (setupMode == SetupMode.AllPlans) {
                        FragmentUtils.setVisibility(View.VISIBLE, mobileDataLimitFragment);
                        FragmentUtils.setVisibility(View.VISIBLE, mobileRecurrenceFragment);
                        FragmentUtils.setVisibility(View.VISIBLE, mobileAlreadyUsedFragment);
                        FragmentUtils.setVisibility(View.VISIBLE, sharedPlanUserFragment);
                        FragmentUtils.setVisibility(View.VISIBLE, mobileClearPlanFragment);

                        if (!mobilePlan.getIsConfigured()) {
                            FragmentUtils.setVisibility(View.VISIBLE, mobileCarrierPlanFragment);
                        }
                    }

                    FragmentUtils.setVisibility(View.VISIBLE, roamingClearPlanFragment);
                }

                currentStep = OnBoardingStep.Step2SetRecurrence;

                // The limit fragment shows the saved values by rebinding to the plan after its
                // refresh.
                if (limitFragment != null && limitFragment.isAdded()) {
                    limitFragment.refresh();
                    limitFragment.bindPlan(planConfig);
                }

                // The recurrence step is added after 500 ms so it appears after the limit
                // transition. isAdded is checked again when the task runs, in case an earlier task
                // already added it.
                if (!recurrenceFragment.isAdded()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!recurrenceFragment.isAdded()) {
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
                                transaction.add(containerId, recurrenceFragment);
                                transaction.commit();
                            }
                        }
                    }, 500);
                } else {
                    FragmentUtils.setVisibility(View.VISIBLE, recurrenceFragment);
                    recurrenceFragment.updateViews();
                    FragmentUtils.setVisibility(View.VISIBLE, alreadyUsedFragment);
                }

                // Single-plan flows force the recurrence content visible, with any running
                // animation cancelled, and mark the guided flow active for the recurrence
                // fragment.
                if (setupMode != SetupMode.AllPlans) {
                    if (recurrenceFragment.contentView != null) {
                        recurrenceFragment.contentView.clearAnimation();
                        FragmentUtils.setViewVisibility(recurrenceFragment.contentView, View.VISIBLE);
                    }

                    recurrenceFragment.setupFlowActive = true;
                }
                break;
            }
            case AlreadyUsed: {
                // A new shared mobile plan is not finished here. Input is frozen, the plan is
                // saved only if already configured, and the shared-user step is added after 500 ms
                // so the user can name the device; createSharedPlan continues from there.
                if (planOption != null && planOption == PlanSetupType.CreateShared && planModeType == PlanModeTypeEnum.Mobile) {

                    if (mobileAlreadyUsedFragment.isAdded()) {
                        mobileAlreadyUsedFragment.setInputEnabled(false);
                    }

                    // Save the configuration only if it's configured
                    if (mobilePlan.getIsConfigured()) {
                        saveConfig(planConfig);
                    }

                    final boolean isShown = sharedPlanUserFragment.isAdded();

                    if (!isShown) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!sharedPlanUserFragment.isAdded()) {
                                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                    transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
                                    transaction.add(R.id.mobile_clear_container, sharedPlanUserFragment);
                                    transaction.commit();
                                }
                            }
                        }, 500);
                    } else {
                        FragmentUtils.setVisibility(View.VISIBLE, sharedPlanUserFragment);
                    }

                    break;
                }

                // For every other plan, completing the already-used step configures and saves it.
                planConfig.setIsConfigured(true);
                saveConfig(planConfig);

                // In a single-plan flow, the shared plan is registered against this plan and setup
                // ends. In the overview, the edited already-used input is only frozen.
                if (setupMode != SetupMode.AllPlans) {

                    SharedPlanUtils.registerSharedPlan(OnBoardingActivity.this, getSharedPlanConfig(), getPlanConfig(planModeType));

                    // Then end the set up flow
                    completeSetup(true);

                } else {

                    if (planModeType == PlanModeTypeEnum.Mobile) {
                        mobileAlreadyUsedFragment.setInputEnabled(false);
                    } else {
                        roamingAlreadyUsedFragment.setInputEnabled(false);
                    }
                }

                break;
            }
            // Registers the shared config against itself and ends the flow.
            case CreateShared: {
                // This is a share plan config
                SharedPlanPlanConfig sharedPlanConfig = getSharedPlanConfig();

                SharedPlanUtils.registerSharedPlan(OnBoardingActivity.this, sharedPlanConfig, sharedPlanConfig);

                // Complete flow
                completeSetup(true);

                break;
            }
            case Recurrence: {
                // Editing a configured plan's recurrence clears the usage limit adjustment date
                // before saving.
                if (planConfig.getIsConfigured()) {
                    planConfig.setUsageLimitAdjustmentDate(null);
                    saveConfig(planConfig);
                } else {
                    // If they are trying to make a one-off
                    if (planConfig.getStartDate().after(new Date()) && !planConfig.getIsShared() && !planConfig.getIsRecurring()) {
                        // An unconfigured plan that starts after now, is not shared and does not
                        // recur is a one-off plan; it is saved and setup ends without the
                        // already-used step.
                        planConfig.setIsConfigured(true);
                        saveConfig(planConfig);
                        completeSetup(true);
                        break;
                    }
                }

                // All other cases go on to the already-used step.
                showRecurrenceFragment(planModeType);
                break;
            }
            default: {
                throw new NullPointerException();
            }
        }
    }

    /**
     * Joining a shared plan happens in a separate activity.
     */
    @Override
    public final void joinSharedPlan() {
        Intent intent = new Intent(this, JoinSharedPlanActivity.class);
        startActivity(intent);
    }

    /**
     * Latches the selected plan setup option, and makes the appropriate transition
     * 
     * @param option The established option to select for the user
     */
    @Override
    public final void onPlanOptionSelected(PlanSetupType option) {
        hideToast();

        // With a plan already in place, the option is held in pendingOption and a warning is shown
        // if the first mobile plan has zero-rated app rules or an enabled daily alert. For
        // example, one enabled daily alert and no rules shows the warning with hasAtLeastOneRule
        // false and hasDailyAlert true.
        if (pickMobilePlanFragment.hasExistingPlan) {

            pendingOption = option;

            List<PlanConfig> plans = syncFetchPlanByType(PlanModeTypeEnum.Mobile);
            List<ZeroRatedAppRule> activeZeroRatedRules = syncFetchZeroRatedAppRulesForPlanConfig(plans.get(0));
            boolean hasAtLeastOneRule = activeZeroRatedRules != null && activeZeroRatedRules.size() != 0;

            List<AlertRule> activeAlertRules = syncFetchAlertRulesForPlan(plans.get(0));
            boolean hasDailyAlert = false;

            // Only enabled rules with a daily interval count; the loop stops at the first match.
            if (activeAlertRules != null && activeAlertRules.size() != 0) {
                for (AlertRule rule : activeAlertRules) {
                    if (rule.getEnabled() && rule.getIntervalType() == IntervalTypeEnum.Daily) {
                        hasDailyAlert = true;
                        break;
                    }
                }
            }

            if (hasAtLeastOneRule || hasDailyAlert) {
                presentDialog(SharedPlanWarningDialog.newInstance(hasAtLeastOneRule, hasDailyAlert), false);
            } else {
                continueWithOption(option);
            }

            return;
        }

        continueWithOption(option);
    }

    /**
     * Shared options on a phone that is only roaming go through a warning dialog first, and its
     * positive result resumes selectPlanOption with the pending option.
     */
    private void continueWithOption(PlanSetupType option) {
        if ((option.equals(PlanSetupType.CreateShared) || option.equals(PlanSetupType.JoinShared)) && syncIsPhoneInRoamingOnly()) {
            pendingOption = option;
            showDialogByType(DialogType.OnBoardingRoamingWarningDialog);
        } else {
            selectPlanOption(option);
        }
    }

    /**
     * Any option other than Individual needs reporting opt-in; the opt-in dialog's positive result
     * turns reporting on and applies the option. Moving away from a configured shared plan to any
     * other option asks for confirmation, and the confirmed group leave re-applies the option once
     * it succeeds.
     */
    private void selectPlanOption(PlanSetupType option) {
        boolean isOptedIn = syncGetReportingEnabled();

        if (option != PlanSetupType.Individual && !isOptedIn) {
            presentDialog(OptInDialog.newInstance(option));
        } else {
            if (mobilePlan.getIsShared() && option != PlanSetupType.CreateShared && mobilePlan.getIsConfigured()) {
                planOption = option;
                showDialogByType(DialogType.SharedPlanRemovePlanIfPickingMobileDialog);
            } else {
                pickMobilePlanFragment.applyOption(option);
            }
        }
    }

    /**
     * Kick off fragments according to the setup mode they selected
     * 
     * @param planMode The plan to start showing fragments for
     */
    @Override
    public final void startPlanOption(PlanSetupType planMode) {

        // Individual uses the stored mobile plan; CreateShared, JoinShared and any other option
        // use the shared config.
        switch (planMode) {
            case Individual:
                mobilePlan = syncFetchPlanByType(PlanModeTypeEnum.Mobile).get(0);
                break;
            case CreateShared:
            case JoinShared:
            default:
                mobilePlan = getSharedPlanConfig();

                // An unconfigured shared plan gets defaults: a fixed start day with the time
                // truncated, and one recurring monthly interval. Its clear fragment is removed
                // because there is nothing to clear yet.
                if (!mobilePlan.getIsConfigured()) {
                    Calendar c = Calendar.getInstance();
                    IntervalDates.truncateToDay(c);
                    c.set(Calendar.YEAR, 2013);
                    c.set(Calendar.MONTH, Calendar.DECEMBER);
                    c.set(Calendar.DAY_OF_MONTH, 1);

                    mobilePlan.setStartDate(c.getTime());
                    mobilePlan.setIntervalCount(1);
                    mobilePlan.setIntervalType(IntervalTypeEnum.Monthly);
                    mobilePlan.setIsRecurring(true);

                    if (mobileClearPlanFragment != null && mobileClearPlanFragment.isAdded()) {
                        getSupportFragmentManager().beginTransaction().remove(mobileClearPlanFragment).commit();
                    }
                }
                break;
        }

        planOption = planMode;

        // showPlanFragments treats every option other than Roaming as the mobile side, so the
        // roaming views are hidden here.
        showPlanFragments(mobileDataLimitFragment, planOption);
        FragmentUtils.setVisibility(View.GONE, pickMobilePlanFragment);
    }

    /**
     * Shows the top level data limit fragment, uninitialized
     */
    @Override
    public final void restartPlanSetup(PlanModeTypeEnum planModeType) {
        planSetupStarted = true;

        if (planModeType == PlanModeTypeEnum.Mobile) {
            setupMode = SetupMode.MobileSetup;
            // Clearing manualEntry before the reset and redraw lets the recurrence fragment
            // rebuild its selection from scratch.
            mobileRecurrenceFragment.manualEntry = false;
            mobileRecurrenceFragment.reset();
            mobileRecurrenceFragment.updateViews();

            if (mobileAlreadyUsedFragment != null && mobileAlreadyUsedFragment.isAdded()) {
                getSupportFragmentManager().beginTransaction().remove(mobileAlreadyUsedFragment).commit();
            }
        } else {
            setupMode = SetupMode.RoamingSetup;
            roamingRecurrenceFragment.manualEntry = false;
            roamingRecurrenceFragment.reset();
            roamingRecurrenceFragment.updateViews();
            FragmentUtils.removeFragment(getSupportFragmentManager(), roamingAlreadyUsedFragment);
            FragmentUtils.removeFragment(getSupportFragmentManager(), sharedPlanUserFragment);
            FragmentUtils.removeFragment(getSupportFragmentManager(), mobileClearPlanFragment);
        }

        updateTitle();

        if (planModeType == PlanModeTypeEnum.Mobile) {
            if (mobileClearPlanFragment != null && mobileClearPlanFragment.isAdded()) {
                getSupportFragmentManager().beginTransaction().remove(mobileClearPlanFragment).commit();
            }
        } else {
            if (roamingClearPlanFragment != null && roamingClearPlanFragment.isAdded()) {
                getSupportFragmentManager().beginTransaction().remove(roamingClearPlanFragment).commit();
            }
        }
    }

    /**
     * Displays the data limit fragment based on a given mode
     * 
     * @param planModeType The mode to show the step for
     */
    private void showLimitStep(PlanModeTypeEnum planModeType) {
        // Only the chosen limit fragment remains visible; everything else, including the other
        // mode's views, is hidden.
        hideAllFragments();
        final MobileDataLimitFragment limitFragment = (planModeType == PlanModeTypeEnum.Mobile) ? mobileDataLimitFragment : roamingDataLimitFragment;
        FragmentUtils.setVisibility(View.VISIBLE, limitFragment);
        currentStep = OnBoardingStep.Step1SetDataLimit;

        if (limitFragment != null && limitFragment.isAdded()) {
            limitFragment.refresh();
        }
    }

    /**
     * Refreshes the shared plan views when the shared plan usage was updated
     */
    @Override
    public void onSharedPlanUsageUpdated(ServerResponseCodeEnum rc) throws RemoteException {
        // Shared usage changes rebuild the visible shared views even when the server did not reply
        // Ok.
        super.onSharedPlanUsageUpdated(rc);

        refreshSharedPlanViews();

        // Passing true always hides the intro prompt, because the shared plan is now known to
        // exist.
        if (rc == ServerResponseCodeEnum.Ok) {
            updateIntroPrompt(true);
        }
    }

    @Override
    public void onSharedPlanGroupDetailsUpdated(ServerResponseCodeEnum serverCode) throws RemoteException {
        super.onSharedPlanGroupDetailsUpdated(serverCode);

        switch (serverCode) {
            case Ok:
                break;
            default:
                break;
        }
    }

    /**
     * Works only from the overview. An expired pin is reset by the group owner, with the new pin
     * shown by handleSharedPlanSuccess, while other members are told to ask the owner. A valid pin
     * opens the picker.
     */
    @Override
    public final void onShowPinRequested() {
        SharedPlanDevice device = syncFetchSharedPlanDevice();
        SharedPlanGroup group = device.getSharedPlanUser().getSharedPlanGroup();

        if (setupMode == SetupMode.AllPlans) {
            if (group.getHasPinExpired()) {
                boolean amGroupOwner = group.getAmGroupOwner();
                if (amGroupOwner) {
                    asyncSendGroupPinUpdateRequest(OnBoardingActivity.this.getGuid(), SharedPlanPinRequestTypeEnum.reset);
                } else {
                    String message = getResources().getString(R.string.OnBoarding_Shared_NotifyAdminForNewPin_Description);
                    ConfirmDialog notifyAdminDialog = MessageDialogHelper.newInstance(message);
                    presentDialog(notifyAdminDialog);
                }
            } else {
                sharedPlanUserFragment.showPinPicker();
            }
        }
    }
    
    @Override
    public final boolean updateAllocations(long quotaUpperBound, long quotaLowerBound) {
        boolean result = updateSharedPlanAllocations(quotaUpperBound, quotaLowerBound);
        return result;
    }

    @Override
    public final SharedPlanPlanConfig getSharedPlanConfig() {
        SharedPlanPlanConfig sharedConfig = syncFetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum.Mobile);
        
        // Reset the configuration if shared plans are no longer active
        if (sharedConfig.getIsConfigured() && !syncGetIsSharedPlanActive()) {
            sharedConfig.setIsConfigured(false);
            // The unconfigured state is stored, so later reads agree even without this check.
            syncUpdateSharedPlanConfig(sharedConfig);
        }

        return sharedConfig;
    }

    @Override
    public final void showSharedPlanNameDialog(String pin) {
        presentDialog(DeviceNameDialog.newInstance(pin));
    }

    /**
     * Order matters: the flag is set first so back navigation keeps the shared-user step, and the
     * config is stored as configured with an Absolute quota before the create request.
     * handleSharedPlanSuccess then sends the stats report, and a failed create marks the plan
     * unconfigured again.
     */
    @Override
    public final void createSharedPlan(String displayName) {
        sharedNameEntered = true;
        mobilePlan.setIsConfigured(true);
        ((SharedPlanPlanConfig) mobilePlan).getSharedPlanGroup().setQuotaType(SharedPlanQuotaTypeEnum.Absolute);
        syncUpdateSharedPlanConfig((SharedPlanPlanConfig) mobilePlan);
        syncUpdateSharedPlanDeviceAndUserDisplayName(displayName);
        asyncSendGroupCreateRequest(this.getGuid());
    }
    
    @Override
    public final void showNoInternet() {
        showDialogByType(DialogType.NoInternetDialog);
    }

    @Override
    public final void showSharedPlanEditFailure() {
        // The failure dialog appears at most once per activity instance.
        if (!sharedErrorShown) {
            sharedErrorShown = true;
            ConfirmDialog notifyFailure = MessageDialogHelper.newInstance(OnBoardingActivity.this.getResources().getString(R.string.Notification_SharedPlanDetailsEditFailureMessage));
            presentDialog(notifyFailure);
        }
    }

    /**
     * Shows the recurrence fragment in the set recurrence step
     * 
     * @param planModeType The mode to show the step for
     */
    private void showRecurrenceStep(PlanModeTypeEnum planModeType) {
        // The recurrence fragment decides through prepareRecurrence whether the step can be shown;
        // when it returns false nothing changes.
        if (planModeType == PlanModeTypeEnum.Mobile) {
            if (mobileRecurrenceFragment.prepareRecurrence(planModeType)) {
                showRecurrenceFragment(planModeType);
            }
        } else {
            if (roamingRecurrenceFragment.prepareRecurrence(planModeType)) {
                showRecurrenceFragment(planModeType);
            }

            if (planModeType == PlanModeTypeEnum.Roaming) {
                FragmentUtils.hidePrompt(introFragment.getPrompt());
            }
        }
    }

    /**
     * First toggles visibility among the calendars of the selected mode that already exist. Then
     * it creates the selected calendar, or shows and refreshes it, and stores it in the matching
     * field. A calendar created on this call is not in its field yet when the toggle runs, so it
     * is added visible while the others are hidden. The parameter named planConfig is a plan mode
     * type.
     */
    @Override
    public final void onCalendarPeriodSelected(PlanModeTypeEnum planConfig, CalendarPeriod period) {

        IPlanConfig planType = getPlanConfig(planConfig);

        if (planType.getPlanModeType() == PlanModeTypeEnum.Mobile) {
            switch (period) {
                case Daily: {
                    showMobileCalendar(mobileDailyCalendar);
                    break;
                }
                case Weekly: {
                    showMobileCalendar(mobileWeeklyCalendar);
                    break;
                }
                case Daily30: {
                    showMobileCalendar(mobileDaily30Calendar);
                    break;
                }
                case Monthly: {
                    showMobileCalendar(mobileMonthlyCalendar);
                    break;
                }
                case PrePaid: {
                    showMobileCalendar(mobilePrePaidCalendar);
                    break;
                }
                default:
                    break;
            }
        } else {

            switch (period) {
                case Daily: {
                    showRoamingCalendar(roamingDailyCalendar);
                    break;
                }
                case Weekly: {
                    showRoamingCalendar(roamingWeeklyCalendar);
                    break;
                }
                case Daily30: {
                    showRoamingCalendar(roamingDaily30Calendar);
                    break;
                }
                case Monthly: {
                    showRoamingCalendar(roamingMonthlyCalendar);
                    break;
                }
                case PrePaid: {
                    showRoamingCalendar(roamingPrePaidCalendar);
                    break;
                }
                default:
                    break;
            }
        }

        // Each case writes the returned fragment back, so a new instance is reused on later
        // selections.
        switch (period) {
            case Daily: {

                if (planConfig == PlanModeTypeEnum.Mobile) {
                    mobileDailyCalendar = (DailyCalendarFragment) getOrCreateCalendar(period, mobileDailyCalendar, planConfig);
                } else {
                    roamingDailyCalendar = (DailyCalendarFragment) getOrCreateCalendar(period, roamingDailyCalendar, planConfig);
                }
                break;
            }

            case Weekly: {

                if (planConfig == PlanModeTypeEnum.Mobile) {
                    mobileWeeklyCalendar = (WeeklyCalendarFragment) getOrCreateCalendar(period, mobileWeeklyCalendar, planConfig);
                } else {
                    roamingWeeklyCalendar = (WeeklyCalendarFragment) getOrCreateCalendar(period, roamingWeeklyCalendar, planConfig);
                }

                break;
            }
            case Daily30: {

                if (planConfig == PlanModeTypeEnum.Mobile) {
                    mobileDaily30Calendar = (Daily30CalendarFragment) getOrCreateCalendar(period, mobileDaily30Calendar, planConfig);
                } else {
                    roamingDaily30Calendar = (Daily30CalendarFragment) getOrCreateCalendar(period, roamingDaily30Calendar, planConfig);
                }

                break;
            }

            case Monthly: {

                if (planConfig == PlanModeTypeEnum.Mobile) {
                    mobileMonthlyCalendar = (MonthlyCalendarFragment) getOrCreateCalendar(period, mobileMonthlyCalendar, planConfig);
                } else {
                    roamingMonthlyCalendar = (MonthlyCalendarFragment) getOrCreateCalendar(period, roamingMonthlyCalendar, planConfig);
                }

                break;
            }
            case PrePaid: {

                if (planConfig == PlanModeTypeEnum.Mobile) {
                    mobilePrePaidCalendar = (PrePaidCalendarFragment) getOrCreateCalendar(period, mobilePrePaidCalendar, planConfig);
                } else {
                    roamingPrePaidCalendar = (PrePaidCalendarFragment) getOrCreateCalendar(period, roamingPrePaidCalendar, planConfig);
                }

                break;
            }
            default:
                break;
        }
    }

    /**
     * Given a period and a plan, creates the calendar fragment if needed, or shows and refreshes the existing one
     * 
     * @param period Period selection the user made for their mobile or roaming plan
     * @param currentCalendarFragment The existing calendar fragment, if any
     * @param plan Mobile or roaming plan the user made the selection for
     */
    private Fragment getOrCreateCalendar(CalendarPeriod period, Fragment currentCalendarFragment, PlanModeTypeEnum plan) {
        // A null fragment is replaced by a new instance of the selected period, added to the
        // mode's calendar container. An existing fragment with a view is shown and refreshed. An
        // existing fragment without a view is returned unchanged.
        Fragment calendarFragment = currentCalendarFragment;
        int containerId = (plan == PlanModeTypeEnum.Mobile) ? R.id.mobile_calendar_container : R.id.roaming_calendar_container;

        if (currentCalendarFragment == null) {

            switch (period) {
                case Daily: {
                    calendarFragment = DailyCalendarFragment.newInstance(plan);
                    break;
                }
                case Weekly: {
                    calendarFragment = WeeklyCalendarFragment.newInstance(plan);
                    break;
                }
                case Daily30: {
                    calendarFragment = Daily30CalendarFragment.newInstance(plan);
                    break;
                }
                case Monthly: {
                    calendarFragment = MonthlyCalendarFragment.newInstance(plan);
                    break;
                }
                case PrePaid: {
                    calendarFragment = PrePaidCalendarFragment.newInstance(plan);
                    break;
                }
                default:
                    break;
            }

            getSupportFragmentManager().beginTransaction().add(containerId, calendarFragment).commit();

        } else if (currentCalendarFragment.getView() != null) {
            calendarFragment = currentCalendarFragment;
            FragmentUtils.setVisibility(View.VISIBLE, calendarFragment);

            PlanSetupFragment fragment = (PlanSetupFragment) calendarFragment;

            // A pre-paid calendar shares the selection object of its mode's recurrence fragment
            // before refreshing, so both views agree on the chosen dates.
            if (fragment instanceof PrePaidCalendarFragment) {
                final PrePaidCalendarFragment calendarF = (PrePaidCalendarFragment) fragment;

                calendarF.linkedSelection = (plan == PlanModeTypeEnum.Mobile) ? mobileRecurrenceFragment.selection : roamingRecurrenceFragment.selection;
            }

            fragment.refresh();
        }
        return calendarFragment;
    }

    /**
     * Shows the already used fragment after the recurrence step
     * 
     * @param planModeType The mode to show the step for
     */
    private void showRecurrenceFragment(PlanModeTypeEnum planModeType) {

        if (planModeType == PlanModeTypeEnum.Mobile) {

            // Despite the name, this method advances to the already-used step after updating the
            // recurrence view.
            mobileRecurrenceFragment.prepareRecurrence(planModeType);
            mobileRecurrenceFragment.updateViews();

            // Remove the shared plan user fragment if the already used step is not shown
            if (sharedPlanUserFragment.isAdded() && !mobileAlreadyUsedFragment.isAdded()) {
                // A shared-user fragment left from an earlier pass is removed when the
                // already-used step is not present, so the steps appear in order.
                getSupportFragmentManager().beginTransaction().remove(sharedPlanUserFragment).commit();
            }

            // The mobile already-used step fades in after 500 ms, re-checking isAdded when the
            // task runs; the roaming one below is added at once.
            if (!mobileAlreadyUsedFragment.isAdded()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!mobileAlreadyUsedFragment.isAdded()) {
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
                            transaction.add(R.id.mobile_data_container, mobileAlreadyUsedFragment);
                            transaction.commit();
                        }
                    }
                }, 500);
            } else {
                FragmentUtils.setVisibility(View.VISIBLE, mobileAlreadyUsedFragment);
            }

        } else {
            roamingRecurrenceFragment.prepareRecurrence(planModeType);
            roamingRecurrenceFragment.updateViews();

            if (!roamingAlreadyUsedFragment.isAdded()) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
                transaction.add(R.id.roaming_data_container, roamingAlreadyUsedFragment);
                transaction.commit();
            } else {
                FragmentUtils.setVisibility(View.VISIBLE, roamingAlreadyUsedFragment);
            }
        }
    }

    /**
     * Starts a custom plan and puts the recurrence fragment and the pre-paid calendar into
     * start-date or end-date selection. The pre-paid calendar of that mode must already exist.
     */
    @Override
    public final void onDateSelectionStarted(PlanModeTypeEnum planModeType, boolean dateIsStart) {

        // We're starting a "custom" plan.
        if (planModeType == PlanModeTypeEnum.Mobile) {
            mobileRecurrenceFragment.beginCustomPlan(planModeType);
        } else {
            roamingRecurrenceFragment.beginCustomPlan(planModeType);
        }

        if (dateIsStart) {
            if (planModeType == PlanModeTypeEnum.Mobile) {
                mobileRecurrenceFragment.setSelectionState(RecurrenceFragment.DateSelectionState.SelectStartDate);
                mobileRecurrenceFragment.updateViews();
                mobilePrePaidCalendar.showStartDateSelection();
            } else {
                roamingRecurrenceFragment.setSelectionState(RecurrenceFragment.DateSelectionState.SelectStartDate);
                roamingRecurrenceFragment.updateViews();
                roamingPrePaidCalendar.showStartDateSelection();
            }
        } else {
            if (planModeType == PlanModeTypeEnum.Mobile) {
                mobileRecurrenceFragment.setSelectionState(RecurrenceFragment.DateSelectionState.SelectEndDate);
                mobileRecurrenceFragment.updateViews();
                mobilePrePaidCalendar.showEndDateSelection(planModeType, false);
            } else {
                roamingRecurrenceFragment.setSelectionState(RecurrenceFragment.DateSelectionState.SelectEndDate);
                roamingRecurrenceFragment.updateViews();
                roamingPrePaidCalendar.showEndDateSelection(planModeType, false);
            }
        }
    }

    /**
     * Sets the interval count to DEFAULT_INTERVAL_COUNT (30), moves to end-date selection with the
     * default flag, and zeroes the usage adjustment before refreshing the plan state.
     */
    @Override
    public final void onDefaultIntervalSelected(PlanModeTypeEnum planModeType) {
        getPlanConfig(planModeType).setIntervalCount(DEFAULT_INTERVAL_COUNT);

        if (planModeType == PlanModeTypeEnum.Mobile) {
            mobileRecurrenceFragment.setSelectionState(RecurrenceFragment.DateSelectionState.SelectEndDate);
            mobileRecurrenceFragment.updateViews();
            mobilePrePaidCalendar.showEndDateSelection(planModeType, true);
        } else {
            roamingRecurrenceFragment.setSelectionState(RecurrenceFragment.DateSelectionState.SelectEndDate);
            roamingRecurrenceFragment.updateViews();
            roamingPrePaidCalendar.showEndDateSelection(planModeType, true);
        }

        resetUsageAdjustment(planModeType);
        refreshPlanState();
    }

    /**
     * Marks both dates chosen, rebinds the limit fragment to the updated plan, and shows the clear
     * button for a clearable plan. It then zeroes the usage adjustment and completes the
     * Recurrence step, which may finish setup or reveal the already-used step.
     */
    @Override
    public final void onDatesSelected(PlanModeTypeEnum planModeType) {
        IPlanConfig planConfig = getPlanConfig(planModeType);

        if (planModeType == PlanModeTypeEnum.Mobile) {

            // Start and end dates are both selected
            mobileRecurrenceFragment.setSelectionState(RecurrenceFragment.DateSelectionState.BothSelected);
            mobileRecurrenceFragment.updateViews();

            mobileDataLimitFragment.bindPlan(planConfig);

            // A missing clear fragment is added after 500 ms and checked again when the task runs.
            // For a non-clearable mobile plan, an existing clear fragment still stays visible.
            if (FragmentUtils.isPlanClearable(planConfig)) {
                if (!mobileClearPlanFragment.isAdded()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!mobileClearPlanFragment.isAdded()) {
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
                                transaction.add(R.id.mobile_clear_container, mobileClearPlanFragment);
                                transaction.commit();
                            }
                        }
                    }, 500);
                } else {
                    FragmentUtils.setVisibility(View.VISIBLE, mobileClearPlanFragment);
                }
            } else {
                if (mobileClearPlanFragment.isAdded()) {
                    FragmentUtils.setVisibility(View.VISIBLE, mobileClearPlanFragment);
                }
            }
        } else {

            // Start and end dates are both selected
            roamingRecurrenceFragment.setSelectionState(RecurrenceFragment.DateSelectionState.BothSelected);
            roamingRecurrenceFragment.updateViews();

            roamingDataLimitFragment.bindPlan(planConfig);

            if (FragmentUtils.isPlanClearable(planConfig)) {
                if (!roamingClearPlanFragment.isAdded()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!roamingClearPlanFragment.isAdded()) {
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
                                transaction.add(R.id.roaming_clear_container, roamingClearPlanFragment);
                                transaction.commit();
                            }
                        }
                    }, 500);
                } else {
                    FragmentUtils.setVisibility(View.VISIBLE, roamingClearPlanFragment);
                }
            }
        }

        resetUsageAdjustment(planModeType);
        refreshPlanState();
        onStepCompleted(PlanSetupAction.Recurrence, planModeType);
    }

    /**
     * Marks the recurrence as entered by hand, zeroes the usage adjustment, and completes the step
     * for the plan's own mode type.
     */
    @Override
    public final void onManualStepCompleted(PlanSetupAction action, PlanModeTypeEnum planModeType) {

        if (planModeType == PlanModeTypeEnum.Mobile) {
            mobileRecurrenceFragment.manualEntry = true;
        } else {
            roamingRecurrenceFragment.manualEntry = true;
        }

        resetUsageAdjustment(planModeType);
        refreshPlanState();
        onStepCompleted(action, getPlanConfig(planModeType).getPlanModeType());
    }

    @Override
    public final void onPlanAction(OnBoardingAction buttonAction, PlanModeTypeEnum planModeType) {
        switch (buttonAction) {
            case LeaveGroup: {
                showDialogByType(DialogType.AbandonSharePlan);

                break;
            }
            case JoinSharedPlan: {
                // The preference records the switch, and the activity restarts in MobileSetup with
                // the change-to-shared flag, so the picker opens in its shared-plan state.
                syncUpdatePreference("plan_config_to_shared_plan", "true");

                Intent intent = new Intent(this, OnBoardingActivity.class);
                intent.putExtra("PLAN_STATE", SetupMode.MobileSetup);
                intent.putExtra("ACTIVITY_ARG_IS_CHANGE_TO_SHARED", true);
                startActivity(intent);
                finish();
                break;
            }
            case ClearPlan: {
                // Arm and fire the prompt for destroying the plan
                clearPlanTarget = getPlanConfig(planModeType);
                // The plan is cleared only when this dialog is accepted, using the target stored
                // just above.
                showDialogByType(DialogType.ClearPlanConfirmationDialog);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * With carriers known, the carrier picker opens; for a new shared mobile plan it is always
     * flagged as shared. Without carriers, a shared mobile plan goes straight to the already-used
     * step and any other plan gets the plan start dialog as a first plan.
     */
    @Override
    public final void onCarrierPlanRequested(PlanModeTypeEnum planModeType) {

        boolean isSharedPlan = planOption == PlanSetupType.CreateShared ? true : false;

        if (planModeType == PlanModeTypeEnum.Mobile && isSharedPlan) {
            if (!CollectionHelper.isNullOrEmpty(carriers)) {
                carrierPicker = CarrierPickerDialog.newInstance(carriers, planModeType, true);
                presentDialog(carrierPicker, false);
            } else {
                showAlreadyUsedStep(planModeType);
            }

        } else {
            if (!CollectionHelper.isNullOrEmpty(carriers)) {
                carrierPicker = CarrierPickerDialog.newInstance(carriers, planModeType, isSharedPlan);
                presentDialog(carrierPicker, false);
            } else {
                showPlanStartDialog(planModeType, true);
            }
        }
    }

    /**
     * Sets up the plan information for what the user chose and shows the set already used step
     */
    private void showAlreadyUsedStep(PlanModeTypeEnum planModeType) {

        // Marks the recurrence as entered by hand and applies the plan mode to the mobile
        // recurrence fragment, whichever mode is passed in.
        mobileRecurrenceFragment.manualEntry = true;

        mobileRecurrenceFragment.applyPlanMode(planModeType);
        mobileRecurrenceFragment.updateViews();

        // Clear the usage adjustment state
        if (mobileAlreadyUsedFragment != null && mobileAlreadyUsedFragment.isAdded()) {
            // Resets the adjustment to start at the current monthly interval with a zero amount
            // before removing the old already-used step.
            mobilePlan.setUsageLimitAdjustmentDate(IntervalDates.getIntervalStart(new Date(), IntervalTypeEnum.Monthly, 1, null, PeriodBoundary.StartBoundary));
            mobilePlan.setUsageLimitAdjustment(0L);
            getSupportFragmentManager().beginTransaction().remove(mobileAlreadyUsedFragment).commit();
            // Running the removal at once makes isAdded false before onStepCompleted checks it.
            getSupportFragmentManager().executePendingTransactions();
        }

        // With planOption CreateShared and a Mobile mode this leads to the shared-user step;
        // otherwise the plan is configured and saved.
        onStepCompleted(PlanSetupAction.AlreadyUsed, planModeType);
    }

    /**
     * Displays the plan start dialog, or the abandon shared plan dialog for an active shared plan in mobile setup
     * 
     * @param planModeType The mode of the plan being set up
     * @param isFirstPlan Passed on to the plan start dialog
     */
    private void showPlanStartDialog(PlanModeTypeEnum planModeType, boolean isFirstPlan) {
        // In mobile setup with shared plans active, the user must first confirm leaving the shared
        // plan instead of picking a start.
        if (setupMode == SetupMode.MobileSetup && syncGetIsSharedPlanActive()) {
            currentDialog = ConfirmDialog.newInstance(DialogType.AbandonSharePlan, planModeType);
        } else {
            currentDialog = PlanStartDialog.newInstance(planModeType, isFirstPlan);
        }

        presentDialog(currentDialog);
    }

    /* =====================================================================================================================================================================
     * Dialog delegate callbacks
     * ======================================================================================================================================================================
     */

    /**
     * Delegate to capture the event of completing a dialog entry. A positive press triggers this method
     * 
     * @param dialog The dialog that was displayed
     */
    @Override
    public final void onDialogPositive(ConfirmDialog dialog) {
        // dialogOpen stays true for the whole switch, so back presses made during the handling are
        // ignored.
        dialogOpen = true;
        super.onDialogPositive(dialog);
        lockNavigation();

        switch (dialog.getDialogType()) {
            case PingCarrierDialog: {
                Bundle extras = dialog.getArguments();
                PlanModeTypeEnum planType = (PlanModeTypeEnum) extras.getParcelable("plan_mode_type");
                boolean isSharedPlanPick = extras.getBoolean("shared_plan");

                // A shared pick from the carrier picker skips the plan start dialog and goes to
                // the already-used step.
                if (isSharedPlanPick) {
                    showAlreadyUsedStep(planType);

                } else {
                    showPlanStartDialog(planType, false);
                }

                break;
            }
            case SharedPlanWarningDialog:
                continueWithOption(pendingOption);
                break;
            case OnBoardingNoStartDateConfigured: {
                PlanModeTypeEnum planModeType = dialog.getPlanModeType();

                // For a new shared mobile plan, a missing start date continues the recurrence
                // step; any other plan is configured, saved, registered and finished.
                if (planModeType == PlanModeTypeEnum.Mobile && planOption == PlanSetupType.CreateShared) {
                    onStepCompleted(PlanSetupAction.Recurrence, mobilePlan.getPlanModeType());
                } else {

                    // This is a normal plan
                    getPlanConfig(planModeType).setIsConfigured(true);
                    saveConfig(getPlanConfig(planModeType));

                    SharedPlanUtils.registerSharedPlan(OnBoardingActivity.this, getSharedPlanConfig(), getPlanConfig(planModeType));
                    completeSetup(false);
                }

                break;
            }
            case SharedPlanOptInToJoinDialog:
                // Opting in turns reporting on before the held shared option is applied.
                syncSetReportingEnabled(true);
                pickMobilePlanFragment.applyOption(((OptInDialog) dialog).sharedPlanType);
                break;
            case SharedPlanRemovePlanIfPickingMobileDialog: {
                // Both leave paths set leavingShared, so a successful leave response re-applies
                // the selected option or recreates the activity.
                leavingShared = true;
                asyncSendGroupLeaveRequest(this.getGuid());
                break;
            }
            case OnBoardingRoamingWarningDialog:
                selectPlanOption(pendingOption);
                break;
            case AbandonSharePlan: {
                leavingShared = true;
                asyncSendGroupLeaveRequest(null);
                break;
            }
            case ClearPlanConfirmationDialog:
                syncUpdatePreference("plan_config_to_shared_plan", "false");
                // The plan to reset is chosen by whether the target is roaming, then announced as
                // changed and the activity recreated to show the cleared state.
                PlanConfig planConfig = (PlanConfig) (clearPlanTarget.getIsRoaming() ? roamingPlan : mobilePlan);
                syncResetPlan(planConfig);
                notifyPlanChanged(planConfig, false);
                super.recreate();
                break;
            default:
                break;
        }

        dialogOpen = false;
    }

    /**
     * Delegate to capture the event of canceling a dialog entry. A negative press triggers this method
     * 
     * @param dialog The dialog that was displayed
     */
    @Override
    public final void onDialogNegative(ConfirmDialog dialog) {
        // Only the missing-start-date dialog has a negative action: it fills in a fixed start date
        // and redraws the affected recurrence and monthly calendar views. The plan mode is read
        // from currentDialog's arguments rather than from the dialog passed in.
        super.onDialogNegative(dialog);

        switch (dialog.getDialogType()) {
            case OnBoardingNoStartDateConfigured:

                // Default the start date to July 1, 2014
                PlanModeTypeEnum planModeType = (PlanModeTypeEnum) currentDialog.getArguments().getParcelable("ARG_PLAN_CONFIG");
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.MONTH, 6);
                calendar.set(Calendar.YEAR, 2014);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                // Truncating to the start of the day removes the current time of day from the
                // fixed date.
                IntervalDates.truncateToDay(calendar);

                getPlanConfig(planModeType).setStartDate(calendar.getTime());

                if (planModeType == PlanModeTypeEnum.Mobile) {
                    if (mobileRecurrenceFragment != null && mobileRecurrenceFragment.isAdded()) {
                        mobileRecurrenceFragment.updateViews();
                    }

                    if (mobileMonthlyCalendar != null && mobileMonthlyCalendar.isAdded()) {
                        mobileMonthlyCalendar.setStartDate(mobilePlan.getStartDate());
                    }
                } else {
                    if (roamingRecurrenceFragment != null && roamingRecurrenceFragment.isAdded()) {
                        roamingRecurrenceFragment.updateViews();
                    }

                    if (roamingMonthlyCalendar != null && roamingMonthlyCalendar.isAdded()) {
                        roamingMonthlyCalendar.setStartDate(roamingPlan.getStartDate());
                    }
                }

                break;
            default:
                break;
        }
    }

    @Override
    public final void onDontShowAgainChanged(boolean dontShowChecked) {
        // commit writes the preference synchronously.
        prefsEditor.putBoolean(PreferenceKeys.DONT_SHOW_AGAIN, dontShowChecked).commit();
    }

    @Override
    public final void onPlanModeShown(PlanModeTypeEnum planModeType) {
        // The intro prompt is hidden once the roaming mode is shown.
        if (planModeType == PlanModeTypeEnum.Roaming) {
            FragmentUtils.hidePrompt(introFragment.getPrompt());
        }
    }

    private void resetUsageAdjustment(PlanModeTypeEnum planModeType) {
        IPlanConfig planConfig = getPlanConfig(planModeType);
        // Only the adjustment amount is zeroed; the adjustment date is left as it is.
        planConfig.setUsageLimitAdjustment(0L);
    }

    /**
     * Gets the mobile tool tip view
     */
    @Override
    public final View getTooltipView() {
        // onResume dismisses tooltips before the plans have loaded and the limit step exists.
        if (mobileDataLimitFragment == null) {
            return null;
        }
        return mobileDataLimitFragment.getTooltipView();
    }

    /**
     * Unhides the menu item
     */
    private void updateMenuItem() {
        // Reveals and enables the action menu item once both the menu and the item exist;
        // otherwise nothing changes and a later call retries.
        MenuItem mi = actionMenuItem;
        boolean b = menuCreated;

        if (b && mi != null) {

            mi.setEnabled(true);

            // The 3000 ms fade runs only the first time the item is revealed.
            if (!actionIconAnimated) {
                // Fade in the menu item
                AlphaAnimation alpha = new AlphaAnimation(0.0F, 1.0F);
                alpha.setDuration(3000);

                mi.getActionView().setAnimation(alpha);
                actionIconAnimated = true;
            }

            mi.setVisible(true);
        }
    }

    private void showPingCarrierToast(boolean manualTrigger) {

        final LinearLayout toast = pingToastFragment.getToastLayout();

        // Nothing happens without carriers, or while the toast is already displayed.
        if (!CollectionHelper.isNullOrEmpty(carriers) && toastState != ToastState.Displayed) {
            final int toastHeight = resources.getDimensionPixelSize(R.dimen.ping_carrier_toast_height);

            // Automatic display works only from Virgin; a manual request also works from Hidden.
            if (manualTrigger || toastState == ToastState.Virgin) {

                // Set up slide down animation
                toast.setY(-toastHeight);
                // The toast starts one toast height above its position and slides down over 500
                // ms.
                toast.setVisibility(View.VISIBLE);
                toast.animate().translationY(0).setDuration(500);
                toastState = ToastState.Displayed;

                // The hide task is created once and reused, so hideToast can cancel it by
                // reference.
                if (hideToastRunnable == null) {
                    hideToastRunnable = new Runnable() {
                        @Override
                        public final void run() {
                            toast.animate().translationY(-toastHeight).setDuration(500);
                            toastState = ToastState.Hidden;
                        }
                    };
                }

                // The toast slides back up 5000 ms after it appears, unless hideToast cancels the
                // task first.
                toastHandler.postDelayed(hideToastRunnable, 5000);

                // Inject the text
                TextView toastView = (TextView) toast.findViewById(R.id.text);
                View startRule = toast.findViewById(R.id.image);

                // The image is shown only when the toast appears automatically.
                if (manualTrigger) {
                    startRule.setVisibility(View.GONE);
                } else {
                    startRule.setVisibility(View.VISIBLE);
                }

                // Make the link clickable
                if (pingCarrierToastHelper == null) {
                    // The helper takes the carrier name and link from the carrier list the first
                    // time; later shows reuse it even if carriers change.
                    pingCarrierToastHelper = new PingCarrierToastHelper(this, PingCarrierToastHelper.getCarrierName(carriers), PingCarrierToastHelper.getCarrierLink(carriers));
                }
                CharSequence stylizedText = pingCarrierToastHelper.getMessage();

                toastView.setText(stylizedText);
                toastView.setMovementMethod(LinkMovementMethod.getInstance());
                // Each display of the toast sends a check-in with the prompt-appears reason.
                syncSendCheckInWithReason(CheckInReasonEnum.PingCarrierPromptAppears);
            }
        }
    }

    private void hideToast() {
        // Acts only after the toast has been shown once, since the hide task exists only from
        // then. It cancels the pending slide-up, marks the state Hidden and removes the layout
        // from view.
        if (toastHandler != null && hideToastRunnable != null) {
            toastHandler.removeCallbacks(hideToastRunnable);
            toastState = ToastState.Hidden;

            pingToastFragment.getToastLayout().setVisibility(View.GONE);
        }
    }
}
