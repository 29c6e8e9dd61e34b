/*
 * Records which check-in milestones have already been reported, as a bit mask of CheckInMetric
 * flags, and schedules the matching check-in. The constructor loads the mask from the store key
 * internal_metrics_mask (0 when absent) and reads the original install time. markCheckInSent ORs
 * in a flag and hands the new mask, as a decimal string, back to the store under the same key.
 * isCheckInSent tests a flag against the in-memory copy. sendCheckIn maps a metric to its check-in
 * reason, marks it, then asks the engine to schedule the check-in.
 */
package com.velnovel.android.da.service.engine.reporting.metrics;

import com.velnovel.android.da.common.util.AppUtil;
import com.velnovel.android.da.common.sdk.entities.CheckInReasonEnum;
import com.velnovel.android.da.service.engine.reporter.EngineContext;

public final class MetricCheckInTracker {
    
    private int metricsMask;
    public EngineContext engine;
    public long installTime;

    public MetricCheckInTracker(EngineContext engine) {
        this.engine = engine;
        installTime = AppUtil.getOriginalInstallTime(engine.getContext());
        metricsMask = engine.getStoreFacade().getIntValue("internal_metrics_mask", 0);
    }
    
    /**
     * Does not consult isCheckInSent, so calling it twice for one metric schedules two check-ins;
     * callers that want once-only behaviour must test first.
     */
    public final void sendCheckIn(CheckInMetric metric) {
        new StringBuilder("updateMetricAndSendCheckIn. metric: ").append(metric);
        CheckInReasonEnum reason = null;
        boolean valid = true;
        switch (metric) {
        case RETURNED_7D:
            reason = CheckInReasonEnum.UserReturnedAfter7Days;
            break;
        case INSTALLED_28D:
            reason = CheckInReasonEnum.InstalledForMoreThan28Days;
            break;
        case ROAMING_PLAN_24HOUR:
            reason = CheckInReasonEnum.RoamingPlanConfigured24Hours;
            break;
        case ROAMING_PLAN_3D:
            reason = CheckInReasonEnum.RoamingPlanConfigured3Days;
            break;
        case PLAN_24HOUR:
            reason = CheckInReasonEnum.PlanConfigured24Hours;
            break;
        case PLAN_3D:
            reason = CheckInReasonEnum.PlanConfigured3Days;
            break;
        case SP_CONVERT:
            reason = CheckInReasonEnum.PlanConvertedToSharedPlan;
            break;
        case SP_CONFIG_24H:
            reason = CheckInReasonEnum.SharedPlanConfigured24Hours;
            break;
        case SP_CONFIG_3D:
            reason = CheckInReasonEnum.SharedPlanConfigured3Days;
            break;
        // All nine constants have a case above, so this leaves valid false only for a constant
        // without a case, which then schedules nothing and leaves the mask alone.
        default:
            valid = false;
            break;
        }
        
        // The flag is set before scheduling, so the mask already records the metric even if
        // scheduleCheckIn throws.
        if (valid) {
            markCheckInSent(metric);
            engine.scheduleCheckIn(reason, false);
        }
    }

    public final boolean isCheckInSent(CheckInMetric metric) {
        final int bitmask = metric.flag;
        // Example: a mask of 5 (PLAN_24HOUR 1 | SP_CONFIG_24H 4) gives 5 & 4 = 4 for
        // SP_CONFIG_24H, so true, and 5 & 2 = 0 for PLAN_3D, so false.
        return ((metricsMask & bitmask) > 0);
    }
    
    public final void markCheckInSent(CheckInMetric metric) {
        new StringBuilder("updateInternalMetricsMask. metric: ").append(metric).append(". isSet: true");
        metricsMask |= metric.flag;
        engine.getStoreFacade().getContextByKey("internal_metrics_mask", String.valueOf(metricsMask));
    }
}
