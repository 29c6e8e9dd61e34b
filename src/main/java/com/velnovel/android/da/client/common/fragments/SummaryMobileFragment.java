/*
 * Shows the mobile-plan usage card and serves as the UsageTotalsCallbacks source for a child
 * SummaryStatsFragment, answering its per-category queries from the usage fields the base card
 * holds. recycleViews creates that child, wires its callbacks back to this card and inserts a
 * usage-permission banner at a position chosen by AppConfig. It must run before updateUi or
 * refreshPermissionViews, which use the views it assigns. updateUi refreshes the child stats,
 * hides the daily budget in some plan states, adds or removes a RecentAppsFragment according to
 * needsUsagePermission, and then re-applies the banner and configure-button visibility.
 */
package com.velnovel.android.da.client.common.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.activity.DrawerActivity;
import com.velnovel.android.da.client.common.activity.SummaryActivity;
import com.velnovel.android.da.client.common.activity.UsageViewBaseActivity;
import com.velnovel.android.da.client.common.interfaces.UsageTotalsCallbacks;
import com.velnovel.android.da.client.common.utils.AppConfig;
import com.velnovel.android.da.client.common.view.CustomTypeFaceButton;
import com.velnovel.android.da.common.sdk.entities.LeanplumEventsEnum;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.util.ForecastUtil;

public final class SummaryMobileFragment extends UsageSummaryCard implements UsageTotalsCallbacks {
    /**
     * Decides whether the usage-access banner is shown and the recent-apps child is withheld; set
     * in onCreate, reread in onResume, and read by updateUi and refreshPermissionViews.
     */
    protected boolean needsUsagePermission = false;
    private ViewGroup usagePermissionContainer;
    private CustomTypeFaceButton configureButton;
    private SummaryStatsFragment summaryStatsFragment;
    private RecentAppsFragment recentAppsFragment;
    /**
     * Limits onResume to rereading the permission state at most once between a pause and the next
     * resume.
     */
    private boolean hasRefreshed = false;

