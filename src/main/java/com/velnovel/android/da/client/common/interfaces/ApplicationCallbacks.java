package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.client.common.application.ScreenType;

/**
 * Moves to the next ScreenType, or releases the host.
 */
public interface ApplicationCallbacks
{
    void onShareClicked();

    void setApplication(ScreenType next);
}
