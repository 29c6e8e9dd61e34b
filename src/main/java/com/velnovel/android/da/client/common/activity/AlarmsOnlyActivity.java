/*
 * Shows the alarm rules for one plan mode at a time, chosen from Mobile, Wifi and Roaming tabs in
 * the toolbar, with a master switch for alerting. loadPlans fills a cache of PlanAlerts from the
 * engine, grouping each plan config with its alert rules, and while a shared plan is active it
 * uses the shared Mobile config in place of the device's own. The selected mode and the alerting
 * flag are read lazily and then held in fields, and updateViews pushes both into the two
 * fragments, the switch and the tabs. Tab presses go through selectPlanMode, which either switches
 * mode or shows a not-configured dialog; when that dialog is dismissed, the tab of the held mode
 * is selected again.
 */
package com.velnovel.android.da.client.common.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.data.ActivityModel;
import com.velnovel.android.da.client.common.data.PlanAlerts;
import com.velnovel.android.da.client.common.data.Screen;
import com.velnovel.android.da.client.common.dialog.BaseDialogFragment;
import com.velnovel.android.da.client.common.dialog.PlanNotConfiguredDialog;
import com.velnovel.android.da.client.common.fragments.AlarmRulesFragment;
import com.velnovel.android.da.client.common.fragments.AlarmsDisableFragment;
import com.velnovel.android.da.client.common.interfaces.AlertRuleCallbacks;
import com.velnovel.android.da.client.common.interfaces.DialogEventListener;
import com.velnovel.android.da.client.common.utils.PageTracker;
import com.velnovel.android.da.client.common.utils.ViewHelper;
import com.velnovel.android.da.client.common.view.IcomoonIcon;
import com.velnovel.android.da.common.font.FontLoader;
import com.velnovel.android.da.common.font.FontWeight;
import com.velnovel.android.da.common.sdk.entities.AlertRule;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanAlertRule;
import com.velnovel.android.da.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.interfaces.IAlertRule;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.da.common.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity for the My Alarms screen. Manages data and views for the fragments
 * {@link com.velnovel.android.da.client.common.fragments.AlarmRulesFragment} and
 * {@link com.velnovel.android.da.client.common.fragments.AlarmsDisableFragment}
 */
