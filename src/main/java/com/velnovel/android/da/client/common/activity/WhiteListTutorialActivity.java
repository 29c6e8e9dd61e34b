/*
 * Shows the whitelist tutorial fragment under a toolbar titled from resources. It marks the
 * tutorial as presented in preferences as soon as the activity is created. Page tracking spans
 * onStart to onStop.
 */
package com.velnovel.android.da.client.common.activity;

import android.os.Bundle;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.data.Screen;
import com.velnovel.android.da.client.common.fragments.XiaomiWhiteListTutorialFragment;
import com.velnovel.android.da.client.common.utils.PageTracker;

public class WhiteListTutorialActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_layout_toolbar);

        XiaomiWhiteListTutorialFragment xiaomiWhiteListTutorialFragment = new XiaomiWhiteListTutorialFragment();
        addFragment(xiaomiWhiteListTutorialFragment);
        setupToolbar(false);
        setToolbarTitle(getString(R.string.DataBuffer_WhiteListTutorial_Title));

        // Written on every creation, including recreation, so the flag means "shown at least
        // once", not "read through".
        prefsEditor.putBoolean("whitelist_tutorial_has_presented", true).commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        PageTracker.trackPageStart(this, Screen.DataBufferWhiteListTutorial);
    }

    @Override
    protected void onStop() {
        super.onStop();
        PageTracker.trackPageEnd(this, Screen.DataBufferWhiteListTutorial);
    }
}
