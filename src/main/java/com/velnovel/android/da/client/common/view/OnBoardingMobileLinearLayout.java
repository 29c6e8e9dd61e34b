/*
 * A linear layout that can stop touches from reaching its children during onboarding. It decides
 * on each touch from the current network state and from plan data supplied by an
 * OnBoardingListener. setInterface must be called before any touch arrives, because
 * onInterceptTouchEvent uses the listener without a null check. When it blocks a touch, it asks
 * the listener to show a message and returns true, so the children never receive the event.
 */
package com.velnovel.android.da.client.common.view;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.velnovel.android.da.client.common.activity.OnBoardingActivity;
import com.velnovel.android.da.client.common.interfaces.OnBoardingListener;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;

public class OnBoardingMobileLinearLayout  extends LinearLayout
{
    //===============================================================================================
    // Member variables
    //===============================================================================================
    private OnBoardingListener callbacks;
    
    //===============================================================================================
    // Constructor(s)
    //===============================================================================================

    public OnBoardingMobileLinearLayout(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    public OnBoardingMobileLinearLayout(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public OnBoardingMobileLinearLayout(final Context context)
    {
        super(context);
    }
    
    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev)
    {
        boolean booConsumedTouches;

        // Connectivity is looked up again on every intercepted event, so the decision follows the
        // network as it is at that moment.
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // A missing active network and a network that is present but not connected are both
        // treated as offline.
        final boolean isConfigurable = activeNetwork != null && activeNetwork.isConnected();

        // Being offline blocks touches only when the mobile plan is shared. An unshared mobile
        // plan falls through to the next checks.
        if(!isConfigurable && callbacks.getPlanConfig(PlanModeTypeEnum.Mobile).getIsShared()) //No network connection and the mobile plan is shared
        {
            callbacks.showNoInternet();
            booConsumedTouches = true;
        }
        else if(callbacks.getSetupMode() != OnBoardingActivity.SetupMode.MobileSetup && callbacks.getPlanConfig(PlanModeTypeEnum.Mobile).getIsShared() && !callbacks.getSharedPlanConfig().getSharedPlanGroup().getAmGroupOwner() && callbacks.getSharedPlanConfig().getIsConfigured()) 
        {
            // This branch blocks when the setup mode is not mobile setup, the mobile plan is
            // shared, this user is not the group owner, and the shared plan is already configured.
            callbacks.showSharedPlanEditFailure();
            booConsumedTouches = true;
        }
        else //Otherwise the layout handles the touch as usual
        {
            // Returning the base result keeps normal dispatch to the children.
            booConsumedTouches = super.onInterceptTouchEvent(ev);
        }
    
        return booConsumedTouches;
    }
    
    public void setInterface(OnBoardingListener callbacks)
    {
        this.callbacks = callbacks;
    }
}
