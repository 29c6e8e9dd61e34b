/*
 * Shows a full-screen force-update page. It disables the drawer, supplies no toolbar layout or
 * model, and reports no alert support. Once the engine connects, it adds a ForceUpdateFragment
 * built from two stored preferences, an install URI and a message.
 */
package com.velnovel.android.da.client.common.activity;

import android.os.Bundle;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.data.ActivityModel;
import com.velnovel.android.da.client.common.fragments.ForceUpdateFragment;

public class DataBufferForceUpdateActivity extends DrawerActivity
{
    private static final String TAG = DataBufferForceUpdateActivity.class.getSimpleName();

    private ForceUpdateFragment forceUpdateFragment;

    public DataBufferForceUpdateActivity()
    {
        super(0, false, false, R.layout.phone_layout_empty, true);
        hasDrawer = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected final boolean supportsAlerts()
    {
        return false;
    }

    @Override
    protected final void setupNavigation()
    {
        setDrawerEnabled(false);
    }

    @Override
    protected final int getToolbarLayoutId()
    {
        return 0;
    }

    @Override
    protected final ActivityModel createModel()
    {
        return null;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onBackPressed()
    {
        // The transition is set after finish so the page slides out to the bottom. Back always
        // closes this activity.
        finish();
        overridePendingTransition(0, R.anim.slide_out_bottom);
    }

    @Override
    protected final boolean isDrawerEnabled()
    {
        return false;
    }

    @Override
    protected final void onConnectedToEngine()
    {
        super.onConnectedToEngine();

        if (forceUpdateFragment == null)
        {
            // Both preferences default to an empty string when unset. The fragment is created only
            // once, so a later reconnection keeps the values read the first time.
            forceUpdateFragment = ForceUpdateFragment.newInstance(syncFetchPreference("latest_mdm_install_uri", ""),
                    syncFetchPreference("minimal_app_version_forced_update_message", ""));
            addFragment(forceUpdateFragment);
        }
    }
}
