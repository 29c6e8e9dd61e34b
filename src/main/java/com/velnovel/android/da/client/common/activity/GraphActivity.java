/*
 * Shows usage history as a bar graph held in a GraphFragment, with the interval menu, date header
 * and legend turned on in onCreate. Each refreshDrawer runs while connected to the engine. It
 * derives bin width and label spacing from the interval bounds and the resolved time scale, and
 * writes them into the fragment's BarGraphDrawable. It then adds every current series to the
 * drawable and drops its cached bitmap so the graph redraws. createSeries makes the base class
 * build BarGraphSeries objects, which refreshDrawer casts back. Interval and series toggles go to
 * the base class first and are then tracked as events.
 */
package com.velnovel.android.da.client.common.activity;

import android.os.Build;
import android.os.Bundle;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.fragments.GraphFragment;
import com.velnovel.android.da.client.common.data.BarGraphSeries;
import com.velnovel.android.da.client.common.data.Screen;
import com.velnovel.android.da.client.common.data.TrackingEvent;
import com.velnovel.android.da.client.common.interfaces.IUsageSeries;
import com.velnovel.android.da.client.common.utils.PageTracker;
import com.velnovel.android.da.client.common.view.BarGraphDrawable;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;

import java.util.Date;

/**
 * The GraphActivity shows usage history as stacked bar graphs, one series
 * per toggled usage type.
 */
public class GraphActivity extends DrawerActivity
{
    /**
     * Created in onCreate and read through its graphDrawable in refreshDrawer, so refreshDrawer
     * relies on onCreate having run first.
     */
    private GraphFragment graphFragment;

    /*
     * Per-plan-type toggles this screen turns on in onCreate. No base class declares or reads
     * such flags yet, so they are kept here.
     */
    private boolean hasMobileToggle, hasWifiToggle, hasRoamingToggle;

