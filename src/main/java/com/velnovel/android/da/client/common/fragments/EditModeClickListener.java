/*
 * Toggles delete mode on the zero-rated time screen by reading the adapter's current state and
 * applying the opposite through the fragment.
 */
package com.velnovel.android.da.client.common.fragments;

import android.view.View;

public final class EditModeClickListener implements View.OnClickListener {

    final ZeroRatedTimeFragment fragment;
    

    public EditModeClickListener(ZeroRatedTimeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.setEditMode(!fragment.adapter.editMode);
    }
}
