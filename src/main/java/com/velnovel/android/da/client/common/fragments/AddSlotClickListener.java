/*
 * Handles the add button of the zero-rated time screen: it shows the slot list, puts a new slot
 * with fixed default start time, duration and days at the top, refreshes the adapter and fades the
 * controls out.
 */
package com.velnovel.android.da.client.common.fragments;

import android.view.View;

import com.velnovel.android.da.client.common.adapter.ZeroRatedTimeAdapter;
import com.velnovel.android.da.client.common.data.ZeroRatedTimeSlotItem;
import com.velnovel.android.da.common.sdk.entities.ZeroRatedTimeSlot;

public final class AddSlotClickListener implements View.OnClickListener {

    final ZeroRatedTimeFragment fragment;
    

    public AddSlotClickListener(ZeroRatedTimeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        this.fragment.setListVisible(true);
        
        ZeroRatedTimeSlot slot = new ZeroRatedTimeSlot();

        slot.setStartTime(79200);
        slot.setDuration(28800);
        slot.setDays(2);
        
        // Index 0 makes the new slot the first row. The slotAdded flag is set only after the
        // refresh has been requested.
        fragment.slots.add(0, new ZeroRatedTimeSlotItem(slot, (byte) 0));
        ZeroRatedTimeAdapter adapter = this.fragment.adapter;
        adapter.notifyDataSetChanged();
        adapter.slotAdded = true;
        
        // fadeOutAnimation's start listener disables the add and delete buttons, and they stay
        // disabled until fadeInAnimation ends.
        fragment.controlsContainer.startAnimation(fragment.fadeOutAnimation);
    }
}
