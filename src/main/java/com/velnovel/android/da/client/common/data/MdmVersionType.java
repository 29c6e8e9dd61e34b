package com.velnovel.android.da.client.common.data;

import com.velnovel.android.da.common.util.VersionUtil;

/**
 * The kind of update a stored app version ("7.5.2-MDM-1705011022") marks: the features the app
 * gained since that version decide what a screen shows once after the update.
 */
public enum MdmVersionType
{
    /** No or an unreadable version. */
    Unknown,
    /** Before 4.0, when the widgets changed. */
    PreFourPointZero,
    /** Before 5.0, when zero-rated apps and times came. */
    ZeroRateUpdate,
    /** Before 7.0, when recommended plans came. */
    PlanMatcherUpdate,
    /** Up to this app's version. */
    Current,
    /** Newer than this app's version. */
    FutureUpdate;

    private static final float FOUR_POINT_ZERO = 4.0F;
    private static final float ZERO_RATE_VERSION = 5.0F;
    private static final float PLAN_MATCHER_VERSION = 7.0F;
    private static final float CURRENT_VERSION = 7.5F;

    /**
     * Gets the version type of a version name; only its major and minor number count.
     *
     * @param version the version name, may be null
     * @return the version type
     */
    public static MdmVersionType fromVersion(String version)
    {
        if (!VersionUtil.isNonEmpty(version))
        {
            return Unknown;
        }
        float number = VersionUtil.parseVersionNumber(version);
        if (number < 0)
        {
            return Unknown;
        }
        if (number < FOUR_POINT_ZERO)
        {
            return PreFourPointZero;
        }
        if (number < ZERO_RATE_VERSION)
        {
            return ZeroRateUpdate;
        }
        if (number < PLAN_MATCHER_VERSION)
        {
            return PlanMatcherUpdate;
        }
        return number <= CURRENT_VERSION ? Current : FutureUpdate;
    }
}
