package com.velnovel.android.da.service.engine.persistentStore.entities;

/**
 * Upload state of a reporter check-in, stored by name in the status column.
 */
public enum CheckInStatusEnum
{
    Pending,
    Sending,
    Sent
}
