package com.velnovel.android.da.client.common;

import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;

/**
 * The order plans are shown in: by plan mode (Mobile, Wifi, Roaming), a shared plan after the
 * plan of this device alone of the same mode.
 */
public final class PlanSortKey
{
    private PlanSortKey()
    {
    }

    /**
     * Gets the sort key of a plan; lower keys come first.
     *
     * @param planModeType the plan mode
     * @param isShared whether the plan is shared
     * @return the sort key
     */
    public static int sortKey(PlanModeTypeEnum planModeType, boolean isShared)
    {
        return planModeType.ordinal() * 2 + (isShared ? 1 : 0);
    }
}