    public static SummaryMobileFragment newInstance(final PlanModeTypeEnum pPlanModeType) {
        final SummaryMobileFragment fragment = new SummaryMobileFragment();
        // The plan mode travels in the fragment arguments, so it is still available when the
        // framework re-creates the fragment.
        fragment.setArguments(createBundle(pPlanModeType));
        return fragment;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // save initial usage access permission
        needsUsagePermission = ((DrawerActivity) getActivity()).isUsageAccessMissing();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Runs once per resume after any earlier pause. hasRefreshed is cleared in onPause, so
        // the next resume refreshes the permission state again.
        if (summaryActivity.wasPaused() && !hasRefreshed) {
            needsUsagePermission = summaryActivity.needsUsagePermission();
            refreshPermissionViews();
            hasRefreshed = true;
        }

        // Re-points the child's callbacks at this instance on every resume; the child stays null
        // until recycleViews has created it.
        if (summaryStatsFragment != null) {
            summaryStatsFragment.totalsCallbacks = this;
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        hasRefreshed = false;
    }

    /**
     * Needs usagePermissionContainer and configureButton from recycleViews, so calling it before
     * that throws NullPointerException.
     */
    private void refreshPermissionViews() {
        if (needsUsagePermission) {
            usagePermissionContainer.setVisibility(View.VISIBLE);
            // A fresh listener is set on every refresh and replaces the previous one.
            usagePermissionContainer.setOnClickListener(new View.OnClickListener() {
                public final void onClick(final View v) {
                    final SummaryActivity activity = (SummaryActivity) getActivity();
                    activity.showUsagePermissionPopup(false, true);

                    // analytics
                    ((SummaryActivity) getActivity()).sendLeanplumCheckInEvent(LeanplumEventsEnum.EVENT_TAP_USAGE_PERMISSION_BUTTON_SUMMARY);
                }
            });
        } else {
            usagePermissionContainer.setVisibility(View.GONE);
        }

        // Depends only on planStatus being 5, whichever permission branch ran above; it also
        // overrides the GONE that updateUi sets just before calling this method.
        configureButton.setVisibility((this.planStatus == 5) ? View.VISIBLE : View.GONE);
    }

    /**
     * With forceAction, a tap on the content view calls launchAppsActivity. Without it, any earlier
     * listener is removed so taps do nothing.
     */
    public final void setUsagePermissionListener(final View contentView, final boolean forceAction) {
        if (forceAction) {
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    summaryActivity.launchAppsActivity();
                }
            });
        } else {
            contentView.setOnClickListener(null);
        }
    }

    @Override
    protected final void hideDetails() {
        super.hideDetails();

        // recycleViews commits the stats child through a transaction that runs later, so its
        // containers may not exist yet; isAdded guards against that.
        if ((summaryStatsFragment != null) && summaryStatsFragment.isAdded()) {
            summaryStatsFragment.forecastUsageContainer.setVisibility(View.GONE);
            summaryStatsFragment.dailyBudgetContainer.setVisibility(View.GONE);
        }

        // Shown unconditionally here, though a later updateUi hides it again unless planStatus is
        // 5.
        configureButton.setVisibility(View.VISIBLE);
        configureButton.setOnClickListener(detailsClickListener);
    }

    @Override
    public final long getTodaysUsage(final UsageCategoryEnum pType) {
        // Maps the category to the matching base-card field: Sms, Message and Mms share one
        // message field, and any other category keeps the initial 0.
        long result = 0;
        switch (pType) {
            case Data:
                result = dataCycleStart;
                break;
            case Voice:
                result = voiceCycleStart;
                break;
            case Sms:
            case Message:
            case Mms:
                result = messageCycleStart;
                break;
            default:
                new StringBuilder("Unknown type: ").append(pType.name());
                break;
        }
        return result;
    }

    @Override
    public final long getForecastUsage(final UsageCategoryEnum pType) {
        // Uses the same mapping as getTodaysUsage, but over the forecast fields; an unmatched
        // category returns 0.
        long result = 0;
        switch (pType) {
            case Data:
                result = dataForecast;
                break;
            case Voice:
                result = voiceForecast;
                break;
            case Sms:
            case Message:
            case Mms:
                result = messageForecast;
                break;
            default:
                new StringBuilder("Unknown type: ").append(pType.name());
                break;
        }

        return result;
    }

    @Override
    public final long getDailyBudget(final UsageCategoryEnum pType) {
        // Every category except Data gets -100 in place of a budget.
        long result = -100;
        switch (pType) {
            case Data:
                // Remaining is the limit minus usage counted from the cycle-start figure. For
                // example, limit 1000, cycle usage 600 and start 100 give 1000 - 500 = 500, and
                // limit 1000 with usage 1200 from 0 gives -200. Either result is passed to
                // prorateToPeriod with the plan config and the series' period start.
                final long remainingUsage = dataLimit - (dataCycleUsage - dataCycleStart);
                result = ForecastUtil.prorateToPeriod(planConfig, this.dataSeries.periodStart, remainingUsage);
                break;
            default:
                new StringBuilder("Daily budget not supported for type: ").append(pType.name());
                break;
        }

        return result;
    }

    @Override
    public final long getCycleUsage(final UsageCategoryEnum pType) {
        // -200 marks an unsupported category, which keeps it apart from the -100 returned by
        // getDailyBudget.
        long result = -200;
        switch (pType) {
            case Data:
                result = dataCycleUsage;
                break;
            case Voice:
                result = voiceUsage;
                break;
            case Sms:
            case Message:
            case Mms:
                result = messageUsage;
                break;
            default:
                new StringBuilder("Cycle usage not supported for type: ").append(pType.name());
                break;
        }
        return result;
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.summary_mobile;
    }

    @Override
    protected final boolean isDataOnlyPlan() {
        // Returns false, since the callbacks above serve voice and message totals alongside data.
        return false;
    }

    @Override
    protected final void updateUi() {
        super.updateUi();

        // Refreshed only once the child is attached, because its transaction from recycleViews may
        // still be pending.
        if ((summaryStatsFragment != null) && summaryStatsFragment.isAdded()) {
            summaryStatsFragment.updateTodaysUsage();
            summaryStatsFragment.updateDailyBudget();
            summaryStatsFragment.updateForecast();
        }

        // Reset here; refreshPermissionViews at the end of this method sets the final visibility.
        configureButton.setVisibility(View.GONE);

        // set text colors based on current state
        remainingUsage.setTextColor(remainingUsageColor);
        remainingUsageUnits.setTextColor(remainingUsageColor);
        remainingUsageDescription.setTextColor(remainingUsageColor);

        // An unlimited plan switches the child's budget display to its infinite form.
        if (isUnlimited && summaryStatsFragment.isAdded()) {
            summaryStatsFragment.setInfiniteBudget();
        }

        // Plan states 0, 1 and 5 hide the daily budget container; other states leave whatever the
        // child set.
        switch (planStatus) {
            case 0:
            case 1:
            case 5:
                if (summaryStatsFragment.isAdded()) {
                    summaryStatsFragment.dailyBudgetContainer.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }

        // recent apps
        if (!needsUsagePermission) {
            // if permission granted, but usage card is null, display usage card
            if (recentAppsFragment == null) {
                // Created lazily; replace makes sure this child alone occupies
                // recent_apps_container.
                recentAppsFragment = new RecentAppsFragment();
                getChildFragmentManager().beginTransaction().replace(R.id.recent_apps_container, recentAppsFragment).commit();
            }
            // update apps data
            recentAppsFragment.updateSeries(dataSeries);
        } else {
            // if permission not granted, but usage card is not null, remove usage card
            if (recentAppsFragment != null) {
                // Clearing the field means a later grant of permission builds a new child rather
                // than reusing the removed one.
                getChildFragmentManager().beginTransaction().remove(recentAppsFragment).commit();
                recentAppsFragment = null;
            }
        }

        // update layout according to current usage access permission
        refreshPermissionViews();
    }

    // Modifies the root view in order to insert the usage permission view at the configured position
    @Override
    protected final void recycleViews(View view) {
        super.recycleViews(view);

        // This class's later methods dereference the view fields assigned in this method, so it
        // has to run first.
        configureButton = (CustomTypeFaceButton) view.findViewById(R.id.configure_button);
        // appContext is static, so one value is shared by every SummaryStatsFragment; it is set
        // before the new instance's transaction is committed.
        SummaryStatsFragment.appContext = view.getContext().getApplicationContext();
        // Each call creates a new stats child that replaces whatever held summary_stats_container;
        // because the commit runs later, other methods check isAdded.
        summaryStatsFragment = new SummaryStatsFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.summary_stats_container, summaryStatsFragment).commit();
        // Assigned directly rather than through arguments, and onResume assigns it again.
        summaryStatsFragment.totalsCallbacks = this;

        if (getActivity() instanceof UsageViewBaseActivity) {
            getActivity();
        }

        // set configure button string
        String configureCaption = resources.getString(R.string.OnBoarding_SetMobilePlan);
        configureButton.setText(configureCaption);

        // set usage permission notification
        ViewGroup container = (ViewGroup) view.findViewById(R.id.summary_root);
        int layoutId;
        boolean isFirst;
        // Style 1 or any unlisted value appends variant 1 to summary_root, and 2 appends variant 2
        // there; 3 puts variant 3 first in summaryView. The container looked up above is
        // reassigned in every branch.
        switch (AppConfig.getConfig().getUsagePermissionSummaryNotificationStyle()) {
            case 1:
            default:
                container = (ViewGroup) view.findViewById(R.id.summary_root);
                layoutId = R.layout.summary_usage_permission_variant_1;
                isFirst = false;
                break;
            case 2:
                container = (ViewGroup) view.findViewById(R.id.summary_root);
                layoutId = R.layout.summary_usage_permission_variant_2;
                isFirst = false;
                break;
            case 3:
                // at the very top
                container = (ViewGroup) view.findViewById(R.id.summaryView);
                layoutId = R.layout.summary_usage_permission_variant_3;
                isFirst = true;
                break;
        }

        // inflate usage permission view for the chosen container
        usagePermissionContainer = (ViewGroup) inflater.inflate(layoutId, container, false);
        // add permission to correct position
        if (isFirst) {
            // Index 0 puts the banner ahead of the container's existing children.
            container.addView(usagePermissionContainer, 0);
        } else {
            container.addView(usagePermissionContainer);
        }
    }
}
