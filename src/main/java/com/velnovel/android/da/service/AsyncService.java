/*
 * Answers each call of the IAsyncService binder interface by reading from the host service, the
 * persistent store, the shared-plan manager or engine controllers, and passing the result to the
 * caller's ICallback. Usage requests build a UsageResponse, tag it with the request's guid, filter
 * and category, and fall back to an Empty reply when nothing is computed. Shared-plan requests
 * wrap the callback in a SharedPlanResponseHandler whose response object the manager fills before
 * the handler is told the server code. Data-buffer requests store the callback and a pending flag
 * on one shared controller before starting engine work. Some replies are sent before the method
 * returns; others arrive later through registered callbacks.
 */
package com.velnovel.android.da.service;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.text.TextUtils;

import com.velnovel.android.da.common.sdk.IAsyncService;
import com.velnovel.android.da.common.sdk.ICallback;
import com.velnovel.android.da.common.sdk.entities.AppVersion;
import com.velnovel.android.da.common.sdk.entities.AutomationTaskEnum;
import com.velnovel.android.da.common.sdk.entities.GeoRegion;
import com.velnovel.android.da.common.sdk.entities.ImportExportResponse;
import com.velnovel.android.da.common.sdk.entities.ImportExportResponseTypeEnum;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.MdmDate;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.RecommendedPlanFilter;
import com.velnovel.android.da.common.sdk.entities.ScreenSession;
import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.da.common.sdk.entities.SharedPlanGroup;
import com.velnovel.android.da.common.sdk.entities.SharedPlanPinRequestTypeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.da.common.sdk.entities.SharedPlanRequestTypeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanResponse;
import com.velnovel.android.da.common.sdk.entities.SharedPlanTriggeredAlert;
import com.velnovel.android.da.common.sdk.entities.SharedPlanUser;
import com.velnovel.android.da.common.sdk.entities.TimestampResponse;
import com.velnovel.android.da.common.sdk.entities.TimestampResponseTypeEnum;
import com.velnovel.android.da.common.sdk.entities.TriggeredAlert;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.da.common.sdk.entities.UsageResponse;
import com.velnovel.android.da.common.sdk.entities.UsageResponseTypeEnum;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.CarrierEnum;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.CheckInMilestoneItem;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferCheckInResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferCollectBonusResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferCollectMilestoneResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferRedeemResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferRegistrationResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferRequestTypeEnum;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.StoreItem;
import com.velnovel.android.da.common.sdk.interfaces.ITriggeredAlert;
import com.velnovel.android.da.common.util.IntervalDates;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.service.alert.AlertRules;
import com.velnovel.android.da.service.alert.DataBufferController;
import com.velnovel.android.da.service.alert.RedeemResponseCallback;
import com.velnovel.android.da.service.alert.CollectBonusResponseCallback;
import com.velnovel.android.da.service.alert.RegistrationCarrierCallback;
import com.velnovel.android.da.service.alert.RegistrationStateCallback;
import com.velnovel.android.da.service.alert.CheckInResponseCallback;
import com.velnovel.android.da.service.alert.CollectMilestoneResponseCallback;
import com.velnovel.android.da.service.alert.EngineHolder;
import com.velnovel.android.da.service.alert.PlanRecommenderController;
import com.velnovel.android.da.service.engine.telephony.TelephonyUsageCollector;
import com.velnovel.android.da.service.engine.debugdata.DebugDataGenerator;
import com.velnovel.android.da.service.engine.states.CollectorType;
import com.velnovel.android.da.service.engine.states.MonitorType;
import com.velnovel.android.da.service.engine.monitor.location.LocationMonitor;
import com.velnovel.android.da.service.engine.monitor.networkContext.NetworkContextMonitor;
import com.velnovel.android.da.service.engine.persistentStore.PersistentStoreManager;
import com.velnovel.android.da.service.engine.persistentStore.entities.AppInstallationEventTypeEnum;
import com.velnovel.android.da.service.engine.sharedplan.SharedPlanManager;
import com.velnovel.android.da.service.engine.ServiceEngine;
import com.velnovel.android.da.service.engine.control.ServerResponseCallback;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.util.PeriodBoundary;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Service implementation of the Async API.
 */
public class AsyncService extends IAsyncService.Stub {

    /**
     * Host that supplies the context, monitor registry, preferences and user key; almost every
     * method reads through it.
     */
    private ServiceHost service;
    /**
     * Built once in the constructor from the host; answers the Data and FaceTime usage queries.
     */
    private UsageQuery usageHelper;
    
    /**
     * Both helpers are created here from the same host, including planHelper, which is declared
     * further down; methods that fall back to all plan configs depend on it being set.
     */
    public AsyncService(ServiceHost service) {
        this.service = service;
        usageHelper = new UsageProvider(service);
        planHelper = new PlanConfigRepository(service);
    }
    
    //---------------------------------------------------------------------------
    // Setup/Teardown/State
    //---------------------------------------------------------------------------
    @Override
    public void checkDatabaseConnection(ICallback callback) throws RemoteException {
        // The value 15000 is passed to hasRecentUsage, and the resulting boolean is sent as the
        // database-connection answer, so "connected" here means the host saw usage inside that
        // window.
        boolean recentCheckins = service.hasRecentUsage(15000L);
        callback.onCheckedDatabaseConnection(recentCheckins);
    }
    //---------------------------------------------------------------------------
    // Alerts & Notifications
    //---------------------------------------------------------------------------
    @Override
    public void fetchAllTriggeredAlerts(ICallback callback) throws RemoteException {
        // Every event-log entry is cast to TriggeredAlert; an entry of another type throws
        // ClassCastException and no reply is sent.
        List<TriggeredAlert> triggeredAlerts = new ArrayList<TriggeredAlert>();
        for (ITriggeredAlert a : service.getMonitorRegistry().getEventLog()
                		.getTriggeredAlerts()) {
        	triggeredAlerts.add((TriggeredAlert) a);
        }
        callback.onFetchedAllTriggeredAlerts( triggeredAlerts );
    }

