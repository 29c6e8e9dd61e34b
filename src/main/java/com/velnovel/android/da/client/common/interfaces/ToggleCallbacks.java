package com.velnovel.android.da.client.common.interfaces;

/**
 * Sets one enabled flag and asks the host to refresh.
 */
public interface ToggleCallbacks
{
    void refresh();

    void setEnabled(boolean isEnabled);
}
