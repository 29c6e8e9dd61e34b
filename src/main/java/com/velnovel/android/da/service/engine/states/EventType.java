package com.velnovel.android.da.service.engine.states;

/**
 * Events that NotificationManager raises or cancels a notification for.
 */
public enum EventType
{
    Operator,
    Survey,
    NewSim,
    SimChanged,
    NewVersionAvailable,
    DeviceRemoved,
    PlanMatcherReady,
    PlanMatcherBiWeekly,
    AcceptTos
}
