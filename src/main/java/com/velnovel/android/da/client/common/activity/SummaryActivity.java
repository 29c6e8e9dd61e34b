/*
 * Shows a tabbed summary of plan usage and fills each usage series from asynchronous engine
 * requests. fetchUsage2 and fetchUsage3 send the requests. Each returned guid is stored in
 * pendingRequests with its plan and in requestTypes with a numeric kind. The response callbacks
 * look up both maps, add the numbers to the matching SummarySeries through getOrCreateSeries, then
 * drop the guid. refreshDrawer builds the pager and tabs once series exist, refreshes every tab,
 * queues a reload a minute later and recreates the activity when the series count no longer fits
 * the shared plan state. Page selection, pause and resume drive page-view tracking through
 * selectedSummaryType.
 */
package com.velnovel.android.da.client.common.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.adapter.UsagePagerAdapter;
import com.velnovel.android.da.client.common.data.ActivityModel;
import com.velnovel.android.da.client.common.data.MissingData;
import com.velnovel.android.da.client.common.data.Screen;
import com.velnovel.android.da.client.common.data.SummarySeries;
import com.velnovel.android.da.client.common.dialog.BaseDialogFragment;
import com.velnovel.android.da.client.common.dialog.DialogType;
import com.velnovel.android.da.client.common.dialog.MissingDataDialog;
import com.velnovel.android.da.client.common.interfaces.IUsageSeries;
import com.velnovel.android.da.client.common.interfaces.UsageSeriesCallbacks;
import com.velnovel.android.da.client.common.utils.AppConfig;
import com.velnovel.android.da.client.common.utils.PageTracker;
import com.velnovel.android.da.client.common.utils.ViewHelper;
import com.velnovel.android.da.client.common.view.IcomoonIcon;
import com.velnovel.android.da.common.util.ForecastUtil;
import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.PeriodBoundary;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.da.common.sdk.entities.SharedPlanRequestTypeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanResponse;
import com.velnovel.android.da.common.sdk.entities.TimestampResponse;
import com.velnovel.android.da.common.sdk.entities.Usage;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.da.common.sdk.entities.UsageResponse;
import com.velnovel.android.da.common.sdk.entities.UsageResponseTypeEnum;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The public overrides near the end (getSummarySeries, getMissingData, isWifiAlignedToPlan and
 * others) answer queries from callers that hold this activity as UsageSeriesCallbacks.
 */
