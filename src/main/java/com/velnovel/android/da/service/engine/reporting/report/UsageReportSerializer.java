package com.velnovel.android.da.service.engine.reporting.report;

import android.os.Environment;
import android.os.StatFs;

import com.velnovel.android.da.common.sdk.entities.App;
import com.velnovel.android.da.common.sdk.entities.AppVersion;
import com.velnovel.android.da.common.sdk.entities.Location;
import com.velnovel.android.da.common.sdk.entities.MobileNetwork;
import com.velnovel.android.da.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.Usage;
import com.velnovel.android.da.common.sdk.entities.WifiNetwork;
import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.service.engine.reporter.EngineContext;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

/**
 * Reports the usage collected between the start and end dates: one appstats row per usage record,
 * with the sims, plans, apps, app versions and Wi-Fi networks those rows refer to, and the device
 * storage.
 */
public final class UsageReportSerializer extends BaseReportSerializer {

    private List<Usage> usages;
    private List<MobileSubscriber> subscribers;
    private List<PlanConfig> planConfigs;
    private final Map<Integer, AppVersion> appVersions = new LinkedHashMap<Integer, AppVersion>();
    private final Map<Integer, App> apps = new LinkedHashMap<Integer, App>();
    private final Map<Integer, WifiNetwork> wifiNetworks = new LinkedHashMap<Integer, WifiNetwork>();

    public UsageReportSerializer(EngineContext engine) {
        super(engine);
    }

    @Override
    public final ReportType getReportType() {
        return ReportType.DataReport;
    }

    @Override
    public final String getFileName() {
        return "last_data_report.zlib";
    }

    @Override
    protected final boolean loadData() {
        usages = store.getUsageRange(startDate.getTime(), endDate.getTime());
        // Without usage in the range there is nothing to report, and no file is written.
        if (usages == null || usages.isEmpty()) {
            return false;
        }
        subscribers = store.getAllSubscribers();
        planConfigs = store.getAllPlanConfigs();
        for (Usage usage : usages) {
            AppVersion appVersion = usage.getAppVersion();
            if (appVersion != null) {
                appVersions.put(appVersion.getId(), appVersion);
                if (appVersion.getApp() != null) {
                    apps.put(appVersion.getApp().getId(), appVersion.getApp());
                }
            }
            if (usage.getWifiNetwork() != null) {
                wifiNetworks.put(usage.getWifiNetwork().getId(), usage.getWifiNetwork());
            }
        }
        return true;
    }

