/*
 * Base activity that places each screen's layout inside a shared navigation drawer and builds that
 * drawer's entries once the engine connection is up. onCreate inflates the drawer frame, puts the
 * subclass layout into its content container and locks the drawer closed; onConnectedToEngine
 * fills the list, sets badge priorities and unlocks it. Each time the screen is created or
 * resumed, clearFilter compares the usage-stats permission with the stored state, sends check-in
 * events on changes and refreshes the apps entry. Dialogs, check-ins and the usage popup that need
 * the engine are deferred through flags until onConnectedToEngine or refreshDrawer replays them.
 */
package com.velnovel.android.da.client.common.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.adapter.DrawerAdapter;
import com.velnovel.android.da.client.common.application.ScreenType;
import com.velnovel.android.da.client.common.data.ConditionRule;
import com.velnovel.android.da.client.common.data.MdmVersionType;
import com.velnovel.android.da.client.common.data.TrackingEvent;
import com.velnovel.android.da.client.common.dialog.BaseDialogFragment;
import com.velnovel.android.da.client.common.dialog.DataPermissionDialog;
import com.velnovel.android.da.client.common.dialog.DialogType;
import com.velnovel.android.da.client.common.interfaces.ApplicationCallbacks;
import com.velnovel.android.da.client.common.interfaces.DialogEventListener;
import com.velnovel.android.da.client.common.utils.AppHelper;
import com.velnovel.android.da.client.common.utils.ConfigObserver;
import com.velnovel.android.da.client.common.utils.PageTracker;
import com.velnovel.android.da.client.common.utils.ViewHelper;
import com.velnovel.android.da.client.common.view.IcomoonIcon;
import com.velnovel.android.da.client.common.view.IntervalMenu;
import com.velnovel.android.da.client.common.view.IntervalSelectionListener;
import com.velnovel.android.da.common.sdk.entities.AppOpEnum;
import com.velnovel.android.da.common.sdk.entities.AppOperationStates;
import com.velnovel.android.da.common.sdk.entities.CheckInReasonEnum;
import com.velnovel.android.da.common.sdk.entities.LeanplumEventsEnum;
import com.velnovel.android.da.common.sdk.entities.RecommendedPlanFilter;
import com.velnovel.android.da.common.util.AppOpsUtil;
import com.velnovel.android.da.common.util.Logger;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * Since we'll have a fair amount of {@link Activity} classes with drawers we abstract that stuff out up here so that we don't repeat it the different screen classes
 *
 */
public abstract class DrawerActivity extends UsageViewBaseActivity implements DialogEventListener, ApplicationCallbacks, ConfigObserver.Listener
{
    // ****************************
    // * Object Vars
    // ****************************
    private boolean hasDrawer2 = false;
    /**
     * Cleared in onCreate when isDrawerEnabled() is false; together with hasDrawer2 it decides
     * whether the drawer list is built and unlocked.
     */
    boolean drawerEnabled2 = true;
    protected boolean menuVisible = true;
    public boolean showTimeMenu = true;
    public boolean animateTransition = true;
    /**
     * Set in onPause; onUsageAccessChanged only touches the adapter while this is true.
     */
    protected boolean paused = false;
    /**
     * Set by clearFilter when the usage-access settings screen is missing; onConnectedToEngine
     * sends the matching check-in and clears it, because check-ins need the engine.
     */
    private boolean checkInPending;

    // ****************************
    // * Member Vars
    // ****************************
    protected int titleResId;
    /**
     * Zero from the single-boolean and no-arg constructors; onCreate swaps it for the empty layout
     * whenever hasDrawer2 is false.
     */
    private int layoutResId;
    private ViewGroup contentContainer;
    protected ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private ViewGroup leftDrawerContainer;
    protected List<ConditionRule> drawerItems;
    protected DrawerAdapter drawerAdapter;
    protected View contentView;
    protected ConditionRule appsItem;
    protected ConditionRule planOverviewItem;
    private View screenshotTarget;
    /**
     * usagePopupPending marks a usage popup requested before the engine connected, and
     * pendingUsagePopup keeps its shouldCheckShowPreference argument so refreshDrawer can replay
     * the call.
     */
    private boolean usagePopupPending;
    private boolean pendingUsagePopup;
    /**
     * Mirrors the "usage_permission_popup" intent extra; when true, showUsagePermissionPopup shows
     * the dialog even if the user turned the popup off.
     */
    protected boolean usagePermissionPopup;
    protected boolean usageAccessMissing;
    private MenuItem appsMenuItem;
    private MenuItem timeMenuItem;
    /**
     * The frame passed to setContentView; all constructors but one use R.layout.drawer.
     */
    private int drawerLayoutResId;
    private CircularProgressBar loadingSpinner;
    /** Screens that show the apps list/chart toggle, or that inflate their own menu, set these. */
    protected boolean hasAppsMenu;
    protected boolean hasCustomMenu;
    /**
     * -1 means "not fetched yet"; getPlanNames and getDaysBeforePlanMatcherReady fill these on
     * first use so repeated badge checks avoid another sync fetch.
     */
    protected int cachedUnseenPlanCount = -1;
    protected int cachedDaysBeforePlanMatcher = -1;

