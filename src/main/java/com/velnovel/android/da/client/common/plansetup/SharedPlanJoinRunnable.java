package com.velnovel.android.da.client.common.plansetup;

final class SharedPlanJoinRunnable implements Runnable
{

    final SharedPlanJoinClickListener clickListener;

    SharedPlanJoinRunnable(SharedPlanJoinClickListener clickListener)
    {
        this.clickListener = clickListener;
    }

    @Override
    public void run()
    {
        // The listener is gone once the fragment detaches, so skip the call if the delay ends after that.
        if (clickListener.fragment.listener != null)
        {
            clickListener.fragment.listener.onJoinSharedPlan();
        }
    }

}
