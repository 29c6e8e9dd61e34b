package com.velnovel.android.da.client.common.activity;

import android.os.Bundle;
import android.view.View;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.data.ActivityModel;
import com.velnovel.android.da.client.common.data.Screen;
import com.velnovel.android.da.client.common.fragments.AboutFragment;
import com.velnovel.android.da.client.common.utils.PageTracker;

/**
 * An {@link DrawerActivity} subclass to display information about the app including
 * its build identifier.
 * 
 */
public class AboutActivity extends DrawerActivity
{
    @SuppressWarnings("unused")
    private static final String TAG              = AboutActivity.class.getSimpleName();
    
    // Last stored GUID
    private String              lastGuid;

    // The fragment containing UI components for this screen
    private AboutFragment       aboutFragment;

    /*
     * Constructor
     */

    public AboutActivity()
    {
        super(R.string.Title_About, true, true, R.layout.phone_layout_empty, true);
    }

    /*
     * Abstract Methods
     */

    @Override
    protected final boolean isPrimaryScreen()
    {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        aboutFragment = new AboutFragment();
        // refreshDrawer writes into aboutFragment's views, and aboutFragment is assigned here.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, aboutFragment).commit();
    }

    @Override
    protected final void refreshDrawer()
    {
        // Show the build identifier whenever the stored GUID changes
        if (checkDatabaseConnectionIfReady())
        {
            String guid = syncFetchPreference("guid", "");
            // lastGuid is null until the first read, so the first update always fills the text.
            // After that the views change only when the stored value changes.
            if (lastGuid == null || lastGuid.compareTo(guid) != 0)
            {
                lastGuid = guid;
                aboutFragment.buildText.setText(String.format(aboutFragment.resources.getString(R.string.BuildIdentifier), guid));
                aboutFragment.rootView.setVisibility(View.VISIBLE);
            }
        }

        // Progress is hidden whether or not the connection was ready.
        setLoading(false);
    }

    @Override
    protected final ActivityModel createModel()
    {
        return null;
    }
    
    /*
     * Lifecycle Methods
     */

    @Override
    protected void onResume()
    {
        super.onResume();

        // Start and end tracking are paired through onResume and onPause, so each visible period
        // of the screen is measured.
        PageTracker.trackPageStart(this, Screen.About);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        PageTracker.trackPageEnd(this, Screen.About);
    }
}
