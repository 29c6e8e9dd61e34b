/*
 * Roaming variant of the plan configuration screen. newInstance stores the PlanConfig in the
 * fragment's arguments. onViewCreated reads it back, builds the dropdowns, cycle, data, usage and
 * info rows, sets the inherited changed flag, and finally calls bindConfig, which must come last
 * because binding dereferences every row created before it.
 */
package com.velnovel.android.da.client.common.plansetup;

import android.os.Bundle;
import android.view.View;

import com.velnovel.android.da.R;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;

public final class RoamingPlanConfigFragment extends AbstractPlanConfigFragment {
    // ------------------------------------------------------------------------
    // Construction
    // ------------------------------------------------------------------------

    public static RoamingPlanConfigFragment newInstance(PlanConfig config) {
        RoamingPlanConfigFragment fragment = new RoamingPlanConfigFragment();
        fragment.setArguments(createArguments(config));
        return fragment;
    }

    // ------------------------------------------------------------------------
    // Lifecycle methods
    // ------------------------------------------------------------------------

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Check for a plan config to configure the view with
        PlanConfig config = getPlanConfig();

        // Global settings
        initPlanTypeSpinner();

        // Recurring setup
        initBillingCycleSpinner();
        // Creates cycleDurationRow and endDateRow, which setPlanType and setBillingCycle use
        // during bindConfig.
        setupCycleStartRow();
        setupDataLimitRow();
        setupUsedThisCycleRow();
        setupOptionalInfoRow();
        initUsageViews();

        changed = true;

        bindConfig(config);
    }

    // ------------------------------------------------------------------------
    // UI initialization subroutines
    // ------------------------------------------------------------------------

    @Override
    final int getLayoutId() {
        // Supplies the layout that the inherited view creation inflates.
        return R.layout.fragment_plan_setup_roaming;
    }

}
