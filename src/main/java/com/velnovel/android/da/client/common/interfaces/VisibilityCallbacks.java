package com.velnovel.android.da.client.common.interfaces;

/**
 * Data rollover flag with a getter and setter.
 */
public interface VisibilityCallbacks
{
    boolean isRolloverEnabled();

    void setRolloverEnabled(boolean isEnabled);
}
