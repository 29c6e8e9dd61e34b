package com.velnovel.android.da.client.common.activity;

import android.os.Bundle;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.fragments.DebugFragment;

/**
 * The debug screen (ScreenType.Debug, the drawer's "DEBUG" item): hosts DebugFragment.
 */
public class DebugActivity extends DrawerActivity
{
    public DebugActivity()
    {
        super(0, true, true, R.layout.phone_layout_empty, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle("DEBUG");

        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new DebugFragment()).commit();
        }
    }
}
