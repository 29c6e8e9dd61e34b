package com.velnovel.android.da.client.common.interfaces;

/**
 * Single-method sink for the device name the user confirmed.
 */
public interface StatusTextCallbacks
{

    void onDeviceNameConfirmed(String deviceName);

}
