/*
 * Lists five plan setup kinds; Unknown comes first, at ordinal zero.
 */
package com.velnovel.android.da.client.common.data;

public enum PlanSetupType
{
    Unknown,
    Individual,
    CreateShared,
    JoinShared,
    Roaming;
}
