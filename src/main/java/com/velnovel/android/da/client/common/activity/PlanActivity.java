/*
 * Runs the My Plans screen. It loads one mobile and one roaming plan config, requests their data
 * usage for the current period, and serves both to MyPlansFragment through the PlanConfigHolder
 * methods. On the first engine connection it adds the fragment, and on later connections it forces
 * a reload. getAllPlans fills the two plan fields, and fetchUsage2 sends usage requests whose
 * guids map to their plan in pendingRequests; responses arriving through onFetchedTotalUsage or
 * handleSharedPlanSuccess both end in onUsageReceived. refreshDrawer turns the series totals into
 * the used amounts and the shared device count that the fragment reads. Dialog results drive plan
 * clearing, leaving the group and starting plan setup.
 */
package com.velnovel.android.da.client.common.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.ListPopupWindow;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.data.OnBoardingSeries;
import com.velnovel.android.da.client.common.data.Screen;
import com.velnovel.android.da.client.common.dialog.BaseDialogFragment;
import com.velnovel.android.da.client.common.dialog.DialogType;
import com.velnovel.android.da.client.common.dialog.SharedPlanWarningDialog;
import com.velnovel.android.da.client.common.dialog.SimpleDialog;
import com.velnovel.android.da.client.common.fragments.MyPlansFragment;
import com.velnovel.android.da.client.common.interfaces.IUsageSeries;
import com.velnovel.android.da.client.common.interfaces.PlanConfigHolder;
import com.velnovel.android.da.client.common.utils.PageTracker;
import com.velnovel.android.da.common.sdk.entities.AlertRule;
import com.velnovel.android.da.common.sdk.entities.AutomationTaskEnum;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.da.common.sdk.entities.SharedPlanPinRequestTypeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.da.common.sdk.entities.SharedPlanResponse;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.da.common.sdk.entities.UsageResponse;
import com.velnovel.android.da.common.sdk.entities.UsageResponseTypeEnum;
import com.velnovel.android.da.common.sdk.entities.ZeroRatedAppRule;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.PeriodBoundary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * refreshDrawer dereferences mobilePlan, and roamingPlan for a roaming series, with no null check,
 * so getAllPlans must have filled both before it runs; arePlansLoaded reports whether that has
 * happened.
 */
public class PlanActivity extends DrawerActivity implements PlanConfigHolder
{

    public PlanActivity()
    {
        super(R.string.Title_MyPlans, true, true, R.layout.phone_layout_empty, true);
    }

    /**
     * Fetches the shared-plan config for the Mobile mode. If it is marked configured while no
     * shared plan is active, its flag is cleared and saved. While sharing is active, the config is
     * returned unchanged. For example, configured=true with sharing off comes back as
     * configured=false, and the same config with sharing on comes back as configured=true.
     */
    private SharedPlanPlanConfig getRecommendedFilter()
    {
        SharedPlanPlanConfig recommendedFilter = syncFetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum.Mobile);
        if (recommendedFilter.getIsConfigured() && !syncGetIsSharedPlanActive())
        {
            // Reset the Plan Config
            recommendedFilter.setIsConfigured(false);
            // The reset is written back through syncUpdateSharedPlanConfig, not only set on the
            // returned object.
            syncUpdateSharedPlanConfig(recommendedFilter);
        }

