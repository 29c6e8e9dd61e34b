package com.velnovel.android.da.client.common.plansetup;

final class SharedPlanCreateRunnable implements Runnable
{

    final SharedPlanCreateClickListener clickListener;

    SharedPlanCreateRunnable(SharedPlanCreateClickListener clickListener)
    {
        this.clickListener = clickListener;
    }

    @Override
    public void run()
    {
        // Dereferences listener, which is null if the fragment detached before the delay ended.
        if (clickListener.fragment.listener != null)
        {
            clickListener.fragment.listener.onCreateSharedPlan();
        }
    }

}