    @Override
    protected final void writeBody(XmlSerializer xmlSerializer) throws IOException {
        startTag(xmlSerializer, ReportTag.TABLE, ReportTable.Sim);
        if (subscribers != null) {
            for (MobileSubscriber subscriber : subscribers) {
                startTag(xmlSerializer, ReportTag.S);
                writeAttribute(xmlSerializer, ReportAttribute.IDSIM, subscriber.getId());
                writeAttribute(xmlSerializer, ReportAttribute.SIM_MCC, mccOrDefault(subscriber.getHomeNetwork()));
                writeAttribute(xmlSerializer, ReportAttribute.SIM_MNC, mncOrDefault(subscriber.getHomeNetwork()));
                writeAttribute(xmlSerializer, ReportAttribute.HASHED_IMSI, hashedImsiOrDefault(subscriber));
                endTag(xmlSerializer, ReportTag.S);
            }
        }
        endTag(xmlSerializer, ReportTag.TABLE);

        startTag(xmlSerializer, ReportTag.TABLE, ReportTable.PlanConfig);
        if (planConfigs != null) {
            for (PlanConfig planConfig : planConfigs) {
                startTag(xmlSerializer, ReportTag.A);
                writeAttribute(xmlSerializer, ReportAttribute.CLIENT_PLAN_ID, planConfig.getId());
                writeAttribute(xmlSerializer, ReportAttribute.IDSIM, planConfig.getSubscriber() == null ? -1 : planConfig.getSubscriber().getId());
                writeAttribute(xmlSerializer, ReportAttribute.PLAN_TYPE_ID, planConfig.getPlanModeType() == null ? -1 : planConfig.getPlanModeType().ordinal());
                writeAttribute(xmlSerializer, ReportAttribute.PLAN_START_DATE, planConfig.getStartDate());
                writeAttribute(xmlSerializer, ReportAttribute.PLAN_DURATION, planConfig.getIntervalCount());
                writeAttribute(xmlSerializer, ReportAttribute.PLAN_LIMIT, planConfig.getUsageLimit());
                writeAttribute(xmlSerializer, ReportAttribute.IS_ROAMING, planConfig.getIsRoaming() ? 1 : 0);
                endTag(xmlSerializer, ReportTag.A);
            }
        }
        endTag(xmlSerializer, ReportTag.TABLE);

        startTag(xmlSerializer, ReportTag.TABLE, ReportTable.App);
        for (App app : apps.values()) {
            startTag(xmlSerializer, ReportTag.A);
            writeAttribute(xmlSerializer, ReportAttribute.IDAPP, app.getId());
            writeAttribute(xmlSerializer, ReportAttribute.APPPACKAGE, app.getPackageName());
            endTag(xmlSerializer, ReportTag.A);
        }
        endTag(xmlSerializer, ReportTag.TABLE);

        startTag(xmlSerializer, ReportTag.TABLE, ReportTable.AppVersion);
        for (AppVersion appVersion : appVersions.values()) {
            startTag(xmlSerializer, ReportTag.A);
            writeAttribute(xmlSerializer, ReportAttribute.IDAPPVERSION, appVersion.getId());
            writeAttribute(xmlSerializer, ReportAttribute.IDAPP, appVersion.getApp() == null ? -1 : appVersion.getApp().getId());
            writeAttribute(xmlSerializer, ReportAttribute.APPVERSION, appVersion.getVersionString());
            writeAttribute(xmlSerializer, ReportAttribute.LOCALE, appVersion.getLocale());
            writeAttribute(xmlSerializer, ReportAttribute.APPLOCALENAME, appVersion.getLocalizedDisplayName());
            writeAttribute(xmlSerializer, ReportAttribute.INSTALL_SOURCE_APPPACKAGE, appVersion.getInstallerPackage());
            endTag(xmlSerializer, ReportTag.A);
        }
        endTag(xmlSerializer, ReportTag.TABLE);

        startTag(xmlSerializer, ReportTag.TABLE, ReportTable.WifiNetwork);
        for (WifiNetwork wifiNetwork : wifiNetworks.values()) {
            startTag(xmlSerializer, ReportTag.W);
            writeAttribute(xmlSerializer, ReportAttribute.IDWIFINETWORK, wifiNetwork.getId());
            writeAttribute(xmlSerializer, ReportAttribute.SSID, wifiNetwork.getSsid());
            writeAttribute(xmlSerializer, ReportAttribute.PUBLICWIFI, wifiNetwork.getIsPublic() ? 1 : 0);
            endTag(xmlSerializer, ReportTag.W);
        }
        endTag(xmlSerializer, ReportTag.TABLE);

        startTag(xmlSerializer, ReportTag.TABLE, ReportTable.AppStats);
        for (Usage usage : usages) {
            startTag(xmlSerializer, ReportTag.A);
            writeAttribute(xmlSerializer, ReportAttribute.IDAPPVERSION, usage.getAppVersion() == null ? -1 : usage.getAppVersion().getId());
            writeAttribute(xmlSerializer, ReportAttribute.IDPLANCONFIG, usage.getPlanConfig() == null ? -1 : usage.getPlanConfig().getId());
            writeAttribute(xmlSerializer, ReportAttribute.IDWIFINETWORK, usage.getWifiNetwork() == null ? -1 : usage.getWifiNetwork().getId());
            MobileNetwork network = usage.getMobileNetwork();
            writeAttribute(xmlSerializer, ReportAttribute.MCC, mccOrDefault(network));
            writeAttribute(xmlSerializer, ReportAttribute.MNC, mncOrDefault(network));
            writeAttribute(xmlSerializer, ReportAttribute.INFID, usage.getUsageCategory() == null ? -1 : usage.getUsageCategory().ordinal());
            writeAttribute(xmlSerializer, ReportAttribute.NETTYPEID, usage.getRadioAccessTechnology() == null ? -1 : usage.getRadioAccessTechnology().ordinal());
            writeAttribute(xmlSerializer, ReportAttribute.DATETIME_ST, usage.getUsageTimestamp());
            writeAttribute(xmlSerializer, ReportAttribute.GMTOFFSET, usage.getTimeZoneOffset());
            writeAttribute(xmlSerializer, ReportAttribute.BYTES_UL, usage.getEgressUsage());
            writeAttribute(xmlSerializer, ReportAttribute.BYTES_DL, usage.getIngressUsage());
            Location location = usage.getLocation();
            if (location != null) {
                // Micro-degrees, as stored.
                writeAttribute(xmlSerializer, ReportAttribute.LATITUDE, location.getLatitude());
                writeAttribute(xmlSerializer, ReportAttribute.LONGITUDE, location.getLongitude());
            }
            endTag(xmlSerializer, ReportTag.A);
        }
        endTag(xmlSerializer, ReportTag.TABLE);

        startTag(xmlSerializer, ReportTag.TABLE, ReportTable.DeviceStorage);
        startTag(xmlSerializer, ReportTag.D);
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        writeAttribute(xmlSerializer, ReportAttribute.AVAILABLE_SPACE, (long) stat.getAvailableBlocks() * stat.getBlockSize());
        writeAttribute(xmlSerializer, ReportAttribute.TOTAL_SPACE, (long) stat.getBlockCount() * stat.getBlockSize());
        endTag(xmlSerializer, ReportTag.D);
        endTag(xmlSerializer, ReportTag.TABLE);
    }

    /**
     * Usage records carry no send state, so nothing is marked.
     */
    @Override
    public final void markSending() {
    }

    @Override
    public final boolean onSuccess2(ServerResponse responseMsg) {
        Logger.format("--> onSuccess(statusCode [%d], xmlResponse [%s]", responseMsg.statusCode, responseMsg.body);
        boolean success = responseMsg.applyTo(store);
        if (success) {
            // The next report starts where this one ended.
            store.getContextByKey("last_usage_report_time", IntervalDates.formatUtcTimestamp(endDate));
        }
        return success;
    }

    /**
     * Nothing is changed: the range stays unreported and is sent again on the next attempt.
     */
    @Override
    public final void onFailure2(ServerResponse responseMsg) {
        Logger.format("--> onFailure(statusCode [%d], xmlResponse [%s]", responseMsg.statusCode, responseMsg.body);
    }
}
