package com.velnovel.android.da.common.sdk.interfaces;

import com.velnovel.android.da.common.sdk.entities.AppMarketTypeEnum;

/**
 * An installed package whose installer details are filled in by AppMarketClassifier.
 */
public interface IInstalledPackage {

    void setMarketType(AppMarketTypeEnum aMarketType);

    void setInstallerPackage(String aInstallerPackage);

    void setInstallerLocalizedDisplayName(String aInstallerLocalizedDisplayName);
}
