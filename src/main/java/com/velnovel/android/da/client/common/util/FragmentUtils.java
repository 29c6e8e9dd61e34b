package com.velnovel.android.da.client.common.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.velnovel.android.da.client.common.interfaces.OnBoardingListener;
import com.velnovel.android.da.common.sdk.interfaces.IPlanConfig;

/**
 * Shows and hides the step fragments of plan setup and their parts.
 */
public final class FragmentUtils
{
    private FragmentUtils()
    {
    }

    /**
     * Sets the visibility of the fragment's view; a fragment without a view is left as it is.
     */
    public static void setVisibility(int visibility, Fragment fragment)
    {
        if (fragment != null && fragment.getView() != null)
        {
            fragment.getView().setVisibility(visibility);
        }
    }

    /**
     * Sets the visibility of a view; a null view is left out.
     */
    public static void setViewVisibility(View view, int visibility)
    {
        if (view != null)
        {
            view.setVisibility(visibility);
        }
    }

    /**
     * True when the fragment is added and its view is shown.
     */
    public static boolean isVisible(Fragment fragment)
    {
        return fragment != null && fragment.isAdded() && fragment.getView() != null
                && fragment.getView().getVisibility() == View.VISIBLE;
    }

    /**
     * Removes the fragment when it is added.
     */
    public static void removeFragment(FragmentManager fragmentManager, Fragment fragment)
    {
        if (fragment != null && fragment.isAdded())
        {
            fragmentManager.beginTransaction().remove(fragment).commit();
        }
    }

    /**
     * Hides a prompt; a null prompt is left out.
     */
    public static void hidePrompt(View prompt)
    {
        setViewVisibility(prompt, View.GONE);
    }

    /**
     * Hides the tooltip the host shows, if any.
     */
    public static void dismissTooltips(OnBoardingListener host)
    {
        setViewVisibility(host.getTooltipView(), View.GONE);
    }

    /**
     * A plan can be cleared once it is set up.
     */
    public static boolean isPlanClearable(IPlanConfig planConfig)
    {
        return planConfig != null && planConfig.getIsConfigured();
    }
}