    public GraphActivity()
    {
        super(R.string.Title_History, true, true, R.layout.phone_layout_list_view, false);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.intervalMenuEnabled = true;
        this.hasMobileToggle = true;
        this.hasWifiToggle = true;
        this.hasRoamingToggle = true;
        this.dateHeaderEnabled = true;
        // The graph takes one coalesced usage per bucket (a combined response), not per-app lists.
        this.perAppUsage = true;
        this.legendEnabled = true;

        graphFragment = new GraphFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, graphFragment).commit();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The start date is stored only when the activity is destroyed without finishing, as in a
        // recreation, and not when the user leaves the screen.
        if (!this.isFinishing())
        {
            storeOrientationStartDate();
        }
    }

    @Override
    protected final boolean isDrawerEnabled()
    {
        return false;
    }

    @Override
    protected final IUsageSeries createSeries(final IPlanConfig planConfig)
    {
        // refreshDrawer casts every series to BarGraphSeries, which holds because this is where
        // the series are made.
        return new BarGraphSeries(planConfig);
    }

    @Override
    protected final void refreshDrawer()
    {
        // When the engine is not connected nothing is redrawn, but the loading state is still
        // cleared at the end.
        if (isConnectedToEngine())
        {
            super.refreshDrawer();

            dateHeaderFragment.refreshDate();

            Date startDate = getIntervalStart();
            Date endDate = getIntervalEnd();
            IntervalTypeEnum intervalType = getResolvedTimeScale();
            Date currentDate = getConfigStartDate();
            BarGraphDrawable drawable = graphFragment.graphDrawable;

            // This is the range in whole seconds including the last one. For example, a start of
            // 00:00:00.000 and an end of 23:59:59.999 on one day give 86399 + 1 = 86400.
            double rangeSeconds = (endDate.getTime() - startDate.getTime()) / 1000L + 1L;
            // Six labels are used by default and eight for an hourly scale.
            int labelCount = 6;
            switch (intervalType)
            {
                case Hourly:
                    labelCount = 8;
                    drawable.binWidth = 3600.0;
                    break;
                case Daily:
                    drawable.binWidth = 86400.0;
                    break;
                case Weekly:
                    drawable.binWidth = 604800.0;
                    break;
                // Any other type splits the whole range into six equal bins.
                default:
                    drawable.binWidth = rangeSeconds / 6.0;
                    break;
            }
            // startTime is in seconds, matching rangeSeconds and binWidth.
            drawable.startTime = startDate.getTime() / 1000L;

            // Recompute the label spacing only when the range or the interval type changes
            if (drawable.timeRange != rangeSeconds || drawable.intervalType != intervalType)
            {
                // These cached labels and the format are cleared so they are not reused for a
                // different range or scale.
                drawable.dateFormat = null;
                drawable.todayLabel = null;
                drawable.middayLabel = null;
                drawable.timeRange = rangeSeconds;
                drawable.intervalType = intervalType;
                // Example: a 7-day range (604800 s) with daily bins gives a step of 604800 / 6 =
                // 100800 s. The 100800 % 86400 = 14400 remainder is then subtracted, which leaves
                // one label per day at 86400 s.
                drawable.intervalStep = drawable.timeRange / labelCount;
                // A step smaller than one bin is raised to one bin, so labels are never closer
                // together than the bars.
                if (drawable.binWidth > drawable.intervalStep)
                {
                    drawable.intervalStep = drawable.binWidth;
                }
                else if (Build.VERSION.SDK_INT > 22)
                {
                    // This rounds the step down to a whole number of bins, like the branch below,
                    // but the remainder is taken in float precision; only the API level chooses
                    // the branch.
                    drawable.intervalStep -= (double) ((float) drawable.intervalStep % (float) drawable.binWidth);
                }
                else
                {
                    drawable.intervalStep -= drawable.intervalStep % drawable.binWidth;
                }
            }
            drawable.referenceDate = currentDate;
            // reset runs before the loop below adds the series to the drawable.
            graphFragment.graphDrawable.reset();

            // Every current series is added to the one drawable, and dataMax and axisMax are set
            // to zero as each one is added.
            for (IUsageSeries usageSeries : getSeries())
            {
                BarGraphSeries barGraphSeries = (BarGraphSeries) usageSeries;
                BarGraphDrawable seriesDrawable = graphFragment.graphDrawable;
                seriesDrawable.dataMax = 0L;
                seriesDrawable.axisMax = 0L;
                seriesDrawable.series.add(barGraphSeries);
            }

            BarGraphDrawable graphDrawable = graphFragment.graphDrawable;
            // The old bitmap is recycled and dropped so that invalidateSelf draws the new data
            // rather than the cached image.
            if (graphDrawable.cachedBitmap != null)
            {
                graphDrawable.cachedBitmap.recycle();
                graphDrawable.cachedBitmap = null;
            }
            graphDrawable.invalidateSelf();
        }

        // This runs in both cases, so the loading indicator is cleared even without an engine
        // connection.
        setLoading(false);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        PageTracker.trackPageStart(this, Screen.History);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        PageTracker.trackPageEnd(this, Screen.History);
    }

    /**
     * Returns the interval type used for the graph data: hourly when the plan
     * period is hourly or a single day (or, without a plan, when a daily
     * interval is displayed), daily otherwise.
     */
    @Override
    final IntervalTypeEnum getResolvedTimeScale()
    {
        // Example: a daily plan with an interval count of 1 gives Hourly, while a 7-day daily plan
        // or a monthly plan stays Daily. With no aligned plan, a Daily display scale gives Hourly.
        IntervalTypeEnum intervalType = IntervalTypeEnum.Daily;

        PlanConfig planConfig = getAlignedPlan();
        if (planConfig != null)
        {
            switch (planConfig.getIntervalType())
            {
                case Daily:
                    if (planConfig.getIntervalCount() == 1)
                    {
                        intervalType = IntervalTypeEnum.Hourly;
                    }
                    break;
                case Hourly:
                    intervalType = IntervalTypeEnum.Hourly;
                    break;
                default:
                    break;
            }
        }
        else if (getTimeScale() == IntervalTypeEnum.Daily)
        {
            intervalType = IntervalTypeEnum.Hourly;
        }

        return intervalType;
    }

    /**
     * Only daily, weekly and monthly intervals are supported.
     */
    @Override
    public final boolean isIntervalSupported(final IntervalTypeEnum intervalType)
    {
        // A null type, Hourly, or any type not listed in the switch gives false.
        boolean isSupported = false;
        if (intervalType != null)
        {
            switch (intervalType)
            {
                case Daily:
                case Monthly:
                case Weekly:
                    isSupported = true;
                    break;
                case Hourly:
                    isSupported = false;
                    break;
            }
        }

        return isSupported;
    }

    /*
     * Fragment callbacks
     */

    @Override
    public final void applySelectedInterval()
    {
        super.applySelectedInterval();
        PageTracker.trackEvent(this, TrackingEvent.HistoryToggleTimeScale);
    }

    @Override
    public final void toggleSeries(final IUsageSeries usageSeries)
    {
        super.toggleSeries(usageSeries);

        // Plan modes other than the three listed return early, so no null event is ever passed to
        // trackEvent.
        TrackingEvent trackingEvent = null;
        switch (usageSeries.getPlanModeType())
        {
            case Mobile:
                trackingEvent = TrackingEvent.HistoryToggleMobile;
                break;
            case Roaming:
                trackingEvent = TrackingEvent.HistoryToggleRoaming;
                break;
            case Wifi:
                trackingEvent = TrackingEvent.HistoryToggleWifi;
                break;
            default:
                return;
        }

        PageTracker.trackEvent(this, trackingEvent);
    }
}
