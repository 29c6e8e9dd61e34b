package com.velnovel.android.da.client.common.view;

import android.support.v4.view.ViewPager;

/**
 * An indicator of the current page of a ViewPager; it listens to the pager's page changes.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener
{
    void setViewPager(ViewPager view);

    void setCurrentItem(int item);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
