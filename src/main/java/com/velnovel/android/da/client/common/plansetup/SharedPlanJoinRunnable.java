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
        // Dereferences listener, so the fragment must still be attached when the delay ends.
        clickListener.fragment.listener.onJoinSharedPlan();
    }

}