    /**
     * AlertRules picks the alerts that belong to the given plan from the event log; an empty match
     * still sends an empty list. The same cast rule as the unfiltered fetch applies.
     */
    @Override
    public void fetchTriggeredAlertsForPlan(PlanConfig config, ICallback callback) throws RemoteException {
        List<TriggeredAlert> triggeredAlerts = new ArrayList<TriggeredAlert>();
        for (ITriggeredAlert a : AlertRules.getTriggeredAlerts(service.getMonitorRegistry().getEventLog(), config)) {
        	triggeredAlerts.add((TriggeredAlert) a);
        }
        callback.onFetchedAllTriggeredAlertsForPlan( triggeredAlerts );
    }

    //---------------------------------------------------------------------------
    // Usage
    //---------------------------------------------------------------------------

    @Override
    public void fetchRawUsage(
            String guid, 
            long startTime, 
            long endTime, 
            List<PlanConfig> plans, 
            UsageCategoryEnum usageCategory, 
            UsageFilterEnum filterType,
            ICallback callback) throws RemoteException {
        
        // The reply always has Empty content, whatever the time range or plans; the method only
        // clears the guid's preference and records the user key.
        UsageResponse rawUsageResponse = new UsageResponse();
        rawUsageResponse.setGuid(guid);
        
        // The boolean returned here is ignored, unlike in fetchUsage, where it decides whether
        // usage is computed.
        service.removePreference(guid);
        
        rawUsageResponse.setContentType(UsageResponseTypeEnum.Empty);
        rawUsageResponse.setFilterType(filterType);
        rawUsageResponse.setUsageCategory(usageCategory);
        service.setUserKey(guid);
        callback.onFetchedUsage(rawUsageResponse);
    }

    
    /**
     * Usage is computed only when removePreference(guid) returns true; otherwise, and for any
     * category other than Data or FaceTime, the caller gets an Empty reply tagged with its guid.
     */
    @Override
    public void fetchUsage
    ( 
    		String guid, 
    		long startTime, 
    		long endTime, 
    		List<PlanConfig> plans, 
    		UsageCategoryEnum usageCategory, 
            UsageFilterEnum filterType,
    		boolean coalesceApplicationData,
    		boolean includeAllData,
    		IntervalTypeEnum intervalType,
    		int intervalCount,
    		MdmDate mdmDate,
    		ICallback callback) throws RemoteException 
    { 
        UsageResponse usageResponse = null; 
        if(service.removePreference(guid)) {
            switch (usageCategory) {
            case Data:                
                // The Data path passes every filter argument on to the provider, including
                // coalescing, includeAllData and the interval split.
                usageResponse = usageHelper.getUsage(
                        startTime, 
                        endTime, 
                        plans, 
                        coalesceApplicationData,
                        includeAllData,
                        intervalType, 
                        intervalCount, 
                        mdmDate, 
                        filterType);
                break;
            // FaceTime usage ignores coalesceApplicationData, includeAllData and filterType; only
            // the first one is logged as ignored.
            case FaceTime:
                Logger.warn("AsyncService", Logger.format("Ignoring value of coalesceApps [%s]", coalesceApplicationData));
                usageResponse = usageHelper.getAppUsage(startTime, endTime, plans, intervalType, intervalCount, mdmDate);
                break;
            default:
                break;
            }
        }
        
        // Covers three cases: the gate was false, the category had no branch, or the helper
        // returned null.
        if (usageResponse == null) {
            usageResponse = new UsageResponse();
            usageResponse.setContentType(UsageResponseTypeEnum.Empty);
        }
        
        // These setters run on computed and Empty replies alike and overwrite whatever the helper
        // set, so the caller can always match the reply to its request.
        usageResponse.setGuid(guid);
        usageResponse.setFilterType(filterType);
        usageResponse.setUsageCategory(usageCategory);
        
        // The user key is recorded on every call, before the callback, even when nothing was
        // computed.
        service.setUserKey(guid); 
        callback.onFetchedUsage(usageResponse);
    }

    
    /**
     * Only Data is answered for a region, and it is gated on removePreference(guid) like
     * fetchUsage; the reply goes to onFetchedUsageInRegion.
     */
    @Override
    public void fetchUsageInRegion
    (
    		String guid, 
            long startTime, 
            long endTime, 
            GeoRegion region,
            List<PlanConfig> plans,
    		UsageCategoryEnum usageCategory,
    		UsageFilterEnum filterType,
    		boolean coalesceApplicationData,
    		ICallback callback
    ) throws RemoteException {
    	 
         UsageResponse usageResponse = null; 
        if(service.removePreference(guid)) {
            switch (usageCategory) {
            case Data:
                usageResponse = usageHelper.getLocationUsage(startTime, endTime, region, plans, coalesceApplicationData, filterType);
                break;
            case FaceTime:
                // FaceTime leaves the response null, so the caller receives an Empty reply.
                Logger.warn("AsyncService", "Facetime usage in region is not supported");
                break;
            default: 
                break;
            }
        }
        
        if (usageResponse == null) {
            usageResponse = new UsageResponse();
            usageResponse.setContentType(UsageResponseTypeEnum.Empty);
        }
        
        usageResponse.setGuid(guid);
        usageResponse.setFilterType(filterType);
        usageResponse.setUsageCategory(usageCategory);
        
        service.setUserKey(guid); 
        callback.onFetchedUsageInRegion(usageResponse);
    }

