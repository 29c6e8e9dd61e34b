package com.velnovel.android.da.client.common.interfaces;

/**
 * Steps to the previous or next interval, plus the date header text and checks whether each step
 * is possible.
 */
public interface SettingsCallbacks
{
    void showPreviousInterval();

    void showNextInterval();

    String getDateHeaderText();

    boolean hasPreviousInterval();

    boolean hasNextInterval();

}
