package com.velnovel.android.da.client.common.interfaces;

/**
 * Opens the additional plan option at the given index of the option list.
 */
public interface OptionListener
{
    void openOption(int index);
}
