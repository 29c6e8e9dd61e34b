package com.velnovel.android.da.client.common.fragments;

import android.view.View;

import com.velnovel.android.da.client.common.data.TrackingEvent;
import com.velnovel.android.da.client.common.utils.PageTracker;

final class CheckInClickListener implements View.OnClickListener {

    final DataBufferCheckInFragment fragment;

    CheckInClickListener(final DataBufferCheckInFragment dataBufferCheckInFragment) {
        fragment = dataBufferCheckInFragment;
    }

    @Override
    public void onClick(final View v) {
        if (fragment.listener != null) {
            // Switches to the tomorrow state before checking in. The tap is tracked even
            // when the fragment has no listener.
            fragment.setShowingTomorrow(true);
            fragment.listener.checkIn();
        }
        PageTracker.trackEvent(fragment.getActivity(), TrackingEvent.CheckInClicked);
    }

}