    /**
     * Not gated by removePreference and does not set the user key; the sum comes straight from the
     * persistent store.
     */
    @Override
    public void fetchTotalUsage
    ( 
    		String guid, 
    		long startTime, 
    		long endTime, 
    		List<PlanConfig> plans,
    		UsageCategoryEnum usageCategory,
    		UsageFilterEnum filterType,
    		ICallback callback) throws RemoteException 
    {
        
        UsageResponse usageResponse = new UsageResponse();
        
        usageResponse.setGuid(guid);
        usageResponse.setFilterType(filterType);
        usageResponse.setUsageCategory(usageCategory);

        // Data, Message and Voice share one path; the category is passed to sumUsage, which picks
        // what to add up.
        switch (usageCategory)
        {
            case Data:
            case Message:
            case Voice:
                
                usageResponse.setContentType(UsageResponseTypeEnum.TotalUsage);
                usageResponse.setTotalUsage(PersistentStoreManager.getInstance().sumUsage(startTime, endTime, plans, filterType, usageCategory));
                break;
                
            // Any other category gets an Empty reply with no total set.
            default:
                
                usageResponse.setContentType(UsageResponseTypeEnum.Empty);
                
                Logger.warn("AsyncService", "SDK currently only supports Data, voice and message.");
                break;
        }

        callback.onFetchedTotalUsage(usageResponse);
    }

    
    /**
     * A null plan list means every plan config known to planHelper; an empty list is passed
     * through as it is.
     */
    @Override
    public void fetchEarliestUsageDate(String guid, List<PlanConfig> planIDs, UsageCategoryEnum usageCategory, ICallback callback) throws RemoteException {
        
        TimestampResponse timestampResponse = new TimestampResponse();
        
        timestampResponse.setGuid(guid);               
        
        // Check if planIDs is null, if so, use all the plan id's associated in the db
        if (planIDs == null) {
            planIDs = planHelper.getPlanConfigs();
        }

        // The trailing false is what separates this query from the location variant, which passes
        // true with the Data category.
        Date earliestDate = PersistentStoreManager.getInstance().getEarliestUsageDate(planIDs, usageCategory, false);      
        // The store must return a non-null date here; a null would throw NullPointerException
        // before any reply.
        long timeStamp = earliestDate.getTime();        
        
        timestampResponse.setTimestamp(timeStamp);
        timestampResponse.setUsageCategory(usageCategory);
        timestampResponse.setContentType(TimestampResponseTypeEnum.EarliestUsageDate);
        
        callback.onFetchedEarliestUsageDate(timestampResponse);
    } 
    
    /**
     * The category is fixed to Data. Unlike fetchEarliestUsageDate, the reply carries no usage
     * category.
     */
    @Override
    public void fetchEarliestLocationUsageDate(String guid, List<PlanConfig> planIDs, ICallback callback) throws RemoteException {
        
        TimestampResponse timestampResponse = new TimestampResponse();
        
        timestampResponse.setGuid(guid);               
        
        // Check if planIDs is null, if so, use all the plan id's associated in the db
        if (planIDs == null) {
            planIDs = planHelper.getPlanConfigs();
        }

        Date earliestDate = PersistentStoreManager.getInstance().getEarliestUsageDate(planIDs, UsageCategoryEnum.Data, true);        
        long timeStamp = earliestDate.getTime();        
        
        timestampResponse.setTimestamp(timeStamp);
        timestampResponse.setContentType(TimestampResponseTypeEnum.EarliestUsageDate);
        
        callback.onFetchedEarliestUsageDate(timestampResponse);
    }

    @Override
    public void fetchDatabaseExtract( long startTime, long endTime, ICallback callback) throws RemoteException {
        // The instance is fetched first, and the path itself comes from the static extractDatabase
        // call; that path is handed to the caller unchanged.
        PersistentStoreManager.getInstance();
        String filePath = PersistentStoreManager.extractDatabase(startTime, endTime);
        
        callback.onFetchedDatabaseExtract(filePath);
    }

	@Override
	public void exportDatabase(String filePath, ICallback callback) throws RemoteException {
		// A null path from the store marks failure, so result is true only when a path came back,
		// and the same path (or null) is echoed.
		String exported = PersistentStoreManager.getInstance().exportDatabase(filePath);
		ImportExportResponse response = new ImportExportResponse();
		response.setType(ImportExportResponseTypeEnum.Export);
		response.setResult(exported != null);
		response.setPath(exported);
		callback.onExportedDatabase(response);
	}
	
	@Override
	public void fetchDebugPackage(long startTime, long endTime,	ICallback callback) throws RemoteException {
		// The debug package is the monitor registry's formatted text for the period, delivered as
		// it is.
		callback.onFetchedDebugPackage(service.getMonitorRegistry().formatPeriod(startTime, endTime));
	}

	@Override
	public void importDatabase(String filePath, long maxImportAge, ICallback callback) throws RemoteException {
		// The requested path is echoed whether or not the import worked; success comes only from
		// importDatabase, which also receives maxImportAge.
		ImportExportResponse response = new ImportExportResponse();
		response.setType(ImportExportResponseTypeEnum.Import);
		response.setResult(PersistentStoreManager.getInstance().importDatabase(filePath, maxImportAge));
		response.setPath(filePath);
		callback.onImportedDatabase(response);
	}

	/**
	 * Nothing happens when the manager is inactive. When it is active, the server's response code
	 * is broadcast through ServiceEngine rather than sent to a single caller.
	 */
	@Override
	public void sendGenericSyncRequest(boolean syncRoaming) throws RemoteException {
		// Syncs the shared plan group; the screens hear of it as group details updated.
		SharedPlanManager manager = SharedPlanManager.getInstance();
		if (manager.isActive()) {
			manager.sync(service.getContext(), new ServerResponseCallback() {
				@Override
				public void onResponseCode(ServerResponseCodeEnum responseCode) {
					ServiceEngine.getInstance().fireSharedPlanGroupDetailsUpdated(responseCode);
				}
			});
		}
	}
	
