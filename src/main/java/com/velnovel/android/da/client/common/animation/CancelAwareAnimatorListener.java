/*
 * Keeps a per-run flag so that onAnimationEnd calls the onAnimationEndWithoutCancel hook only when
 * no cancel arrived since the last start. Subclasses override that hook, which does nothing by
 * default, instead of onAnimationEnd.
 */
package com.velnovel.android.da.client.common.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public class CancelAwareAnimatorListener extends AnimatorListenerAdapter
{
    private boolean cancelled = false;
    
    @Override
    public void onAnimationStart(Animator animation)
    {
        super.onAnimationStart(animation);
        // Reset on every start so that a listener reused for a later run is not blocked by a
        // cancel from an earlier one.
        cancelled = false;
    }
    
    @Override
    public void onAnimationCancel(Animator animation)
    {
        super.onAnimationCancel(animation);
        cancelled = true;
    }
    
    @Override
    public void onAnimationEnd(Animator animation)
    {
        super.onAnimationEnd(animation);
        if (!cancelled)
        {
            onAnimationEndWithoutCancel(animation);
        }
    }
    
    public void onAnimationEndWithoutCancel(Animator animation)
    {
        return;
    }
}
