/*
 * Forwards taps on the check-in screen's drawer icon to the fragment's host callbacks, and does
 * nothing while no listener is attached.
 */
package com.velnovel.android.da.client.common.fragments;

import android.view.View;

final class DrawerIconClickListener implements View.OnClickListener {
    final DataBufferCheckInFragment fragment;

    DrawerIconClickListener(final DataBufferCheckInFragment dataBufferCheckInFragment) {
        fragment = dataBufferCheckInFragment;
    }

    @Override
    public void onClick(final View v) {
        if (fragment.listener != null) {
            fragment.listener.onDrawerIconClicked();
        }
    }
}