	@Override
	public void sendGroupSyncRequest(String guid, ICallback callback) throws RemoteException {
		// Not Implemented
		new SharedPlanResponseHandler(SharedPlanRequestTypeEnum.SendGroupSyncRequest, callback);
	}

	@Override
	public void sendGroupFetchRequestWithPin(String guid, String pin, ICallback callback) throws RemoteException {
		// The handler's response object is filled by the manager, and the handler itself is passed
		// as the completion, so the caller's reply is built from both.
		SharedPlanResponseHandler spHandler = new SharedPlanResponseHandler(SharedPlanRequestTypeEnum.SendGroupFetchRequestWithPin, callback);
		SharedPlanManager.getInstance().fetch(service.getContext(), pin, spHandler.response, spHandler);
	}

	@Override
	public void sendGroupFetchServerIdOnlyRequestWithPin(String pin,	ICallback callback) throws RemoteException {
		// Not Implemented
		new SharedPlanResponseHandler(SharedPlanRequestTypeEnum.SendGroupFetchServerIdOnlyRequestWithPin, callback);
	}

	@Override
	public void sendGroupUpdateRequest(String serverId, String deviceSecret, SharedPlanPlanConfig group, boolean pinNew, List<SharedPlanDevice> devicesUsingLatestPin, ICallback callback) throws RemoteException {
		SharedPlanResponseHandler spHandler = new SharedPlanResponseHandler(SharedPlanRequestTypeEnum.SendGroupUpdateRequest, callback);
		// The group config and the device list go to the manager; the handler is tagged
		// SendGroupUpdateRequest.
		SharedPlanManager.getInstance().update(service.getContext(), group, devicesUsingLatestPin, spHandler.response, spHandler);
	}

	@Override
	public void sendGroupUpdateRequestWithLocalDevices(String serverId, String oldPin, SharedPlanPlanConfig group, boolean pinNew, boolean updateLocalDevices, ICallback callback) throws RemoteException {
		SharedPlanResponseHandler spHandler = new SharedPlanResponseHandler(SharedPlanRequestTypeEnum.SendGroupUpdateRequest, callback);
		SharedPlanManager manager = SharedPlanManager.getInstance();
		// When updateLocalDevices is true, the manager's current device list is sent with the
		// update; otherwise null is passed.
		manager.update(service.getContext(), group, updateLocalDevices ? manager.getDevices() : null, spHandler.response, spHandler);
	}

	@Override
	public void sendGroupDeleteRequest(String serverId, ICallback callback) throws RemoteException {
		// Not Implemented
		new SharedPlanResponseHandler(SharedPlanRequestTypeEnum.SendGroupDeleteRequest, callback);
	}

	@Override
	public void sendGroupCreateRequest(String pin, ICallback callback) throws RemoteException {
		SharedPlanResponseHandler spHandler = new SharedPlanResponseHandler(SharedPlanRequestTypeEnum.SendGroupCreateRequest, callback);
		// Creation uses only the context and the handler.
		SharedPlanManager.getInstance().create(service.getContext(), spHandler.response, spHandler);
	}

	@Override
	public void sendGroupPinUpdateRequest(String pin, SharedPlanPinRequestTypeEnum requestType, ICallback callback) throws RemoteException {
		SharedPlanResponseHandler spHandler = new SharedPlanResponseHandler(SharedPlanRequestTypeEnum.SendGroupPinUpdateRequest, callback);
		// Every pin request is sent as a pin reset and tagged SendGroupPinUpdateRequest.
		SharedPlanManager.getInstance().resetPin(service.getContext(), spHandler.response, spHandler);
	}

	@Override
	public void sendGroupJoinRequest(ICallback callback) throws RemoteException {
		// Not Implemented
		new SharedPlanResponseHandler(SharedPlanRequestTypeEnum.SendGroupJoinRequest, callback);
	}

	@Override
	public void sendDeviceRegisterRequest(ICallback callback) throws RemoteException {
		// Not Implemented
		new SharedPlanResponseHandler(SharedPlanRequestTypeEnum.SendDeviceRegisterRequest, callback);
	}

	@Override
	public void sendDeviceDeletionRequest(String serverId, SharedPlanDevice sharedPlanDevice, ICallback callback) throws RemoteException {
		SharedPlanResponseHandler spHandler = new SharedPlanResponseHandler(SharedPlanRequestTypeEnum.SendDeviceDeletionRequest, callback);
		// The device is attached to the response before removal so the reply says which device was
		// removed. sharedPlanDevice must be non-null.
		spHandler.response.setSharedPlanDevice(sharedPlanDevice);
		SharedPlanManager.getInstance().remove(service.getContext(), sharedPlanDevice.getServerDeviceId(), spHandler.response, spHandler);
	}


	@Override
	public void sendCombinedJoinAndRegisterRequest(ICallback callback) throws RemoteException {
		SharedPlanResponseHandler spHandler = new SharedPlanResponseHandler(SharedPlanRequestTypeEnum.SendCombinedJoinAndRegisterRequest, callback);
		// One manager call covers both the join and the registration, and the reply is tagged with
		// the combined request type.
		SharedPlanManager.getInstance().join(service.getContext(), spHandler.response, spHandler);
	}

	@Override
	public void sendGroupLeaveRequest(String serverId, ICallback callback)	throws RemoteException {
		SharedPlanResponseHandler spHandler = new SharedPlanResponseHandler(SharedPlanRequestTypeEnum.SendGroupLeaveRequest, callback);
		SharedPlanManager manager = SharedPlanManager.getInstance();
		// Leaving means removing this device's own server id, so getDevice() must return a device.
		manager.remove(service.getContext(), manager.getDevice().getServerDeviceId(), spHandler.response, spHandler);
	}