        return recommendedFilter;
    }

    /**
     * Has the roaming warning dialog been answered yet?
     */
    private boolean roamingWarningShown = false;
    /**
     * Did the user accept the roaming warning dialog?
     */
    private boolean roamingWarningDismissed = false;
    /**
     * When true, the drawer is disabled and the navigation icon closes the plan menu.
     */
    private boolean planListMode;
    /**
     * Null until the first getAllPlans call. When a shared plan is active, this holds the shared
     * config from getRecommendedFilter instead of the stored Mobile plan.
     */
    private IPlanConfig mobilePlan;
    private IPlanConfig roamingPlan;
    /**
     * Used totals computed in refreshDrawer as plan adjustment plus series usage. They stay 0
     * until the first refresh, and getUsedAmount returns them.
     */
    private long mobileAdjustment;
    private long roamingAdjustment;
    private int sharedDeviceCount;

    /**
     * Created once in onConnectedToEngine, so it is null before the first engine connection;
     * several callers check for that.
     */
    private MyPlansFragment planListFragment = null;
    /**
     * Set by updateDisplay(true): the next load fetches the cached plans again.
     */
    private boolean forceReload;
    /**
     * Guards the one-time fragment creation and marks each later connection as a return to the
     * screen, which triggers a reload.
     */
    private boolean planListAdded;
    /**
     * Read from preferences with a default of true, so it is true until the first fragment
     * creation writes false.
     */
    private boolean firstTimeAutoOpen;
    /**
     * Set from the launching intent and reset to false once the fragment has been created with it.
     */
    private boolean openNewPlanRequested;
    private IPlanConfig pendingClearPlan;
    /**
     * Holds the stored Mobile plan from the last fetch, even when mobilePlan holds the shared
     * config instead.
     */
    private IPlanConfig mobilePlanFetched;
    private boolean abandonSharePending;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null)
        {
            // The extra is removed once read, so later getIntent calls on this activity no longer
            // carry the request.
            openNewPlanRequested = intent.getBooleanExtra("intent.new.plan", false);
            intent.removeExtra("intent.new.plan");
        }

        firstTimeAutoOpen = prefs.getBoolean("first_time_auto_open_fab", true);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    public void onBackPressed()
    {
        // menuOpen is read straight from the fragment, so Back closes the menu first and leaves
        // the screen only on a second press.
        if (planListFragment != null && planListFragment.menuOpen)
        {
            // Close the Plan fab menu instead of leaving the screen
            planListFragment.closeMenu();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected final void onNavigationIconClick(boolean wasDisplayingChildActivity)
    {
        // planListMode is true while setPlanMenuOpen reports the menu open, and in that state the
        // drawer indicator is off.
        if (planListMode && planListFragment != null)
        {
            // Close the Plan fab menu if open.
            planListFragment.closeMenu();
        }
        else
        {
            super.onNavigationIconClick(wasDisplayingChildActivity);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Paired with trackPageEnd in onPause for the same Screen value.
        PageTracker.trackPageStart(this, Screen.ViewPlans);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        PageTracker.trackPageEnd(this, Screen.ViewPlans);
    }

    @Override
    protected final void onConnectedToEngine()
    {
        // The drawer follows the plan-menu state again after each reconnection.
        setHasDrawer(!planListMode);

        // Back on the screen (from plan setup, for one): the plans are fetched again.
        if (planListAdded)
        {
            updateDisplay(true);
        }

        super.onConnectedToEngine();

        if (!planListAdded)
        {
            // The fab opens automatically when this is the first run or the intent asked for a new
            // plan. For example, a first run without the extra gives true, and a later run without
            // it gives false.
            planListFragment = MyPlansFragment
                    .newInstance((firstTimeAutoOpen || openNewPlanRequested), planRecommendationIsAvailable(), this);

            openNewPlanRequested = false;

            if (firstTimeAutoOpen)
            {
                // Written before the fragment is shown, so only the first creation is driven by
                // the preference.
                prefsEditor.putBoolean("first_time_auto_open_fab", false).commit();
            }

            // put the plan list fragment into the content frame
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, planListFragment).commit();

            // Set after the fragment is committed, so a later connection skips creation and
            // reloads instead.
            planListAdded = true;
        }
    }

    @Override
    protected final void refreshDrawer()
    {
        super.refreshDrawer();

        // Each series sets the used amount for its mode; a later series of the same mode replaces
        // the value rather than adding to it.
        for (IUsageSeries series : getSeries())
        {
            switch (series.getPlanModeType())
            {
                case Mobile:
                    // For example, a plan adjustment of 100 and a series total of 400 under the
                    // current filter give 500, which getUsedAmount(Mobile) then returns.
                    mobileAdjustment = mobilePlan.getPlanAdjustmentValueAtTime(null) + series.getTotalUsage(filter);
                    break;
                case Roaming:
                    roamingAdjustment = roamingPlan.getPlanAdjustmentValueAtTime(null) + series.getTotalUsage(filter);
                    break;
                default:
                    // Series of other modes are only logged, and both used amounts keep their
                    // previous values.
                    Logger.format("Unexpected plan mode type in list [%s]", series.getPlanModeType().name());
            }
        }

        if (mobilePlan.getIsShared())
        {
            // Stays 0 for non-shared plans. getSharedDeviceCount returns this value.
            sharedDeviceCount = syncFetchAllSharedPlanDevices().size();
        }
        else
        {
            sharedDeviceCount = 0;
        }
        updateDisplay(false);

        // The isAdded check avoids refreshing a fragment that is not attached yet.
        if (this.planListFragment != null && this.planListFragment.isAdded())
        {
            this.planListFragment.refreshPlans();
        }
        // The usage has arrived: loading ends, so a later reloadData loads again.
        setLoading(false);

        // Only a configured shared mobile plan leads to the roaming warning or the group sync.
        if (mobilePlan.getIsShared() && mobilePlan.getIsConfigured())
        {
            if (isRoamingWarningPending())
            {
                // Once the warning has been answered either way, roamingWarningShown stops it from
                // being shown again.
                if (!roamingWarningShown && this.planListFragment != null)
                {
                    showSingleDialogByType(DialogType.MyPlansRoamingWarningDialog);
                }
            }
            else
            {
                // Group sync
                asyncSendGenericSyncRequest();
            }
        }
    }

    @Override
    protected final List<IPlanConfig> getAllPlans()
    {
        // Both plans are cached, and the engine is queried again only when a field is still null
        // or forceReload is set. get(0) requires at least one stored plan of each mode.
        List<IPlanConfig> list = new ArrayList<IPlanConfig>();

        if (mobilePlan == null || forceReload)
        {
            boolean sharedActive = syncGetIsSharedPlanActive();

            // The stored Mobile plan is fetched even when the shared config is used, so
            // mobilePlanFetched is refreshed on every reload.
            mobilePlanFetched = syncFetchPlanByType(PlanModeTypeEnum.Mobile).get(0);
            if (sharedActive)
            {
                mobilePlan = getRecommendedFilter();
            }
            else
            {
                mobilePlan = mobilePlanFetched;
            }
        }

        if (roamingPlan == null || forceReload)
        {
            roamingPlan = syncFetchPlanByType(PlanModeTypeEnum.Roaming).get(0);
        }
        // Cleared here, so only the load right after updateDisplay(true) fetches again.
        forceReload = false;

        // Mobile first, then roaming
        list.add(mobilePlan);
        list.add(roamingPlan);

        return list;
    }

    /**
     * Request the most recent usage summary from the engine for the specified plan config.
     * 
     * @param planConfig
     *            a {@link com.velnovel.android.da.common.sdk.interfaces.IPlanConfig} object.
     */
    @Override
    protected final void fetchUsage2(IPlanConfig planConfig)
    {
        // The usage window is the plan period that contains loadedAt. Each request guid is stored
        // with its config in pendingRequests so that the response can be matched to a series.
        boolean isShared = planConfig.getIsShared();

        // Both boundaries are clamped from the same loadedAt, so each plan's request covers its
        // own current period.
        Date startDate = planConfig.clampToPeriodBoundary(loadedAt, PeriodBoundary.StartBoundary);
        Date endDate = planConfig.clampToPeriodBoundary(loadedAt, PeriodBoundary.EndBoundary);

        if (isShared)
        {
            List<SharedPlanDevice> sharedPlanDevices = syncFetchAllSharedPlanDevices();
            // With exactly one device, the stored plan of this mode is queried as a plain plan.
            // With two or more, each device gets its own request. With zero, the loop sends
            // nothing and adds nothing to pendingRequests.
            if (sharedPlanDevices.size() == 1)
            {
                // If we have only one device on the shared plan, treat it like a regular plan
                IPlanConfig mobilePlan = syncFetchPlanByType(planConfig.getPlanModeType()).get(0);

                String guid = asyncFetchTotalUsage(startDate.getTime(), endDate.getTime(), Arrays
                        .asList((PlanConfig) mobilePlan), UsageCategoryEnum.Data, UsageFilterEnum.NonZeroRatedOnly);
                // The key maps to the stored plan, not the shared planConfig, so this usage lands
                // in the stored plan's series.
                pendingRequests.put(guid, (PlanConfig) mobilePlan);
            }
            else
            {
                // Shared plan config and more than one device on the plan
                for (SharedPlanDevice sharedPlanDevice : sharedPlanDevices)
                {
                    Logger.format("Fetching usage for [%d] [%s]", sharedPlanDevice.getId(), sharedPlanDevice
                            .getServerDeviceId());
                    String guid = asyncFetchUsageForSharedPlanDevice(sharedPlanDevice, startDate.getTime(), endDate
                            .getTime());
                    // Every device request maps to the same planConfig, so each device's response
                    // is routed to that config's series.
                    pendingRequests.put(guid, planConfig);
                }
            }
        }
        else
        {
            // A regular plan config
            String guid = asyncFetchTotalUsage(startDate.getTime(), endDate.getTime(), Arrays
                    .asList((PlanConfig) planConfig), UsageCategoryEnum.Data, UsageFilterEnum.NonZeroRatedOnly);
            pendingRequests.put(guid, (PlanConfig) planConfig);
        }
    }

    @Override
    protected final void onUsageReceived(IPlanConfig request, UsageResponse response)
    {
        String guid = response.getGuid();
        // The series is looked up by plan and by the response's usage category, and the total is
        // added under the current filter.
        OnBoardingSeries series = (OnBoardingSeries) getOrCreateSeries(request, response.getUsageCategory());
        series.addUsage(filter, response.getTotalUsage());

        // The guid leaves pendingRequests before onRequestsCompleted runs, so a repeated response
        // with the same guid is dropped by the containsKey checks.
        pendingRequests.remove(guid);
        onRequestsCompleted();
    }

    @Override
    public void onFetchedTotalUsage(UsageResponse tur)
    {
        String guid = tur.getGuid();
        // Responses whose guid is no longer pending are logged and ignored.
        if (!pendingRequests.containsKey(guid))
        {
            Logger.format("Request [%s] no longer required", guid);
            return;
        }

        onUsageReceived(pendingRequests.get(tur.getGuid()), tur);
    }

    @Override
    protected final IUsageSeries createSeries(IPlanConfig planConfig)
    {
        // Each new series is tied to loadedAt, the same time fetchUsage2 uses to pick the period.
        return new OnBoardingSeries(planConfig, this.loadedAt);
    }

    @Override
    public final void removeDialogListener(BaseDialogFragment dialog)
    {
        // This is the cancel path. For the roaming warning it marks the dialog as shown but not
        // accepted, so isRoamingWarningPending stays true while roaming, and refreshDrawer neither
        // shows the warning again nor sends a group sync.
        switch (dialog.getDialogType())
        {
            case MyPlansRoamingWarningDialog:
                roamingWarningShown = true;
                roamingWarningDismissed = false;
                if (planListFragment != null)
                {
                    planListFragment.handlePendingAction(false);
                }
                break;
            default:
                super.removeDialogListener(dialog);
                break;
        }

        // Every dialog type is dismissed here, including types passed on to the base class.
        dialog.dismiss();
    }

    @Override
    public final void notifyDialogDismissed(BaseDialogFragment dialog)
    {
        // This is the accept path, where each dialog type triggers its confirmed action.
        switch (dialog.getDialogType())
        {
            case MyPlansRoamingWarningDialog:
                roamingWarningShown = true;
                // Accepting the warning makes isRoamingWarningPending return false from now on, so
                // refreshDrawer takes the group sync branch. A sync is also sent right away.
                roamingWarningDismissed = true;
                // Let MyPlansFragment handle pending action
                if (planListFragment != null)
                {
                    planListFragment.handlePendingAction(true);
                }
                asyncSendGenericSyncRequest();
                break;
            case AbandonSharePlan:
                abandonSharePending = true;
                // Only the leave request is sent here. Its success, handled in
                // handleSharedPlanSuccess, resets the mobile config and reloads.
                asyncSendGroupLeaveRequest(null);
                break;
            case ClearPlanConfirmationDialog:
                // pendingClearPlan is set only by confirmRemovePlan for non-shared plans. It is
                // cleared after the reset, so a repeated confirmation does nothing.
                if (pendingClearPlan != null)
                {
                    syncResetPlan((PlanConfig) pendingClearPlan);
                    updatePlanConfig(pendingClearPlan);
                    updateDisplay(true);
                    pendingClearPlan = null;
                }

                break;
            case SharedPlanWarningDialog:
                // This dialog comes from confirmAddPlan when rules exist, so plan setup starts only
                // after the warning is confirmed.
                planListFragment.startPlanSetup();
                break;
            default:
                super.notifyDialogDismissed(dialog);
                break;
        }
    }

    /**
     * With reload, the plans are fetched again and their usage reloaded. Without, the views keep
     * what is loaded; the callers refresh the plan list themselves.
     */
    private void updateDisplay(boolean reload)
    {
        if (reload)
        {
            forceReload = true;
            reloadData();
        }
    }

    /**
     * Puts the given config in place of the loaded plan of the same mode.
     */
    private void updatePlanConfig(IPlanConfig planConfig)
    {
        // Other modes are ignored and leave both fields unchanged.
        switch (planConfig.getPlanModeType())
        {
            case Mobile:
                mobilePlan = planConfig;
                break;
            case Roaming:
                roamingPlan = planConfig;
                break;
            default:
                break;
        }
    }

    @Override
    public final IPlanConfig getPlanConfigForMode(PlanModeTypeEnum planMode)
    {
        // Returns null for any mode other than Mobile or Roaming, and also before the plans are
        // loaded.
        IPlanConfig planConfig;
        switch (planMode)
        {
            case Mobile:
                planConfig = mobilePlan;
                break;
            case Roaming:
                planConfig = roamingPlan;
                break;
            default:
                Logger.error("PlanActivity", "Unexpected PlanConfig requested");
                planConfig = null;
                break;
        }
        return planConfig;
    }

    @Override
    public final long getUsedAmount(PlanModeTypeEnum planMode)
    {
        // Despite its name, planLimit holds the used total from refreshDrawer. Any other mode
        // gives 0.
        long planLimit;
        switch (planMode)
        {
            case Mobile:
                planLimit = mobileAdjustment;
                break;
            case Roaming:
                planLimit = roamingAdjustment;
                break;
            default:
                planLimit = 0;
                break;
        }
        return planLimit;
    }

    @Override
    public final int getSharedDeviceCount()
    {
        return sharedDeviceCount;
    }

    @Override
    public final boolean arePlansLoaded()
    {
        // Both configs must be non-null; a load that set only one still reports false.
        return this.mobilePlan != null && this.roamingPlan != null;
    }

    @Override
    public final void requestNewPin(boolean amGroupOwner)
    {
        // Only the group owner can send a PIN reset, and its success reloads the display. Other
        // members only get a dialog telling them to ask the admin.
        if (amGroupOwner)
        {
            asyncSendGroupPinUpdateRequest(getGuid(), SharedPlanPinRequestTypeEnum.reset);
        }
        else
        {
            showDialogInstance(SimpleDialog.newInstance(getResources().getString(
                    R.string.OnBoarding_Shared_NotifyAdminForNewPin_Description)));
        }
    }

    @Override
    public final void setPlanMenuOpen(boolean flag)
    {
        // While the menu is open, the drawer and its indicator are disabled, so the navigation
        // icon and the home item fall to the plan-menu handling.
        planListMode = flag;
        setHasDrawer(!planListMode);
        // Toggle Drawer state and Drawer icons
        ActionBarDrawerToggle drawerToggle = this.drawerToggle;
        boolean enable = !planListMode;
        drawerToggle.setDrawerIndicatorEnabled(enable);
    }

    @Override
    public final void confirmRemovePlan(IPlanConfig planConfig)
    {
        // A shared plan is removed by leaving the group. Any other plan is kept in
        // pendingClearPlan until the clear dialog is confirmed.
        if (planConfig.getIsShared())
        {
            showDialogByType(DialogType.AbandonSharePlan);
        }
        else
        {
            pendingClearPlan = planConfig;
            showDialogByType(DialogType.ClearPlanConfirmationDialog);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home goes to the base class only while the drawer is enabled. Every other item, and Home
        // in plan-list mode, returns false without reaching the base class.
        boolean consumed;
        switch (item.getItemId())
        {
            case android.R.id.home:
                if (!planListMode)
                {
                    consumed = super.onOptionsItemSelected(item);
                    break;
                }
                // falls through while the drawer is disabled
            default:
                consumed = false;
                break;
        }
        return consumed;
    }

    @Override
    public final void confirmAddPlan(PlanConfig planConfig)
    {
        // Check for zero-rated app rules
        List<ZeroRatedAppRule> zeroRatedRules = syncFetchZeroRatedAppRulesForPlanConfig(planConfig);
        // A null or empty list means the plan has no zero-rated app rules.
        boolean hasRules = zeroRatedRules != null && zeroRatedRules.size() != 0;

        // check for alert rules
        boolean alertFlag = false;
        List<AlertRule> alertRules = syncFetchAlertRulesForPlan(planConfig);

        if (alertRules != null && alertRules.size() != 0)
        {
            for (AlertRule alertRule : alertRules)
            {
                // Only an enabled rule with a daily interval counts. For example, a disabled daily
                // rule plus an enabled weekly rule leave alertFlag false.
                if (alertRule.getEnabled() && alertRule.getIntervalType() == IntervalTypeEnum.Daily)
                {
                    alertFlag = true;
                    break;
                }
            }
        }

        // Setup starts directly only when neither kind of rule is found; otherwise the warning
        // dialog receives both flags.
        boolean isNull = !hasRules && !alertFlag;
        if (isNull)
        {
            // no rules - plan setup
            planListFragment.startPlanSetup();
        }
        else
        {
            // Show a warning dialog
            enqueueDialog(SharedPlanWarningDialog.newInstance(hasRules, alertFlag), false);
        }
    }

    @Override
    public final boolean isRoamingWarningPending()
    {
        // Once the warning is accepted, this returns false for the rest of this activity instance,
        // whatever the roaming state.
        return !roamingWarningDismissed && syncIsPhoneInRoamingOnly();
    }

    @Override
    public final void showRoamingWarning()
    {
        showSingleDialogByType(DialogType.MyPlansRoamingWarningDialog);
    }

    @Override
    public final void markChangeToSharedPlan()
    {
        // The preference value is stored as the string "true", not as a boolean.
        syncUpdatePreference("plan_config_to_shared_plan", "true");
    }

    @Override
    protected final void handleSharedPlanFailure(SharedPlanResponse response)
    {
        new StringBuilder("Request failed... Type: ").append(response.getRequestType().name());
        super.handleSharedPlanFailure(response);
    }

    @Override
    public final void handleSharedPlanSuccess(SharedPlanResponse response)
    {
        new StringBuilder("Request success! Type: ").append(response.getRequestType().name());
        // The base class handles the response first, then the request type decides the reload.
        super.handleSharedPlanSuccess(response);

        switch (response.getRequestType())
        {
            case SendGroupSyncRequest:
                updateDisplay(true);
                break;
            case FetchUsageForSharedPlanDevice:
                // Per-device usage is wrapped in a UsageResponse with the Data category, so it
                // follows the same onUsageReceived path as plain total-usage replies.
                String guid = response.getGuid();
                if (!pendingRequests.containsKey(guid))
                {
                    Logger.format("Request [%s] no longer required", guid);
                    // A response that is no longer pending ends the method without touching any
                    // series.
                    return;
                }

                IPlanConfig config = pendingRequests.get(guid);

                UsageResponse ur = new UsageResponse();
                ur.setGuid(guid);
                ur.setContentType(UsageResponseTypeEnum.TotalUsage);
                ur.setTotalUsage(response.getUsage());
                ur.setDevice(response.getSharedPlanDevice());
                ur.setUsageCategory(UsageCategoryEnum.Data);

                onUsageReceived(config, ur);
                break;
            case SendGroupPinUpdateRequest:
                // update UI here
                updateDisplay(true);
                break;
            case SendGroupLeaveRequest:
                // After leaving the group, getRecommendedFilter clears the configured flag if
                // sharing is no longer active, and that config takes the mobile slot until the
                // reload.
                updatePlanConfig(getRecommendedFilter());
                updateDisplay(true);
                break;
            default:
                Logger.format("Unexpected response type [%s]", response.getRequestType().name());
        }
    }

    @Override
    public void onAutomationHelper(AutomationTaskEnum ate) throws RemoteException
    {
        // Runs the base-class handling first, then acts only on ClickPlanOfType.
        super.onAutomationHelper(ate);

        switch (ate)
        {
            case ClickPlanOfType:
                // Acts only while the fragment is attached, the plan menu is open and an argument
                // is given.
                if (this.planListFragment != null && this.planListFragment.isAdded() && planListMode
                    && ate.getDebugStringArgument() != null)
                {
                    MyPlansFragment fragment = planListFragment;
                    String debugStringArgument = ate.getDebugStringArgument();

                    // Find the first plan entry matching the argument
                    int position = -1;
                    for (int i = 0; i < fragment.menuItems.size(); i++)
                    {
                        // The match is a substring match on the label. For example, the argument
                        // "Roam" matches a label "Roaming plan", and only the first match is used.
                        if (fragment.menuItems.get(i).label.contains(debugStringArgument))
                        {
                            position = i;
                            break;
                        }
                    }

                    // A position of -1, meaning nothing matched, leaves the popup untouched.
                    if (position >= 0)
                    {
                        // Simulate a click on the entry in the plan popup
                        ListPopupWindow popup = fragment.popupMenu;
                        // Child views are indexed from the first visible row. For example,
                        // position 5 with first visible 3 gives child 2. Only a showing popup
                        // with an item-click listener reacts.
                        popup.performItemClick(position);
                    }
                }
                break;

            // Every other automation task gets no extra handling here.
            default:
                String.format("Not interested in AutomationTask %s", ate.name());
                break;
        }
    }
}
