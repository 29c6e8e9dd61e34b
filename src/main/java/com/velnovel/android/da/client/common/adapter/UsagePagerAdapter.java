/*
 * Builds one ViewPager tab per Data-category usage series, in input order, and serves the
 * fragments and titles for those tabs. The constructor does the work: it casts each series to
 * SummarySeries, and the series' plan mode and plan config choose a Wifi, shared or mobile summary
 * fragment. That fragment is created up front and stored in a UsageTab. getItem returns the stored
 * fragments, and getPageTitle passes each tab's mode and shared flag, plus whether any tab is
 * shared, to ViewHelper.resolvePlanModeTitle.
 */
package com.velnovel.android.da.client.common.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.velnovel.android.da.client.common.fragments.BaseSummaryFragment;
import com.velnovel.android.da.client.common.fragments.SummaryMobileFragment;
import com.velnovel.android.da.client.common.fragments.SummarySharedFragment;
import com.velnovel.android.da.client.common.fragments.SummaryWifiFragment;
import com.velnovel.android.da.client.common.data.SummarySeries;
import com.velnovel.android.da.client.common.interfaces.IUsageSeries;
import com.velnovel.android.da.client.common.interfaces.SimpleActionCallbacks;
import com.velnovel.android.da.client.common.utils.ViewHelper;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;

import java.util.ArrayList;
import java.util.List;

public final class UsagePagerAdapter extends FragmentPagerAdapter {

    public Context context;
    private boolean hasSharedSeries = false;
    public List<UsageTab> tabs;

    public UsagePagerAdapter(Context context, FragmentManager fm, List<IUsageSeries> usageSeries) {
        super(fm);

        this.context = context;
        tabs = new ArrayList<>();
        
        for (IUsageSeries series : usageSeries) {
            // The cast requires every series to be a SummarySeries; any other IUsageSeries throws
            // ClassCastException.
            SummarySeries s = (SummarySeries)series;
            if (s.category == UsageCategoryEnum.Data) {
                PlanModeTypeEnum key = s.getPlanModeType();
                BaseSummaryFragment fragment;

                UsageTab tab = new UsageTab(key);

                // Wifi is checked first, so a Wifi series never becomes a shared tab even when its
                // plan config is shared.
                if (key == PlanModeTypeEnum.Wifi) {
                    fragment = SummaryWifiFragment.newInstance(key);
                }
                else if (s.getPlanConfig().getIsShared()) {
                    // Set once any shared tab exists and passed to every title, so each title can
                    // take the presence of a shared plan into account.
                    hasSharedSeries = true;
                    tab.shared = true;
                    fragment = SummarySharedFragment.newInstance(key);
                }
                else {
                    fragment = SummaryMobileFragment.newInstance(key);
                }

                tab.fragment = fragment;

                tabs.add(tab);
            }
        }
    }

    @Override
    public final int getCount()
    {
        return this.tabs.size();
    }

    @Override
    public final Fragment getItem(int i)
    {
        // Returns the fragment made in the constructor. FragmentPagerAdapter calls getItem only
        // when its manager has no fragment for that position yet.
        return (Fragment) this.tabs.get(i).fragment;
    }

    @Override
    public final CharSequence getPageTitle(int position)
    {
        return ViewHelper.resolvePlanModeTitle(this.context, this.tabs.get(position).planMode, this.hasSharedSeries, this.tabs.get(position).shared);
    }


    public final class UsageTab {
        public boolean shared;
        public SimpleActionCallbacks fragment;
        public PlanModeTypeEnum planMode;

        public UsageTab(PlanModeTypeEnum key) {
            this.planMode = key;
            this.shared = false;
        }
    }
}
