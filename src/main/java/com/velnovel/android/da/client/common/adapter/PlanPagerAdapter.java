/*
 * Pages through plans with one AvailablePlanDetailFragment per plan, passing each fragment the
 * shared formatting settings and its 1-based place in the list. FragmentStatePagerAdapter creates
 * fragments on demand through getItem. setPlans swaps the backing list and notifies the pager.
 */
package com.velnovel.android.da.client.common.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.velnovel.android.da.client.common.fragments.AvailablePlanDetailFragment;
import com.velnovel.android.da.common.sdk.entities.AvailablePlan;

import java.text.NumberFormat;
import java.util.List;

public final class PlanPagerAdapter extends FragmentStatePagerAdapter {


    /**
     * Members
     */
    private FragmentManager activity;
    private List<AvailablePlan> plans;

    private String interval;
    private int spacing;
    private NumberFormat numberFormat;
    private char decimalSeparator;
    private int width;
    private float scale;

    public PlanPagerAdapter(FragmentManager activity, List<AvailablePlan> plans, String interval, int spacing,
                            NumberFormat numberFormat, char decimalSeparator, int width, float scale) {

        super(activity);
        this.activity = activity;
        this.plans = plans;
        this.interval = interval;
        this.spacing = spacing;
        this.numberFormat = numberFormat;
        this.decimalSeparator = decimalSeparator;
        this.width = width;
        this.scale = scale;
    }

    @Override
    public Fragment getItem(int position) {
        // Numbering starts at 1, so the first plan is passed 1.
        return AvailablePlanDetailFragment.newInstance(plans.get(position), interval, spacing, numberFormat, decimalSeparator, position + 1, scale);
    }

    @Override
    public int getCount() {
        // A null list yields zero pages instead of throwing.
        return plans == null ? 0 : plans.size();
    }

    public void setPlans(List<AvailablePlan> plans) {
        this.plans = plans;
        // The pager re-reads getCount after this notification.
        notifyDataSetChanged();
    }
}
