/*
 * Shows the first shared-plan choice, create or join, and passes that choice to the host activity.
 * Each button's listener posts a runnable on a Handler after transitionDelayMs. The runnable calls
 * the matching method of the activity's SharedPlanCreateOrJoinListener only if listener is still
 * set, because onDetach nulls it.
 */
package com.velnovel.android.da.client.common.plansetup;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnovel.android.da.R;

public final class SharedPlanCreateOrJoinFragment extends Fragment
{

    /**
     * Package-private so the delayed runnables can read it; null before onAttach and after
     * onDetach.
     */
    SharedPlanCreateOrJoinListener listener;

    private ViewGroup rootView;

    /**
     * 300 ms from Lollipop (API 21) on, 0 on older versions, where postDelayed just queues the
     * call.
     */
    static final int transitionDelayMs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 300 : 0;

    public static SharedPlanCreateOrJoinFragment newInstance()
    {
        return new SharedPlanCreateOrJoinFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Kept because onViewCreated looks up both buttons through it.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_plan_setup_shared, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        final View btnCreate = rootView.findViewById(R.id.create_shared_plan_button);
        final View btnJoin = rootView.findViewById(R.id.join_shared_plan_button);


        btnCreate.setOnClickListener(new SharedPlanCreateClickListener(this));
        btnJoin.setOnClickListener(new SharedPlanJoinClickListener(this));
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Attaching to an activity without this interface throws.
        if (activity instanceof SharedPlanCreateOrJoinListener)
        {
            listener = (SharedPlanCreateOrJoinListener) activity;
        }
        else
        {
            throw new RuntimeException(activity.toString() + " must implement ISharedPlanCreateOrJoin");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        listener = null;
    }

    /**
     * The host receives one of these calls per tap, after the transition delay.
     */
    public interface SharedPlanCreateOrJoinListener
    {
        void onCreateSharedPlan();

        void onJoinSharedPlan();
    }
}
