/*
 * Shows per-app usage either as a list or as a pie chart, switched from the toolbar and remembered
 * in a boolean preference. Once connected to the engine it picks the screen that the list's edit
 * action opens. It then requests usage for each unshared plan; for the Data category, zero-rated
 * and non-zero-rated usage are requested separately. refreshDrawer merges the enabled series by
 * package into two AppUsageTotals, sorts them and feeds either the list adapter, with zero-rated
 * apps first, or the chart. setLoading(true) in setUsageCategory and setLoading(false) at the end
 * of refreshDrawer bracket a reload, and while it runs category changes and display toggles are
 * ignored.
 */
package com.velnovel.android.da.client.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.View;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.adapter.UsageListAdapter;
import com.velnovel.android.da.client.common.adapter.UsageListAdapter.EditClickListener;
import com.velnovel.android.da.client.common.data.AppSeries;
import com.velnovel.android.da.client.common.data.Screen;
import com.velnovel.android.da.client.common.data.TrackingEvent;
import com.velnovel.android.da.client.common.data.UsageStat;
import com.velnovel.android.da.client.common.fragments.AppsListFragment;
import com.velnovel.android.da.client.common.fragments.PieChartFragment;
import com.velnovel.android.da.client.common.fragments.UsagePermissionFragment;
import com.velnovel.android.da.client.common.interfaces.IUsageSeries;
import com.velnovel.android.da.client.common.interfaces.IUsageStat;
import com.velnovel.android.da.client.common.interfaces.UsageCategoryCallbacks;
import com.velnovel.android.da.client.common.utils.AppHelper;
import com.velnovel.android.da.client.common.utils.PageTracker;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.da.common.sdk.entities.ZeroRatedAppRule;
import com.velnovel.android.da.common.sdk.entities.ZeroRatedTimeSlot;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.da.common.util.ResourceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AppsActivity is the activity that handles the Apps display to the user.
 */
public class AppsActivity extends DrawerActivity implements EditClickListener, UsageCategoryCallbacks
{

	/**
	 * Running totals for one group of apps, rebuilt from scratch on every refreshDrawer through
	 * reset().
	 */
	final class AppUsageTotals
	{
		/**
		 * One merged stat per package name, so a package that appears in several series ends up as
		 * a single entry.
		 */
		public Map<String, IUsageStat> usageByPackage;
		/**
		 * totalUsage sums every incoming stat, while maxTotal is the largest merged per-package
		 * total; the list adapter uses both to scale its rows.
		 */
		long maxTotal, totalUsage;

		public AppUsageTotals()
		{
			this.usageByPackage = new HashMap<String, IUsageStat>();
			this.maxTotal = 0;
			this.totalUsage = 0;
		}

		public final void reset()
		{
			this.usageByPackage.clear();
			this.maxTotal = 0;
			this.totalUsage = 0;
		}
	}

    private PieChartFragment usageChartFragment;
    private AppsListFragment usageListFragment;
    private UsagePermissionFragment planFragment;
    private boolean showPieChart;
    private boolean dataLoaded;

    AppUsageTotals appTotals;
    AppUsageTotals zeroRatedTotals;

    private List<IUsageStat> nonZeroRatedStats;
    private List<IUsageStat> zeroRatedStats;

    private UsageCategoryEnum selectedCategory;

    /**
     * Static so the constructor can pass them to super(), where instance fields cannot yet be
     * read.
     */
    private static boolean showNavDrawer = true;
    private static boolean showActionBar = true;

    /**
     * Screen opened by onEditClick; chosen in onConnectedToEngine and left null until then.
     */
    private Intent nextIntent;

    /*
     * Screen options set in onCreate. No base class declares or reads these flags yet, so they
     * are kept here.
     */
    private boolean showHomeButton, showTitleBar, showOptionsMenu, showSearchMenu, trackingEnabled;

