package com.velnovel.android.da.service.engine.states;

/**
 * The managers the engine can run. AngelFishManager is the plan matcher.
 */
public enum ManagerType
{
    DataBufferManager,
    SharedPlanManager,
    AlarmManager,
    NotificationManager,
    AngelFishManager
}
