/*
 * Shows and edits the lower, upper and daily alarm rules of one plan, chosen by plan mode type.
 * onCreate reads the plan type from saved state or the launching Intent and installs an
 * AlarmsFragment, and onPostCreate titles the action bar from that type. Once the database
 * connection is ready, refreshDrawer resolves the plan, fetches its three rules, stores them in
 * this activity's fields and binds them into the fragment. saveAlertRule persists an edited rule
 * and then reads those stored fields to set the global alerts-state preference, so refreshDrawer
 * must have filled them first.
 */
package com.velnovel.android.da.client.common.activity;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.application.DataAssistantApplication;
import com.velnovel.android.da.client.common.data.ActivityModel;
import com.velnovel.android.da.client.common.data.Screen;
import com.velnovel.android.da.client.common.fragments.AlarmsFragment;
import com.velnovel.android.da.client.common.interfaces.AlertRuleRemovalCallbacks;
import com.velnovel.android.da.client.common.utils.PageTracker;
import com.velnovel.android.da.common.sdk.entities.AlertRule;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanAlertRule;
import com.velnovel.android.da.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.da.common.sdk.interfaces.IAlertRule;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.da.common.util.AlertRuleNames;
import com.velnovel.android.da.common.util.AppUtil;
import com.velnovel.android.da.common.util.BinaryUnitType;

/**
 * An {@link DrawerActivity} subclass to display the custom alarms of a plan
 * (lower plan threshold, upper plan threshold and daily alarm).
 * 
 */
public class AlarmsActivity extends DrawerActivity implements AlertRuleRemovalCallbacks
{
    /*
     * Keys
     */
    private PlanModeTypeEnum    planType;
    private boolean             shared;

    /*
     * UI Members
     */
    private AlarmsFragment      alarmsFragment;

    // Resources
    private Resources           resources2;

    /*
     * Misc Members
     */
    private IAlertRule          lowerAlarmRule;
    /**
     * Together with lowerAlarmRule above, these are assigned only in refreshDrawer; saveAlertRule
     * reads all three when a rule is disabled, so they stay null until a refresh has run.
     */
    private IAlertRule          upperAlarmRule;
    private IAlertRule          dailyAlarmRule;

    /*
     * Toolbar extras this screen turns off in onCreate. No base class declares or reads such
     * flags yet, so they are kept here.
     */
    private boolean             showPlanSelector, showRefreshButton, showShareButton,
                                showDateSelector, showHelpButton, showSettingsButton;

    /*
     * Constructor
     */

