package com.velnovel.android.da.client.common.interfaces;

/**
 * An interface which a listener a Slider listener must use.
 * 
 */
public interface SliderCallbacks extends DialogEventListener
{
    /**
     * Sets a value based on the current position and defines the slider which
     * has been updated.
     * 
     * @param value
     *            The current position of the slider
     * @param which
     *            The slider which has been updated
     */
    void onValueChanged(float value, int which);
}
