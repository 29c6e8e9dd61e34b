/*
 * Runs the plan matcher screen: a list of recommended plans in the content frame and a filter
 * panel in a right-side drawer, both served by this activity through the callback interfaces it
 * implements. The fragments call the getters here, which fetch plans, regions, carrier names, the
 * filter and the plan configs through the base class's sync calls on first use. Each getter caches
 * its result in a field until a filter change, a cost change, a pause or a new plan order clears
 * it. Once the engine connection is ready the activity puts up the plan list, and once that list
 * calls initFilterDrawer the filter menu button and drawer become usable. Server replies reach
 * onPlanMatcherResponse, which hides the spinner and rebuilds the list, or sends one-time savings
 * check-ins before refreshing the plans.
 */
package com.velnovel.android.da.client.common.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import com.google.gson.Gson;
import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.application.ScreenType;
import com.velnovel.android.da.client.common.fragments.AvailablePlansFragment;
import com.velnovel.android.da.client.common.fragments.PlanMatcherFilterFragment;
import com.velnovel.android.da.client.common.interfaces.AvailablePlanDataCallbacks;
import com.velnovel.android.da.client.common.interfaces.RecommendedPlanCallbacks;
import com.velnovel.android.da.client.common.interfaces.SliderCallbacks;
import com.velnovel.android.da.common.sdk.entities.AvailablePlan;
import com.velnovel.android.da.common.sdk.entities.AvailableRegion;
import com.velnovel.android.da.common.sdk.entities.CheckInReasonEnum;
import com.velnovel.android.da.common.sdk.entities.LeanplumEventsEnum;
import com.velnovel.android.da.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.da.common.sdk.entities.PlanMatcherResponse;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.RecommendedPlanFilter;
import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringUtils;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * The fields below hold the state shared by the fragments. Most getters fill their field on the
 * first call and return the cached value until a method here sets it back to null.
 */