    // ****************************
    // * Constructors
    // ****************************
    public DrawerActivity(int titleResId, boolean hasDrawer, boolean drawerEnabled, int layoutResId, boolean animateTransition) {
        // Full constructor: the subclass chooses the title, whether a drawer exists and may be
        // used, its content layout and whether the activity transition animates.
        this.hasDrawer2 = hasDrawer;
        this.titleResId = titleResId;
        this.drawerEnabled2 = drawerEnabled;
        this.layoutResId = layoutResId;
        this.animateTransition = animateTransition;
        drawerLayoutResId = R.layout.drawer;
    }
    public DrawerActivity(int titleResId, boolean hasDrawer, boolean drawerEnabled, int layoutResId, boolean animateTransition, int drawerResId) {
        this.hasDrawer2 = hasDrawer;
        this.titleResId = titleResId;
        this.drawerEnabled2 = drawerEnabled;
        this.layoutResId = layoutResId;
        this.animateTransition = animateTransition;
        drawerLayoutResId = drawerResId;
    }

    /**
     * Only hasDrawer2 is set here, so layoutResId stays 0 and titleResId stays 0, and onCreate
     * sets no toolbar title.
     */
    public DrawerActivity(boolean drawerEnabled) {
        hasDrawer2 = drawerEnabled;
        drawerLayoutResId = R.layout.drawer;
    }

    /**
     * hasDrawer2 stays false, so onCreate replaces the content with the empty layout and the
     * drawer is never unlocked.
     */
    public DrawerActivity() {
        titleResId = R.string.AppTitle;
        drawerLayoutResId = R.layout.drawer;
    }

    //*****************************//
    // * Activity Life Cycle	   //
    //***************************//

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before clearFilter runs, since clearFilter compares the live permission
        // state against this value to decide whether to call onUsageAccessChanged.
        usageAccessMissing = AppHelper.shouldShowUsageAccessPrompt(context);
        clearFilter();
        // The drawer frame has to be set before any findViewById below; the subclass layout is
        // added into its content container afterwards rather than set directly.
        setContentView(drawerLayoutResId);
        if (!isDrawerEnabled()) {
            drawerEnabled2 = false;
        }
        if (isToolbarEnabled()) {
            setupToolbar(drawerEnabled2);
        }
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        leftDrawerContainer = (ViewGroup)findViewById(R.id.linear_layout_left_drawer);
        // Screens without a drawer get the empty layout instead of their own, so the content
        // container is never left without a child at index 0.
        if(!hasDrawer2) {
            layoutResId = R.layout.phone_layout_empty;
        }
        contentView = getLayoutInflater().inflate(layoutResId, null);
        contentContainer = (ViewGroup)drawerLayout.findViewById(R.id.content_container);
        // Index 0 puts the screen content first in the container's child order.
        contentContainer.addView(contentView, 0);
        //Sets the image for what happens when you open the drawer
        DrawerLayout shadowLayout = drawerLayout;
        Drawable shadow = shadowLayout.getResources().getDrawable(R.drawable.drawer_shadow);
        shadowLayout.setDrawerShadow(shadow, GravityCompat.START);

        // Dims the content at 50% black while the drawer slides over it.
        drawerLayout.setScrimColor(getResources().getColor(R.color.semi_transparent_black_50));