	@Override
	public void sendStatsFetchRequest(long startTime, long endTime, ICallback callback) throws RemoteException {
		// Not Implemented
		new SharedPlanResponseHandler(SharedPlanRequestTypeEnum.SendStatsFetchRequest, callback);
	}

	@Override
	public void sendPlansFetchRequest(ICallback callback) throws RemoteException {
        // No reply is built here; the callback is registered with the engine host, which answers
        // later.
        service.getMonitorRegistry().getEngineHost()
                .registerCallback(callback);
	}
	
	@Override
	public void sendStatsReportRequest(ICallback callback) {
		// The handler is created before the plan is read, so the reply is tagged even if the later
		// steps fail.
		SharedPlanResponseHandler spHandler = new SharedPlanResponseHandler(SharedPlanRequestTypeEnum.SendStatsReportRequest, callback);
		// This device's usage since the start of the shared plan's current period
		SharedPlanPlanConfig plan = SharedPlanManager.getInstance().getSharedPlanConfig();
		Date now = new Date();
		// The shared plan clamps the current time to its period boundaries, giving the start and
		// end of the period that contains now. A null plan config throws NullPointerException.
		long start = plan.clampToPeriodBoundary(now, PeriodBoundary.StartBoundary, true).getTime();
		long end = plan.clampToPeriodBoundary(now, PeriodBoundary.EndBoundary, true).getTime();
		// The report window and this device's usage for that window are sent together; the result
		// goes to the caller through the handler.
		SharedPlanManager.getInstance().reportStats(service.getContext(), start, end, deviceUsage(start, end), spHandler.response, spHandler);
	}

	/** This device's mobile data usage between the two times, as it reports it to its group. */
	private long deviceUsage(long startTime, long endTime) {
		// Only plans in Mobile mode count, and only data that is not zero-rated.
		return PersistentStoreManager.getInstance().sumUsage(startTime, endTime, planHelper.getPlanConfigsByMode(PlanModeTypeEnum.Mobile),
				UsageFilterEnum.NonZeroRatedOnly, UsageCategoryEnum.Data);
	}

	@Override
	public void sendStatsDetailFetchRequest(SharedPlanDevice sharedPlanDevice, long startTime, long endTime, ICallback callback) throws RemoteException {
		// Not Implemented
		new SharedPlanResponseHandler(SharedPlanRequestTypeEnum.SendStatsDetailFetchRequest, callback);
	}

	@Override
	public void fetchUsageForSharedPlanUser(String serverId, SharedPlanUser sharedPlanUser, long startTime, long endTime, ICallback callback) throws RemoteException {
		// Not Implemented
		SharedPlanResponse spResponse = new SharedPlanResponse(serverId, SharedPlanRequestTypeEnum.FetchUsageForSharedPlanUser);
		spResponse.setUsage(0);
		spResponse.setSharedPlanUser(sharedPlanUser);
		spResponse.setWasSuccessful(true);
		spResponse.setServerResponseCode(ServerResponseCodeEnum.Unknown);
		
		callback.onSharedPlanResponse(spResponse);
	}

	@Override
	public void fetchUsageForSharedPlanDevice(String serverId, SharedPlanDevice sharedPlanDevice, long startTime, long endTime, ICallback callback) throws RemoteException {
		// The guid is set to serverId and the device is attached before the fetch, so both the
		// local path and the server path return them.
		SharedPlanResponseHandler spHandler = new SharedPlanResponseHandler(SharedPlanRequestTypeEnum.FetchUsageForSharedPlanDevice, callback);
		spHandler.response.setGuid(serverId);
		spHandler.response.setSharedPlanDevice(sharedPlanDevice);
		fetchSharedPlanUsage(spHandler, sharedPlanDevice.getServerDeviceId(), startTime, endTime);
	}

	/**
	 * Usage from the group's reports on the server; a device in no group is a group of one, and
	 * its own usage is answered here.
	 */
	private void fetchSharedPlanUsage(SharedPlanResponseHandler spHandler, String serverDeviceId, long startTime, long endTime) {
		// The reply is built in one of two ways; both finish through the same handler.
		SharedPlanManager manager = SharedPlanManager.getInstance();
		// With no group devices, the usage is this device's own, computed locally, and the handler
		// is completed with Ok before the method returns.
		if (manager.getDevices().isEmpty()) {
			spHandler.response.setUsage(deviceUsage(startTime, endTime));
			spHandler.onResponseCode(ServerResponseCodeEnum.Ok);
		} else {
			// With group devices, the server is asked; a null device id, as passed by
			// fetchUsageForSharedPlanGroup, asks for the whole group.
			manager.fetchUsage(service.getContext(), startTime, endTime, serverDeviceId, spHandler.response, spHandler);
		}
	}

	@Override
	public void fetchUsageForSharedPlanGroup(String serverId, SharedPlanGroup sharedPlanGroup, long startTime, long endTime, ICallback callback) throws RemoteException {
		// The group is attached to the response, and the usage path is the same as for a device,
		// with no device id.
		SharedPlanResponseHandler spHandler = new SharedPlanResponseHandler(SharedPlanRequestTypeEnum.FetchUsageForSharedPlanGroup, callback);
		spHandler.response.setGuid(serverId);
		spHandler.response.setSharedPlanGroup(sharedPlanGroup);
		fetchSharedPlanUsage(spHandler, null, startTime, endTime);
	}	




