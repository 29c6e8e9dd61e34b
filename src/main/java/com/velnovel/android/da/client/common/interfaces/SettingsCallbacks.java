package com.velnovel.android.da.client.common.interfaces;

/**
 * Resume and pause hooks, plus device id, registration and connection checks.
 */
public interface SettingsCallbacks
{
    void onResume2();

    void onPause2();

    String getDeviceId();

    boolean isRegistered();

    boolean isConnected();

}