public class AlarmsOnlyActivity extends DrawerActivity
        implements AlertRuleCallbacks, DialogEventListener {
    /**
     * Static so the constructor can pass them to super(...), since Java allows no instance fields
     * in an explicit constructor call.
     */
    private static boolean toolbarEnabled = true;
    private static boolean drawerEnabled = true;

    private AlarmRulesFragment planManager;
    private AlarmsDisableFragment alertManager;

    private TabLayout planTabs;
    private SwitchCompat enableSwitch;

    private int tabIconTextSize;
    private Typeface iconTypeface;
    private Typeface lightTypeface;

    /**
     * Null until isAlertingEnabled loads the "alerts_enabled" preference (default true); the
     * master switch then overwrites it. updateViews unboxes it, so it must be set before any view
     * update.
     */
    Boolean alertsEnabled;
    /**
     * Null until getPlanMode picks a default; selectPlanMode replaces it only with a mode whose
     * first config is configured.
     */
    private PlanModeTypeEnum selectedPlanMode;
    /**
     * Plan alert sets keyed by plan key. clearFilter creates it on first use, and loadPlans
     * rebuilds it on each refresh.
     */
    private Map<String, PlanAlerts> planDataCache;

    /**
     * Set by the constructor: alarms have their own page here. No base class declares or reads
     * such a flag yet.
     */
    private boolean AE_hasOwnPage;

    public AlarmsOnlyActivity() {
        super(R.string.Title_MyAlarms, toolbarEnabled, drawerEnabled,
                R.layout.phone_layout_list_view, true);
        AE_hasOwnPage = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        planManager = AlarmRulesFragment.newInstance();
        alertManager = AlarmsDisableFragment.newInstance();

        addFragment(planManager);
        addFragment(alertManager);
    }

    @Override
    protected final int getToolbarLayoutId() {
        return R.layout.toolbar_with_tabs_and_switch;
    }

    @Override
    protected final void setupToolbar(boolean firstInflate) {
        super.setupToolbar(firstInflate);

        ViewGroup toggleContainer;
        TextView toggleText;

        // Find tabs in toolbar and add plan types
        planTabs = (TabLayout) toolbarContainer.findViewById(R.id.tab_container);
        planTabs.setTabMode(TabLayout.MODE_FIXED);
        tabIconTextSize = resources.getDimensionPixelSize(R.dimen.tab_layout_icon_text_size);
        iconTypeface = FontLoader.typefaceFor(this, FontWeight.Icomoon);
        lightTypeface = FontLoader.typefaceFor(this, FontWeight.Light);
        // This order fixes the tab positions 0 to 2, which findTabPosition searches by tag; Mobile
        // at position 0 is also its fallback.
        addPlanTab(PlanModeTypeEnum.Mobile);
        addPlanTab(PlanModeTypeEnum.Wifi);
        addPlanTab(PlanModeTypeEnum.Roaming);

        // Listen for changes in the selected tab
        planTabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public final void onTabSelected(TabLayout.Tab tab) {
                // Each tab's tag is its PlanModeTypeEnum, set in addPlanTab. Selecting the tab of
                // the current mode does nothing in selectPlanMode, so the select calls in
                // updateViews and notifyDialogDismissed do not loop.
                selectPlanMode((PlanModeTypeEnum) tab.getTag());
            }

            @Override
            public final void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public final void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // sync with master alerting switch
        toggleContainer =
                (ViewGroup) toolbarContainer.findViewById(R.id.toggle_container);
        toggleText = (TextView) toggleContainer.findViewById(R.id.toggle_title);
        enableSwitch = (SwitchCompat) toggleContainer.findViewById(R.id.toggle);
        toggleText.setText(getString(R.string.AlarmsScreen_ButtonTitle_EnableAlarms));
        toggleContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The whole container takes the click, so the new value is the inverse of the
                // switch's current state; the switch itself is only rechecked later, in
                // updateViews.
                boolean checked = !enableSwitch.isChecked();
                Logger.format("onMasterSwitchToggled(%s)",
                        String.valueOf(checked));
                alertsEnabled = checked;
                syncEnableOrDisableAlerts(checked);
                updateViews();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        PageTracker.trackPageStart(this, Screen.Alarms);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageTracker.trackPageEnd(this, Screen.Alarms);
    }


    @Override
    protected final void loadPlans() {
        // get alarm data sets ready for displaying
        if (isConnectedToEngine()) {
            // Called for their side effects, which fill alertsEnabled and selectedPlanMode, so
            // later calls return the held values.
            isAlertingEnabled();
            getPlanMode();
            // Emptied on every refresh so that plans gone since the last load leave no stale
            // entries.
            clearFilter().clear();

            // Populate emtpy data set structures for each plan
            PlanAlerts paSet;
            String data;

            // Check if shared plan
            List<IPlanConfig> planConfigs = new ArrayList<>();
            List<PlanConfig> tempPlanConfigs = syncFetchAllPlans();

            for (PlanConfig pc : tempPlanConfigs) {
                // Example: with a shared plan active and Mobile and Wifi configs fetched, the list
                // becomes the shared Mobile config followed by the Wifi config.
                switch (pc.getPlanModeType()) {
                    case Mobile:
                        if (!syncGetIsSharedPlanActive()) {
                            planConfigs.add(pc);
                        } else {
                            planConfigs.add(syncFetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum.Mobile));
                        }
                        break;
                    default:
                        planConfigs.add(pc);
                        break;
                }
            }


            // get plan alert rules for each plan and cache it
            for (IPlanConfig p : planConfigs) {
                // get data set for plan
                if (p != null) {
                    // Configs with the same series key share one PlanAlerts, and a config already
                    // in that set is not added twice.
                    data = getSeriesKey(p, UsageCategoryEnum.Data);
                    paSet = clearFilter().get(data);
                    if (paSet == null) {
                        paSet = new PlanAlerts(p);
                        clearFilter().put(data, paSet);
                    } else if (p == null ? true : !paSet.getPlanConfigs().contains(p)) {
                        paSet.getPlanConfigs().add(p);
                    }
                } else {
                    // Null configs get no cache entry and no rule query.
                    paSet = null;
                    continue;
                }

                // get alert rules for plan
                // Query SP alerts if active
                List<? extends IAlertRule> alertRuleList;

                // getIsShared chooses both the fetch path and the cast, so a shared config must be
                // a SharedPlanPlanConfig and any other must be a PlanConfig.
                if (p.getIsShared()) {
                    alertRuleList = syncFetchSharedPlanAlertRulesForSharedPlan((SharedPlanPlanConfig) p);
                } else {
                    alertRuleList = syncFetchAlertRulesForPlan((PlanConfig) p);
                }

                // Rules already in the set are skipped; a null rule is always appended.
                for (IAlertRule ar : alertRuleList) {
                    if (ar == null ? true : !paSet.getAlertRules().contains(ar)) {
                        paSet.getAlertRules().add(ar);
                    }
                }
            }

        }
        // Runs whether or not the engine was connected, so the loading state always ends.
        setLoading(false);
        onRequestsCompleted();
    }

    @Override
    protected final ActivityModel createModel() {
        return null;
    }

    @Override
    protected final boolean supportsAlerts() {
        return false;
    }

    @Override
    protected final void refreshDrawer() {
        super.refreshDrawer();
        updateViews();
    }

    @Override
    public final boolean isAlertingEnabled() {
        if (alertsEnabled == null) {
            alertsEnabled = getBooleanPreference("alerts_enabled", true);
        }
        return alertsEnabled;
    }

    @Override
    public final PlanModeTypeEnum getPlanMode() {
        // First call only: picks Mobile if the primary plan is configured, else Roaming if that
        // one is configured, else Wifi. Example: an unconfigured Mobile plan and a configured
        // Roaming plan give Roaming. Each fetch takes element 0, so a plan of each type must
        // exist.
        if (selectedPlanMode == null) {
            IPlanConfig pcRoaming = (IPlanConfig) syncFetchPlanByType(PlanModeTypeEnum.Roaming)
                    .get(0);

            // If SharedPlan is active look for the primary device plan config (i.e the shared plan)
            IPlanConfig primaryPlanConfig = null;
            // With a shared plan active, the shared Mobile config decides whether Mobile counts as
            // configured, instead of the device's own plan.
            if (syncGetIsSharedPlanActive()) {
                primaryPlanConfig = syncFetchSharedPlanConfigForPlanModeType(PlanModeTypeEnum.Mobile);
            } else {
                primaryPlanConfig = (IPlanConfig) syncFetchPlanByType(PlanModeTypeEnum.Mobile)
                        .get(0);
            }

            if (primaryPlanConfig.getIsConfigured()) {
                selectedPlanMode = PlanModeTypeEnum.Mobile;
            } else if (pcRoaming.getIsConfigured()) {
                selectedPlanMode = PlanModeTypeEnum.Roaming;
            } else {
                selectedPlanMode = PlanModeTypeEnum.Wifi;
            }
        }
        return selectedPlanMode;
    }

    @Override
    public final List<IAlertRule> getAlertRules() {
        // Expects the cache to hold an entry under the mode's name, so loadPlans must have
        // run first.
        String selectedPlan = getPlanMode().name();
        PlanAlerts selected = clearFilter().get(selectedPlan);
        return selected.getAlertRules();
    }

    public final void selectPlanMode(PlanModeTypeEnum mode) {
        Logger.format("onPlanTypePressed(%s)", mode.name());
        // Check if the selected plan mode is setup
        if (mode != getPlanMode()) {
            // Only the first config in the mode's set decides whether the mode is configured, and
            // the cache must already hold an entry under the mode's name.
            PlanAlerts selected = clearFilter().get(mode.name());
            List<IPlanConfig> configs = selected.getPlanConfigs();
            IPlanConfig firstConfig = configs.get(0);

            // On this path selectedPlanMode stays as it was while the tab already shows the new
            // mode; notifyDialogDismissed later moves the selection back.
            if (!firstConfig.getIsConfigured()) {
                // display setup dialog
                enqueueDialog(PlanNotConfiguredDialog.newInstance(mode), false);
            } else {
                // continue loading the selected plan mode, not need to requery the database
                this.selectedPlanMode = mode;
                updateViews();
            }
        }
    }

    @Override
    public final void openCustomAlarms() {
        startAlarmsActivity(getPlanMode(), syncGetIsSharedPlanActive());
    }

    //region UI Events

    @Override
    public final void setAlertRuleEnabled(IAlertRule alarm, boolean enabled) {
        // The change is set on the rule object first, then saved through the shared or non-shared
        // path that the rule's plan config selects; the cast must match that choice.
        alarm.setEnabled(enabled);
        if(alarm.getPlanConfig().getIsShared()) {
            syncUpdateSharedPlanAlertRuleForSharedPlan((SharedPlanAlertRule) alarm);
        }
        else {
            syncUpdateAlertRuleForPlan((AlertRule) alarm);
        }
    }

    //endregion

    @Override
    public final void notifyDialogDismissed(BaseDialogFragment fragment) {
        // Undoes the tab change that led to a not-configured dialog, since selectPlanMode left
        // selectedPlanMode unchanged.
        super.notifyDialogDismissed(fragment);
        // reselect the tab of the current plan mode
        planTabs.getTabAt(findTabPosition(selectedPlanMode)).select();
    }

    // region private methods.

    private Map<String, PlanAlerts> clearFilter() {
        // Returns the cache and creates it on first use. It does not empty it; loadPlans does
        // that.
        if (planDataCache == null) {
            planDataCache = new HashMap<String, PlanAlerts>();
        }
        return planDataCache;
    }

    /**
     * Must run after onCreate and setupToolbar, since it uses both fragments, the switch and the
     * tabs.
     */
    final void updateViews() {
        // apply current settings to UI elements
        planManager.refreshRules();
        alertManager.updateEnabledState();

        // update switch
        enableSwitch.setChecked(alertsEnabled);

        // Example: with alerts off the tabs show at half opacity and every tab view is disabled;
        // with alerts on they show at full opacity and are enabled.
        boolean alertsOn = alertsEnabled.booleanValue();

        // fade plan types
        planTabs.setAlpha(alertsOn ? 1f : 0.5f);

        // Disable all the subviews in the tab layout
        final ViewGroup slidingTabStrip = (LinearLayout) planTabs.getChildAt(0);
        if (slidingTabStrip != null) {
            slidingTabStrip.setEnabled(alertsOn);
            for (int i = 0; i < slidingTabStrip.getChildCount(); i++) {
                slidingTabStrip.getChildAt(i).setEnabled(alertsOn);
            }
        }

        // sync tab selection
        int selectedTabPosition = planTabs.getSelectedTabPosition();

        // getPlanMode runs first, so selectedPlanMode is set when findTabPosition reads it. The
        // select fires onTabSelected with the current mode, which does nothing.
        if (planTabs.getTabAt(selectedTabPosition).getTag() != getPlanMode()) {
            planTabs.getTabAt(findTabPosition(selectedPlanMode)).select();
        }
    }

    /**
     * The icon goes into the inflated custom view and the title into the tab's text. The tag
     * carries the mode that onTabSelected and findTabPosition read back.
     */
    private void addPlanTab(PlanModeTypeEnum plan) {
        // generate a plan specific tab
        TabLayout.Tab tab = planTabs.newTab();

        // create tab view from template
        ViewGroup tabFrame = (ViewGroup) getLayoutInflater().inflate(
                R.layout.tab_icon_with_text, planTabs, false);
        IcomoonIcon tabIcon = (IcomoonIcon) tabFrame.findViewById(R.id.tab_icon);
        String iconText = ViewHelper.getPlanModeIcon(this, plan);
        tabIcon.setText(iconText);

        // customize
        tab.setText(ViewHelper.getPlanModeTitle(this, plan)).setCustomView(tabFrame).setTag(plan);
        planTabs.addTab(tab);
    }

    /**
     * Tags are enum constants, so comparing by identity is enough. A mode with no tab falls back
     * to position 0, the Mobile tab.
     */
    private int findTabPosition(PlanModeTypeEnum planMode) {
        for (int i = 0; i < planTabs.getTabCount(); i++) {
            Object tag = planTabs.getTabAt(i).getTag();
            if (tag == planMode) {
                return i;
            }
        }
        // default tab
        return 0;
    }

    // endregion


}
