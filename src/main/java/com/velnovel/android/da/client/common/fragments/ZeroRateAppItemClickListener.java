package com.velnovel.android.da.client.common.fragments;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.velnovel.android.da.R;

/**
 * Item click listener that hands the clicked row's position and checkbox to the fragment's listener.
 */
public final class ZeroRateAppItemClickListener implements AdapterView.OnItemClickListener {

    // Reference to the zero rate fragment that holds the listener
    final ZeroRateAppFragment fragment;

    /**
     * Keeps the fragment rather than its listener, so the listener is read at click time and must
     * be set by then.
     */
    public ZeroRateAppItemClickListener(ZeroRateAppFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Find the checkbox for this row
        CheckBox checkBox = ((CheckBox) view.findViewById(R.id.checkbox));

        this.fragment.listener.onItemClicked(position, checkBox);
    }
}
