/*
 * Copies each edit of the create screen's device-name field into the controller through
 * setDeviceName, including the text set in onViewCreated.
 */
package com.velnovel.android.da.client.common.plansetup;

import android.text.Editable;

import com.velnovel.android.da.client.common.adapter.SimpleTextWatcher;

final class SharedSetDeviceNameWatcher extends SimpleTextWatcher
{
    final SharedSetPlanFragment fragment;

    SharedSetDeviceNameWatcher(SharedSetPlanFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        fragment.planStateController.setDeviceName(s.toString());
    }

}
