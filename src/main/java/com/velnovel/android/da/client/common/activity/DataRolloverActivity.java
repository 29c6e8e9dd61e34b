/*
 * Lets the user switch data rollover on or off for one plan. DataRolloverFragment is placed in
 * onCreate, and refreshDrawer copies the current flag into its checkbox. The flag lives on a
 * PlanConfig that is fetched once by the plan mode type in the launching intent and then cached.
 * Setting the flag writes the whole plan back through syncUpdatePlan.
 */
package com.velnovel.android.da.client.common.activity;

import android.os.Bundle;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.fragments.DataRolloverFragment;
import com.velnovel.android.da.client.common.data.Screen;
import com.velnovel.android.da.client.common.interfaces.VisibilityCallbacks;
import com.velnovel.android.da.client.common.utils.PageTracker;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;

public class DataRolloverActivity extends DrawerActivity implements VisibilityCallbacks
{
    private DataRolloverFragment rolloverFragment;
    /**
     * Null until getPlanConfig first runs, then reused for the life of the activity.
     */
    private PlanConfig planConfig;
    
    public DataRolloverActivity()
    {
        super(R.string.DataRollover_Title, true, false, R.layout.phone_layout_empty, true);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        rolloverFragment = new DataRolloverFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, rolloverFragment).commit();
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Exit animation: none for the incoming page, slide_out_bottom for this one.
        overridePendingTransition(R.anim.none, R.anim.slide_out_bottom);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        PageTracker.trackPageStart(this, Screen.AdditionalOptionDataRollOver);
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        PageTracker.trackPageEnd(this, Screen.AdditionalOptionDataRollOver);
    }

    @Override
    protected final boolean supportsAlerts()
    {
        return false;
    }
    
    @Override
    protected final void setupNavigation()
    {
        isDataBufferEnabled();
        setDrawerEnabled(false);
        invalidateOptionsMenu();
    }
    
    @Override
    protected final void refreshDrawer()
    {
        // Reads the flag through the fragment's rolloverHost rather than calling isRolloverEnabled
        // on this activity directly.
        rolloverFragment.enabledCheckBox.setChecked(rolloverFragment.rolloverHost.isRolloverEnabled());
    }
    
    @Override
    public final boolean isRolloverEnabled()
    {
        return getPlanConfig().getIsRollover();
    }
    
    @Override
    public final void setRolloverEnabled(boolean isEnabled)
    {
        // Changes the cached PlanConfig in place, then sends that same object to syncUpdatePlan. A
        // later isRolloverEnabled reads the cached value, not a refetched one.
        getPlanConfig().setIsRollover(isEnabled);
        syncUpdatePlan(getPlanConfig());
    }
    
    // Loads the plan for the requested plan mode once and caches it
    private PlanConfig getPlanConfig()
    {
        if (planConfig == null)
        {
            // Needs the ARG_PLAN_MODE_TYPE parcelable extra, and keeps only the first element of
            // the returned list. An intent with no extras makes getExtras() return null, and the
            // call then throws NullPointerException.
            planConfig = syncFetchPlanByType((PlanModeTypeEnum)getIntent().getExtras().getParcelable("ARG_PLAN_MODE_TYPE")).get(0);
        }
        
        return planConfig;
    }
    
}