    public AlarmsActivity()
    {
        super(R.string.PlansAndAlarms_Mobile_Header_CustomAlarms, true, false, R.layout.phone_layout_empty, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        this.showPlanSelector = false;
        this.showRefreshButton = false;
        this.showShareButton = false;
        this.showDateSelector = false;
        this.showHelpButton = false;
        this.showSettingsButton = false;

        // Resources
        this.resources2 = this.getResources();

        // Obtain plan type, shared parameters from the Intent or restored state
        Bundle args = savedInstanceState;
        // Saved state takes precedence over the Intent extras, so a recreated activity keeps the
        // plan type written by onSaveInstanceState.
        if (args == null)
        {
            args = this.getIntent().getExtras();
        }
        
        if (args != null)
        {
            // The value is cast straight to the enum; a missing key leaves planType null, and a
            // switch on a null enum in onPostCreate throws NullPointerException.
            this.planType = (PlanModeTypeEnum) args.get("PlanType");
            this.shared = args.getBoolean("Shared");
        }
        else
        {
            // With neither bundle present, the screen falls back to a non-shared Mobile plan.
            this.planType = PlanModeTypeEnum.Mobile;
            this.shared = false;
        }
        
        // refreshDrawer and saveAlertRule reach the rows through alarmsFragment, so it is assigned
        // here; commit is asynchronous, so the fragment's views exist only after the transaction
        // runs.
        alarmsFragment = new AlarmsFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, alarmsFragment).commit();
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // Only the three listed plan types set a specific title; any other value leaves the action
        // bar title unchanged here.
        switch (this.planType)
        {
            case Mobile:
                this.getSupportActionBar().setTitle(this.resources2.getString(R.string.PlansAndAlarms_MobileAlarms));
                break;
            case Roaming:
                this.getSupportActionBar().setTitle(this.resources2.getString(R.string.PlansAndAlarms_RoamingAlarms));
                break;
            case Wifi:
                this.getSupportActionBar().setTitle(this.resources2.getString(R.string.PlansAndAlarms_WiFiAlarms));
                break;
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Keep the plan type across recreation
        outState.putParcelable("PlanType", this.planType);
    }

    /*
     * Abstract Methods
     */

    @Override
    protected final boolean isPrimaryScreen()
    {
        return false;
    }

    @Override
    protected final void refreshDrawer()
    {
        // First: If our connection to the Service is ready, do the necessary prep work to update UI
        if (this.checkDatabaseConnectionIfReady())
        {
            // Then: Based on our active plan, determine its parameters and populate our member fields
            // Find the current plan type (mobile, roaming, wifi) and determine if it's a shared plan
            final IPlanConfig plan;
            // Only a Mobile plan can resolve to the shared plan, and only while a shared plan is
            // active; Roaming, Wifi, or Mobile without an active shared plan take the first plan
            // fetched for that type.
            if (this.planType == PlanModeTypeEnum.Mobile && this.syncGetIsSharedPlanActive())
            {
                plan = this.syncFetchSharedPlanConfigForPlanModeType(this.planType);
            }
            else
            {
                plan = this.syncFetchPlanByType(this.planType).get(0);
            }
            // The branch follows the resolved plan's own shared flag, and the casts below rely on
            // shared plans being SharedPlanPlanConfig and all others PlanConfig.
            if (plan.getIsShared())
            {
                // Each lookup name comes from AlertRuleNames.keyFor, so it depends on both the
                // plan and the legacy rule constant.
                this.lowerAlarmRule = this.syncFetchSharedPlanAlertRuleForSharedPlanByName((SharedPlanPlanConfig) plan, AlertRuleNames.keyFor(plan, AlertRuleNames.LEGACY_RULE_PLAN_LOWER), true);
                this.upperAlarmRule = this.syncFetchSharedPlanAlertRuleForSharedPlanByName((SharedPlanPlanConfig) plan, AlertRuleNames.keyFor(plan, AlertRuleNames.LEGACY_RULE_PLAN_UPPER), true);
                this.dailyAlarmRule = this.syncFetchSharedPlanAlertRuleForSharedPlanByName((SharedPlanPlanConfig) plan, AlertRuleNames.keyFor(plan, AlertRuleNames.LEGACY_RULE_DAILY), true);
            }
            else
            {
                this.lowerAlarmRule = this.syncFetchAlertRuleForPlanByName((PlanConfig) plan, AlertRuleNames.keyFor(plan, AlertRuleNames.LEGACY_RULE_PLAN_LOWER), true);
                this.upperAlarmRule = this.syncFetchAlertRuleForPlanByName((PlanConfig) plan, AlertRuleNames.keyFor(plan, AlertRuleNames.LEGACY_RULE_PLAN_UPPER), true);
                this.dailyAlarmRule = this.syncFetchAlertRuleForPlanByName((PlanConfig) plan, AlertRuleNames.keyFor(plan, AlertRuleNames.LEGACY_RULE_DAILY), true);
            }
            
            // The fragment gets its own references to the rules, and bindRule pairs each rule with
            // its alarm row and its disable row.
            AlarmsFragment fragment = this.alarmsFragment;
            fragment.alarm1Rule = lowerAlarmRule;
            fragment.alarm2Rule = upperAlarmRule;
            fragment.dailyAlarmRule = dailyAlarmRule;
            fragment.bindRule(fragment.alarm1Rule, fragment.customAlarm1Row, fragment.disableRow1);
            fragment.bindRule(fragment.alarm2Rule, fragment.customAlarm2Row, fragment.disableRow2);
            fragment.bindRule(fragment.dailyAlarmRule, fragment.dailyAlarmRow, fragment.disableRow3);
            fragment.rootView.setVisibility(View.VISIBLE);

            // Shared plans have no daily alarm
            if (fragment.alarm1Rule.getPlanConfig().getIsShared())
            {
                // Both the daily alarm row and its disable row are hidden.
                fragment.dailyAlarmRow.setVisibility(View.GONE);
                fragment.disableRow3.setVisibility(View.GONE);
            }

            // Extra options only apply to non-Wifi plans before API level 21
            boolean showExtraOptions = planType != PlanModeTypeEnum.Wifi && Build.VERSION.SDK_INT < 21;
            // updateRowVisibility runs only when the flag changes; for example, a Mobile plan on
            // API level 23 gives showExtraOptions false, and a Roaming plan on API level 19 gives
            // true.
            if (fragment.alarmsEnabled != showExtraOptions)
            {
                fragment.alarmsEnabled = showExtraOptions;
                fragment.updateRowVisibility();
            }
        }
        
        // Loading ends even when the connection was not ready and nothing was bound.
        this.setLoading(false);
    }
    
    @Override
    public final void saveAlertRule(IAlertRule rule)
    {
        // The confirmation toast appears only in debuggable builds, with the threshold formatted
        // by BinaryUnitType.
        if (AppUtil.isDebuggable(this.getApplicationContext()))
        {
            Toast.makeText(
                    this, 
                    rule.getEnabled() 
                        ? "Alarm has been saved with a threshold of " + BinaryUnitType.formatBytes(this, rule.getThreshold())
                        : "Alarm has been removed", 
                    Toast.LENGTH_SHORT).show();
        }
        
        // Save the alarm, updating or disabling it
        if (rule.getPlanConfig().getIsShared())
        {
            // Shared plan rules and ordinary plan rules are written through different calls,
            // chosen by the rule's plan and cast to the matching type.
            this.syncUpdateSharedPlanAlertRuleForSharedPlan((SharedPlanAlertRule) rule);
        }
        else
        {
            this.syncUpdateAlertRuleForPlan((AlertRule) rule);
        }

        // Store the preference for this alarm in the key-value datastore
        this.syncUpdatePreference(String.format("%s/%s/%s", rule.getPlanConfig().getSubscriber().getHashedIMSI(), rule.getPlanConfig().getPlanModeType().name(), rule.getRuleName()), "0");
        
        // The preference written just before is keyed as hashed IMSI, plan mode name and rule name
        // joined by slashes, for example abc/Roaming/ruleName, and it is set to "0" whether the
        // rule was enabled or disabled.
        DataAssistantApplication appInstance = DataAssistantApplication.getInstance();
        // Saving an enabled rule sets GaAlertsState and hasLoaded to true directly; only a
        // disabled rule triggers the scan of the stored rules.
        boolean isEnabled = rule.getEnabled();
        // A disabled rule means the three stored rules, filled by refreshDrawer, decide whether any
        // alarm is still on.
        if(!isEnabled)
        {
        	// Check whether any of the alarms is still enabled
        	loop:
        	for(int i=1;i<10;i++)
        	{
            	// Iteration 1 reads the lower rule, 2 the upper rule, and 3 through 9 the daily
            	// rule, so the loop stops at the first enabled rule; with none enabled, it ends
            	// with isEnabled false after reading the daily rule seven times.
            	switch(i)
            	{
            	case 1:
            		isEnabled = lowerAlarmRule.getEnabled();
            		break;
            	case 2:
            		isEnabled = upperAlarmRule.getEnabled();
            		break;
            	default:
            		isEnabled = dailyAlarmRule.getEnabled();
            	}
            	
            	if(isEnabled)
            	{
            		isEnabled = true;
            		break loop;
            	}
        	}

        	// The preference and the application's hasLoaded flag both receive the scan result;
        	// for example, lower disabled and upper enabled gives true at iteration 2.
        	putBooleanPreference("GaAlertsState",isEnabled );
        	appInstance.hasLoaded = isEnabled;
        }
        else
        {
        		putBooleanPreference("GaAlertsState",true );
            appInstance.hasLoaded = true;
        }
    }

    /*
     * Lifecycle Methods
     */

    @Override
    protected void onResume()
    {
        // Page start here and page end in onPause are paired under the CustomAlarms screen.
        super.onResume();
        PageTracker.trackPageStart(this, Screen.CustomAlarms);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        PageTracker.trackPageEnd(this, Screen.CustomAlarms);
    }

    @Override
    protected final ActivityModel createModel()
    {
        // No ActivityModel is built for this screen.
        return null;
    }
}
