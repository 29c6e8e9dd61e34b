package com.velnovel.android.da.client.common.plansetup;

import android.os.Handler;
import android.view.View;

final class SharedPlanCreateClickListener implements View.OnClickListener
{

    final SharedPlanCreateOrJoinFragment fragment;

    SharedPlanCreateClickListener(SharedPlanCreateOrJoinFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v)
    {
        /* Using a handler in order to add a delay before moving on
         *  to the create shared plan screen */
        final Handler handler = new Handler();

        Runnable runnable = new SharedPlanCreateRunnable(this);

        // The choice reaches the host only after the delay. Each tap posts its own callback, so
        // repeated taps call the host more than once.
        handler.postDelayed(runnable, SharedPlanCreateOrJoinFragment.transitionDelayMs);
    }
}
