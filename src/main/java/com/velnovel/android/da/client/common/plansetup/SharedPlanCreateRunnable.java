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
        // Dereferences listener, so the fragment must still be attached when the delay ends.
        clickListener.fragment.listener.onCreateSharedPlan();
    }

}