    /**
     * Constructor for AppsActivity
     */
    public AppsActivity()
    {
        // The last argument and the layout are fixed here; the title and both flags come from the
        // static fields above.
        super(R.string.Title_Apps, showNavDrawer, showActionBar, R.layout.phone_layout_standard, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        showHomeButton = true;
        legendEnabled = true;
        showTitleBar = true;
        showOptionsMenu = true;
        showSearchMenu = true;
        trackingEnabled = false;
        perAppUsage = false;
        dataLoaded = false;
        intervalMenuEnabled = true;
        // The list/pie chart toggle in the toolbar (onAppsClicked)
        hasAppsMenu = true;
        // Starts on Data, which is also the category the list view forces in setShowPieChart.
        category = UsageCategoryEnum.Data;

        usageListFragment = new AppsListFragment();
        usageChartFragment = new PieChartFragment();

        addFragment(usageListFragment);
        addFragment(usageChartFragment);

        // Both views start hidden; setShowPieChart, called from onConnectedToEngine, shows the one
        // matching the saved preference.
        hideFragment(usageListFragment);
        hideFragment(usageChartFragment);

        // Lets the chart report category selections back through setUsageCategory.
        usageChartFragment.callbacks = this;
        appTotals = new AppUsageTotals();
        zeroRatedTotals = new AppUsageTotals();

        // Without usage access, a permission screen is shown instead, and the legend and home
        // button are turned off; setShowPieChart then keeps both usage views hidden.
        if(usageAccessMissing)
        {
            planFragment = UsagePermissionFragment.newInstance();
            addFragment(planFragment);

            legendEnabled = false;
            showHomeButton = false;
        }
    }


    @Override
    protected void onResume()
    {
        // Read before super.onResume() so the comparison below sees whether the base resume
        // changed the flag, for example after the user grants access in system settings.
        final boolean wasUsageAccessMissing = usageAccessMissing;

        super.onResume();

        if (wasUsageAccessMissing != usageAccessMissing)
        {
            // Restart the activity when the usage access state has changed
            startActivity(getIntent());
            finish();
        }

        // Page Tracking
        PageTracker.trackPageStart(this, Screen.Apps);
    }

    @Override
	protected void onPause()
	{
		super.onPause();

		// Page Tracking
		PageTracker.trackPageEnd(this, Screen.Apps);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// isFinishing() is false when the activity is destroyed for a configuration change such as
		// rotation, so the orientation start date is kept only in that case.
		if(!isFinishing())
        {
            storeOrientationStartDate();
        }
	}
	
    @Override
    public final void setUsageCategory(UsageCategoryEnum category)
    {
        // Ignored while a reload runs; setLoading(true) blocks further changes until refreshDrawer
        // calls setLoading(false).
        if(!isLoading())
        {
            selectedCategory = category;
            this.category = category;
            // Uses the same key that getUsageCategory reads back.
            putScopedPreference("Usage Category", selectedCategory.toString());
            setLoading(true);
        }
    }

    @Override
    public final UsageCategoryEnum getUsageCategory()
    {
        final String usageString = getScopedPreference("Usage Category", UsageCategoryEnum.Data.toString());
        // valueOf throws IllegalArgumentException if the stored string is not an enum constant
        // name; the default is the name of Data.
        return UsageCategoryEnum.valueOf(usageString);
    }

    @Override
    protected final void onAppsClicked()
    {
        if (isLoading())
        {
            // Ignore Apps clicks while loading
            return;
        }

    	// Toggle between the two display options (apps pie chart and app list)
    	if(!usageAccessMissing)
        {
            // Toggle chart display and repaint chart
            setShowPieChart(!showPieChart);
            // Reloads so the newly shown view is filled; setShowPieChart has already switched the
            // category the request will use.
            reloadData();

            PageTracker.trackEvent(this, TrackingEvent.AppsToggleDisplayType);
        }
    }

    @Override
    protected final void onConnectedToEngine()
    {
        selectedCategory = getUsageCategory();
        // The chart is off unless the preference says otherwise; this also makes one of the two
        // fragments visible.
        setShowPieChart(getBooleanPreference("Show Apps as Pie Chart", false));

        // Which Plan do we need to show when we leave Apps?
        final List<PlanConfig> planConfigs = syncFetchAllPlans();
        nextIntent = null;
        if (planConfigs != null && planConfigs.size() > 0)
        {
            PlanModeTypeEnum targetPlan = null;
            int numberViableConfigs = 0;
            int numberZeroRatedAppsDefined = 0;
            int numberZeroRatedTimeslotsDefined = 0;

            // Only Mobile and Roaming plans are examined; Wifi and other types fall through the
            // switch. A plan counts as viable if it has at least one zero-rated app rule or time
            // slot, and targetPlan ends up as the last viable one.
            for (PlanConfig config : planConfigs)
            {
                switch (config.getPlanModeType())
                {
                    case Mobile:
                    case Roaming:
                        List<ZeroRatedAppRule> rules = syncFetchZeroRatedAppRulesForPlanConfig(config);
                        List<ZeroRatedTimeSlot> slots = syncFetchZeroRatedTimeSlotsForPlanConfig(config);
                        boolean appRulesDefined = rules != null && rules.size() > 0;
                        boolean timeSlotsDefined = slots != null && slots.size() > 0;

                        if (appRulesDefined) numberZeroRatedAppsDefined++;
                        if (timeSlotsDefined) numberZeroRatedTimeslotsDefined++;

                        if (appRulesDefined || timeSlotsDefined)
                        {
                            numberViableConfigs++;
                            targetPlan = config.getPlanModeType();
                        }

                        break;
                }
            }

            // Is there exactly one plan with zero rated apps or time slots?
            if (numberViableConfigs == 1)
            {
                // Has the Usage Access prompt been dealt with?
                final boolean usageAccessPromptShown = !AppHelper.shouldShowUsageAccessPrompt(context);
                // The else branch also covers a plan with only app rules while the usage access
                // prompt is still pending, so that case opens the time slot screen.
                if (numberZeroRatedAppsDefined > 0 && numberZeroRatedTimeslotsDefined > 0)
                {
                    // Both zero rated apps and time slots: show the plan
                    nextIntent = new Intent(context, PlanActivity.class);
                }
                else if (numberZeroRatedAppsDefined > 0 && usageAccessPromptShown)
                {
                    // Only zero rated apps
                    nextIntent = new Intent(context, ZeroRateAppActivity.class);
                }
                else
                {
                    // Zero rated time slots
                    nextIntent = new Intent(context, ZeroRatedTimeActivity.class);
                }

                // The chosen plan type travels as an extra; the fallback intent below carries
                // none.
                nextIntent.putExtra("ARG_PLAN_MODE_TYPE", (Parcelable) targetPlan);
            }
        }

        // Default to the plan screen
        if (nextIntent == null) nextIntent = new Intent(context, PlanActivity.class);

        super.onConnectedToEngine();
    }

    @Override
    protected final void loadPlans()
    {
        //Disable scrolling while refreshing
        setScrollingEnabled(false);

        // Scrolling stays disabled until refreshDrawer turns it back on after the reload.
        super.loadPlans();
    }

    @Override
    protected final void fetchUsage2(IPlanConfig planConfig)
    {
        // Shared plans issue no request, and categories other than Data and FaceTime issue none
        // either.
        if(!planConfig.getIsShared())
        {
            switch (category)
            {
                case Data:
                {
                    String zeroRated = asyncFetchUsage(getIntervalStart().getTime(), getIntervalEnd().getTime(), Arrays.asList((PlanConfig) planConfig),
                            category, UsageFilterEnum.ZeroRatedOnly, perAppUsage, false, getResolvedTimeScale(), 1, getConfigStartDate());

                    String nonZeroRated = asyncFetchUsage(getIntervalStart().getTime(), getIntervalEnd().getTime(), Arrays.asList((PlanConfig) planConfig),
                            category, UsageFilterEnum.NonZeroRatedWithUsagePermission, perAppUsage, false, getResolvedTimeScale(), 1, getConfigStartDate());

                    // Both request keys map to the same plan so each response can be tied back to
                    // it; refreshDrawer later reads the two filters from the series separately.
                    pendingRequests.put(zeroRated, planConfig);
                    pendingRequests.put(nonZeroRated, planConfig);
                }
                break;

                case FaceTime:
                {
                    String requestKey = asyncFetchUsage(getIntervalStart().getTime(), getIntervalEnd().getTime(), Arrays.asList((PlanConfig) planConfig),
                            category, UsageFilterEnum.All, perAppUsage, false, getResolvedTimeScale(), 1, getConfigStartDate());
                    //Add this request to a temporary map we can reference later
                    pendingRequests.put(requestKey, planConfig);
                }
                break;
            }
        }
    }

    @Override
    protected final IUsageSeries createSeries(IPlanConfig planConfig)
    {
        // Series are built for the current category, which setShowPieChart may have changed.
        return new AppSeries(planConfig, category);
    }

    @Override
    protected final void refreshDrawer()
    {
        // When not connected, only the loading and scrolling flags at the end are reset.
        if (isConnectedToEngine())
        {
            // Begin a refreshDrawer in the base class
            super.refreshDrawer();

            // Data is loaded; update the loading spinner
            dataLoaded = true;
            setLoadingSpinnerVisible(showPieChart, dataLoaded);

            if(legendEnabled)
            {
                // The legend colours usage types only in list mode.
                getLegendFragment().showColoredUsageType = !showPieChart;
                getLegendFragment().refreshLegend();
            }

            // Concatenate series data
            appTotals.reset();
            zeroRatedTotals.reset();

            for(IUsageSeries series : getSeries())
            {
                if(series.isEnabled())
                {
                    // Data keeps zero-rated and other usage in separate totals; every other
                    // category puts everything into appTotals, leaving the zero-rated totals
                    // empty.
                    if (category==UsageCategoryEnum.Data)
                    {
                        accumulateStats(series.getUsageStats(UsageFilterEnum.NonZeroRatedWithUsagePermission), appTotals, series.getPlanModeType());
                        accumulateStats(series.getUsageStats(UsageFilterEnum.ZeroRatedOnly), zeroRatedTotals, series.getPlanModeType());
                    }
                    else
                    {
                        accumulateStats(series.getUsageStats(UsageFilterEnum.All), appTotals, series.getPlanModeType());
                    }
                }
            }

            // Grab our dataset
            nonZeroRatedStats = new ArrayList<IUsageStat>(appTotals.usageByPackage.values());
            zeroRatedStats = new ArrayList<IUsageStat>(zeroRatedTotals.usageByPackage.values());

            // Sort them in ascending order, in prep for reversal in the list
            Collections.sort(nonZeroRatedStats);
            Collections.sort(zeroRatedStats);

            // Send list Data to Fragment
            if(!showPieChart && !usageAccessMissing)
            {
                // Offer plan editing when a shared plan is active or the mobile plan is not configured
                boolean showEditPlan = syncGetIsSharedPlanActive() || !(syncFetchPlanByType(PlanModeTypeEnum.Mobile).get(0).getIsConfigured());

                AppsListFragment listFragment = usageListFragment;
                // For example, 500 non-zero-rated plus 100 zero-rated gives a total of 600.
                long totalUsage = appTotals.totalUsage + zeroRatedTotals.totalUsage;
                // maxUsage is the larger of both maxima, for example 300 and 200 give 300.
                long maxUsage = Math.max(appTotals.maxTotal, zeroRatedTotals.maxTotal);
                // Rows with all-zero usage count as no usage, so the empty-state text is shown
                // instead of the list.
                boolean hasUsage = ((nonZeroRatedStats != null && nonZeroRatedStats.size() > 0)
                        || (zeroRatedStats != null && zeroRatedStats.size() > 0)) && maxUsage > 0;

                if (hasUsage)
                {
                    // Zero rated apps first, each part in descending order
                    Collections.reverse(nonZeroRatedStats);
                    Collections.reverse(zeroRatedStats);
                    // Zero-rated rows go first, and the adapter is given their count so it can
                    // tell where that group ends.
                    List<IUsageStat> combinedStats = new ArrayList<IUsageStat>(zeroRatedStats);
                    combinedStats.addAll(nonZeroRatedStats);

                    if (listFragment.appsAdapter == null)
                    {
                        // The adapter is created on first use and reused afterwards; the list
                        // fragment's activity, this one, handles edit clicks.
                        listFragment.appsAdapter = new UsageListAdapter(listFragment.getActivity(),
                                (EditClickListener) listFragment.getActivity(), combinedStats, totalUsage, maxUsage,
                                zeroRatedStats.size(), showEditPlan);
                        listFragment.appsList.setAdapter(listFragment.appsAdapter);
                    }
                    else
                    {
                        listFragment.appsAdapter.clear();
                        listFragment.appsAdapter.maxUsage = maxUsage;
                        listFragment.appsAdapter.totalUsage = totalUsage;
                        listFragment.appsAdapter.hideEditIcon = showEditPlan;

                        UsageListAdapter adapter = listFragment.appsAdapter;
                        int zeroRatedCount = zeroRatedStats.size();
                        // Keeps the adapter's zero-rated flag and count consistent: both are
                        // cleared together when there are no zero-rated rows.
                        if (zeroRatedCount > 0)
                        {
                            adapter.zeroRated = true;
                            adapter.zeroRatedCount = zeroRatedCount;
                        }
                        else
                        {
                            adapter.zeroRated = false;
                            adapter.zeroRatedCount = 0;
                        }
                        listFragment.appsAdapter.addAll(combinedStats);
                    }
                    listFragment.appsAdapter.notifyDataSetChanged();
                }

                listFragment.appsList.setVisibility(hasUsage ? View.VISIBLE : View.GONE);
                listFragment.noUsageText.setVisibility(hasUsage ? View.GONE : View.VISIBLE);
            }

            if(showPieChart && !usageAccessMissing)
            {
                // The chart shows only non-zero-rated usage, scaled against that group's own
                // total.
                usageChartFragment.showUsage(nonZeroRatedStats, appTotals.totalUsage);
            }
        }

        // Remove the refresh spinner
        setLoading(false);

        //Enable scrolling after refresh is complete
        setScrollingEnabled(true);
    }

    @Override
    protected final boolean hasHeader()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        // Change the visibility of the loading spinner
        setLoadingSpinnerVisible(showPieChart, dataLoaded);
        return true;
    }

