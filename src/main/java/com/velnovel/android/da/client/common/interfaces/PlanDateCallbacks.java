/*
 * Takes a chosen plan Date and supplies the current IPlanConfig.
 */
package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;

import java.util.Date;

public interface PlanDateCallbacks {
     void setPlanDate(Date day);

    IPlanConfig getPlanConfig();
}
