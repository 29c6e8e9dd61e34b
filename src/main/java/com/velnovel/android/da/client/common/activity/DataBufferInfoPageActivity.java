/*
 * Shows one of four info pages, chosen from the launching intent. onCreate reads an InfoPageType
 * extra, then picks the matching fragment, tracking Screen and toolbar title before putting the
 * fragment into content_frame. The chosen screen is used by both onResume and onPause, so each
 * page type is tracked under its own Screen. Opening the wheel page also writes a preference that
 * the store screen later reads.
 */
package com.velnovel.android.da.client.common.activity;

import android.os.Bundle;
import android.view.Menu;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.fragments.PointsSystemInfoFragment;
import com.velnovel.android.da.client.common.fragments.RedeemInfoFragment;
import com.velnovel.android.da.client.common.fragments.UnsupportedInfoFragment;
import com.velnovel.android.da.client.common.fragments.WheelOfFortuneInfoFragment;
import com.velnovel.android.da.client.common.fragments.DataBufferInfoPageFragment;
import com.velnovel.android.da.client.common.data.Screen;
import com.velnovel.android.da.client.common.utils.PageTracker;

public class DataBufferInfoPageActivity extends DrawerActivity
{
    private static boolean drawerEnabled = true;
    private static boolean toolbarEnabled = false;
    private static boolean backEnabled = true;
    private static boolean gambleEnabled = false;

    /**
     * Passed as a Serializable extra under "info.page.type" and switched on in onCreate.
     */
    public enum InfoPageType
    {
        WheelOfFortune,
        Redeem,
        PointsSystem,
        Unsupported
    }

    private DataBufferInfoPageFragment infoFragment;
    /**
     * Defaults used when the intent has no type extra: the Redeem page, tracked as
     * DataBufferInfoStore.
     */
    private Screen screen = Screen.DataBufferInfoStore;
    private InfoPageType infoPageType = InfoPageType.Redeem;

    public DataBufferInfoPageActivity()
    {
        super(0, drawerEnabled, toolbarEnabled, R.layout.phone_layout_empty, backEnabled);
        hasDrawer = true;
        alarmDialogAllowed = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Determine what type of info page this will be
        Bundle extras = getIntent().getExtras();

        // Extras are read before super.onCreate, so isSingleTaskRoot is already set when the base
        // onCreate runs.
        if (extras != null)
        {
            if (extras.containsKey("info.page.type"))
            {
                // A missing key keeps the Redeem default. An extra of another type fails the cast
                // with ClassCastException.
                infoPageType = (InfoPageType)extras.getSerializable("info.page.type");
            }

            // False when the key is absent.
            isSingleTaskRoot = extras.getBoolean("is.top.level", false);
        }

        super.onCreate(savedInstanceState);

        // Each case sets the fragment, the tracking screen and the toolbar title together. Redeem
        // shares its branch with default.
        switch (infoPageType)
        {
            case WheelOfFortune:
                // Records that the wheel page was opened.
                // DataBufferStoreActivity.isWheelOfFortuneClicked reads this preference.
                syncUpdatePreference("data_buffer_gamble_item_clicked", "true");
                infoFragment = new WheelOfFortuneInfoFragment();
                screen = Screen.DataBufferInfoGamble;
                setToolbarTitle(getString(R.string.Title_DataBufferInfo_Gamble));
                break;

            case Unsupported:
                infoFragment = new UnsupportedInfoFragment();
                screen = Screen.DataBufferInfoUnavailable;
                setToolbarTitle(getString(R.string.Title_DataBufferInfo_Unsupported));
                break;

            case PointsSystem:
                infoFragment = new PointsSystemInfoFragment();
                screen = Screen.DataBufferPointsSystem;
                setToolbarTitle(getString(R.string.Title_DataBufferInfo_PointsSystem));
                break;

            case Redeem:
            default:
                infoFragment = new RedeemInfoFragment();
                screen = Screen.DataBufferInfoStore;
                setToolbarTitle(getString(R.string.Title_DataBufferInfo_Store));
                break;
        }

        // Load the appropriate fragment, based on the info pageType requested
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, infoFragment).commit();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Track the screen for the type of info page
        PageTracker.trackPageStart(this, screen);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Prevent creation of the menu options when this activity is shown
        return false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Track the screen for the type of info page
        PageTracker.trackPageEnd(this, screen);
    }

    @Override
    public final void onConnectedToEngine()
    {
        super.onConnectedToEngine();
    }

    @Override
    protected final boolean supportsAlerts()
    {
        return false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
}