    @Override
    public final void applySelectedInterval()
    {
        super.applySelectedInterval();

        PageTracker.trackEvent(this, TrackingEvent.AppsToggleTimeScale);
    }

    @Override
    public final void toggleSeries(IUsageSeries ies)
    {
        super.toggleSeries(ies);

        // Determine the tracking event for this action
        TrackingEvent event = null;
        // Plan types other than these three set no event, so nothing is tracked for them.
        switch (ies.getPlanModeType())
        {
            case Mobile:
                event = TrackingEvent.AppsToggleMobile;
                break;

            case Wifi:
                event = TrackingEvent.AppsToggleWifi;
                break;

            case Roaming:
                event = TrackingEvent.AppsToggleRoaming;
                break;
        }

        // Fire off the event if allowed
        if (event != null) PageTracker.trackEvent(this, event);
    }

    /**
     * Merges the stats into the accumulator, keyed by package name.
     */
    private void accumulateStats(List<IUsageStat> list, AppUsageTotals accumulator, PlanModeTypeEnum source)
    {
        for(IUsageStat stat : list)
        {
            String packageName = stat.getApp().getPackageName();
            // The platform's untracked bucket is renamed in place, so the incoming stat itself is
            // changed and all untracked rows merge under one localized entry.
            if("Android Untracked Usages".equals(packageName))
            {
                packageName = "OS Services";
                stat.getApp().setPackageName(packageName);
                stat.getApp().setDisplayName(ResourceUtils.getString(context, "AppName_OSServices"));
            }

            Map<String, IUsageStat> statMap = accumulator.usageByPackage;
            IUsageStat accStat = statMap.get(packageName);

            // The first stat seen for a package is copied; later ones add their roaming and mobile
            // amounts to that copy.
            if(accStat == null)
            {
                accStat = new UsageStat(stat);
                statMap.put(packageName, accStat);
            }
            else
            {
                accStat.setRoamingUsage(accStat.getRoamingUsage() + stat.getRoamingUsage());
                accStat.setMobileUsage(accStat.getMobileUsage() + stat.getMobileUsage());
            }

            //Now update the series specific usage element
            accStat.addUsage(source, (stat.getRoamingUsage() + stat.getMobileUsage()));

            accumulator.totalUsage += stat.getTotalUsage();
            // Read after merging, so a package split across series is measured by its combined
            // stat.
            long statValue = accStat.getTotalUsage();
            accumulator.maxTotal = Math.max(accumulator.maxTotal, statValue);
        }
    }

