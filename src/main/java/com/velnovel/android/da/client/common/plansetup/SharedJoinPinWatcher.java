package com.velnovel.android.da.client.common.plansetup;

import android.text.Editable;

import com.velnovel.android.da.client.common.adapter.SimpleTextWatcher;

final class SharedJoinPinWatcher extends SimpleTextWatcher
{
    final SharedJoinPlanFragment fragment;

    SharedJoinPinWatcher(SharedJoinPlanFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // Trimmed on every edit, programmatic ones included: " 1234 " is stored as "1234". The
        // display state is refreshed after sharedPlanPin changes.
        final String pin = s.toString().trim();
        fragment.planStateController.sharedPlanPin = pin;
        fragment.planStateController.updateDisplayState();
    }


}
