package com.velnovel.android.da.client.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnovel.android.da.client.common.application.DataAssistantApplication;
import com.velnovel.android.da.client.common.data.SummarySeries;
import com.velnovel.android.da.client.common.interfaces.SimpleActionCallbacks;
import com.velnovel.android.da.client.common.interfaces.UsageSeriesCallbacks;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.da.common.util.BinaryUnitType;
import com.velnovel.android.da.common.util.DataRolloverUtil;
import com.velnovel.android.da.common.util.ForecastUtil;
import com.velnovel.android.da.common.util.Logger;

import java.util.Date;

/**
 * Base {@link android.support.v4.app.Fragment} subclass for viewing usage summary information of a plan type.
 */
public abstract class BaseSummaryFragment extends BaseFragment implements SimpleActionCallbacks {

    /**
     * The fragment argument representing the type of plan to show the information for.
     */
    protected static final String FRAGMENT_ARG_PLAN_TYPE = "planType";

    protected SummarySeries dataSeries;
    /**
     * The {@link com.velnovel.android.da.client.common.data.SummarySeries} to use to show information about your voice usage
     */
    protected SummarySeries voiceSeries;
    /**
     * The {@link com.velnovel.android.da.client.common.data.SummarySeries} to use to show information about your message usage
     */
    protected SummarySeries messageSeries;

    protected IPlanConfig planConfig;

    protected LayoutInflater inflater;

    /**
     * The type of plan we are currently viewing
     */
    protected PlanModeTypeEnum planMode;

    protected int planStatus;

    protected UsageSeriesCallbacks summaryActivity;

    protected long dataCycleUsage;

    protected long dataCycleStart;

    protected long dataLimit;

    protected long dataForecast;

    protected long voiceCycleStart;

    protected long voiceForecast;

    protected long voiceUsage;

    protected long messageCycleStart;

    protected long messageForecast;

    protected long messageUsage;

    /**
     * Create a new instance of this fragment
     */
    protected BaseSummaryFragment() {
        super();
    }