	@Override
	public void fetchAllSharedPlanTriggeredAlerts(ICallback callback)
			throws RemoteException {
			// Only event-log entries that are SharedPlanTriggeredAlert are kept; all other alerts
			// are skipped.
			List<SharedPlanTriggeredAlert> sharedPlanTriggeredAlerts = new ArrayList<SharedPlanTriggeredAlert>();
	        for (ITriggeredAlert a : service.getMonitorRegistry().getEventLog()
	                        .getTriggeredAlerts()) {
	        	if(a instanceof SharedPlanTriggeredAlert){
	        		sharedPlanTriggeredAlerts.add((SharedPlanTriggeredAlert) a);
	        	}
	        	
	        }
			
			// The empty guid, the success flag and the Unknown code are set locally, because this
			// reply involves no server call.
			SharedPlanResponse spResponse = new SharedPlanResponse("", SharedPlanRequestTypeEnum.FetchAllSharedPlanTriggeredAlerts);
			spResponse.setWasSuccessful(true);
			spResponse.setServerResponseCode(ServerResponseCodeEnum.Unknown);
			spResponse.setTriggeredAlerts(sharedPlanTriggeredAlerts);
			
			callback.onSharedPlanResponse(spResponse);
		
	}
	
	@Override
	public void fetchRecommendedPlansInRange(int appendByRange, int rangeSize, boolean includePrivateOffers, boolean includeUnusablePlans, RecommendedPlanFilter filterType,  ICallback callback) throws RemoteException {
		// The range and filter arguments are passed to the engine, and its list is sent straight
		// back.
		callback.onFetchedRecommendPlansInRange(service.getMonitorRegistry().getEngine()
				.getRecommendedPlans(appendByRange, rangeSize, includePrivateOffers, includeUnusablePlans, filterType));
	}

	/**
	 * Plan-config source set by the constructor; used for the all-plans fallback and for
	 * Mobile-mode lookups.
	 */
	private PlanConfigSource planHelper;

	@Override
	public void updatePlanOrder(ICallback callback) throws RemoteException {
        // The controller is shared, so setting its callback field means reorder results go to the
        // most recent caller.
        PlanRecommenderController planRecommender = service.getMonitorRegistry().getEngineHost()
                .getServiceBridge();
		planRecommender.callback = callback;
		planRecommender.reorderPlans();
	}

	@Override
	public void updateAvailablePlanPricesIfNecessary() throws RemoteException {
        // No callback; any result stays inside the controller.
        service.getMonitorRegistry().getEngineHost()
                .getServiceBridge().checkPlanPrices();
	}

	@Override
	public void debugGenerateData(long totalDown, long totalUp, int downTime, int upTime, String[] packageNames, 
			int numDays, boolean createUsageHistory, ICallback callback)
	{
		// The generator holds the callback and package names; its store is used for all the
		// preference and session writes below.
		DebugDataGenerator generator = new DebugDataGenerator(callback, packageNames);

		// move the last report times back by the generated number of days
		Date lastUsageReportTime = IntervalDates.parseUtcTimestamp(generator.store.getStringValue("last_usage_report_time", ""));
		Date lastReportAttemptTime = IntervalDates.parseUtcTimestamp(generator.store.getStringValue("last_report_attempt_time", ""));
		Calendar usageReportCalendar = Calendar.getInstance();
		// Each stored report time is moved back by numDays on the calendar. For example, with
		// numDays 3, a time of 10:15 on the 20th becomes the 17th, and is then cut to the start of
		// that day before it is written.
		usageReportCalendar.setTime(lastUsageReportTime);
		usageReportCalendar.add(Calendar.DAY_OF_YEAR, -numDays);
		Calendar reportAttemptCalendar = Calendar.getInstance();
		reportAttemptCalendar.setTime(lastReportAttemptTime);
		reportAttemptCalendar.add(Calendar.DAY_OF_YEAR, -numDays);
		// The shifted times are passed to getContextByKey under the same keys they were read from.
		generator.store.getContextByKey("last_usage_report_time",
				IntervalDates.formatUtcTimestamp(IntervalDates.getDayStart(usageReportCalendar.getTime())));
		generator.store.getContextByKey("last_report_attempt_time",
				IntervalDates.formatUtcTimestamp(IntervalDates.getDayStart(reportAttemptCalendar.getTime())));

		// one screen session covering the whole generated period
		Date now = new Date();
		// The session starts at the start of the day numDays before today and ends now, so it
		// covers every generated day. Both offsets are the current time-zone offset.
		Calendar sessionStartCalendar = Calendar.getInstance();
		sessionStartCalendar.add(Calendar.DAY_OF_YEAR, -numDays);
		Date sessionStart = IntervalDates.getDayStart(sessionStartCalendar.getTime());
		ScreenSession session = new ScreenSession();
		session.setStartTime(sessionStart);
		session.setEndTime(now);
		session.setStartTimeZoneOffset(IntervalDates.getTimeZoneOffsetSeconds());
		session.setEndTimeZoneOffset(IntervalDates.getTimeZoneOffsetSeconds());
		generator.store.saveScreenSession(session);
		generator.extendedMode = false;

		// spread the totals evenly over every hour of every day (data in MB, time in ms)
		DebugDataGenerator.UsageBucket2[] dataUsage = new DebugDataGenerator.UsageBucket2[24];
		double hourlyDown = totalDown / 1.048576E06 / numDays / 24.0;
		double hourlyUp = totalUp / 1.048576E06 / numDays / 24.0;
		DebugDataGenerator.UsageBucket2[] timeUsage = new DebugDataGenerator.UsageBucket2[24];
		// Minutes become milliseconds in int arithmetic, so downTime above 35,791 overflows.
		// numDays must be positive, because the int division on the next line throws
		// ArithmeticException when it is zero.
		int downTimeMillis = downTime * 60 * 1000;
		// Integer division drops the fraction, and the remainder below keeps what was dropped.
		// Example: 5 minutes over 7 days gives 300000 / 7 = 42857, then / 24 = 1785 ms per hour.
		double hourlyDownTime = downTimeMillis / numDays / 24;
		// This is the milliseconds that do not fit evenly; in the example, 300000 − 24 × 1785 × 7
		// = 120. The remainders are passed to the generator separately.
		double downTimeRemainder = downTimeMillis - 24.0 * hourlyDownTime * numDays;
		int upTimeMillis = upTime * 60 * 1000;
		double hourlyUpTime = upTimeMillis / numDays / 24;
		double upTimeRemainder = upTimeMillis - 24.0 * hourlyUpTime * numDays;
		// Every hour gets the same per-hour bucket. The third argument is 1 for all hours, and the
		// last argument is the hour itself.
		for (int hour = 0; hour < 24; hour++) {
			dataUsage[hour] = generator.new UsageBucket2(hourlyDown, hourlyUp, 1, hour);
			timeUsage[hour] = generator.new UsageBucket2(hourlyDownTime, hourlyUpTime, 1, hour);
		}
		DebugDataGenerator.GenerateParams params = new DebugDataGenerator.GenerateParams(numDays,
				dataUsage, timeUsage, downTimeRemainder, upTimeRemainder, createUsageHistory);
		// Generation runs in the generator's task; this method returns once the task is started.
		generator.new GenerateTask().execute(new DebugDataGenerator.GenerateParams[]{params});
	}
	
