/*
 * Hosts DataBufferGateFragment and answers its DataBufferGateCallbacks. Three step checks read
 * from the usage-access helper, the engine and a preference, and one request re-shows the
 * usage-permission popup. The fragment goes into content_frame on the first engine connection and
 * gets refreshView on later ones. Page tracking runs from onResume to onPause, and back exits with
 * a slide to the bottom.
 */
package com.velnovel.android.da.client.common.activity;

import android.os.Bundle;
import android.view.Menu;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.fragments.DataBufferGateFragment;
import com.velnovel.android.da.client.common.data.Screen;
import com.velnovel.android.da.client.common.interfaces.DataBufferGateCallbacks;
import com.velnovel.android.da.client.common.utils.AppHelper;
import com.velnovel.android.da.client.common.utils.PageTracker;

public class DataBufferGateActivity extends DrawerActivity implements DataBufferGateCallbacks
{
    private static boolean drawerEnabled = true;
    private static boolean toolbarEnabled = false;
    private static boolean backEnabled = true;

    private DataBufferGateFragment gateFragment;

    public DataBufferGateActivity()
    {
        super(0, drawerEnabled, toolbarEnabled, R.layout.phone_layout_empty, backEnabled);
        hasDrawer = false;
        alarmDialogAllowed = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Prevent creation of the menu options when this activity is shown
        return false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Set after super.onBackPressed: no enter animation (0), with slide_out_bottom for this
        // page.
        overridePendingTransition(0, R.anim.slide_out_bottom);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        PageTracker.trackPageStart(this, Screen.DataBufferGate);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        PageTracker.trackPageEnd(this, Screen.DataBufferGate);
    }

    @Override
    public final void onConnectedToEngine()
    {
        super.onConnectedToEngine();

        if (gateFragment == null)
        {
            gateFragment = new DataBufferGateFragment();
            // Uses replace rather than add, so any fragment already in content_frame is swapped
            // out.
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, gateFragment).commit();
        }
        else
        {
            gateFragment.refreshView();
        }
    }

    @Override
    protected final int getToolbarLayoutId()
    {
        return 0;
    }

    @Override
    protected final void onUsageAccessChanged()
    {
        super.onUsageAccessChanged();
    }

    @Override
    protected final boolean supportsAlerts()
    {
        return false;
    }

    // --------------------------------------------------
    // DATA BUFFER GATE CALLBACKS
    // --------------------------------------------------

    @Override
    public final boolean isPermissionStepDone()
    {
        // The fragment shows this as the permission step: done once the usage-access prompt is no
        // longer needed.
        return !AppHelper.shouldShowUsageAccessPrompt(this);
    }

    @Override
    public final boolean isSurveyStepDone()
    {
        // The fragment shows this as the survey step: done once the gate survey (id 21, the one its
        // survey button opens) is completed.
        return syncIsSurveyCompleted();
    }

    @Override
    public final boolean isVerifyStepDone()
    {
        // Boolean.valueOf is true only for the text "true" in any letter case. The "0" default and
        // a stored "1" both read as false.
        return Boolean.valueOf(syncFetchPreference("data_buffer_phone_number_verified", "0"));
    }

    @Override
    public final void requestUsagePermission()
    {
        // Shows the usage-permission popup again.
        showUsagePermissionPopup(false, true);
    }
}
