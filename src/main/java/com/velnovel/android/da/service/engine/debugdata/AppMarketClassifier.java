package com.velnovel.android.da.service.engine.debugdata;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.velnovel.android.da.common.sdk.SuperApps.SuperAppEnum;
import com.velnovel.android.da.common.sdk.entities.AppMarketTypeEnum;
import com.velnovel.android.da.common.sdk.interfaces.IInstalledPackage;
import com.velnovel.android.da.common.util.Logger;

/**
 * Static helpers that classify how a package got onto the device and format its market label.
 */
public final class AppMarketClassifier {

    /**
     * Populates the specified package record with market type and installer label information.
     *
     * @param packageRecord
     *            Applications package record.
     */
    public static void applyMarketType(
            final PackageManager packageManager,
            final String packageName,
            final IInstalledPackage packageRecord) {

        // If the package lookup below fails, this starting value is what gets stored: Unknown, or
        // Pseudo for super apps.
        AppMarketTypeEnum marketType = AppMarketTypeEnum.Unknown;

        Logger.format("--> getMarketType(%s)", packageName);

        /* Determine if we're dealing with a pseudo application. */
        for (SuperAppEnum superApp : SuperAppEnum.values()) {
            // Pseudo packages skip the installer lookup, but they are still reclassified below if
            // the package manager knows them.
            if (superApp.getPackageName().equals(packageName)) {
                marketType = AppMarketTypeEnum.Pseudo;
                break;
            }
        }

        String installerPackageName = null;
        String installerLabel = null;

        /* Installer package and label are not relevant to pseudo packages */
        if (marketType != AppMarketTypeEnum.Pseudo) {
            /*
             * Acquire the package name of the installer. This may be empty/null for some packages.
             */
            try {
                // If only the installer's own lookup throws, the installer name is kept. It still
                // decides Store versus SideLoaded.
                installerPackageName = packageManager.getInstallerPackageName(packageName);

                /*
                 * Acquire the localised display name of the installer, if there is one.
                 */
                if (!TextUtils.isEmpty(installerPackageName)) {
                    PackageInfo installerPackageInfo = packageManager.getPackageInfo(installerPackageName, 0);
                    installerLabel = getAppLabel(packageManager, installerPackageInfo);
                }
            }
            catch (Exception e) {
                // The installer package information is best effort; failing to determine it
                // must not fail the processing of the package itself.
            }

            // These are written even when null, which clears any installer values already on the
            // record.
            packageRecord.setInstallerPackage(installerPackageName);
            packageRecord.setInstallerLocalizedDisplayName(installerLabel);
        }

        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);

            /*
             * System applications living under /data are treated as OEM apps, the rest as
             * part of the system image.
             */
            if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                if (applicationInfo.sourceDir.startsWith("/data")) {
                    marketType = AppMarketTypeEnum.Oem;
                }
                else {
                    marketType = AppMarketTypeEnum.System;
                }
            }
            else {
                /*
                 * A package without a recorded installer was side loaded; otherwise it came from a store.
                 */
                if (TextUtils.isEmpty(installerPackageName)) {
                    marketType = AppMarketTypeEnum.SideLoaded;
                }
                else {
                    marketType = AppMarketTypeEnum.Store;
                }
            }
        }
        catch (Exception e) {
            Logger.warn(
                    "AppVersionController",
                    Logger.format("Package [%s] not found", packageName));
            // finally still runs after this return, so the record gets the market type from before
            // the lookup.
            return;
        }
        finally {
            packageRecord.setMarketType(marketType);
            Logger.format("<-- getMarketType(%s)", marketType.name());
        }
    }

    public static String getAppLabel(PackageManager packageManager, PackageInfo appPackageInfo) {
        String applicationLabel = null;

        /* Acquire the application label. */
        try {
            // A null label makes toString throw here. That is caught, and the method returns null
            // instead.
            applicationLabel = packageManager.getApplicationLabel(appPackageInfo.applicationInfo).toString();
        }
        catch (Exception e) {
            Logger.warn(
                    "AppVersionController",
                    Logger.format("Failed to ascertain application label for [%s]", appPackageInfo.packageName));
        }

        return applicationLabel;
    }

    /**
     * Formats the specified label to form a meaningful marketLabel.
     *
     * @param label
     *            Installer label. This may be null or empty.
     * @param marketType
     *            The desired market type.
     * @return
     *         The formatted market label.
     */
    public static String formatMarketLabel(String label, AppMarketTypeEnum marketType) {
        // Example: System with label "Play" gives "<System reporting label>/Play". Store with
        // "Play" gives "Play". An empty label gives the reporting label alone.
        String marketLabel;

        /*
         * For system or oem apps - Concatenate the label with the market type reporting
         * label. A typical label will look like;
         *
         * System/<installer label>
         *
         * If no label reported, the market type reporting label is used.
         */
        if (TextUtils.isEmpty(label)) {
            marketLabel = marketType.getReportingLabel();
        }
        else {
            switch (marketType) {
            case Oem:
            case System:
                marketLabel = String.format("%s/%s", marketType.getReportingLabel(), label);
                break;
            default:
                marketLabel = label;
                break;
            }
        }

        return marketLabel;
    }

}
