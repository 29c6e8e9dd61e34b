package com.velnovel.android.da.client.common.data;

/**
 * The period a plan's cycle is picked in during plan setup.
 */
public enum CalendarPeriod
{
    Daily,
    Daily30,
    Weekly,
    Monthly,
    PrePaid;
}
