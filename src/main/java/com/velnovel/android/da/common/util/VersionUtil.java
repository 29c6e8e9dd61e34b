/*
 * Parses and compares dotted version strings. parseVersionNumber reduces a name to a major.minor
 * float, isVersionNewer compares the dot-separated tokens numerically, and isSupportedVersion
 * combines both checks against 5.6.
 */
package com.velnovel.android.da.common.util;

import android.text.TextUtils;

public final class VersionUtil {
    public static boolean isNonEmpty(String version) {
        return version != null && !version.equalsIgnoreCase("");
    }

    /**
     * For "5.10", the float check fails because 5.1 < 5.6, but isVersionNewer("5.6", "5.10")
     * compares 6 with 10 and returns false, so the version counts as supported.
     */
    public static boolean isSupportedVersion(String versionName) {
        // The float reads a two-digit minor such as 5.10 as 5.1, so the numbers are compared too.
        return !(parseVersionNumber(versionName) < 5.6F) || !isVersionNewer("5.6", versionName);
    }

    /**
     * Keeps digits up to the first dot and then the digits after it, stopping at a second dot or
     * at a non-digit after the dot. Before the dot, other characters are skipped. So "v5.6.2-beta"
     * gives 5.6, "1a2.3" gives 12.3 and "5" gives 5.0. A null name throws inside the try and
     * leaves the builder empty, which yields -1.
     */
    public static float parseVersionNumber(String versionName) {
        boolean version_digit_flag = false;
        StringBuilder builder = new StringBuilder();
        try {
            for (char c : versionName.toCharArray()) {
                if (Character.isDigit(c)) {
                    builder.append(c);
                } else if (c == '.') {
                    if (version_digit_flag)
                        break;
                    builder.append(c);
                    version_digit_flag = true;
                } else if (version_digit_flag) break;
            }
        } catch (Exception ignored) {
            // empty catch block
        }
        // A builder with no digit (only a dot) is no number.
        return builder.toString().matches(".*\\d.*") ? Float.parseFloat(builder.toString()) : -1.0F;
    }

    /**
     * True when version1 is newer than version2, with anything after the first "-" dropped.
     * "5.10.1-rc" against "5.10" matches on 5 and 10, and then the longer one wins, so the result
     * is true. Equal versions give false. A version1 that is empty or does not start with a digit
     * gives false, while such a version2 leaves the default true.
     */
    public static boolean isVersionNewer(String version1, String version2) {
        boolean is_newer = true;
        if (!TextUtils.isEmpty(version1) && Character.isDigit(version1.charAt(0))) {
            if (!TextUtils.isEmpty(version2) && Character.isDigit(version2.charAt(0))) {
                String current_version_name = TextUtils.split(version2, "-")[0];
                String incoming_version_name = TextUtils.split(version1, "-")[0];
                String[] current_version_tokens = current_version_name.split("\\.");
                String[] version_tokens = incoming_version_name.split("\\.");
                int minimum_length = Math.min(version_tokens.length, current_version_tokens.length);
                int i = 0;
                while (i < minimum_length &&
                        current_version_tokens[i].equals(version_tokens[i])) ++i;
                try {
                    if (i < current_version_tokens.length && i < version_tokens.length) {
                        is_newer = (Integer.valueOf(version_tokens[i]).compareTo(Integer.valueOf(current_version_tokens[i])) > 0);
                    } else {
                        is_newer = (version_tokens.length - current_version_tokens.length > 0);
                    }
                } catch (NumberFormatException nfe) {
                    Logger.error("VersionUtil", "Caught a NumberFormatException when comparing versions. ex: " + nfe.getMessage());
                    is_newer = false;
                }
            }
        } else {
            is_newer = false;
        }
        return is_newer;
    }
}
