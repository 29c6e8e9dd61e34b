package com.velnovel.android.da.service.engine.monitor.listener;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;

import com.velnovel.android.da.common.sdk.SuperApps;
import com.velnovel.android.da.common.sdk.entities.App;
import com.velnovel.android.da.common.sdk.entities.AppVersion;
import com.velnovel.android.da.common.sdk.enums.IntentTypeEnum;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;
import com.velnovel.android.da.service.engine.control.Engine;
import com.velnovel.android.da.service.engine.core.events.MonitorListener;
import com.velnovel.android.da.service.engine.debugdata.AppMarketClassifier;
import com.velnovel.android.da.service.engine.monitor.BaseMonitor;
import com.velnovel.android.da.service.engine.monitor.screenState.ScreenStateObserver;
import com.velnovel.android.da.service.engine.states.MonitorType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps the stored app version of every installed package (and of the pseudo apps of SuperApps),
 * creating App and AppVersion records the first time a package or version is seen.
 * <p/>
 * Listeners are told through onForegroundChanged when a package is added, replaced or removed, and
 * get onScreenOn / onScreenOff relayed from the screen state monitor, so that they can rescan the
 * installed packages.
 */
public class InstalledPackageMonitor extends BaseMonitor
{
    private static volatile InstalledPackageMonitor instance;

    /** Stored versions by "package|version". */
    private final Map<String, AppVersion> storedVersions = new HashMap<String, AppVersion>();
    /** Version of each package seen since the last refresh. */
    private final Map<String, AppVersion> versionsByPackage = new HashMap<String, AppVersion>();
    private final Map<Integer, AppVersion> versionsByUid = new HashMap<Integer, AppVersion>();
    private boolean storedVersionsLoaded;

    private ScreenStateObserver screenObserver = new ScreenStateObserver()
    {
        @Override
        public void onScreenOn()
        {
            synchronized (listeners)
            {
                for (MonitorListener listener : listeners)
                {
                    listener.onScreenOn();
                }
            }
        }

        @Override
        public void onScreenOff()
        {
            synchronized (listeners)
            {
                for (MonitorListener listener : listeners)
                {
                    listener.onScreenOff();
                }
            }
        }
    };

    private InstalledPackageMonitor()
    {
    }

    public static InstalledPackageMonitor getInstance()
    {
        if (instance == null)
        {
            synchronized (InstalledPackageMonitor.class)
            {
                if (instance == null)
                {
                    instance = new InstalledPackageMonitor();
                }
            }
        }
        return instance;
    }

    @Override
    public final void onEngineReady(Engine engine)
    {
        super.onEngineReady(engine);
        clearCaches();
        dispatchToMonitor(MonitorType.ScreenStateMonitor, screenObserver, true);
        // Build the version records of the installed packages on the monitor's thread.
        sendMessage2(1, null);
    }

    @Override
    public final void run2()
    {
        stopAndWait();
        dispatchToMonitor(MonitorType.ScreenStateMonitor, screenObserver, false);
        clearCaches();
        super.run2();
    }

    @Override
    protected final void processMessage2(Message msg)
    {
        super.processMessage2(msg);

        switch (msg.what)
        {
            case 1:
                getInstalledAppVersions();
                break;
            case 1001:
                processReceiverIntent(pollReceiverIntent());
                break;
            default:
                break;
        }
    }

    @Override
    public final void processReceiverIntent(Intent intent)
    {
        super.processReceiverIntent(intent);
        if (intent == null)
        {
            return;
        }

        IntentTypeEnum intentType = IntentTypeEnum.fromAction(intent.getAction());
        switch (intentType)
        {
            case PackageAdded:
            case PackageReplaced:
            case PackageRemoved:
            {
                Uri data = intent.getData();
                String packageName = data == null ? null : data.getSchemeSpecificPart();
                synchronized (this)
                {
                    if (packageName != null)
                    {
                        AppVersion removed = versionsByPackage.remove(packageName);
                        if (removed != null && removed.getApp() != null)
                        {
                            versionsByUid.remove(removed.getApp().getUid());
                        }
                    }
                }
                synchronized (listeners)
                {
                    for (MonitorListener listener : listeners)
                    {
                        listener.onForegroundChanged();
                    }
                }
                break;
            }
            case SystemLocaleChanged:
                // Display names are localized, so the versions are looked up again.
                clearCaches();
                getInstalledAppVersions();
                break;
            default:
                Logger.warn("InstalledPackageMonitor", Logger.format("Unexpected intent type: %s", intentType.name()));
                break;
        }
    }

    /**
     * The version record of the installed package, created on first sight; null if the package is
     * not installed and is not a pseudo app.
     */
    public final synchronized AppVersion findVersion(String packageName)
    {
        if (packageName == null)
        {
            return null;
        }
        AppVersion version = versionsByPackage.get(packageName);
        if (version == null)
        {
            version = resolvePackage(packageName);
        }
        return version;
    }

    /**
     * The version record of the app running under the uid (the first package of a shared uid), or
     * of the pseudo app with that uid; null if neither exists.
     */
    public final synchronized AppVersion getVersionForUid(int uid)
    {
        AppVersion version = versionsByUid.get(uid);
        if (version != null)
        {
            return version;
        }

        for (SuperApps.SuperAppEnum superApp : SuperApps.SuperAppEnum.values())
        {
            if (superApp.getUid() == uid)
            {
                return resolvePseudoApp(superApp);
            }
        }

        PackageManager packageManager = getPackageManager();
        String[] packages = packageManager == null ? null : packageManager.getPackagesForUid(uid);
        if (packages != null)
        {
            for (String packageName : packages)
            {
                version = findVersion(packageName);
                if (version != null)
                {
                    versionsByUid.put(uid, version);
                    return version;
                }
            }
        }
        return null;
    }

