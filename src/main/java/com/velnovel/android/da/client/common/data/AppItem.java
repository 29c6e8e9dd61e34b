package com.velnovel.android.da.client.common.data;

import com.velnovel.android.da.common.sdk.entities.AppVersion;
import com.velnovel.android.da.common.sdk.entities.ZeroRatedAppRule;

/**
 * A row of the zero-rated app list: the app and its zero-rated rule (null when the app is not
 * zero-rated; the row is checked when it has one).
 */
public final class AppItem
{
    /** The app version. */
    public AppVersion appVersion;

    /** The zero-rated rule of the app, or null. */
    public ZeroRatedAppRule rule;
}