public class PlanMatcherActivity extends DrawerActivity implements RecommendedPlanCallbacks,
        SliderCallbacks, AvailablePlanDataCallbacks {

    /**
     * The layout holding the right-hand filter drawer. The drawer is opened from the menu button
     * and closed by back and by closeFilterDrawer.
     */
    private DrawerLayout drawerLayout2;
    public ViewGroup     rightDrawerView;

    /**
     * The current list fragment. It is replaced or set to null whenever the list is rebuilt, so
     * callers below test both null and isAdded before using it.
     */
    private AvailablePlansFragment planListFragment;

    // cache current monthly plan cost and line count
    private float                  monthlyPlanCost;
    private int                    lineCount;
    // null until drawer is set up
    private PlanMatcherFilterFragment filterFragment;
    private MenuItem               filterMenuItem;
    /**
     * Pending line count from the filter panel. getRecommendedFilter seeds it from the saved
     * filter, setPendingMaxLines overwrites it, and applyFilter copies it into the filter.
     */
    private int                    maxLines;
    // Cached list of distinct carrier names
    private List<String>           carrierNames;

    /**
     * Loaded once from the stored JSON preference. applyFilter changes this same object before
     * saving it.
     */
    private RecommendedPlanFilter  recommendedPlanFilter;

    // cache for available plan data
    private List<AvailablePlan>    availablePlans;
    private List<AvailableRegion>  availableRegions;
    /**
     * Null means not fetched yet. getPlanCount fills it, and setting it back to null forces a
     * fresh count.
     */
    private Integer                availablePlanCount;

    // Whether the initial plan list fragment has been handled
    private boolean                initialFragmentShown;
    /**
     * Starts true so the first updateLastSeenPlanOrder call records the order. Each new plan order
     * sets it back to true.
     */
    private boolean                shouldUpdateLastSeen = true;

    // cache planConfigs
    private IPlanConfig            roamingPlanConfig;
    private IPlanConfig            mobilePlanConfig;
    private IPlanConfig            primaryPlanConfig;

    /**
     * Guards initFilterDrawer so the filter fragment and drawer listener are created at most once
     * per activity.
     */
    private boolean                drawerInitialized;
    /**
     * When set, getAllPlans fetches both plan configs again. Nothing sets it yet (no base class
     * declares such a flag), so the configs are fetched once per activity instance.
     */
    private boolean                planConfigsInvalidated;
    /**
     * Null until isNotificationEnabled first reads the preference. setNotificationEnabled overwrites it
     * directly.
     */
    private Boolean                notificationEnabled;
    /**
     * Null until the UpdatePlanOrderRequest reply first reads the stored flag, then cached. It is
     * set to false once its check-in is sent.
     */
    Boolean                        send10PercentCheckin;
    Boolean                        send20PercentCheckin;

    // Reset available plan and plan count on pause.
    private boolean                resetOnPause         = true;

    public PlanMatcherActivity() {
        super(R.string.Title_PlanRecommendation, true, true,
                R.layout.phone_layout_empty_no_scroll, true, R.layout.drawer_plan_matcher);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        drawerEnabled2 = true;
        toolbarEnabled = false;

        drawerLayout2 = (DrawerLayout) findViewById(R.id.drawer_layout);
        rightDrawerView = (ViewGroup) findViewById(R.id.linear_layout_right_drawer);
        // Keep the filter drawer locked until it is set up
        drawerLayout2
                .setDrawerLockMode(1, rightDrawerView);

    }

    /**
     * This runs on every menu preparation. While the list fragment is ready, each pass inflates
     * the menu and sets the click listener again; before that, only the base menu is built.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The menu is inflated only after the plan list fragment is initialized. initFilterDrawer (the
        // filter drawer set-up) calls invalidateOptionsMenu so this runs again once the drawer
        // exists.
        if (planListFragment != null && planListFragment.initialized) {
            getMenuInflater().inflate(R.menu.plan_matcher_menu, menu);
            filterMenuItem = menu.findItem(R.id.filter_menu_button);
            filterMenuItem.setVisible(menuVisible);
            // The filter item uses an action view, so the click goes to a listener on that view
            // rather than through onOptionsItemSelected.
            MenuItemCompat.getActionView(filterMenuItem).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    drawerLayout2.openDrawer(rightDrawerView);
                }
            });
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // keepPlansOnPause clears this flag so the cached plans survive one pause. Each resume
        // turns the reset back on.
        resetOnPause = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unless keepPlansOnPause was called since the last resume, the cached plans and count are
        // dropped so the screen fetches them again. Regions and the filter stay cached.
        if (resetOnPause) {
            availablePlans = null;
            availablePlanCount = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The saved list scroll position and offset are set to "-1" on every stop. commit writes
        // synchronously.
        SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
        editor.putString("available_plan_scroll_offset", "-1")
                .putString("available_plan_scroll_position", "-1")
                .commit();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open filter drawer first. Only when the drawer is closed does back leave
        // the screen.
        if (drawerLayout2.isDrawerOpen(rightDrawerView)) {
            drawerLayout2.closeDrawer(rightDrawerView);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    final protected void onConnectedToEngine() {
        super.onConnectedToEngine();

        // Mark cached days before plan matcher and unseen plan count as invalid
        cachedUnseenPlanCount = -1;
        cachedDaysBeforePlanMatcher = -1;

        // Reset the PlanMatcher notifications
        syncCancelPlanMatcherNotifications();

        // initialFragmentShown becomes true on the first connection even if recommendations were
        // unavailable, so every later connection takes only the recreate branch.
        if (!initialFragmentShown) {
            if (planRecommendationIsAvailable()) {
                Fragment fragment = createPlanListFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
                showLoadingSpinner(false);
                // Clearing these caches makes the new fragment's first getAvailablePlans and
                // getRegions calls fetch from the engine.
                availablePlans = null;
                availableRegions = null;
                if (checkDatabaseConnectionIfReady()) {
                    // Send the Screen Landed check-in
                    syncSendCheckInWithReason(CheckInReasonEnum.PlanMatcherScreenLanded);
                }
                drawerAdapter.setSelectedKey(ScreenType.PlanRecommender.label);
                drawerAdapter.notifyDataSetChanged();
                prefsEditor.putBoolean("first_time_on_plan_matcher", true).apply();
            }
            initialFragmentShown = true;
        } else if (planRecommendationIsAvailable()) {
            recreatePlanListFragment();
        }
        // The cached cost and line count are what onPlanCostSet compares against. The line count
        // defaults to 1 here.
        if (checkDatabaseConnectionIfReady()) {
            // Refreshing the cache means a later onPlanCostSet with the same values does nothing.
            // A non-numeric stored line count would make Integer.valueOf throw.
            monthlyPlanCost = getMyPlanCost();
            lineCount = Integer.valueOf(syncFetchPreference(
                    "my_plan_line_count", "1"));
        }
    }

    @Override
    final protected void refreshDrawer() {
        super.refreshDrawer();
        setDrawerIconBadgeVisible(false);
    }

    /**
     * Returns a two-element list with the primary config first and roaming second. Each config is
     * fetched only when its cache field is empty. The primary is the shared-plan config when a
     * shared plan is active, otherwise the first mobile config.
     */
    @Override
    final protected List<IPlanConfig> getAllPlans() {
        List<IPlanConfig> planConfigs = new ArrayList<IPlanConfig>();
        if (primaryPlanConfig == null || planConfigsInvalidated) {
            boolean isShared = syncGetIsSharedPlanActive();
            // The mobile config is fetched in both branches because the non-shared branch uses it
            // as the primary.
            mobilePlanConfig = syncFetchPlanByType(PlanModeTypeEnum.Mobile).get(0);
            if (isShared) {
                SharedPlanPlanConfig config = syncFetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum.Mobile);
                primaryPlanConfig = config;
            } else {
                // With no shared plan active, a shared config still marked as configured is
                // switched off and saved, so it does not stay configured.
                SharedPlanPlanConfig config = syncFetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum.Mobile);
                // Possible edge-case: leftover configured shared plan
                if (config != null && config.getIsConfigured()) {
                    config.setIsConfigured(false);
                    syncUpdateSharedPlanConfig(config);
                }
                primaryPlanConfig = mobilePlanConfig;
            }
        }
        if (roamingPlanConfig == null || planConfigsInvalidated) {
            roamingPlanConfig = syncFetchPlanByType(PlanModeTypeEnum.Roaming).get(0);
        }
        planConfigs.add(primaryPlanConfig);
        planConfigs.add(roamingPlanConfig);
        return planConfigs;
    }

    @Override
    final public void reloadPlans() {
        asyncUpdateAvailablePlanPricesIfNecessary();
    }

    @Override
    final public long getUpdateTime() {
        // The time is stored as a string and reads as 0 when no price update has been recorded.
        return Long.valueOf(syncFetchPreference("last_plan_prices_update_time", "0"));
    }

    /**
     * Sets up the filter drawer; the plan list fragment calls it once its list is initialized.
     */
    @Override
    final public void initFilterDrawer() {
        // Later calls do nothing, so the filter fragment and the drawer listener are never
        // replaced.
        if (!drawerInitialized) {
            // Makes onPrepareOptionsMenu run again now that the list is ready, which adds the
            // filter button.
            invalidateOptionsMenu();
            filterFragment = PlanMatcherFilterFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.linear_layout_right_drawer, filterFragment).commit();
            drawerLayout2.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                @Override
                public void onDrawerSlide(final View drawerView, final float slideOffset) {
                }

                @Override
                public void onDrawerStateChanged(final int newState) {
                }

                @Override
                public void onDrawerOpened(final View drawerView) {
                    // The listener fires for any drawer in the layout, but only the right-hand
                    // filter drawer triggers the sync.
                    if (drawerView == rightDrawerView) {
                        // Sync the filter view with the saved filter
                        PlanMatcherFilterFragment fragment = filterFragment;
                        // The filter is read through the fragment's static delegate. Its carrier
                        // list holds the excluded carriers, because applyFilter writes
                        // excludedCarriers into it.
                        RecommendedPlanFilter filter = PlanMatcherFilterFragment.delegate.getRecommendedFilter();
                        // Rebuilding the set from the saved filter throws away any checkbox
                        // changes that were not applied the last time the drawer was open.
                        fragment.excludedCarriers = new HashSet<>(filter.getCarriers());
                        // A box is checked when its carrier, stored as the view tag, is not
                        // excluded. For example, with saved carriers [A], A's box is unchecked and
                        // every other box is checked.
                        for (View carrierView : fragment.carrierViews) {
                            ((CheckBox) carrierView.findViewById(R.id.checkbox))
                                    .setChecked(!fragment.excludedCarriers.contains(carrierView.getTag()));
                        }
                        // The line selector is reset to the saved maximum, not to the pending
                        // maxLines.
                        fragment.selectLineCount(filter.getMaxLines());
                    }
                }
            });
            drawerLayout2
                    .setDrawerLockMode(0, rightDrawerView);
            drawerInitialized = true;
        }
    }

    @Override
    public void closeFilterDrawer() {
        drawerLayout2.closeDrawer(rightDrawerView);
    }

    /**
     * Stores the new fragment in planListFragment and returns it; the caller must still commit a
     * transaction to show it. The region-confirmed flag is read when the fragment is created.
     */
    private Fragment createPlanListFragment() {
        planListFragment = AvailablePlansFragment.newInstance(getDaysBeforePlanMatcherReady(),
                prefs.getBoolean("plan_matcher_region_confirmed", false));
        return planListFragment;
    }

    private void recreatePlanListFragment() {
        // Does nothing when there is no current fragment, for example after setRegion removed it
        // without making a new one.
        if (planListFragment != null) {
            // Remove the old Fragment
            getSupportFragmentManager().beginTransaction().remove(planListFragment).commit();
            planListFragment = null;

            // Re-create the Fragment
            Fragment fragment = createPlanListFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        }
    }

    @Override
    protected final void onLastSeenAvailablePlanOrderUpdated() {
        super.onLastSeenAvailablePlanOrderUpdated();
        // The plan order changed, so the cached plans are stale and the next
        // updateLastSeenPlanOrder call should record the new order.
        availablePlans = null;
        shouldUpdateLastSeen = true;
        if (planListFragment != null && planListFragment.isAdded()) {
            planListFragment.populatePlans();
        }
    }

    @Override
    final public void onPlanCostSet(float value, int lineCount) {
        // Acts only if the cost or the line count differs from the cached pair. For example, cost
        // 45.0 with 2 lines against a cached 45.0 and 1 line saves both values and reorders the
        // plans; sending the same pair again does nothing.
        if (value != monthlyPlanCost || lineCount != this.lineCount) {
            syncUpdatePreference("my_plan_cost", String.valueOf(value));
            syncUpdatePreference("my_plan_line_count",
                    String.valueOf(lineCount));
            // A cost of 0 or less is saved but sends no check-in.
            if (value > 0) {
                syncSendCheckInWithReason(CheckInReasonEnum.MonthlyCostConfigured);
            }

            if (planListFragment != null && planListFragment.isAdded()) {
                planListFragment.clearPlans();
            }

            // The plan order is recomputed only when recommendations are available. The spinner
            // stays up until the UpdatePlanOrderRequest reply hides it.
            if (planRecommendationIsAvailable()) {
                showLoadingSpinner(true);
                asyncStartUpdatePlanOrder();
            }
            monthlyPlanCost = value;
            this.lineCount = lineCount;
        }
    }

    @Override
    public final List<String> getCarrierNames() {
        // Fetched once per activity, so carrier changes made after that are not seen here.
        if (carrierNames == null) {
            carrierNames = syncFetchAllDistinctCarrierNames();
        }
        return carrierNames;
    }

    @Override
    final public RecommendedPlanFilter getRecommendedFilter() {
        // Reads primaryPlanConfig, which only getAllPlans assigns, so that must have run before
        // the first call here.
        if (recommendedPlanFilter == null) {
            // On the first call the filter is parsed from the stored JSON. When nothing is stored,
            // a default is built and saved so that later reads find it.
            Gson gson = new Gson();
            String json = syncFetchPreference("recommended_plan_filter", "");
            if (TextUtils.isEmpty(json)) {
                recommendedPlanFilter = new RecommendedPlanFilter();
                int sharedPlanLines = 0;
                if (primaryPlanConfig.getIsShared()) {
                    // For a shared primary plan, each shared device counts as one line.
                    sharedPlanLines = syncFetchAllSharedPlanDevices().size();
                }
                // A missing stored line count counts as 0 here, unlike the default of 1 used in
                // onConnectedToEngine.
                int myPlanLines = Integer.valueOf(syncFetchPreference(
                        "my_plan_line_count", "0"));
                // Line count defaults to 2, override if primary plan requires 3 or more.
                recommendedPlanFilter.setMaxLines(Math.max(Math.max(sharedPlanLines, myPlanLines),
                        2));
                // Worked example: a shared plan with 4 devices and 1 stored line gives max(max(4,
                // 1), 2) = 4; no shared plan and 1 line gives 2.
                syncUpdatePreference("recommended_plan_filter",
                        gson.toJson(recommendedPlanFilter));
            }
            else {
                recommendedPlanFilter = gson.fromJson(json, RecommendedPlanFilter.class);
            }
            // Seeds the pending line count from the loaded filter, so applyFilter keeps it when
            // the user changes only carriers.
            maxLines = recommendedPlanFilter.getMaxLines();
        }
        return recommendedPlanFilter;
    }

    /**
     * Copies the panel's pending edits into the saved filter, then repopulates the list before
     * closing the drawer.
     */
    @Override
    final public void applyFilter() {
        Gson gson = new Gson();
        RecommendedPlanFilter filter = getRecommendedFilter();
        // Pending edits come from maxLines, which setPendingMaxLines sets, and from filterFragment,
        // which is non-null only after initFilterDrawer.
        filter.setMaxLines(maxLines);
        filter.setCarriers(new ArrayList<String>(filterFragment.excludedCarriers));
        syncUpdatePreference("recommended_plan_filter", gson.toJson(filter));
        // Clearing both caches makes populatePlans fetch the plans and their count again under the
        // new filter.
        availablePlans = null;
        availablePlanCount = null;
        if (planListFragment != null && planListFragment.isAdded()) {
            planListFragment.clearPlans();
            planListFragment.populatePlans();
        }
        closeFilterDrawer();
    }

    /**
     * This only records the choice; nothing is saved until applyFilter runs.
     */
    @Override
    final public void setPendingMaxLines(int newMaxLines) {
        maxLines = newMaxLines;
    }

    /**
     * Reads the stored average for the category as a long. The value is 0 when nothing is stored.
     */
    @Override
    final public long getAverageUsage(UsageCategoryEnum telemetryType) {
        long averageUsage;
        switch (telemetryType) {
            case Data:
                averageUsage = Long.valueOf(syncFetchPreference(
                        "average_data_usage", "0"));
                break;
            case Message:
                averageUsage = Long.valueOf(syncFetchPreference(
                        "average_text_usage", "0"));
                break;
            case Voice:
                averageUsage = Long.valueOf(syncFetchPreference(
                        "average_voice_usage", "0"));
                break;
            // Categories other than Data, Message and Voice have no stored average.
            default:
                averageUsage = 0l;
                break;
        }
        return averageUsage;
    }

    @Override
    final public List<AvailablePlan> getAvailablePlans() {
        // Fetches the recommended plans under the current filter once and caches them.
        if (availablePlans == null) {
            availablePlans = syncAllRecommendedPlansWithoutDetails(true, getRecommendedFilter());
            // The caller gets a new empty list in either case. A null result leaves the cache
            // null, so the next call fetches again; an empty list stays cached until something
            // clears it.
            if (availablePlans == null || availablePlans.size() == 0) {
                return new ArrayList<AvailablePlan>();
            } else {
                // A non-empty fetch also drops the cached count, so getPlanCount reads a count
                // that matches these plans.
                availablePlanCount = null;
            }
        }
        return availablePlans;
    }

    @Override
    final public int getPlanCount() {
        // Fetched on first use; the Integer is unboxed on return.
        if (availablePlanCount == null) {
            availablePlanCount = syncFetchAvailablePlanCount();
        }
        return availablePlanCount;
    }

    @Override
    final public void keepPlansOnPause() {
        resetOnPause = false;
    }

    @Override
    final public float getMyPlanCost() {
        // Parsed from a string preference; the result is 0 when no cost is stored.
        return Float.valueOf(syncFetchPreference(
                "my_plan_cost", "0"));
    }

    @Override
    final public List<AvailableRegion> getRegions() {
        // Cached until onConnectedToEngine clears it. Unlike the plans, regions are not cleared on
        // pause.
        if (availableRegions == null) {
            availableRegions = syncFetchAvailableRegions();
        }
        return availableRegions;
    }

    @Override
    final public AvailableRegion getDefaultRegion() {
        return syncFetchDefaultRegion();
    }

    @Override
    final public void setRegion(AvailableRegion region) {
        // Returns without doing anything when the no-connection dialog is shown.
        if (showNoInternetDialogIfNeeded()) {
            return;
        }
        // The flag is committed even when region is null, so the fragment that gets recreated sees
        // the region as confirmed.
        prefsEditor.putBoolean("plan_matcher_region_confirmed", true).commit();
        if (region != null) {
            syncUpdatePreference("region_request_default_region",
                    region.getRegionCode());
            // A current list fragment is needed here. After it is removed, the screen shows only
            // the spinner unless a new list is made just below.
            getSupportFragmentManager().beginTransaction().remove(planListFragment).commit();
            planListFragment = null;
            showLoadingSpinner(true);
            // While the matcher still has days to go, a new list is shown at once in place of the
            // spinner. Otherwise the list waits for a reply in onPlanMatcherResponse.
            if (getDaysBeforePlanMatcherReady() > 0) {
                showLoadingSpinner(false);
                Fragment fragment = createPlanListFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
            }
            asyncSendPlansFetchRequest();
        } else {
            recreatePlanListFragment();
        }
    }

    @Override
    public void onPlanMatcherResponse(final PlanMatcherResponse response) {
        String.format("onPlanMatcherResponse(%s)", response.toString());
        switch (response.getRequestType()) {
            case SendPlansRequest:
            case SendPlanDetailsRequest:
                // A failed send shows a short error toast and hides the spinner. A successful
                // NotFound reply rebuilds the list, and other successful replies change nothing
                // here.
                if (!response.getWasSuccessful()) {
                    Toast.makeText(this,
                            getString(R.string.Notification_Error_SomethingWentWrongMessage),
                            Toast.LENGTH_SHORT).show();
                    showLoadingSpinner(false);
                } else if (response.getServerResponseCode() == ServerResponseCodeEnum.NotFound) {
                    showLoadingSpinner(false);
                    Fragment fragment = createPlanListFragment();
                    getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
                }
                break;
            // A price update reply always hides the spinner and rebuilds the list fragment.
            case UpdatePlanPricesRequest:
                showLoadingSpinner(false);
                Fragment fragment = createPlanListFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
                break;
            case UpdatePlanOrderRequest:
                showLoadingSpinner(false);

                // If a More Than 10% Savings and/or a More Than 20% Savings checkin is
                // pending, check if the user saves more than 10/20% with each available plan
                if (send10PercentCheckin == null) {
                    // Each flag is read from preferences once and then cached in its field.
                    send10PercentCheckin = Boolean.valueOf(syncFetchPreference(
                            "should_send_10_percent_checkin", "false"));
                }
                boolean send10 = send10PercentCheckin;
                if (send20PercentCheckin == null) {
                    send20PercentCheckin = Boolean.valueOf(syncFetchPreference(
                            "should_send_20_percent_checkin", "false"));
                }
                boolean send20 = send20PercentCheckin;
                if (send10 || send20) {
                    float planCost = Float.valueOf(syncFetchPreference(
                            "my_plan_cost", "0"));
                    // Savings are measured against the plans that were cached before this reply.
                    // The check is skipped when no plans are cached or the stored cost is 0.
                    if (availablePlans != null && !availablePlans.isEmpty() && planCost > 0) {
                        for (AvailablePlan plan : availablePlans) {
                            // The result is the fraction of the user's cost that is saved. A cost
                            // of 50 with a plan cost of 40 gives 0.2, which passes the 10% test
                            // but not the strict 20% test; a plan at 35 gives 0.3 and passes both.
                            float percentSavings = (planCost - plan.getCost()) / planCost;
                            // Once a check-in is sent, its flag is cleared both locally and in
                            // preferences, so each check-in goes out at most once even when
                            // several plans qualify.
                            if (percentSavings > 0.1f && send10) {
                                syncSendCheckInWithReason(CheckInReasonEnum.MoreThan10PercentSavings);
                                syncUpdatePreference("should_send_10_percent_checkin",
                                        "false");
                                send10 = send10PercentCheckin = false;
                            }
                            if (percentSavings > 0.2f && send20) {
                                syncSendCheckInWithReason(CheckInReasonEnum.MoreThan20PercentSavings);
                                syncUpdatePreference("should_send_20_percent_checkin",
                                        "false");
                                send20 = send20PercentCheckin = false;
                            }
                        }
                    }
                }

                // This runs after the savings loop because it clears the cached plans that the
                // loop reads.
                onLastSeenAvailablePlanOrderUpdated();
                break;
            default:
                break;
        }
    }

    @Override
    final public boolean isNotificationEnabled() {
        // Defaults to true when the preference was never written.
        if (notificationEnabled == null) {
            notificationEnabled = getBooleanPreference("plan_matcher_notification_enabled", true);
        }
        return notificationEnabled;
    }

    @Override
    final public void setNotificationEnabled(boolean enabled) {
        notificationEnabled = enabled;
        putBooleanPreference("plan_matcher_notification_enabled",
                notificationEnabled);
        // The check-in is sent on every enable, not only the first one.
        if (notificationEnabled) {
            syncSendCheckInWithReason(CheckInReasonEnum.PlanMatcherNotifyOnMatch);
        }
    }

    @Override
    final public Currency getCurrency() {
        Currency currency;
        // Currency.getInstance throws IllegalArgumentException for an unknown code or an
        // unsupported country; that exception is caught below.
        try {
            String currencyCode = syncFetchPreference(
                    "available_plan_currency_code", null);
            // A stored currency code is used first. Otherwise the country comes from the active
            // subscriber's home network, then from the last known network country, then defaults
            // to US.
            if (currencyCode != null) {
                currency = Currency.getInstance(currencyCode);
            } else {
                String countryCode = "US"; // Default to US if no country code can be found
                MobileSubscriber mSubscriber = syncFetchActiveSubscriber();
                if (mSubscriber != null && mSubscriber.getHomeNetwork() != null) {
                    countryCode = mSubscriber.getHomeNetwork().getIsoCountryCode();
                } else {
                    countryCode = syncFetchPreference(
                            "last_known_network_country_iso", countryCode);
                }
                // The locale pairs the app's language string with the country, and the currency is
                // taken from that locale.
                currency = Currency.getInstance(new Locale(getString(R.string.iso639LanguageCode),
                        countryCode));
            }
        } catch (IllegalArgumentException e) {
            Logger.warn("PlanMatcherActivity",
                    "Currency unknown! Falling back to USD");
            currency = Currency.getInstance("USD");
        }
        return currency;
    }

    @Override
    final public void updateLastSeenPlanOrder() {
        // Records the plan order at most once for each new order.
        if (shouldUpdateLastSeen) {
            syncUpdateLastSeenAvailablePlanOrder();
            shouldUpdateLastSeen = false;
        }
    }

    @Override
    final public boolean isPlanOrderingReady() {
        return syncIsPlanOrderingReady();
    }

    @Override
    final public boolean isPriceUpdateReady() {
        return syncIsPriceUpdateReady();
    }

    @Override
    final public void showLoadingAndRegisterListener() {
        showLoadingSpinner(true);
        syncRegisterPlanMatcherListener();
    }

    @Override
    final public void hideLoadingSpinner() {
        showLoadingSpinner(false);
    }

    @Override
    final public void sendUsedPlanMatcherEvent() {
        String hasUsedPlanMatcherEventSent = syncFetchPreference(
                "has_used_plan_matcher_event_sent", "0");
        // The "0"/"1" preference makes the event go out only once while the preference keeps its
        // value.
        if (StringUtils.equals("0", hasUsedPlanMatcherEventSent)) {
            sendLeanplumCheckInEvent(LeanplumEventsEnum.EVENT_HAS_USED_PLAN_MATCHER);
            syncUpdatePreference("has_used_plan_matcher_event_sent", "1");
        }
    }

}