    /**
     * The version records of all installed packages.
     */
    public final synchronized List<AppVersion> getInstalledAppVersions()
    {
        List<AppVersion> result = new ArrayList<AppVersion>();
        PackageManager packageManager = getPackageManager();
        if (packageManager == null)
        {
            return result;
        }

        for (PackageInfo info : packageManager.getInstalledPackages(0))
        {
            AppVersion version = versionsByPackage.get(info.packageName);
            if (version == null)
            {
                version = resolve(packageManager, info);
            }
            if (version != null)
            {
                result.add(version);
            }
        }
        return result;
    }

    private synchronized void clearCaches()
    {
        storedVersions.clear();
        versionsByPackage.clear();
        versionsByUid.clear();
        storedVersionsLoaded = false;
    }

    private PackageManager getPackageManager()
    {
        Engine engine = getEngine();
        return engine == null ? null : engine.getContext().getPackageManager();
    }

    private AppVersion resolvePackage(String packageName)
    {
        PackageManager packageManager = getPackageManager();
        if (packageManager == null)
        {
            return null;
        }
        try
        {
            return resolve(packageManager, packageManager.getPackageInfo(packageName, 0));
        }
        catch (PackageManager.NameNotFoundException e)
        {
            for (SuperApps.SuperAppEnum superApp : SuperApps.SuperAppEnum.values())
            {
                if (superApp.getPackageName().equals(packageName))
                {
                    return resolvePseudoApp(superApp);
                }
            }
            return null;
        }
    }

    private AppVersion resolve(PackageManager packageManager, PackageInfo info)
    {
        if (info == null || info.applicationInfo == null)
        {
            return null;
        }
        String label = AppMarketClassifier.getAppLabel(packageManager, info);
        String versionString = info.versionName != null ? info.versionName : AppVersion.DEFAULT_VERSION;
        boolean isLauncher = packageManager.getLaunchIntentForPackage(info.packageName) != null;
        return storeVersion(packageManager, info.packageName, info.applicationInfo.uid, label, versionString, isLauncher);
    }

    private AppVersion resolvePseudoApp(SuperApps.SuperAppEnum superApp)
    {
        String label;
        try
        {
            label = superApp.getDisplayName(getEngine().getContext());
        }
        catch (Exception e)
        {
            label = superApp.getPackageName();
        }
        return storeVersion(getPackageManager(), superApp.getPackageName(), superApp.getUid(), label,
                superApp.getVersionString(), false);
    }

    /**
     * Finds the stored record of the package version, or stores a new one (the App record is
     * created with it when the package is new).
     */
    private AppVersion storeVersion(PackageManager packageManager, String packageName, int uid, String label,
            String versionString, boolean isLauncher)
    {
        Engine engine = getEngine();
        if (engine == null)
        {
            return null;
        }
        StoreFacade store = engine.getEngine();
        loadStoredVersions(store);

        AppVersion version = storedVersions.get(key(packageName, versionString));
        if (version != null && !Locale.getDefault().toString().equals(version.getLocale()))
        {
            // Stored for another locale: a record with the current display name is stored.
            version = null;
        }
        if (version == null)
        {
            App app = store.getApp(packageName);
            if (app == null)
            {
                app = new App();
                app.setPackageName(packageName);
                app.setUid(uid);
                app.setDisplayName(label != null ? label : packageName);
                app.setIsLauncher(isLauncher);
            }
            else if (app.getUid() != uid)
            {
                // Reinstalled apps can get a new uid.
                app.setUid(uid);
                store.saveApp(app);
            }

            version = new AppVersion();
            version.setApp(app);
            version.setVersionString(versionString);
            version.setLocale(Locale.getDefault().toString());
            version.setLocalizedDisplayName(label != null ? label : packageName);
            if (packageManager != null)
            {
                AppMarketClassifier.applyMarketType(packageManager, packageName, version);
            }
            if (store.saveVersion(version))
            {
                storedVersions.put(key(packageName, versionString), version);
            }
            else
            {
                Logger.warn("InstalledPackageMonitor", Logger.format("Could not store version [%s] of [%s]", versionString, packageName));
            }
        }
        else if (version.getApp() != null && version.getApp().getUid() != uid)
        {
            // Reinstalled apps can get a new uid.
            version.getApp().setUid(uid);
            store.saveApp(version.getApp());
        }

        versionsByPackage.put(packageName, version);
        versionsByUid.put(uid, version);
        return version;
    }

    private void loadStoredVersions(StoreFacade store)
    {
        if (!storedVersionsLoaded)
        {
            for (AppVersion version : store.getAllVersions())
            {
                if (version.getApp() != null)
                {
                    AppVersion known = storedVersions.get(key(version.getApp().getPackageName(), version.getVersionString()));
                    // The newest record wins when a version was stored twice.
                    if (known == null || known.getId() < version.getId())
                    {
                        storedVersions.put(key(version.getApp().getPackageName(), version.getVersionString()), version);
                    }
                }
            }
            storedVersionsLoaded = true;
        }
    }

    private static String key(String packageName, String versionString)
    {
        return packageName + "|" + versionString;
    }
}