	@Override
	public void debugCreateInstallationEvent(String[] packageNames, int eventType, ICallback callback) {
		// Each package gets one installation event of the requested type; eventType indexes the
		// enum's values and must be in range, or ArrayIndexOutOfBoundsException is thrown.
		DebugDataGenerator generator = new DebugDataGenerator(callback, packageNames);
		for (String packageName : packageNames) {
			AppVersion version = generator.store.getAppVersion(packageName);
			// A package with no stored version makes the generator populate all requested apps,
			// then the lookup is retried.
			if (version == null) {
				generator.packageNames = packageNames;
				generator.populateApps();
				version = generator.store.getAppVersion(packageName);
			}
			generator.recordInstallation(version, AppInstallationEventTypeEnum.values()[eventType]);
		}
		// Completion is reported once, after every package, and only when a callback was given; a
		// RemoteException is logged and not thrown back.
		if (generator.callback != null) {
			try {
				generator.callback.onDebugGenerateDataComplete(AutomationTaskEnum.CreateInstallationEvent);
			} catch (RemoteException e) {
				Logger.errorWithException("DebugHelper", e.getMessage(), e);
			}
		}
	}

    @Override
    public void verifyPhoneNumberToDataBuffer(String verificationCode, String phoneNumberToVerify, CarrierEnum carrier, ICallback callback) throws RemoteException {
        // One DataBufferController is shared by all the data-buffer methods; each call replaces
        // its callback field, so the latest caller is the one it holds.
        DataBufferController dataBuffer = service.getMonitorRegistry().getEngineDelegate().getServiceOptions();
        dataBuffer.callback = callback;
        String.format(Locale.US, "verify(%s, %s, %s)", verificationCode, phoneNumberToVerify, carrier.name());
        // Verification is cleared before the profile query and the registration marked pending;
        // the carrier callback gets the controller, the response, the code and the carrier.
        dataBuffer.setPhoneNumberVerified(false);
        DataBufferRegistrationResponse response = new DataBufferRegistrationResponse(DataBufferRequestTypeEnum.VerificationRequest);
        dataBuffer.registrationPending = true;
        dataBuffer.engine.queryProfile(verificationCode, phoneNumberToVerify, new RegistrationCarrierCallback(dataBuffer, response, dataBuffer.callback,  response, verificationCode, carrier));
    }

    @Override
    public void registerPhoneNumberToDataBuffer(String verificationCode, boolean verificationReset, ICallback callback) throws RemoteException {
        // Registration uses the phone-number token and carrier index stored by an earlier
        // verification.
        DataBufferController dataBuffer = service.getMonitorRegistry().getEngineDelegate().getServiceOptions();
        dataBuffer.callback = callback;
        String.format(Locale.US, "register(%s, %s)", verificationCode, verificationReset ? "true" : "false");

        PersistentStoreManager storeManager = (PersistentStoreManager) dataBuffer.getPreferences();

        // Missing values come back as the defaults given here, and a missing carrier is -1, which
        // the range check below rejects.
        String verifiedPhoneNumberToken = storeManager.getStringValue("data_buffer_phone_number", "");
        int carrierId = storeManager.getIntValue("data_buffer_carrier", -1);

        DataBufferRegistrationResponse response = new DataBufferRegistrationResponse(DataBufferRequestTypeEnum.RegisterRequest);
        
        // The carrier index must fall inside CarrierEnum's values. verificationCode must not be
        // null, because isEmpty would throw.
        if (verificationCode.isEmpty() || verifiedPhoneNumberToken.isEmpty() 
                || carrierId<0 || carrierId >= CarrierEnum.values().length) {
            // A failed precondition is answered at once with registration state 5 and failure, and
            // registration is not marked pending.
            response.setRegistrationState(5);
            response.setWasSuccessful(false);
            dataBuffer.notifyRegistration(response);
            return;
        }
        
        dataBuffer.registrationPending = true;
        // The stored index is turned back into its CarrierEnum before connecting;
        // verificationReset is passed through unchanged.
        dataBuffer.engine.connectCarrier(
                verifiedPhoneNumberToken, 
                CarrierEnum.values()[carrierId], 
                verificationCode, 
                verificationReset, 
                new RegistrationStateCallback(dataBuffer, response, dataBuffer.callback, response));
    }

