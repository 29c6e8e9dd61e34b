package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.client.common.data.CalendarPeriod;
import com.velnovel.android.da.client.common.data.PlanSetupAction;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;

/**
 * Told by the plan setup steps (limit, cycle, dates, already used) of a plan mode when a step is
 * edited or done and when cycle dates are picked.
 */
public interface PlanSetupListener
{
    void onEditStep(PlanSetupAction action, PlanModeTypeEnum planModeType);

    void onStepCompleted(PlanSetupAction action, PlanModeTypeEnum planModeType);

    void onManualStepCompleted(PlanSetupAction action, PlanModeTypeEnum planModeType);

    void onCalendarPeriodSelected(PlanModeTypeEnum planModeType, CalendarPeriod period);

    void onDateSelectionStarted(PlanModeTypeEnum planModeType, boolean dateIsStart);

    void onDefaultIntervalSelected(PlanModeTypeEnum planModeType);

    void onDatesSelected(PlanModeTypeEnum planModeType);
}