    private void setShowPieChart(boolean show)
    {
        // The preference is written only when the value really changes, but the views below are
        // re-synced every time.
        if (showPieChart != show)
        {
            showPieChart = show;
            putBooleanPreference("Show Apps as Pie Chart", showPieChart);
        }

        // Set the visibility of the spinner
        setLoadingSpinnerVisible(showPieChart, dataLoaded);

        // Show/hide the pie chart as needed
        if (showPieChart != usageChartFragment.isVisible())
        {
        	if(showPieChart && !usageAccessMissing)
        	{
        		showFragment(usageChartFragment);
        		category = selectedCategory;
        	}
        	else
        	{
        		hideFragment(usageChartFragment);
        	}
        }

        // Show/hide the list as needed
        if (showPieChart == usageListFragment.isVisible())
        {
        	if(!showPieChart && !usageAccessMissing)
        	{
        		showFragment(usageListFragment);
        		category = UsageCategoryEnum.Data;
        	}
        	else
        	{
        		hideFragment(usageListFragment);
        	}
        }
    }

    private void setScrollingEnabled(boolean enabled)
    {
        // Blocks chart paging and, when a legend exists, legend clicks so that no series changes
        // during a refresh.
        usageChartFragment.viewPager.setPagingEnabled(enabled);
        if(legendEnabled)
        {
            getLegendFragment().clickEnabled = enabled;
        }
    }

    @Override
    public final void onEditClick()
    {
        // Does nothing before onConnectedToEngine has chosen the target screen.
        if (nextIntent != null) this.context.startActivity(nextIntent);
    }
}