    @Override
    public void doDataBufferCheckIn(ICallback callback) throws RemoteException {
        DataBufferController dataBuffer = service.getMonitorRegistry().getEngineDelegate().getServiceOptions();
        dataBuffer.callback = callback;
        // While a check-in is pending, another call sends nothing and only replaces the
        // controller's callback.
        if(!dataBuffer.checkInPending) {
            DataBufferCheckInResponse response = new DataBufferCheckInResponse(DataBufferRequestTypeEnum.CheckInRequest);
            dataBuffer.checkInPending = true;
            dataBuffer.engine.retry(new CheckInResponseCallback(dataBuffer, response, dataBuffer.callback, response));
        }
    }

    @Override
    public void collectDataBufferCheckInMilestone(CheckInMilestoneItem milestone, ICallback callback) throws RemoteException {
        DataBufferController dataBuffer = service.getMonitorRegistry().getEngineDelegate().getServiceOptions();
        dataBuffer.callback = callback;
        // Same pending guard as check-in, using collectMilestonePending.
        if(!dataBuffer.collectMilestonePending) {
            DataBufferCollectMilestoneResponse response = new DataBufferCollectMilestoneResponse(DataBufferRequestTypeEnum.CollectCheckInMilestoneRequest);
            dataBuffer.collectMilestonePending = true;
            dataBuffer.engine.checkInMilestone(milestone, new CollectMilestoneResponseCallback(dataBuffer, response, dataBuffer.callback, response));
        }
    }

    @Override
    public void collectDataBufferBonus(ICallback callback) throws RemoteException {
        DataBufferController dataBuffer = service.getMonitorRegistry().getEngineDelegate().getServiceOptions();
        dataBuffer.callback = callback;
        // Same pending guard, using collectBonusPending; the engine's save call starts the
        // collection.
        if(!dataBuffer.collectBonusPending) {
            DataBufferCollectBonusResponse response = new DataBufferCollectBonusResponse(DataBufferRequestTypeEnum.CollectBonusRequest);
            dataBuffer.collectBonusPending = true;
            dataBuffer.engine.save(new CollectBonusResponseCallback(dataBuffer, response, dataBuffer.callback, response));
        }
    }

    @Override
    public void redeemDataBufferStoreItem(StoreItem storeItem, ICallback callback) throws RemoteException {
        DataBufferController dataBuffer = service.getMonitorRegistry().getEngineDelegate().getServiceOptions();
        dataBuffer.callback = callback;
        String.format(Locale.US, "redeem(%s)", storeItem.toString());
        DataBufferRedeemResponse response = new DataBufferRedeemResponse(DataBufferRequestTypeEnum.RedeemRequest);
        // Unlike check-in, milestone and bonus, redeem has no pending check; each call sets
        // redeemPending and sends a purchase.
        dataBuffer.redeemPending = true;
        dataBuffer.engine.purchaseStoreItem(storeItem, 
                new RedeemResponseCallback(dataBuffer, response, dataBuffer.callback, response));
    }

    @Override
    public void handlePermissionStateChange(String[] permissions, int[] results) throws RemoteException {
        // A new EngineHolder is built for each call; results must have at least as many entries as
        // permissions, which are read in pairs by index.
        EngineHolder engineHolder = new EngineHolder(service.getMonitorRegistry());
        // Holds the grant state of the last READ_CALL_LOG or READ_SMS entry, so the SMS collector
        // is started once per grant. Example: both granted in one call sends message 1 for the
        // call-log entry, and the SMS entry skips it.
        boolean wasGrantedReadSMS = false;
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            boolean isGranted = results[i] == PackageManager.PERMISSION_GRANTED;
            // Switching on the permission string throws NullPointerException for a null entry.
            switch (permission) {
            case Manifest.permission.READ_CALL_LOG: {
                // keep the stored IMEI in step with the one the device reports now
                NetworkContextMonitor networkMonitor = (NetworkContextMonitor) engineHolder.engine.getListenerRegistry(MonitorType.NetworkContextMonitor);
                PersistentStoreManager store = (PersistentStoreManager) engineHolder.engine.getEngine();
                String newImei=networkMonitor.getImei();
                // An empty or null IMEI is stored as "U/A" instead.
                if(TextUtils.isEmpty(newImei)){
                    newImei= "U/A";
                }
                String existingImei=store.getStringValue("imei", "");
                // The store is written only when the value has changed; the network monitor is
                // messaged either way.
                if(!existingImei.equals(newImei)){
                    store.getContextByKey("imei", newImei);
                }
                networkMonitor.sendMessage2(2, null);
                // no break: continues with the READ_SMS handling
            }

            case Manifest.permission.READ_SMS: {
                // Because READ_CALL_LOG falls through to here, its own grant result can also start
                // the SMS collector.
                if (isGranted && !wasGrantedReadSMS) {
                    TelephonyUsageCollector smsHistoryReader = (TelephonyUsageCollector) engineHolder.engine
                            .getCollector(CollectorType.TelephonyUsageCollector);
                    smsHistoryReader.sendMessage2(1, null);
                }
                wasGrantedReadSMS = isGranted;
                break;
            }

            case Manifest.permission.ACCESS_FINE_LOCATION: {
                LocationMonitor locationReader = (LocationMonitor) engineHolder.engine
                        .getListenerRegistry(MonitorType.LocationMonitor);
                // The location source is refreshed on both grant and denial; the monitor is
                // messaged only on a grant.
                locationReader.updateLocationSource();
                if(isGranted){
                	locationReader.sendMessage2(8, null);
                }
                break;
            }

            default:
                // Other permissions are only logged with their state and change nothing.
                String message=String.format(
                        Locale.US, "Can't handle permission: %s with status: %s", 
                        permission,
                        isGranted?"granted":"denied");
                Logger.warn("PermissionsController", message);
                break;
            }
        }
    }

}
