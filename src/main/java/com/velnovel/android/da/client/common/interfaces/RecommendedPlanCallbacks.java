/*
 * Filter drawer host that supplies the recommended filter and carrier names and takes a pending
 * max line count. It also applies the filter and closes the drawer.
 */
package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.common.sdk.entities.RecommendedPlanFilter;

import java.util.List;

public interface RecommendedPlanCallbacks
{
    RecommendedPlanFilter getRecommendedFilter();

    void setPendingMaxLines(int maxLines);

    void closeFilterDrawer();

    List<String> getCarrierNames();

    void applyFilter();
}
