package com.velnovel.android.da.client.common.interfaces;

/**
 * Steps to the previous or next interval, plus the date header text, registration and connection
 * checks.
 */
public interface SettingsCallbacks
{
    void showPreviousInterval();

    void showNextInterval();

    String getDateHeaderText();

    boolean isRegistered();

    boolean isConnected();

}