    /**
     * Create a new {@link android.os.Bundle} to pass into the fragment when being created
     *
     * @param planMode
     *         The plan type
     *
     * @return A {@link android.os.Bundle} containing the arguments for the fragment
     */
    protected static Bundle createBundle(PlanModeTypeEnum planMode) {
        Bundle args = new Bundle();
        args.putParcelable(FRAGMENT_ARG_PLAN_TYPE, planMode);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inflater = LayoutInflater.from(getActivity());
        Bundle args = getArguments();
        if (args != null && args.containsKey(FRAGMENT_ARG_PLAN_TYPE)) {
            planMode = (PlanModeTypeEnum) args.getParcelable(FRAGMENT_ARG_PLAN_TYPE);
        } else {
            Logger.error("BaseSummaryFragmentNEW", "FRAGMENT_ARG_PLAN_TYPE not set. Unknown SummaryFragment initiated. Please call createBundle(PlanModeTypeEnum) in Fragment implementation");
            // Without the argument, the fragment falls back to the mobile plan type.
            planMode = PlanModeTypeEnum.Mobile;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recycleViews(view);
        refreshSummary();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A failed cast is only logged, and summaryActivity stays null.
        try {
            summaryActivity = (UsageSeriesCallbacks) activity;
        } catch (ClassCastException e) {
            Logger.errorWithException("BaseSummaryFragmentNEW", "Unable to cast Activity to ISummaryActivity", e);
        }
    }

    @Override
    public void refreshSummary() {
        // Skips all work while the fragment is not attached to an activity.
        if (isAdded()) {
            // get series
            dataSeries = summaryActivity.getSummarySeries(planMode, UsageCategoryEnum.Data, isDataOnlyPlan());
            voiceSeries = summaryActivity.getSummarySeries(planMode, UsageCategoryEnum.Voice, isDataOnlyPlan());
            messageSeries = summaryActivity.getSummarySeries(planMode, UsageCategoryEnum.Message, isDataOnlyPlan());
            // load data
            loadSummaryData();

            // loadSummaryData sets planConfig, so it must run before this check. Each later check
            // overrides the earlier ones: expired (1) beats not started (0), which beats over the
            // limit (3), then forecast over (4), then on track (2); 5 means not configured. A
            // limit of -1 skips both limit comparisons. Example: with a limit of 1000 and a
            // forecast of 1200, usage of 900 gives 4, while usage of 1100 gives 3.
            if (planConfig.getIsConfigured()) {
                planStatus = 2;
                if (dataForecast > dataLimit && dataLimit != -1L) {
                    planStatus = 4;
                }
                if (dataSeries.getAdjustedUsage() > dataLimit && dataLimit != -1L) {
                    planStatus = 3;
                }

                if (planConfig.getStartDate().after(new Date())) {
                    planStatus = 0;
                }

                Date expiration = planConfig.getExpirationDate();
                if (expiration != null && expiration.before(new Date())) {
                    planStatus = 1;
                }
            } else {
                planStatus = 5;
            }
            // data loaded add to gui
            updateUi();
        }
    }

    protected abstract void updateUi();

    protected abstract int getLayoutResId();

    protected abstract void recycleViews(View view);

    protected abstract boolean isDataOnlyPlan();

    /**
     * Reads planConfig from the data series, so the series must be fetched first. The data limit
     * is the plan limit plus rollover bytes.
     */
    protected void loadSummaryData() {
        planConfig = dataSeries.getPlanConfig();

        // Set the monthly data limit
        dataLimit = planConfig.getUsageLimit() + DataRolloverUtil.getRolloverBytes(planConfig, DataAssistantApplication.getSyncService());

        // set the usages
        dataCycleUsage = dataSeries.getAdjustedUsage();

        // Average the usage rates of the history periods, counting periods shorter than a day as one day
        double averageUsage = 0.0;
        int periodCount = 0;
        // Each rate is in bytes per millisecond, and periods of zero length are skipped. Example:
        // 100,000,000 bytes over 12 hours counts as 100,000,000 / 86,400,000 ≈ 1.157.
        for (int i = 0; i < dataSeries.usageSamples.size(); i++) {
            long historyPeriod = dataSeries.usageSamples.get(i).longValue();
            long historyUsage = dataSeries.limitSamples.get(i).longValue();
            if (historyPeriod > 0L) {
                if (historyPeriod < 86400000L) {
                    historyPeriod = 86400000L;
                }
                averageUsage += (double) historyUsage / historyPeriod;
                periodCount++;
            }
            new StringBuilder("Forecast. getAverageUsage historyPeriod: ").append(historyPeriod)
                    .append(". historyUsage : ").append(historyUsage);
        }

        if (periodCount > 0) {
            averageUsage /= periodCount;
        }

        // Time remaining in the plan period
        long timeRemaining = dataSeries.getPeriodDuration();

        // Forecast how much data will be consumed
        dataForecast = ForecastUtil.getForecastUsage(planConfig, new Date(), dataCycleUsage, averageUsage);

        new StringBuilder("Forecast type: ")
                .append(dataSeries.getPlanModeType()).append(". averageUsage : ").append(averageUsage)
                .append(". timeRemainingInPlanPeriod: ").append(timeRemaining)
                .append(". mDataCycleUsage: ").append(dataCycleUsage);

        dataCycleStart = dataSeries.peakUsage;

        // Voice and message figures are only refreshed for mobile and roaming plans that are not
        // data-only. Otherwise they keep their previous values.
        if ((PlanModeTypeEnum.Mobile.equals(planMode) || PlanModeTypeEnum.Roaming.equals(planMode)) && !isDataOnlyPlan()) {
            Date now = new Date();
            voiceCycleStart = voiceSeries.peakUsage;
            voiceUsage = voiceSeries.getAdjustedUsage();
            voiceForecast = ForecastUtil.extrapolateUsage(planConfig, now, voiceUsage);

            messageCycleStart = messageSeries.peakUsage;
            messageUsage = messageSeries.getAdjustedUsage();
            messageForecast = ForecastUtil.extrapolateUsage(planConfig, now, messageUsage);
        }
    }

    /**
     * Set the value and unit on the passed in {@link TextView}s using the passed in usage
     *
     * @param usage
     *         The usage to format
     * @param value
     *         The {@link TextView} to set the value on
     * @param unit
     *         The {@link TextView} to set the unit on
     */
    protected final void setValueAndUnit(long usage, TextView value, TextView unit) {
        // The formatted text must hold the value and unit separated by a space. For example, "1.5
        // GB" gives "1.5" and "GB". Text without a space has no element at index 1.
        String usageString = BinaryUnitType.formatBytes(getActivity(), usage);
        String[] usageStringParts = usageString.split(" ");
        value.setText(usageStringParts[0]);
        unit.setText(usageStringParts[1]);
    }
}
