package com.velnovel.android.da;

import android.net.TetheringManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's tethering service: Robolectric has none, so its TetheringManager waits a minute for
 * one on every call. This device has no tetherable interfaces.
 */
@Implements(TetheringManager.class)
public class ShadowTetheringManager {

    @Implementation
    protected String[] getTetherableUsbRegexs() {
        return new String[0];
    }

    @Implementation
    protected String[] getTetherableWifiRegexs() {
        return new String[0];
    }
}