public class SummaryActivity extends DrawerActivity implements UsageSeriesCallbacks
{
    /**
     * Id of the page being tracked: 0 means none tracked yet; getThemeResId gives 1 for shared
     * Mobile, 2 for Mobile, 3 for Wifi and 4 for Roaming.
     */
    private int selectedSummaryType = 0;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private UsagePagerAdapter pagerAdapter;
    private Handler handler2;
    /**
     * Static so they can be passed in the super constructor call, where instance fields cannot be
     * read yet.
     */
    private static boolean allowDrawerOpen = true;
    private static boolean allowDrawerToggle = true;
    /**
     * Guards the one-time read of the shared plan state in getAllPlans. sharedPlanActive keeps
     * that first answer for the series-count checks in refreshDrawer.
     */
    private boolean sharedPlanActiveFetched;
    private boolean sharedPlanActive;
    /**
     * Throttle for asyncSendGenericSyncRequest in refreshDrawer. The count rises on each Ok
     * group-details update, and onResume resets it together with the timestamp.
     */
    private int genericSyncCount;
    private long lastGenericSyncTime;
    // Set once the shared plan is found inactive; it then stays set for this instance.
    private boolean sharedPlanDeactivated;
    /**
     * refreshDrawer removes any queued copy before posting this again. At most one copy therefore
     * waits on handler2.
     */
    private Runnable refreshRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            setLoading(true);
        }
    };
    
    
    private ViewPager.OnPageChangeListener pageChangeListener;

    public SummaryActivity()
    {
        super("chinaProduction".startsWith("china") ? R.string.Title_DataTrackingSummary : R.string.Title_Summary, allowDrawerOpen, allowDrawerToggle, R.layout.phone_layout_view_pager, false);
        dateHeaderEnabled = false;
        intervalMenuEnabled = false;
        progressEnabled = false;
        legendEnabled = false;
        toolbarEnabled = true;
        seriesSelectable = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // 2: tab navigation
        setNavigationMode(2, false);
        viewPager = (ViewPager) findViewById(R.id.pager);
        // Each page selection becomes a page id and is tracked. The listener is kept in a field so
        // refreshDrawer can detach it while it builds the tabs.
        pageChangeListener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}

			@Override
			public void onPageScrollStateChanged(int position) {
				
			}

			@Override
			public void onPageSelected(int position) {
				setSelectedType(getThemeResId(position));
			}
		};
        
        viewPager.addOnPageChangeListener(pageChangeListener);
        // The tab strip is looked up in the toolbar inflated from getToolbarLayoutId, not in the
        // content layout.
        tabLayout = (TabLayout) toolbarContainer.findViewById(R.id.tab_container);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // refreshDrawer uses handler2 without a null check, so it needs onCreate to have run
        // first.
        handler2 = new Handler();
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    protected void onPause()
    {
        super.onPause();
        // Cancels the queued delayed refresh so it cannot fire while the activity is paused.
        if (handler2 != null)
            handler2.removeCallbacks(refreshRunnable);
        SharedPreferences sharedPreferences = getSharedPreferences("mdm_preferences", Activity.MODE_PRIVATE);
        SharedPreferences.Editor prefEdit2 = sharedPreferences.edit();
        if (viewPager != null) {
        	// The saved page is read back when refreshDrawer next builds the tabs. A later page
        	// change is not saved until the next pause.
        	prefEdit2.putInt("SummaryLastPageViewed", viewPager.getCurrentItem());
        	prefEdit2.commit();	
        }
        AppConfig.markSummarySeen(this);

        // Ends tracking for the current page. onResume starts it again for the same id, so each
        // pause has a matching resume.
        if (selectedSummaryType != 0)
        {
            PageTracker.trackPageEnd(
                    SummaryActivity.this,
                    getSummaryType(selectedSummaryType));
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        
		// The adapter is built only once, so its pages are told to refresh when the activity comes
		// back.
		if(this.pagerAdapter != null)
			this.pagerAdapter.notifyDataSetChanged();
		
        // Both are reset so refreshDrawer may again send up to ten generic syncs, and the first
        // one without waiting.
        genericSyncCount = 0;
        lastGenericSyncTime = 0;

        if (selectedSummaryType != 0)
        {
            PageTracker.trackPageStart(
                    SummaryActivity.this,
                    getSummaryType(selectedSummaryType));
        }
    }

    @Override
    public final void onConfigChanged()
    {
        onUsageAccessChanged();
    }

    @Override
    protected final List<IPlanConfig> getAllPlans()
    {
        List<IPlanConfig> planConfigs = new ArrayList<IPlanConfig>();
        planConfigs.addAll(syncFetchAllPlans());

        // Only the first call stores the state. Later calls query it again for the list below, but
        // sharedPlanActive keeps the first answer.
        if (!sharedPlanActiveFetched)
        {
            sharedPlanActiveFetched = true;
            sharedPlanActive = syncGetIsSharedPlanActive();
        }

        // The shared Mobile config is appended only while a shared plan is reported. Its isShared
        // flag gives it series keys of its own.
        if (syncGetIsSharedPlanActive())
            planConfigs.add(syncFetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum.Mobile));

        return planConfigs;
    }

    @Override
    protected final String getSeriesKey(IPlanConfig planConfig, UsageCategoryEnum  planType)
    {
        // The key joins isShared, plan mode and category with underscores. For example, a shared
        // Mobile data plan gives "true_Mobile_Data". Each distinct trio gets its own series, and
        // configs with the same trio share one.
        return String.format("%s_%s_%s", String.valueOf(planConfig.getIsShared()), planConfig.getPlanModeType().name(), planType == null ? UsageCategoryEnum.Data : planType.name());
    }

    @Override
    protected final IUsageSeries createSeries(IPlanConfig planConfig)
    {
        // The base class gets Data series. Voice and Message series are made by the overload when
        // their responses arrive.
        return createSeries(planConfig, UsageCategoryEnum.Data);
    }

    private IUsageSeries createSeries(IPlanConfig planConfig, UsageCategoryEnum usageCategoryEnum)
    {
        // Each series is stamped with loadedAt, the same time the request ranges are computed
        // from.
        return new SummarySeries(planConfig, loadedAt, usageCategoryEnum);
    }

    /**
     * Request type per pending request guid:
     * 0 period usage, 1 today's usage, 2 earliest usage date,
     * 3 usage since earliest date, 4 shared plan device usage, 5 recent apps.
     */
    private Map<String, Integer> requestTypes = new HashMap<>();

    @Override
    protected final ActivityModel createModel()
    {
        return null;
    }
    
    @Override
    protected final void cancelPendingRequests() {
    	super.cancelPendingRequests();
    	// The type map is cleared together with pendingRequests so no stale guid keeps a request
    	// type.
    	this.requestTypes.clear();
    }

    @Override
    protected final void fetchUsage2(IPlanConfig planConfig)
    {
        // Shared plans only need per-device period usage, sent as type 4 requests from
        // fetchUsage3.
        if (planConfig.getIsShared())
        {
        	this.fetchUsage3(planConfig);
        }
        else
        {
            PlanConfig plan = (PlanConfig) planConfig;

            // Earliest Usage Date for all plan categories				
			String earliestUsageDateRequestGuid_data = this.asyncFetchEarliestUsageDate(Arrays.asList(plan), UsageCategoryEnum.Data);
			// Each earliest-date response is handled in onFetchedEarliestUsageDate. That handler
			// sends a type 3 follow-up starting from the returned date.
			pendingRequests.put(earliestUsageDateRequestGuid_data, plan);
			requestTypes.put(earliestUsageDateRequestGuid_data, 2);
			
			String earliestUsageDateRequestGuid_voice = this.asyncFetchEarliestUsageDate(Arrays.asList(plan), UsageCategoryEnum.Voice);
			pendingRequests.put(earliestUsageDateRequestGuid_voice, plan);
			requestTypes.put(earliestUsageDateRequestGuid_voice, 2);
			
			String earliestUsageDateRequestGuid_message = this.asyncFetchEarliestUsageDate(Arrays.asList(plan), UsageCategoryEnum.Message);
			pendingRequests.put(earliestUsageDateRequestGuid_message, plan);
			requestTypes.put(earliestUsageDateRequestGuid_message, 2);	

			// Fetch total usage for the current plan period
			this.fetchUsage3(planConfig);

            // get today's total usage
            Date boundaryDate;

            PlanConfig planConfig1 = (PlanConfig) planConfig;
            // Today's start and end are taken from loadedAt, not the current clock. These
            // type 1 results accumulate into peakUsage.
            boundaryDate = IntervalDates.getIntervalStart(loadedAt, IntervalTypeEnum.Daily, 1, null, PeriodBoundary.StartBoundary);
            Date startDate1 = boundaryDate;
            boundaryDate = IntervalDates.getIntervalStart(loadedAt, IntervalTypeEnum.Daily, 1, null, PeriodBoundary.EndBoundary);
            Date endDate1 = boundaryDate;
            fetchTotalUsage2(startDate1.getTime(), endDate1.getTime(), planConfig1, UsageCategoryEnum.Data, 1);
            fetchTotalUsage2(startDate1.getTime(), endDate1.getTime(), planConfig1, UsageCategoryEnum.Voice, 1);
            fetchTotalUsage2(startDate1.getTime(), endDate1.getTime(), planConfig1, UsageCategoryEnum.Message, 1);

            // Wifi plans skip the recent-apps request. A non-shared, non-Wifi plan therefore sends
            // ten requests: three type 2, three type 0, three type 1 and one type 5.
            if (planConfig.getPlanModeType() != PlanModeTypeEnum.Wifi)
            {
                // get recent apps
                PlanConfig planConfig2 = (PlanConfig) planConfig;
                long endDate = System.currentTimeMillis();
                // This window ends at the current clock, not at loadedAt. category and perAppUsage
                // are read from the base class state.
                long startDate = endDate - 14400000L; // get all usage for the past 4 hours
                String recentAppsRequestGuid = asyncFetchUsage(startDate, endDate, Arrays.asList(planConfig2), category, UsageFilterEnum.NonZeroRatedWithUsagePermission, perAppUsage, true, getResolvedTimeScale(), 1, getConfigStartDate());
                pendingRequests.put(recentAppsRequestGuid, planConfig2);
                requestTypes.put(recentAppsRequestGuid, 5);
            }
       
        }
    }

    @Override
    protected final IUsageSeries getOrCreateSeries(IPlanConfig planConfig, UsageCategoryEnum  usageCategoryEnum)
    {
        // A null plan yields a null series.
        IUsageSeries series = null;
        if (planConfig != null)
        {
            String key = getSeriesKey(planConfig, usageCategoryEnum);
            series = getSeriesMap().get(key);
            if (series == null)
            {
                // A new series starts with its saved visibility. An existing series only gains the
                // plan, so several configs with the same key feed one series.
                series = createSeries(planConfig, usageCategoryEnum);
                series.setEnabled(isSeriesVisibleSaved(series));
                getSeriesMap().put(key, series);
            }
            else
            {
                series.addPlanConfig(planConfig);
            }
        }

        return series;
    }

    @Override
    protected final void onUsageReceived(IPlanConfig planConfig, UsageResponse usageResponse)
    {
        // Retrieve request type
        String guid = usageResponse.getGuid();
        // A response with no recorded type skips the switch, but it is still removed and still
        // triggers onRequestsCompleted.
        Integer requestType = requestTypes.get(guid);

        // Process response

        if (requestType != null)
        {
			// The series is picked by plan and by the response's category, so Data, Voice and
			// Message totals land in separate series.
			SummarySeries series = (SummarySeries) getOrCreateSeries(planConfig, usageResponse.getUsageCategory());
			series.category = usageResponse.getUsageCategory();
			
			// Types 0 and 4 add to base usage, type 1 adds to peakUsage, type 3 appends to
			// limitSamples and type 5 replaces the app list. Type 2 has no case because
			// earliest-date responses arrive through onFetchedEarliestUsageDate.
			switch (requestType) {
						case 3:
							long balance = usageResponse.getTotalUsage();
							series.limitSamples.add(balance);	
						    break;
						case 1:
							// Adding rather than assigning lets plans that share one series key
							// sum up; for example, 300 and 200 give 500.
							series.peakUsage += usageResponse.getTotalUsage();
						    break;
						case 4:
							long totalUsage = usageResponse.getTotalUsage();
                            // Device usage goes into the series total and is also kept per device
                            // in deviceUsage.
                            series.addBaseUsage(totalUsage);
                            SharedPlanDevice sharedPlanDevice = usageResponse.getDevice();
                            series.deviceUsage.put(sharedPlanDevice, totalUsage);
							break;
						case 0:
							totalUsage = usageResponse.getTotalUsage();
                            series.addBaseUsage(totalUsage);
							break;
						case 5:
							// Only the first entry of the time-slot map is used. An empty map
							// leaves series.usages as it was.
							Iterator<Map.Entry<Long, List<Usage>>> itr = usageResponse.getAppUsage().getUsage().entrySet().iterator();
						    if (itr.hasNext()) {
						        Map.Entry<Long, List<Usage>> entry = itr.next();
								series.usages = entry.getValue();
						    }
							break;
						default:
							break;
			}
		}

        // Remove all further processing for current request
        pendingRequests.remove(guid);
        // Both maps must drop the guid before onRequestsCompleted, so the last response of a batch
        // sees no pending requests left.
        requestTypes.remove(guid);

        // Runs after every response so the base class can tell whether the whole batch is done.
        onRequestsCompleted();
        }

    @Override
    protected final void onConnectedToEngine()
    {
        // The usage-access popup is requested before the base update runs, unless the config
        // suppresses the automatic popup.
        if (this.usageAccessMissing && !AppConfig.getConfig().isSuppressAutoUsageAccessPopup())
            this.requestUsagePopup(true);

        // Call the base implementation to do any necessary updates.
        super.onConnectedToEngine();
    }

    @Override
    protected final void refreshDrawer()
    {
        // Until the engine is connected, only the loading state and the log line below change.
        if (isConnectedToEngine()) {
            // Nine series with a shared plan active means the shared plan's series is missing, so
            // the activity is rebuilt. sharedPlanDeactivated stops this once the plan has gone
            // inactive.
            if (sharedPlanActive && getSeries().size() == 9 && !sharedPlanDeactivated) {
                super.recreate();
                return;
            }

            // Re-arms the one-minute timer on every refresh, so refreshRunnable fires 60000 ms
            // after the latest refresh.
            handler2.removeCallbacks(refreshRunnable);
            handler2.postDelayed(refreshRunnable, 60000L);

            // The adapter and tabs are built only once, on the first refresh that has series.
            if (pagerAdapter == null && getSeries().size() != 0) {
                if (pageChangeListener != null) {
                    // The page listener is detached while tabs are set up and selected, so those
                    // selections are not tracked. It is added back further down.
                    viewPager.removeOnPageChangeListener(pageChangeListener);
                }
                pagerAdapter = new UsagePagerAdapter(this, getSupportFragmentManager(), getSeries());
                viewPager.setAdapter(pagerAdapter);
                tabLayout.setupWithViewPager(viewPager);

                // Custom tab views
                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    // Each tab gets a custom view with the plan-mode icon, resolved from that
                    // tab's mode and shared flag.
                    ViewGroup tab = (ViewGroup) getLayoutInflater().inflate(R.layout.tab_icon_with_text, tabLayout, false);

                    IcomoonIcon iconFont = (IcomoonIcon) tab.findViewById(R.id.tab_icon);
                    iconFont.setText(ViewHelper.resolvePlanModeIcon(pagerAdapter.context, pagerAdapter.tabs.get(i).planMode, pagerAdapter.tabs.get(i).shared));

                    TabLayout.Tab currentTab = tabLayout.getTabAt(i);
                    if(currentTab != null) {
                    	currentTab.setText(pagerAdapter.getPageTitle(i)).setCustomView(tab);
                    	// Every tab is selected in turn, then tab 0 is selected below, and finally
                    	// the pager jumps to the remembered page.
                    	currentTab.select();
                    }
                }
                if(tabLayout.getTabAt(0) != null) {
                	tabLayout.getTabAt(0).select();
                }

                // Keeps up to three pages on each side of the current one alive, so their
                // fragments can be refreshed below without being recreated.
                this.viewPager.setOffscreenPageLimit(3);

                SharedPreferences sharedPreferences = getSharedPreferences("mdm_preferences", Activity.MODE_PRIVATE);
                // While the usage permission popup is up, the page is 1 if the pager has four
                // children and 0 otherwise. Otherwise the page saved in onPause is used.
                int lastPageViewed = usagePermissionPopup ? viewPager.getChildCount() == 4 ? 1 :0 : sharedPreferences.getInt("SummaryLastPageViewed", 0);
                // A saved page beyond the series count falls back to 0. For example, saved page 3
                // with 2 series opens page 0.
                if (lastPageViewed >= getSeries().size())
                    lastPageViewed = 0;
                viewPager.setCurrentItem(lastPageViewed);
                
                viewPager.addOnPageChangeListener(pageChangeListener);

                //called on startup
                setSelectedType(getThemeResId(lastPageViewed));

                // The strip becomes visible only now that its tabs are filled.
                setNavigationMode(2, true);

                // Without a shared plan, data is reloaded right after the tabs are built.
                if (!sharedPlanActive)
                    reloadData();
            }

            if (getSeries() == null)
            	viewPager.setVisibility(View.INVISIBLE);
            else
            	viewPager.setVisibility(View.VISIBLE);

            if (pagerAdapter != null
                    && !sharedPlanDeactivated)
            {
                // Skipped before the adapter exists and after the shared plan was seen inactive,
                // so no recreate happens from here once the plan is gone.
                IPlanConfig planConfig = syncFetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum.Mobile);
                // (re)create UI if the number of plans no longer matches the shared plan state
                if ((!planConfig.getIsConfigured() && getSeries().size() == 10) ||
                        ((sharedPlanActive && getSeries().size() == 9)) ||
                        (!sharedPlanActive && getSeries().size() == 10)) {
                    super.recreate();
                    return;
                }
                // Every tab fragment rereads its summary on each refresh.
                for (int i = 0; i < pagerAdapter.tabs.size(); i++) {
                    pagerAdapter.tabs.get(i).fragment.refreshSummary();
                }
            }

            long currentTime = System.currentTimeMillis();
            // Sends a generic sync at most once every 60000 ms and only while fewer than ten Ok
            // group-details updates have arrived. For example, refreshes at 0 s, 30 s and 61 s
            // send at 0 s and 61 s.
            if (syncGetIsSharedPlanActive() && currentTime - lastGenericSyncTime >= 60000 && genericSyncCount < 10)
            {
                lastGenericSyncTime = currentTime;
                asyncSendGenericSyncRequest();
            }
        }

        // setLoading(false) runs even when the activity is not ready.
        setLoading(false);

        // The logged duration is measured from loadedAt, not from the start of this method.
        Logger.format("Refresh duration [%d ms]", System.currentTimeMillis() - loadedAt.getTime());
    }

    /**
     * Mode 2 is tab navigation: the plan tabs in the toolbar are shown once they are filled.
     */
    private void setNavigationMode(int mode, boolean tabsReady)
    {
        // A missing toolbar container or strip makes this a no-op.
        View tabs = toolbarContainer != null ? toolbarContainer.findViewById(R.id.tab_container) : null;
        if (tabs != null)
        {
            // Any other mode, or mode 2 before the tabs are ready, hides the strip. onCreate
            // passes false and refreshDrawer passes true.
            tabs.setVisibility(mode == 2 && tabsReady ? View.VISIBLE : View.GONE);
        }
    }

    private int getThemeResId(int position)
    {
        int themeResId = 0;
        // Returns 0 before the adapter exists and for modes not listed. getSummaryType maps 0 to
        // the Mobile screen.
        if (pagerAdapter != null)
        {
        	switch (pagerAdapter.tabs.get(position).planMode)
            {
                case Mobile:
                    themeResId = pagerAdapter.tabs.get(position).shared ? 1 : 2;
                    break;
                case Wifi:
                    themeResId = 3;
                    break;
                case Roaming:
                    themeResId = 4;
                    break;
            }	
        }
        
        return themeResId;
    }

    private void setSelectedType(int themeResId)
    {

        // Does nothing before the adapter exists or when the id is unchanged. Moving between two
        // pages of the same kind therefore adds no tracking events.
        if (pagerAdapter != null && themeResId != selectedSummaryType)
        {
            if (selectedSummaryType != 0) {
                PageTracker.trackPageEnd(
                        SummaryActivity.this,
                        getSummaryType(selectedSummaryType));
            }

            PageTracker.trackPageStart(
                    SummaryActivity.this,
                    getSummaryType(themeResId));
            selectedSummaryType = themeResId;
        }
    }

    private static Screen getSummaryType(int themeResId)
    {
        Screen screen = null;

        // Ids 0 and 2, and any unlisted id, fall to the Mobile screen.
        switch (themeResId)
        {
            case 1:
                screen = Screen.SummaryShared;
                break;
            case 3:
                screen = Screen.SummaryWifi;
                break;
            case 4:
                screen = Screen.SummaryRoaming;
                break;
            case 2:
            default:
                screen = Screen.SummaryMobile;
                break;
        }
        return screen;
    }

    @Override
    public void onFetchedTotalUsage(UsageResponse usageResponse)
    {
        // Perform check to ensure that the request is still required
        String guid = usageResponse.getGuid();
        // Responses whose guid was removed, for example by cancelPendingRequests, are dropped here.
        if (!pendingRequests.containsKey(guid))
        {
            Logger.format("Request [%s] no longer required", guid);
            return;
        }

        // Process response
        onUsageReceived(pendingRequests.get(usageResponse.getGuid()), usageResponse);
    }

    @Override
    protected final void handleSharedPlanSuccess(SharedPlanResponse sharedPlanResponse)
    {
        // Call base implementation to process request type
        super.handleSharedPlanSuccess(sharedPlanResponse);

        // Only device-usage responses are rerouted here. The base implementation handles every
        // other request type.
        if (sharedPlanResponse.getRequestType() == SharedPlanRequestTypeEnum.FetchUsageForSharedPlanDevice)
        {
            // Perform check to ensure request is still necessary
            String guid = sharedPlanResponse.getGuid();
            if (!pendingRequests.containsKey(guid))
            {
                Logger.format("Request [%s] no longer required", guid);
            }
            else
            {
                // Obtain config
                IPlanConfig planConfig = pendingRequests.get(guid);

                // Build representative response object in order to reuse onUsageReceived method
                UsageResponse response = new UsageResponse();
                // The shared-plan device usage is wrapped as a Data total-usage response under the
                // same guid. onUsageReceived then finds request type 4 and files it in the Data
                // series.
                response.setGuid(guid);
                response.setContentType(UsageResponseTypeEnum.TotalUsage);
                response.setTotalUsage(sharedPlanResponse.getUsage());
                response.setDevice(sharedPlanResponse.getSharedPlanDevice());
                response.setUsageCategory(UsageCategoryEnum.Data);

                // Process response
                onUsageReceived(planConfig, response);
            }
        }
    }

    @Override
    public void onFetchedEarliestUsageDate(TimestampResponse timestampResponse)
	{
		// Perform check to ensure that the request is still required
		String guid = timestampResponse.getGuid();
        if (!pendingRequests.containsKey(guid))
        {
            Logger.format("Request [%s] no longer required", guid);
            return;
        }

		// Process response
		PlanConfig planConfig = (PlanConfig) pendingRequests.get(timestampResponse.getGuid());
		String requestGuid = timestampResponse.getGuid();	
		
		// The earliest-date request was sent per category, so the snapshot is filed under that
		// category's series.
		SummarySeries series = (SummarySeries) getOrCreateSeries(planConfig, timestampResponse.getUsageCategory());
		series.category = timestampResponse.getUsageCategory();
		long earliestSnapshot = timestampResponse.getTimestamp();			

		// A zero timestamp means no date. Otherwise the series keeps the earliest date it has
		// seen. For example, 5000 then 3000 leaves 3000, and 3000 then 5000 also leaves 3000.
		if( earliestSnapshot != 0 && (series.snapshotDate == null || earliestSnapshot < series.snapshotDate.getTime())) {				
			series.snapshotDate = new Date(earliestSnapshot);
		}

		// Adjust to cap, if necessary
		UsageCategoryEnum  usagecategory = timestampResponse.getUsageCategory();
		long startDate = 0;
		long earliestDate = timestampResponse.getTimestamp();									
		if (earliestDate != 0)
		{
			Date now = new Date();
			// ForecastUtil shifts the earliest date to a start that suits the plan, then a type 3
			// request covers that start up to the end of today.
			startDate = ForecastUtil.getAdjustedStartDate(planConfig, now, new Date(earliestDate)).getTime();
			String requestGuid2 = asyncFetchTotalUsage(startDate, IntervalDates.getDayEnd(now).getTime(), Arrays.asList(planConfig), usagecategory, UsageFilterEnum.NonZeroRatedOnly);
			pendingRequests.put(requestGuid2, planConfig);
			requestTypes.put(requestGuid2, 3);
			// startDate now holds the length of the sampled range in ms. For example, a start
			// 86400000 ms before the day end records 86400000.
			startDate = IntervalDates.getDayEnd(now).getTime() - startDate;				
		}

		// Record the sampled period length, if any
 		if (startDate > 0)
 			series.usageSamples.add(startDate);

 		// The type 3 follow-up is registered before this guid is removed, so the batch is never
 		// left without pending requests. This handler does not call onRequestsCompleted itself.
 		pendingRequests.remove(requestGuid);
 		requestTypes.remove(requestGuid);
	}

    @Override
    public final void removeDialogListener(BaseDialogFragment dialog)
    {
        super.removeDialogListener(dialog);
        // When the new shared plan device dialog is closed this way, data allocation opens for the
        // Mobile plan, with the enum passed as a Parcelable extra.
        switch (dialog.getDialogType()) {

            case NewSharedPlanDeviceDialog:
                Intent intent = new Intent(SummaryActivity.this, DataAllocationActivity.class);
                intent.putExtra("ARG_PLAN_MODE_TYPE", (Parcelable) PlanModeTypeEnum.Mobile);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public final void notifyDialogDismissed(BaseDialogFragment dialog)
    {
        super.notifyDialogDismissed(dialog);

        // A dismissed missing data dialog leads on to setting up the Mobile plan.
        switch (dialog.getDialogType())
        {
            case NewSharedPlanDeviceDialog:
                dialog.dismiss();
                break;
            case MissingDataDialog:
                startSetPlanActivity(WelcomeActivity.WelcomeTarget.SetMobilePlan);
                break;
            default:
                break;
        }
    }

    @Override
    public final void openPlanSetup(PlanModeTypeEnum planMode)
    {
        // Roaming goes to its own setup screen. Mobile, Wifi and any other mode open PlanActivity
        // flagged as a new plan.
        switch (planMode)
        {
            case Roaming:
                startSetPlanActivity(WelcomeActivity.WelcomeTarget.SetRoamingPlan);
                break;
            case Mobile:
            case Wifi:
            default:
                Bundle bundle = new Bundle();
                bundle.putBoolean("intent.new.plan", true);
                launchActivity(PlanActivity.class, bundle);
        }
    }

    @Override
    public void onSharedPlanUsageUpdated(ServerResponseCodeEnum serverResponseCode)
            throws RemoteException
    {
        super.onSharedPlanUsageUpdated(serverResponseCode);
        // An Ok usage update switches loading on for this screen.
        if (serverResponseCode == ServerResponseCodeEnum.Ok)
        {
            setLoading(true);
        }
    }

    @Override
    public void onSharedPlanGroupDetailsUpdated(ServerResponseCodeEnum serverResponseCode)
            throws RemoteException
    {
        super.onSharedPlanGroupDetailsUpdated(serverResponseCode);
        // Once set, the flag blocks both recreate checks in refreshDrawer.
        if (!syncGetIsSharedPlanActive())
            sharedPlanDeactivated = true;

        if (serverResponseCode == ServerResponseCodeEnum.Ok)
        {
            // Each Ok update counts toward the limit of ten generic syncs checked in
            // refreshDrawer.
            genericSyncCount++;
            String value = syncFetchPreference("shared_plan_device_added", "0");
            // The flag is reset before the dialog is shown, so one device addition shows the
            // dialog only once.
            if (value.equals("1")) {
                syncUpdatePreference("shared_plan_device_added", "0");
                showDialogByType(DialogType.NewSharedPlanDeviceDialog);
            }

            reloadData();
        }
    }

    @Override
    public final MissingData getMissingData(IPlanConfig planConfig)
    {
        // Find earliest snapshot & check if should update snapshot
        MissingData data = new MissingData();
        // Missing data is only computed for a Mobile plan when no shared plan is active. Otherwise
        // an untouched MissingData is returned.
        if (!syncGetIsSharedPlanActive() && planConfig.getPlanModeType() == PlanModeTypeEnum.Mobile)
        {
            for (IUsageSeries s : getSeries()) {
            	SummarySeries series = (SummarySeries)s;
				// Only Data series count, so the Voice and Message series of the same plan are not
				// checked twice.
				if( series.category != UsageCategoryEnum.Data ) {
					continue;
				}
            	
                Date snapshot = series.snapshotDate;

                // Keeps the smallest snapshot time across the Data series.
                if (snapshot != null && snapshot.getTime() < data.earliestSnapshot)
                    data.earliestSnapshot = snapshot.getTime();

                if (s.getPlanModeType() == PlanModeTypeEnum.Mobile)
                {
                    Date statTime = series.periodStart;
                    boolean isPlanValid = planConfig.getIsConfigured()
                            && planConfig.isActiveAtTime(statTime);
                    // The plan must be configured and active at the series' periodStart for a
                    // missing-before time to be set.
                    if (isPlanValid)
                    {
                        long startMs = planConfig.clampToPeriodBoundary(statTime, PeriodBoundary.StartBoundary).getTime();
                        long endMs = planConfig.clampToPeriodBoundary(statTime, PeriodBoundary.EndBoundary).getTime();

                        // A usage limit change within the current period is not reported as missing data.
                        Date changeDate = planConfig.getUsageLimitAdjustmentDate();
                        // The range is half-open. With startMs 1000 and endMs 5000, a change at
                        // 3000 leaves missingBefore unset, while a change at 5000 or 6000 sets it
                        // to 1000.
                        boolean isChangeDateWithinCurrentMonth = changeDate != null
                                && changeDate.getTime() >= startMs
                                && changeDate.getTime() < endMs;
                        if (!isChangeDateWithinCurrentMonth)
                            data.missingBefore = startMs;
                    }
                }
            }
        }

        return data;
    }

    @Override
    public final void showMissingData(MissingData missingData)
    {
        BaseDialogFragment dialogFragment = MissingDataDialog.newInstance(missingData);
        // The dialog is queued with the other dialogs instead of being shown at once.
        enqueueDialog(dialogFragment, false);
    }

    @Override
    public final boolean wasPaused()
    {
        return paused;
    }

    @Override
    public final boolean needsUsagePermission()
    {
        return this.usageAccessMissing;
    }

    @Override
    public final void launchAppsActivity()
    {
        // Ignored while not connected to the engine.
        if (isConnectedToEngine())
            launchActivity(AppsActivity.class, null);
    }

    @Override
    public final List<IUsageSeries> getAllSeries()
    {
        return getSeries();
    }

    @Override
    public final SummarySeries getSummarySeries(PlanModeTypeEnum thisPlanMode, UsageCategoryEnum usageCategoryEnum, boolean isSharedPlan)
    {
        SummarySeries summarySeries = null;
        for (IUsageSeries usageSeries : getSeries())
        {
            // Returns the first series that matches mode, shared flag and category, or null if
            // none does.
            if (usageSeries.getPlanModeType().equals(thisPlanMode)
                    && usageSeries.getPlanConfig().getIsShared() == isSharedPlan) {

                    if ((((SummarySeries)usageSeries).category == usageCategoryEnum)) {
                        summarySeries = (SummarySeries) usageSeries;
                        break;
                    }
            }
        }

        return summarySeries;
    }

    @Override
    public final boolean isWifiAlignedToPlan()
    {
        // The result can only be true when the preference is exactly "mobile". An empty or other
        // value returns false without looking at the series.
        String wifiAlignment = syncFetchPreference("wifi_alignment","");
        boolean wifiAlignedToMobile = wifiAlignment.equals("mobile");
        boolean alignedToPlan = wifiAlignedToMobile;
        if(wifiAlignedToMobile)
        {
            boolean primaryPlanActive = false;
            boolean wifiAlignedPlanActive = false;

            // The loop overwrites the flags, so the last Mobile series and the last Roaming series
            // decide. The result stays true if either of them is active.
            for(IUsageSeries series:getSeries())
            {

                if(series.getPlanModeType()==PlanModeTypeEnum.Mobile)
                {
                    primaryPlanActive = series.getPlanConfig().isActive();
                }
                else if(series.getPlanModeType()==PlanModeTypeEnum.Roaming)
                {
                    wifiAlignedPlanActive = series.getPlanConfig().isActive();
                }

            }

            if(!primaryPlanActive&&!wifiAlignedPlanActive)
            {
                alignedToPlan = false;
            }
        }

        return alignedToPlan;
    }

    private void launchActivity(Class<? extends Activity> activityClass, Bundle extras)
    {
        Intent intent = new Intent(SummaryActivity.this, activityClass);
        if (extras != null)
            intent.putExtras(extras);
        // CLEAR_TOP and NEW_TASK are both set for every activity opened through here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected final int getToolbarLayoutId()
    {
        return R.layout.toolbar_with_tabs;
    }

    // Fetches usage for the current plan period: per shared plan device, or per category otherwise.
    private void fetchUsage3(IPlanConfig planConfig)
    {
        // The period boundaries come from loadedAt, so every request of one load covers the same
        // plan period.
        Date startDate = planConfig.clampToPeriodBoundary(loadedAt, PeriodBoundary.StartBoundary);
        Date endDate = planConfig.clampToPeriodBoundary(loadedAt, PeriodBoundary.EndBoundary);
        if (planConfig.getIsShared())
        {
            for (SharedPlanDevice device : syncFetchAllSharedPlanDevices())
            {
                Logger.format("Fetching usage for [%d] [%s]", device.getId(), device.getServerDeviceId());
                String guid = asyncFetchUsageForSharedPlanDevice(device, startDate.getTime(), endDate.getTime());
                pendingRequests.put(guid, planConfig);
                requestTypes.put(guid, 4);
            }
        }
        else
        {
            fetchTotalUsage2(startDate.getTime(), endDate.getTime(), (PlanConfig) planConfig, UsageCategoryEnum.Data, 0);
            fetchTotalUsage2(startDate.getTime(), endDate.getTime(), (PlanConfig) planConfig, UsageCategoryEnum.Voice, 0);
            fetchTotalUsage2(startDate.getTime(), endDate.getTime(), (PlanConfig) planConfig, UsageCategoryEnum.Message, 0);
        }
    }

    private void fetchTotalUsage2(long startDate, long endDate, PlanConfig planConfig, UsageCategoryEnum usageCategory, int requestType)
    {
        // The guid goes into both maps, so the response passes the pendingRequests check and gets
        // its request type in onUsageReceived.
        String guid = asyncFetchTotalUsage(startDate, endDate, Arrays.asList(planConfig), usageCategory, UsageFilterEnum.NonZeroRatedOnly);
        pendingRequests.put(guid, planConfig);
        requestTypes.put(guid, requestType);
    }

}
