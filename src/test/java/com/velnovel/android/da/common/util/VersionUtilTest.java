package com.velnovel.android.da.common.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionUtilTest {

    @Test
    public void acceptedTermsCountFromVersion56On() {
        assertTrue(VersionUtil.isSupportedVersion("7.5.2-MDM-1705011022"));
        assertTrue(VersionUtil.isSupportedVersion("5.6"));
        assertFalse(VersionUtil.isSupportedVersion("5.5.9"));
        assertFalse(VersionUtil.isSupportedVersion(""));
        assertTrue(VersionUtil.isSupportedVersion("5.10"));
        assertFalse(VersionUtil.isSupportedVersion("dev."));
    }

    @Test
    public void newerVersionComparesNumbersNotText() {
        assertTrue(VersionUtil.isVersionNewer("7.10.0-MDM", "7.9.3-MDM"));
        assertFalse(VersionUtil.isVersionNewer("7.5.2", "7.5.2"));
        assertTrue(VersionUtil.isVersionNewer("7.5.2.1", "7.5.2"));
        assertFalse(VersionUtil.isVersionNewer("beta", "7.5.2"));
    }
}
