package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.client.common.application.ScreenType;

/**
 * Opens the screen of a chosen ScreenType, or shares a screenshot.
 */
public interface ApplicationCallbacks
{
    void onShareClicked();

    void openScreen(ScreenType next);
}
