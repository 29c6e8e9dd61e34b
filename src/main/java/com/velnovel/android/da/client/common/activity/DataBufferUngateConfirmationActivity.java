/*
 * Shows DataBufferUngateConfirmationFragment as a standalone page. It places the fragment in
 * onCreate without waiting for an engine connection, disables the drawer in setupNavigation,
 * supplies no toolbar layout or model, and reports no alert support.
 */
package com.velnovel.android.da.client.common.activity;

import android.os.Bundle;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.data.ActivityModel;
import com.velnovel.android.da.client.common.fragments.DataBufferUngateConfirmationFragment;

public class DataBufferUngateConfirmationActivity extends DrawerActivity
{
    private static final String TAG = DataBufferUngateConfirmationActivity.class.getSimpleName();

    private DataBufferUngateConfirmationFragment confirmationFragment;

    public DataBufferUngateConfirmationActivity()
    {
        super(0, false, false, R.layout.phone_layout_empty, true);
        hasDrawer = false;
    }

    @Override
    protected final boolean supportsAlerts()
    {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Created on every onCreate, including a recreation. Replacing into content_frame leaves
        // only this instance there.
        confirmationFragment = new DataBufferUngateConfirmationFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, confirmationFragment).commit();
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
        // The transition is set after super.onBackPressed so the page slides out to the bottom.
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_out_bottom);
    }
}
