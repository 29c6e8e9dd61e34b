package com.velnovel.android.da.client.common.activity;

import com.velnovel.android.da.R;

/**
 * The map screen (ScreenType.Maps). LauncherActivity reopens it when it was the last screen shown;
 * it has a drawer and an empty content area.
 */
public class MapsActivity extends DrawerActivity
{
    public MapsActivity()
    {
        super(R.string.AppTitle, true, true, R.layout.phone_layout_empty, false);
    }
}
