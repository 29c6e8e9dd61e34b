package com.velnovel.android.da.client.common.interfaces;

/**
 * Resume and pause hooks, plus the date header text, registration and connection checks.
 */
public interface SettingsCallbacks
{
    void onResume2();

    void onPause2();

    String getDateHeaderText();

    boolean isRegistered();

    boolean isConnected();

}
