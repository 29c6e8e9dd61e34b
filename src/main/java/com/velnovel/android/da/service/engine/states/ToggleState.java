package com.velnovel.android.da.service.engine.states;

/**
 * A two-way state that may not be known yet.
 */
public enum ToggleState
{
    Unknown,
    On,
    Off
}
