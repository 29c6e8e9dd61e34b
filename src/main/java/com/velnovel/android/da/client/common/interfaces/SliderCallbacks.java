package com.velnovel.android.da.client.common.interfaces;

/**
 * An interface which a listener a Slider listener must use.
 * 
 */
public interface SliderCallbacks extends DialogEventListener
{
    /**
     * Receives the plan cost the user saved in SetPlanCostDialog.
     * 
     * @param value
     *            The plan cost per line
     * @param lineCount
     *            The number of lines
     */
    void onPlanCostSet(float value, int lineCount);
}
