package com.velnovel.android.da.client.common.data;

/**
 * The steps of setting up a plan, in the order they are taken.
 */
public enum PlanSetupAction
{
    Limit,
    Recurrence,
    AlreadyUsed,
    CreateShared;
}