        //used to toggle drawer visibility
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.AppTitle, R.string.AppTitle) {
            /**
             * Called when a drawer has settled in a completely closed state.
             */
            @SuppressLint("NewApi")
            @Override
            public final void onDrawerClosed(View drawerView) {
                // Closing the drawer lets onCreateOptionsMenu show the time and apps buttons
                // again; invalidateOptionsMenu makes that call happen.
                menuVisible = true;
                invalidateOptionsMenu();
            }

            /**
             * Called when a drawer has settled in a completely open state.
             */
            @SuppressLint("NewApi")
            @Override
            public final void onDrawerOpened(View drawerView) {
                ViewHelper.hideKeyboard(context);
                // The menu-opened event goes out at most once per install: the preference flips
                // from "0" to "1" after the first send, and nothing is sent while the engine is
                // disconnected.
                if(isConnectedToEngine() && "0".equals(syncFetchPreference("menu_open_event_sent", "0"))) {
                    sendLeanplumCheckInEvent(LeanplumEventsEnum.EVENT_MENU_OPENED);
                    syncUpdatePreference("menu_open_event_sent", "1");
                }
                // Hides the action buttons while the drawer covers the screen.
                menuVisible = false;
                invalidateOptionsMenu();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        if(titleResId != 0) {
            setToolbarTitle(getString(titleResId));
        }
        // Always locked at first; onConnectedToEngine, refreshDrawer or setHasDrawer unlock it, so
        // the user cannot open an empty drawer before the list is built.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, leftDrawerContainer);
    }

    @Override
    protected void onResume() {
        // Runs before super.onResume so the permission state and popup flag are fresh for any work
        // the base class does on resume.
        clearFilter();
        super.onResume();
        if(!animateTransition) {
            // Zero for both animation resources turns off the enter and exit animation for screens
            // built with animateTransition false.
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Clears the usage popup extra and dismisses the interval menu.
     * 
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        Intent intent = getIntent();
        if (intent != null) {
            // Removing the extra means a later clearFilter on resume reads false, so the popup
            // forced by this intent is not forced again.
            intent.removeExtra("usage_permission_popup");
        }
        paused = true;
        usagePermissionPopup = false; // reset
        if(intervalMenuEnabled) {
            IntervalMenu im = getIntervalMenu();
            // popupMenu stays null until the time button has been tapped once, so it is checked
            // before dismissing.
            if (im.popupMenu != null) {
                im.popupMenu.dismiss();
            }
        }
        super.onPause();
    }

    @Override
    public void onConfigChanged() {
    }

    /** {@inheritDoc} */
    @Override
    public final void onShareClicked() {
        startActivity(getRecommendedFilter());
    }

    @Override
    protected void onNavigationIconClick(boolean gestureDetector) {
        // Only the gesture path toggles the drawer here; it opens only while connected, when the
        // list has been built, but closes at any time.
        if(gestureDetector) {
            if(drawerLayout.isDrawerOpen(leftDrawerContainer)) {
                drawerLayout.closeDrawer(leftDrawerContainer);
            } else if(isConnectedToEngine()) {
                drawerLayout.openDrawer(leftDrawerContainer);
            }
        } else{
            super.onNavigationIconClick(gestureDetector);
        }
    }

    /**
     * Captures the BACK keypress.
     *
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        if (drawerLayout.isDrawerOpen(leftDrawerContainer)) {
            drawerLayout.closeDrawer(leftDrawerContainer);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // time_menu holds both the time and apps buttons; screens with neither and no menu of
        // their own get a placeholder menu whose single item is disabled.
        if (intervalMenuEnabled || hasAppsMenu) {
            getMenuInflater().inflate(R.menu.time_menu, menu);
        } else if(!hasCustomMenu){
            getMenuInflater().inflate(R.menu.empty_menu, menu);
            menu.findItem(R.id.empty_icon_button).setEnabled(false);
        }

        if(intervalMenuEnabled) {
	        // Called again after each invalidateOptionsMenu, so the item and its action view may
	        // be new objects; the click listener is attached each time.
	        this.timeMenuItem = menu.findItem(R.id.time_menu_button);
	        timeMenuItem.setVisible(menuVisible);
	        MenuItemCompat.getActionView(timeMenuItem).setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View arg0) {
                    View vw = findViewById(R.id.time_menu_button);
                    IntervalMenu intrvlMnu = getIntervalMenu();
                    // Because a rebuilt menu brings a new action view, the popup is recreated and
                    // repopulated only when the anchor has changed; otherwise the existing popup
                    // is reused.
                    if (intrvlMnu.anchorView != vw) {
                        intrvlMnu.anchorView = vw;
                        intrvlMnu.popupMenu = new PopupMenu(intrvlMnu.context, intrvlMnu.anchorView);
                        intrvlMnu.popupMenu.setOnMenuItemClickListener(new IntervalSelectionListener(intrvlMnu));
                        intrvlMnu.populateMenu();
                    }
                    intrvlMnu.popupMenu.show();
	            }
	        });
        	if (showTimeMenu) {
        		this.timeMenuItem.setEnabled(true);
        	} else if (this.timeMenuItem != null) {
        		// With showTimeMenu false the button stays in the bar but loses its icon and
        		// cannot be tapped.
        		this.timeMenuItem.setIcon(null);
        		this.timeMenuItem.setEnabled(false);
        	}
        }
        if(hasAppsMenu) {
            appsMenuItem = menu.findItem(R.id.apps_icon_button);
            // Hidden while the drawer is open, matching the menuVisible flag set by the drawer
            // callbacks.
            appsMenuItem.setVisible(menuVisible);
            MenuItemCompat.getActionView(appsMenuItem).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onAppsClicked();
                }
            });

        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Resync the drawer toggle with the drawer's state
        this.drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onConnectedToEngine() {
        super.onConnectedToEngine();
        // Drawer contents depend on engine preferences, so the list is built only now and only for
        // screens that have an enabled drawer.
        if(hasDrawer2 && drawerEnabled2) {
            // The navigation badge shows when plan recommendations exist, at least one recommended
            // plan is unseen and the plan matcher needs 0 more days; the plan matcher screen
            // itself never shows it.
            setDrawerIconBadgeVisible(!(this instanceof PlanMatcherActivity) && planRecommendationIsAvailable() && getPlanNames() > 0 && getDaysBeforePlanMatcherReady() == 0);
            drawerItems = new ArrayList<ConditionRule>();
            final String FLAVOR = "chinaProduction";
            // FLAVOR lowercases to "chinaproduction", which contains neither "integration" nor
            // "staging", so only the debuggable flag adds the DEBUG entry.
            boolean showDebug =  (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                    || FLAVOR.toLowerCase().contains("integration")
                    || FLAVOR.toLowerCase().contains("staging");

            if (showDebug) {
                drawerItems.add(new ConditionRule("DEBUG", getString(R.string.ic_about), ScreenType.Debug));
            }

            // With the data buffer on, Share, Data Buffer and the tracking summary lead the list;
            // otherwise the plain Summary takes their place.
            if(isDataBufferEnabled()) {
            	drawerItems.add(new ConditionRule(getString(R.string.Share_Button), getString(R.string.ic_share), ScreenType.Share));
                drawerItems.add(new ConditionRule(getString(R.string.Title_DataBufferSummary), getString(R.string.ic_data_buffer), ScreenType.DataBuffer, 0, true, false));
				drawerItems.add(new ConditionRule(getString(R.string.Title_DataTrackingSummary), getString(R.string.ic_summary), ScreenType.Summary));
          	} else {
                drawerItems.add(new ConditionRule(getString(R.string.Title_Summary), getString(R.string.ic_summary), ScreenType.Summary));
			}
            drawerItems.add(new ConditionRule(getString(R.string.Title_History), getString(R.string.ic_history), ScreenType.Graph));
            // Priority 1 marks the apps item while usageAccessMissing is true.
            // onUsageAccessChanged() keeps it in step later.
            appsItem = new ConditionRule(getString(R.string.Title_Apps), getString(R.string.ic_apps), ScreenType.Apps, usageAccessMissing ? 1 : 0, false, false);
            drawerItems.add(appsItem);
            drawerItems.add(new ConditionRule(getString(R.string.Title_MyPlans), getString(R.string.ic_plans), ScreenType.Plan, 0, true, false));
            if(planRecommendationIsAvailable()) {
            	// Priority 2 marks the plan overview entry under the same conditions as the badge
            	// above. Example: 3 unseen plans and 0 days left on a non-matcher screen give 2; 0
            	// unseen plans give 0.
            	planOverviewItem = new ConditionRule(getString(R.string.Title_PlanOverview), getString(R.string.ic_plan_finder), ScreenType.PlanRecommender, getPlanNames() > 0 && getDaysBeforePlanMatcherReady() == 0 && !(this instanceof PlanMatcherActivity)? 2 : 0, false, true);
            	drawerItems.add(planOverviewItem);
            }
            drawerItems.add(new ConditionRule(getString(R.string.Title_MyAlarms), getString(R.string.ic_alarms), ScreenType.AlarmsOnly, 0, true, false));
            drawerItems.add(new ConditionRule(getString(R.string.More_Settings), getString(R.string.ic_settings), ScreenType.Settings));
            drawerItems.add(new ConditionRule(getString(R.string.Title_About), getString(R.string.ic_about), ScreenType.About));
            // With the buffer off and no DEBUG entry, the list holds Summary, History, Apps, My
            // Plans, optionally Plan Overview, Alarms, Settings, About and this no-argument entry,
            // 8 or 9 items.
            if(!isDataBufferEnabled()) {
                drawerItems.add(new ConditionRule());
            }
            // Create and set the drawer list's adapter
            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.list_view_left_drawer);
            // The drawer id from the intent marks the current screen. openScreen() writes
            // screenType.label under this key.
            drawerAdapter = new DrawerAdapter(this, drawerItems, this, getIntent().getStringExtra("activity_drawer_id"));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(drawerAdapter);
            // Lets the list react to window insets, supplied by getWindowInsetsListener.
            ViewCompat.setOnApplyWindowInsetsListener(recyclerView, getWindowInsetsListener());
            // Unlocked only now that the adapter is set, undoing the lock from onCreate.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, leftDrawerContainer);

            // Show the upgrade dialog if we've upgraded versions since last running the application
            Logger.format("--> showNewFeatureDialog(%s)", getClass().getName());
            final SharedPreferences mdmPrefs = getSharedPreferences("mdm_preferences", MODE_PRIVATE);
            // nextMdmVersion is only used in the log message below; the switch looks at the
            // version stored as last.
            final String lastMdmVersion = syncFetchPreference("last_mdmversion", null);
            final String nextMdmVersion = syncFetchPreference("mdmversion", null);
            if (isMdmVersionCurrent()) {
                // The upgrade-widget dialog is shown once the current engine version is confirmed
                // and the previous version is of the PreFourPointZero type, unless the
                // UPGRADE_WIDGET_DIALOG_SHOWN flag is already true.
                switch (MdmVersionType.fromVersion(lastMdmVersion)) {
                    case ZeroRateUpdate:
                    case FutureUpdate:
                        Logger.format("Unexpected current engine build tag [%s]", nextMdmVersion);
                        break;
                    case PreFourPointZero:
                        if (!mdmPrefs.getBoolean("UPGRADE_WIDGET_DIALOG_SHOWN", false)) {
                            showDialogByType(DialogType.UpgradeWidgetDialog);
                        }
                        break;
                    default:
                        break;
                }
            }
            Logger.format("<-- showNewFeatureDialog(%s)", getClass().getName());
        }
        // Outside the drawer check, so screens without a drawer still send the deferred check-in.
        if(checkInPending) {
            syncSendCheckInWithReason(CheckInReasonEnum.UsageAccessSettingUnreachable, true);
            checkInPending = false;
        }
    }

    @Override
    protected void refreshDrawer() {
        super.refreshDrawer();
    	// Called when the drawer may be used; it also replays a usage popup deferred while
    	// disconnected.
    	if(hasDrawer2 && drawerEnabled2) {
	    	drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, leftDrawerContainer);
    	}
    	if (usagePopupPending) {
    		// Replays with the saved preference flag; forceIfNoReceivers is always false on this
    		// path.
    		showUsagePermissionPopup(pendingUsagePopup, false);
    	}
    }

	/**
	 * Compares the live usage-stats app-op with the stored "usage_permission_state" and sends an
	 * event only when they differ, so each grant or revoke is reported once. Nothing is recorded
	 * while app ops are reported unreliable.
	 */
	private void clearFilter() {
		final boolean getUsageStatsPermission = getSharedPreferences("mdm_preferences", MODE_PRIVATE).getBoolean("usage_permission_state", false);
        final boolean usagePermissionStatus = AppOpsUtil.getAppOpStates(context).getOpState(AppOpEnum.GetUsageStats).equals(AppOperationStates.Mode.Granted);
        final boolean appOpsReliable = AppOpsUtil.isAppOpsReliable(context);
        final boolean usageSettingsMissing = AppOpsUtil.isUsageAccessSettingsMissing(getPackageManager());
        final boolean permissionNotGrantedEvent = !usagePermissionStatus && appOpsReliable;
        if (usagePermissionStatus && appOpsReliable) {
            if (!getUsageStatsPermission) {
                sendLeanplumCheckInEvent(LeanplumEventsEnum.EVENT_ON_USAGE_PERMISSION_GRANTED);
                // commit() writes synchronously, so the stored state is updated before the next
                // resume compares it again.
                getSharedPreferences("mdm_preferences", MODE_PRIVATE).edit().putBoolean("usage_permission_state", true).commit();
            }
        } else if (permissionNotGrantedEvent) {
            if (usageSettingsMissing) {
                // A missing usage-access settings screen is only noted here; the check-in waits
                // for onConnectedToEngine.
                checkInPending = true;
            }
            if (getUsageStatsPermission) {
				sendLeanplumCheckInEvent(LeanplumEventsEnum.EVENT_ON_USAGE_PERMISSION_NOT_GRANTED);
                getSharedPreferences("mdm_preferences", MODE_PRIVATE).edit().putBoolean("usage_permission_state", false).commit();
			}
        }
        Intent intent = getIntent();
        if (intent == null) {
            usagePermissionPopup = false;
        } else {
            usagePermissionPopup = intent.getBooleanExtra("usage_permission_popup", false);
        }
        // Example: onCreate got false for usageAccessMissing, but the app-op is now reliably not
        // granted, so 1 != 0 and the apps entry is recomputed. The two values come from different
        // checks, so onUsageAccessChanged recomputes instead of copying.
        if (permissionNotGrantedEvent != usageAccessMissing) {
            onUsageAccessChanged();
        }
    }

    /**
     * Recomputes usageAccessMissing from AppHelper; the apps entry and list are only refreshed
     * when the activity has been paused at least once and the adapter exists.
     */
    protected void onUsageAccessChanged() {
        usageAccessMissing = AppHelper.shouldShowUsageAccessPrompt(context);
        if (paused && drawerAdapter != null) {
            if (appsItem != null) {
                // Priority 1 marks the apps entry while access is missing; 0 clears the mark.
                appsItem.priority = usageAccessMissing ? 1 : 0;
            }
            drawerAdapter.notifyDataSetChanged();
        }
    }

    public final boolean isUsageAccessMissing() {
        return usageAccessMissing;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onLastSeenAvailablePlanOrderUpdated() {
        // -1 forces getPlanNames to fetch the unseen count again; the days cache is not reset here
        // and keeps its earlier value.
        cachedUnseenPlanCount = -1;
        boolean showPlanMatcherRecommendation = getPlanNames() > 0 && getDaysBeforePlanMatcherReady() == 0;
        int priority = showPlanMatcherRecommendation?2:0;

        // The adapter is notified only when the priority actually changes, avoiding a redraw when
        // it stays 0 or 2.
        if(priority != planOverviewItem.priority) {
            planOverviewItem.priority = priority;
            drawerAdapter.notifyDataSetChanged();
        }
        setDrawerIconBadgeVisible(showPlanMatcherRecommendation);
    }

    /**
     * Returns whether or not plan recommendations are available.
     */
    @Override
    public boolean planRecommendationIsAvailable() {
        // Data-buffer mode always reports no recommendations, which also keeps the plan overview
        // entry and badge out of that mode.
        if(isDataBufferEnabled()) {
            return false;
        }
    	// Boolean.valueOf returns true only for "true" ignoring case; any other stored text counts
    	// as false.
    	return Boolean.valueOf(syncFetchPreference("plan_recommendation_available", "false"));
    }

    /**
     * Returns the count of recommended plans that the user hasn't seen yet.
     */
    private int getPlanNames() {
        // Fetched at most once until onLastSeenAvailablePlanOrderUpdated resets the cache to -1.
        if(cachedUnseenPlanCount < 0) {
            final String filterJson = syncFetchPreference("recommended_plan_filter", "");
            // An empty stored filter becomes a null filter rather than being parsed as JSON.
            final RecommendedPlanFilter filter = !filterJson.isEmpty() ? new Gson().fromJson(filterJson, RecommendedPlanFilter.class) : null;
            cachedUnseenPlanCount = syncFetchUnseenRecommendedPlanCount(filter);
        }
        return cachedUnseenPlanCount;
    }

    /**
     * Returns the number of days left before the Plan Matcher becomes available.
     */
    protected final int getDaysBeforePlanMatcherReady() {
        // A negative result from the fetch leaves the cache at "not fetched", so the next call
        // queries again.
        if (cachedDaysBeforePlanMatcher < 0)
    	    cachedDaysBeforePlanMatcher = syncFetchDaysBeforePlanMatcherReady();
        return cachedDaysBeforePlanMatcher;
    }

    /**
     * Navigate to the given {@link ScreenType} when a drawer item is selected.
     */
    @Override
    public final void openScreen(final ScreenType screenType) {
        // Entries with an activity class navigate; Share has its own path below and is handled
        // only in data-buffer mode.
        if(screenType.activityClass != null) {
            drawerLayout.closeDrawer(leftDrawerContainer);
            drawerLayout.setFocusable(false);
            // The new screen starts 150 ms after the drawer begins closing, and only if it differs
            // from the current activity, compared by simple class name.
            new Handler().postDelayed(new Runnable() {
				@Override
    			public void run() {
                    if(!DrawerActivity.this.getClass().getSimpleName().equals(screenType.activityClass.getSimpleName())) {
                        Intent intent;
                        if(screenType == ScreenType.DataBuffer) {
                            // The data-buffer screen builds its own intent, so it does not receive
                            // the activity_drawer_id extra.
                            intent = createDataBufferIntent();
                        } else {
                            intent = new Intent(DrawerActivity.this, screenType.activityClass);
                            intent.putExtra("activity_drawer_id", screenType.label);
                        }
                        // CLEAR_TOP reuses an existing instance of the target in the task instead
                        // of stacking another copy.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
			}, 150);
        } else if(screenType.equals(ScreenType.Share) && isDataBufferEnabled()) {
			PageTracker.trackEvent(this, TrackingEvent.ShareAppClicked);
			startActivity(AppHelper.createShareIntent(context, false, null, null));
        }
    }

    /**
     * Captures a screenshot of the content view and creates a new share intent for it.
     * @return The new share intent
     */
    private Intent getRecommendedFilter() {
        // Writes the content view as a PNG to a fixed file on external storage and returns a share
        // intent. shareExampleImage stays false when storage is not writable, the file cannot be
        // opened, compression fails or closing fails, so the intent then goes without the image.
        boolean shareExampleImage = false;
        File f = Environment.getExternalStorageDirectory();
        File exampleFile = null;
        //check if file is available
        if (f.canWrite()) {
            File dir = new File(f, "da/screenshot");
            if(!dir.exists()) {
                // The result of mkdirs is not checked; if the folder is still missing, opening the
                // stream below fails and is logged.
                dir.mkdirs();
            }
            exampleFile = new File(dir, "da_screenshot.png");
            FileOutputStream outStream = null;
            try {
                outStream = new FileOutputStream(exampleFile);
            } catch (FileNotFoundException e) {
                Logger.error("DrawerActivity", "Could not open screenshot file for writing");
            }
            if (outStream != null) {
                // Only the screen content is captured, not the toolbar or drawer frame around it.
                screenshotTarget = contentView;
                if (screenshotTarget == null) {
                    shareExampleImage = false;
                } else {
                    screenshotTarget.setDrawingCacheEnabled(true);
                    screenshotTarget.buildDrawingCache();
                    Bitmap drawingCache = screenshotTarget.getDrawingCache();
                    // Fall back to the launcher icon when nothing was drawn
                    Bitmap screenshot = Bitmap.createBitmap(drawingCache == null
                            ? BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
                            : drawingCache);
                    // The cache is released and disabled after the bitmap is taken, so the view
                    // does not keep the extra memory.
                    screenshotTarget.destroyDrawingCache();
                    screenshotTarget.setDrawingCacheEnabled(false);
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    shareExampleImage = screenshot.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                }
                try {
                    outStream.close();
                } catch (IOException e) {
                    shareExampleImage = false;
                    Logger.error("DrawerActivity", "Could not close screenshot file");
                }
            }
        } else {
            Logger.error("DrawerActivity", "Cannot write to SD card");
        }
        String type = "image/png";
        return AppHelper.createShareIntent(context,
                shareExampleImage,
                exampleFile,
                type);
    }

    /**
     * Shows or hides the loading spinner.
     */
    final void showLoadingSpinner(boolean show) {
        // The first call with true inflates the spinner into big_container and centres it, which
        // requires that container to be a RelativeLayout; a false call before that does nothing,
        // and later calls only toggle visibility.
        if(loadingSpinner == null && show) {
            ViewGroup container = (ViewGroup)findViewById(R.id.big_container);
            loadingSpinner = (CircularProgressBar)getLayoutInflater().inflate(R.layout.loading_spinner, container, false);
            container.addView(loadingSpinner);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) loadingSpinner.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            loadingSpinner.setLayoutParams(params);
        } else if(loadingSpinner != null){
            loadingSpinner.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Enables or disables the drawer and locks it accordingly.
     */
    protected final void setHasDrawer(boolean drawerEnabled) {
        // Only the flag and lock mode change; the drawer list is built in onConnectedToEngine, so
        // enabling it here does not add entries.
        hasDrawer2 = drawerEnabled;
        if(drawerEnabled) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, leftDrawerContainer);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, leftDrawerContainer);
        }
    }

    /**
     * Hook for screens with hasAppsMenu; the apps button in onCreateOptionsMenu calls it on tap.
     */
    protected void onAppsClicked() {
    }

    /**
     * Sets the icon and visibility of the apps view button in the action bar.
     */
    protected final void setLoadingSpinnerVisible(boolean table, boolean visible) {
        // Sets the apps button's icon and visibility; table true gives the list icon, false the
        // diagram icon. Does nothing until onCreateOptionsMenu has created the item.
        if(appsMenuItem != null) {
            String resId = table ? getString(R.string.ic_list_view) : getString(R.string.ic_diagram_view);
            // Hidden while the drawer is open, even if the caller asks for visible.
            appsMenuItem.setVisible(visible && menuVisible);
            IcomoonIcon img = (IcomoonIcon) appsMenuItem.getActionView().findViewById(R.id.image_view);
            img.setText(resId);
			img.setTextColor(getThemeAttributeValue(R.attr.action_bar_icon_color));
        }
    }

    /**
     * Manually request the usage permission popup.
     */
    public final void requestUsagePopup(boolean shouldCheckShowPreference) {
        // Manual requests never force past the first-time check.
        showUsagePermissionPopup(shouldCheckShowPreference, false);
    }

    /**
     * Displays the usage permission dialog, or defers it until the engine is connected.
     */
    public final void showUsagePermissionPopup(boolean shouldCheckShowPreference, boolean forceIfNoReceivers) {
		// While disconnected the request is only recorded, and refreshDrawer replays it.
		if(isConnectedToEngine()) {
			usagePopupPending = false;
	        // The first call after install consumes the first-time flag, and on that call the
	        // dialog is skipped unless the engine version is current, the intent asked for the
	        // popup or forceIfNoReceivers is set.
	        if (getSharedPreferences("mdm_preferences", MODE_PRIVATE).getBoolean("first_time_usage_popup", true)) {
	            getSharedPreferences("mdm_preferences", MODE_PRIVATE).edit().putBoolean("first_time_usage_popup", false).commit();
	            if (!isMdmVersionCurrent() && !usagePermissionPopup && !forceIfNoReceivers) {
	                return;
	            }
	        }

	        // Shown when the user has not turned the popup off (default "1"), when the caller
	        // ignores that setting, or when the intent forced it. Example: preference "0",
	        // shouldCheckShowPreference true and no intent flag gives no dialog.
	        if(syncFetchPreference("show_data_usage_popup_summary", "1").equals("1") || !shouldCheckShowPreference || usagePermissionPopup) {
                showDialogByType(DialogType.UsagePermissionDialog);
	            // The show event is sent only for the first display ever, tracked by a "0" to "1"
	            // preference flip.
	            if(syncFetchPreference("show_data_usage_popup_summary_first_time", "0").equals("0")) {
	                syncUpdatePreference("show_data_usage_popup_summary_first_time", "1");
	                sendLeanplumCheckInEvent(LeanplumEventsEnum.EVENT_SHOW_USAGE_PERMISSION_POP_UP);
	            }
	        }
		} else {
			usagePopupPending = true;
			this.pendingUsagePopup = shouldCheckShowPreference;
		}

    }

    @Override
	public void onDialogClosed(BaseDialogFragment frag) {
		super.onDialogClosed(frag);
		if (frag instanceof DataPermissionDialog) {
			// Closing this dialog turns the popup off, so later calls that check the preference
			// skip it; only shouldCheckShowPreference false or the intent flag bring it back.
			syncUpdatePreference("show_data_usage_popup_summary", "0");
			sendLeanplumCheckInEvent(LeanplumEventsEnum.EVENT_ON_USAGE_PERMISSION_NOT_GRANTED);
		}
	}
}
