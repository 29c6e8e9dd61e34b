/*
 * Carries the Data Applications service's asynchronous requests across a Binder connection. A
 * client turns an IBinder into an IAsyncService with Stub.asInterface. Each call then either runs
 * directly on a Stub in the same process, or is flattened into a Parcel by AsyncServiceProxy and
 * sent one-way under a numbered transaction code. On the service side Stub.onTransact checks the
 * interface token, rebuilds the arguments in exactly the order the proxy wrote them and calls the
 * matching abstract method of a concrete subclass. No method returns a value, and all but three of
 * them pass an ICallback binder for results. The proxy and stub share one descriptor and one code
 * table, and each method's write order in the proxy must equal its read order in the stub.
 */
package com.velnovel.android.da.common.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.velnovel.android.da.common.sdk.entities.GeoRegion;
import com.velnovel.android.da.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.da.common.sdk.entities.MdmDate;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.RecommendedPlanFilter;
import com.velnovel.android.da.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.da.common.sdk.entities.SharedPlanGroup;
import com.velnovel.android.da.common.sdk.entities.SharedPlanPinRequestTypeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.da.common.sdk.entities.SharedPlanUser;
import com.velnovel.android.da.common.sdk.entities.UsageCategoryEnum;
import com.velnovel.android.da.common.sdk.entities.UsageFilterEnum;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.CarrierEnum;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.CheckInMilestoneItem;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.StoreItem;

import java.util.List;

/**
 * <p>
 * An interface for the asynchronous services of the Data Applications service. All calls are one-way; results are
 * delivered through the supplied callback.
 * </p>
 */

public interface IAsyncService extends IInterface {
	/**
	 * Takes only a callback, so the proxy writes just the interface token and the callback binder,
	 * and the stub reads nothing else before dispatching. The same holds for every other
	 * callback-only method below.
	 */
	public void checkDatabaseConnection(ICallback iCallback) throws RemoteException;
	public void fetchAllTriggeredAlerts(ICallback iCallback) throws RemoteException;
	/**
	 * A null planConfig goes over the wire as a single 0 marker and reaches the implementation as
	 * null. A subclass implementing this method therefore has to accept a null plan as well as the
	 * callback.
	 */
	public void fetchTriggeredAlertsForPlan(PlanConfig planConfig, ICallback iCallback) throws RemoteException;
	/**
	 * The time bounds travel as raw longs with no check that start precedes end. listPlans is sent
	 * as a typed list. Each of the two enums sits behind its own presence marker, so either may be
	 * null on arrival.
	 */
	public void fetchRawUsage(String callerTag, long startTime, long endTime, List<PlanConfig> listPlans, UsageCategoryEnum eUsageCategory, UsageFilterEnum eUsageFilter, ICallback iCallback) throws RemoteException;
	/**
	 * Twelve parameters, written in declaration order. The two refresh flags go as ints 1 or 0.
	 * nIntervalSize is a plain int with no range check. eIntervalType and billingTime each sit
	 * behind a presence marker, so either may arrive as null.
	 */
	public void fetchUsage(String callerTag, long startTime, long endTime, List<PlanConfig> listPlans, UsageCategoryEnum eUsageCategory, UsageFilterEnum eUsageFilter, boolean refreshDatabase, boolean refreshPlan, IntervalTypeEnum eIntervalType, int nIntervalSize, MdmDate billingTime, ICallback iCallback) throws RemoteException;
	/**
	 * Unlike the other usage queries, geoRegion sits between the time range and the plan list in
	 * the parcel. The stub therefore reads the region's presence marker straight after the two
	 * longs and before the list.
	 */
	public void fetchUsageInRegion(String callerTag, long startTime, long endTime, GeoRegion geoRegion, List<PlanConfig> listPlans, UsageCategoryEnum eUsageCategory, UsageFilterEnum eUsageFilter, boolean refreshDatabase, ICallback iCallback) throws RemoteException;
	public void fetchTotalUsage(String callerTag, long startTime, long endTime, List<PlanConfig> listPlans, UsageCategoryEnum eUsageCategory, UsageFilterEnum eUsageFilter, ICallback iCallback) throws RemoteException;
	/**
	 * Takes no time range. Only the caller tag, the plan list and an optional category cross the
	 * connection, followed by the callback.
	 */
	public void fetchEarliestUsageDate(String callerTag, List<PlanConfig> listPlans, UsageCategoryEnum eUsageCategory, ICallback iCallback) throws RemoteException;
	/**
	 * Besides the callback, only the caller tag string and the typed plan list are written, so the
	 * stub's matching case reads a string and a list and nothing more.
	 */
	public void fetchEarliestLocationUsageDate(String callerTag, List<PlanConfig> listPlans, ICallback iCallback) throws RemoteException;

	/**
	 * Both range bounds are written as longs in start, end order and read back in that order. No
	 * other value travels with them apart from the callback.
	 */
	public void fetchDatabaseExtract(long nRangeStartTime, long nRangeEndTime, ICallback iCallback) throws RemoteException;
	/**
	 * exportLocation is sent as a plain string, and a null string arrives as null. importDatabase
	 * below adds one long after the same string.
	 */
	public void exportDatabase(String exportLocation, ICallback iCallback) throws RemoteException;
	public void fetchDebugPackage(long nRangeStartTime, long nRangeEndTime, ICallback iCallback) throws RemoteException;
	public void importDatabase(String exportLocation, long nLastExportTime, ICallback iCallback) throws RemoteException;
	
	/**
	 * One of the three methods without a callback, so the caller gets neither a result nor a
	 * completion signal. Only the priority flag, encoded as int 1 or 0, crosses the connection.
	 */
	public void sendGenericSyncRequest(boolean isPriorityRequest) throws RemoteException;
	/**
	 * Group requests name the group by a server id string. The proxy passes it through unchanged,
	 * and the stub reads it before any other argument of the call.
	 */
	public void sendGroupSyncRequest(String groupServerId,ICallback iCallback) throws RemoteException;
	public void sendGroupFetchRequestWithPin(String groupServerId, String groupPin,ICallback iCallback) throws RemoteException;
	public void sendGroupFetchServerIdOnlyRequestWithPin(String groupPin,ICallback iCallback) throws RemoteException;
	/**
	 * Carries the device list as a typed list after the pin flag. The variant below sends a
	 * regenerate flag in that position instead of a list, so the two stub cases differ only in
	 * that last read before the callback.
	 */
	public void sendGroupUpdateRequest(String groupServerId, String groupName, SharedPlanPlanConfig groupPlanConfig, boolean pinEnabled, List<SharedPlanDevice> listDevices,ICallback iCallback) throws RemoteException;
	public void sendGroupUpdateRequestWithLocalDevices(String groupServerId, String groupName, SharedPlanPlanConfig groupPlanConfig, boolean pinEnabled, boolean shouldRegenerateDevices,ICallback iCallback) throws RemoteException;
	public void sendGroupDeleteRequest(String groupServerId,ICallback iCallback) throws RemoteException;
	public void sendGroupCreateRequest(String groupName,ICallback iCallback) throws RemoteException;
	/**
	 * The pin request type is an optional parcelable behind a presence marker. A null type reaches
	 * the implementation as null.
	 */
	public void sendGroupPinUpdateRequest(String groupServerId, SharedPlanPinRequestTypeEnum pinRequestType,ICallback iCallback) throws RemoteException;
	public void sendGroupJoinRequest(ICallback iCallback) throws RemoteException;

	public void sendDeviceRegisterRequest(ICallback iCallback) throws RemoteException;
	/**
	 * deviceToDelete goes behind a presence marker after the group id. A null device therefore
	 * arrives as null rather than failing in the proxy.
	 */
	public void sendDeviceDeletionRequest(String groupServerId, SharedPlanDevice deviceToDelete,ICallback iCallback) throws RemoteException;
	public void sendCombinedJoinAndRegisterRequest(ICallback iCallback) throws RemoteException;
	public void sendGroupLeaveRequest(String groupServerId, ICallback iCallback) throws RemoteException;

	/**
	 * Stats requests carry their time bounds as two raw longs. The detail request writes its
	 * device marker before those longs.
	 */
	public void sendStatsFetchRequest(long startTime, long endTime, ICallback iCallback) throws RemoteException;
	public void sendStatsDetailFetchRequest(SharedPlanDevice deviceToFetch, long startTime, long endTime, ICallback iCallback) throws RemoteException;
	public void sendStatsReportRequest(ICallback iCallback) throws RemoteException;
	/**
	 * The three shared-plan usage fetches share one layout: caller tag string, the optional entity
	 * behind a marker, start and end longs, then the callback. Only the entity type and the
	 * transaction code differ.
	 */
	public void fetchUsageForSharedPlanUser(String callerTag, SharedPlanUser sharedPlanUser, long startTime, long endTime, ICallback iCallback) throws RemoteException;
	public void fetchUsageForSharedPlanDevice(String callerTag, SharedPlanDevice sharedPlanDevice, long startTime, long endTime, ICallback iCallback) throws RemoteException;
	public void fetchUsageForSharedPlanGroup(String callerTag, SharedPlanGroup sharedPlanGroup, long startTime, long endTime, ICallback iCallback) throws RemoteException;
	public void fetchAllSharedPlanTriggeredAlerts(ICallback iCallback) throws RemoteException;
	public void sendPlansFetchRequest(ICallback iCallback) throws RemoteException;

	/**
	 * The bounds are ints named in megabytes. isUpperRangeUnlimited is a separate flag, so the
	 * upper value is still sent as given when the flag is set, and how the two combine is left to
	 * the implementation. The filter is optional.
	 */
	public void fetchRecommendedPlansInRange(int lowerUsageAmountInMB, int upperUsageAmountInMB, boolean isUpperRangeUnlimited, boolean retriggerAlertsForAppropriateUsage, RecommendedPlanFilter recommendationFilter, ICallback iCallback) throws RemoteException;
	public void updatePlanOrder(ICallback iCallback) throws RemoteException;
	/**
	 * No callback and no arguments: the parcel holds only the interface token, and the caller
	 * learns nothing about the outcome.
	 */
	public void updateAvailablePlanPricesIfNecessary() throws RemoteException;

	/**
	 * packageNamesToChoose travels through writeStringArray and createStringArray, which carry a
	 * null array as null. The counts and the seed are plain ints, and bWriteToCsv is an int 1 or
	 * 0.
	 */
	public void debugGenerateData(long startTime, long endTime, int nPlans, int nApps, String[] packageNamesToChoose, int nSeed, boolean bWriteToCsv, ICallback iCallback) throws RemoteException;
	public void debugCreateInstallationEvent(String[] packages, int nInstallationType, ICallback iCallback) throws RemoteException;
	
	/**
	 * Two strings, then an optional carrier enum behind a presence marker, then the callback. The
	 * stub reads the strings in the same order and hands them to the same two parameter slots.
	 */
	public void verifyPhoneNumberToDataBuffer(String phoneNumber, String carrierName, CarrierEnum carrierId, ICallback iCallback) throws RemoteException;
	/**
	 * The string goes first and the opt-in flag second, as int 1 or 0.
	 */
	public void registerPhoneNumberToDataBuffer(String phoneNumber, boolean smsOptIn, ICallback iCallback) throws RemoteException;
	
	public void doDataBufferCheckIn(ICallback iCallback) throws RemoteException;
	/**
	 * The milestone and store item parameters below are optional parcelables behind presence
	 * markers. Check-in and bonus collection carry only the callback.
	 */
	public void collectDataBufferCheckInMilestone(CheckInMilestoneItem checkInMilestoneItem, ICallback iCallback) throws RemoteException;
	public void collectDataBufferBonus(ICallback iCallback) throws RemoteException;
	public void redeemDataBufferStoreItem(StoreItem storeItem, ICallback iCallback) throws RemoteException;
	
	/**
	 * Passes changed permission states to the service.
	 * @param permissions the permissions whose state changed
	 * @param grantResults the grant result for each permission
	 */
	public void handlePermissionStateChange(String[] permissions, int[] grantResults) throws RemoteException;
	
	/**
	 * Service-side base class. It is a Binder that also implements IAsyncService, so a service can
	 * hand an instance to clients while a subclass supplies the method bodies. onTransact turns
	 * incoming transactions into calls on those bodies.
	 */
	abstract class Stub extends Binder implements IAsyncService {
		/**
		 * Written first in every proxy parcel and checked by enforceInterface in every stub case.
		 * A mismatch raises SecurityException before any argument is read. asInterface also uses
		 * it to find a local implementation.
		 */
		private static final String DESCRIPTOR = "com.velnovel.android.da.common.sdk.IAsyncService";

		/**
		 * Each method is identified on the wire only by its number, and both the proxy and the
		 * stub take it from this table. The numbers must stay unique, and both ends of a
		 * connection must use the same table; otherwise a parcel is decoded by another method's
		 * reader.
		 */
		static final int TRANSACTION_checkDatabaseConnection = 1;
		static final int TRANSACTION_fetchAllTriggeredAlerts = 2;
		static final int TRANSACTION_fetchTriggeredAlertsForPlan = 3;
		static final int TRANSACTION_fetchRawUsage = 4;
		static final int TRANSACTION_fetchUsage = 5;
		static final int TRANSACTION_fetchUsageInRegion = 6;
		static final int TRANSACTION_fetchTotalUsage = 7;
		static final int TRANSACTION_fetchEarliestUsageDate = 8;
		static final int TRANSACTION_fetchEarliestLocationUsageDate = 9;
		
		static final int TRANSACTION_fetchDatabaseExtract = 10;
		static final int TRANSACTION_exportDatabase = 11;
		static final int TRANSACTION_fetchDebugPackage = 12;
		static final int TRANSACTION_importDatabase = 13;
		
		static final int TRANSACTION_sendGenericSyncRequest = 14;
		static final int TRANSACTION_sendGroupSyncRequest = 15;
		static final int TRANSACTION_sendGroupFetchRequestWithPin = 16;
		static final int TRANSACTION_sendGroupFetchServerIdOnlyRequestWithPin = 17;
		static final int TRANSACTION_sendGroupUpdateRequest = 18;
		static final int TRANSACTION_sendGroupUpdateRequestWithLocalDevices = 19;
		static final int TRANSACTION_sendGroupDeleteRequest = 20;
		static final int TRANSACTION_sendGroupCreateRequest = 21;
		static final int TRANSACTION_sendGroupPinUpdateRequest = 22;
		static final int TRANSACTION_sendGroupJoinRequest = 23;
		
		static final int TRANSACTION_sendDeviceRegisterRequest = 24;
		static final int TRANSACTION_sendDeviceDeletionRequest = 25;
		static final int TRANSACTION_sendCombinedJoinAndRegisterRequest = 26;
		static final int TRANSACTION_sendGroupLeaveRequest = 27;
		
		static final int TRANSACTION_sendStatsFetchRequest = 28;
		static final int TRANSACTION_sendStatsDetailFetchRequest = 29;
		static final int TRANSACTION_sendStatsReportRequest = 30;
		static final int TRANSACTION_fetchUsageForSharedPlanUser = 31;
		static final int TRANSACTION_fetchUsageForSharedPlanDevice = 32;
		static final int TRANSACTION_fetchUsageForSharedPlanGroup = 33;
		static final int TRANSACTION_fetchAllSharedPlanTriggeredAlerts = 34;
		static final int TRANSACTION_sendPlansFetchRequest = 35;
		
		static final int TRANSACTION_fetchRecommendedPlansInRange = 36;
		static final int TRANSACTION_updatePlanOrder = 37;
		static final int TRANSACTION_updateAvailablePlanPricesIfNecessary = 38;
		
		static final int TRANSACTION_debugGenerateData = 39;
		static final int TRANSACTION_debugCreateInstallationEvent = 40;
		
		static final int TRANSACTION_verifyPhoneNumberToDataBuffer = 41;
		static final int TRANSACTION_registerPhoneNumberToDataBuffer = 42;
		static final int TRANSACTION_doDataBufferCheckIn = 43;
		static final int TRANSACTION_collectDataBufferCheckInMilestone = 44;
		static final int TRANSACTION_collectDataBufferBonus = 45;
		static final int TRANSACTION_redeemDataBufferStoreItem = 46;
		/**
		 * Last code in use. A new method needs a new unused number here, plus a proxy writer and a
		 * stub case that agree on field order.
		 */
		static final int TRANSACTION_handlePermissionStateChange = 47;

		/**
		 * attachInterface records this object under the descriptor. queryLocalInterface in
		 * asInterface can then return the object itself to callers in the same process.
		 */
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder, the object itself when the binder is local, and
		 * otherwise a new proxy around the binder. A local result means calls run directly on the
		 * caller's thread with no parceling, so one-way delivery applies only through the proxy.
		 */
		@SuppressWarnings("unused")
		public static IAsyncService asInterface(IBinder obj) {
			if (obj == null) return null;

			// queryLocalInterface answers only for a binder that lives in this process with a
			// matching descriptor. The instanceof test then guards the cast.
			IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
			if (iInterface != null && iInterface instanceof IAsyncService) {
				return (IAsyncService)iInterface;
			}
			// A fresh proxy is built on every call for a remote binder. Callers that keep the
			// result avoid repeated allocation, but any proxy for the same binder behaves alike
			// because it holds only that binder.
			return new AsyncServiceProxy(obj);
		}

		/**
		 * On the service side the Binder is the interface itself, so it returns this, while the
		 * proxy returns the remote binder it wraps.
		 */
		public IBinder asBinder() {
			return this;
		}

		/**
		 * Runs for each incoming transaction, on a binder thread of the service process. Every
		 * case enforces the token, reads the fields in the proxy's write order, calls the abstract
		 * method and returns true without writing a reply, because every proxy sends one-way with
		 * no reply parcel.
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				// Framework query for the interface name, answered with the descriptor. It is the
				// only case that writes to reply.
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				// Callback-only pattern: after the token check, the only field left is the
				// callback binder, which ICallback.Stub.asInterface turns back into a callback
				// object.
				case TRANSACTION_checkDatabaseConnection:
					data.enforceInterface(DESCRIPTOR);
					checkDatabaseConnection(com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				case TRANSACTION_fetchAllTriggeredAlerts:
					data.enforceInterface(DESCRIPTOR);
					fetchAllTriggeredAlerts(com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				case TRANSACTION_fetchTriggeredAlertsForPlan: {
					data.enforceInterface(DESCRIPTOR);
					// Java evaluates arguments left to right, so the marker and plan contents are
					// consumed before the callback binder is read, matching the proxy's write
					// order. Example: marker 1 builds a PlanConfig from the following bytes, while
					// marker 0 yields null with no further reads.
					fetchTriggeredAlertsForPlan((data.readInt() != 0) ? com.velnovel.android.da.common.sdk.entities.PlanConfig.CREATOR.createFromParcel(data) : null, com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case TRANSACTION_fetchRawUsage: {
					data.enforceInterface(DESCRIPTOR);
					// Reads follow the proxy's writes one for one: caller tag, start, end, plan
					// list, category marker and value, filter marker and value, then the callback
					// binder.
					String callerTag = data.readString();
					long _arg0 = data.readLong();
					long _arg1 = data.readLong();
					List<PlanConfig> _arg2;
					// Rebuilds the list that writeTypedList wrote. A null list from the proxy
					// comes back as null, and an empty list comes back as an empty list.
					_arg2 = data.createTypedArrayList(PlanConfig.CREATOR);
					UsageCategoryEnum eUsageCategory;
					// Presence marker: the proxy wrote 1 followed by the enum's contents, or 0
					// alone. Example: a null category and a set filter arrive as 0, then 1 plus
					// filter data, giving a null category and a rebuilt filter.
					if (data.readInt() != 0) {
						eUsageCategory = UsageCategoryEnum.CREATOR.createFromParcel(data);
					} else {
						eUsageCategory = null;
					}
					UsageFilterEnum eUsageFilter;
					if (data.readInt() != 0) {
						eUsageFilter = UsageFilterEnum.CREATOR.createFromParcel(data);
					} else {
						eUsageFilter = null;
					}

					// The callback binder is always the final field, so it is read last, inside
					// the call's argument list.
					fetchRawUsage(callerTag,_arg0, _arg1, _arg2, eUsageCategory, eUsageFilter, com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case TRANSACTION_fetchUsage:{
					data.enforceInterface(DESCRIPTOR);
					String callerTag = data.readString();
					long _arg0 = data.readLong();
					long _arg1 = data.readLong();
					List<PlanConfig> _arg2;
					_arg2 = data.createTypedArrayList(PlanConfig.CREATOR);
					UsageCategoryEnum eUsageCategory;
					if (data.readInt() != 0) {
						eUsageCategory = UsageCategoryEnum.CREATOR.createFromParcel(data);
					} else {
						eUsageCategory= null;
					}
					UsageFilterEnum eUsageFilter;
					if (data.readInt() != 0) {
						eUsageFilter = UsageFilterEnum.CREATOR.createFromParcel(data);
					} else {
						eUsageFilter = null;
					}
					// Booleans travel as ints, and any nonzero value reads as true. Example: the
					// proxy writes 1 for refreshDatabase true, and 1 != 0 yields true here.
					boolean refreshDatabase = (data.readInt() != 0);
					boolean refreshPlans = (data.readInt() != 0);
					IntervalTypeEnum eIntervalType;
					if (data.readInt() != 0) {
						eIntervalType = IntervalTypeEnum.CREATOR.createFromParcel(data);
					} else {
						eIntervalType = null;
					}
					// nIntervalSize sits between the interval-type marker and the billing-date
					// marker. Reading it out of place would take a marker as the size and misread
					// every later field.
					int nIntervalSize = data.readInt();

					MdmDate billingDate;
					if (data.readInt() != 0) {
						billingDate = MdmDate.CREATOR.createFromParcel(data);
					} else {
						billingDate = null;
					}
					fetchUsage(callerTag, _arg0, _arg1, _arg2, eUsageCategory, eUsageFilter, refreshDatabase,refreshPlans, eIntervalType, nIntervalSize, billingDate,com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case TRANSACTION_fetchUsageInRegion:{
					data.enforceInterface(DESCRIPTOR);
					String callerTag = data.readString();
					long _arg0 = data.readLong();
					long _arg1 = data.readLong();
					// The region marker comes right after the two longs, before the plan list,
					// matching the proxy's layout for this method only.
					GeoRegion geoRegion;
					if (data.readInt() != 0) {
						geoRegion = com.velnovel.android.da.common.sdk.entities.GeoRegion.CREATOR.createFromParcel(data);
					}
					else{
						geoRegion = null;
					}
					List<PlanConfig> _arg2;
					_arg2 = data.createTypedArrayList(PlanConfig.CREATOR);
					UsageCategoryEnum eUsageCategory;
					if (data.readInt() != 0) {
						eUsageCategory = UsageCategoryEnum.CREATOR.createFromParcel(data);
					} else {
						eUsageCategory = null;
					}
					UsageFilterEnum eUsageFilter;
					if (data.readInt() != 0) {
						eUsageFilter = UsageFilterEnum.CREATOR.createFromParcel(data);
					} else {
						eUsageFilter = null;
					}
					// Final flag before the callback. Whatever boolean the proxy wrote in this
					// slot becomes the method's boolean parameter.
					boolean includeApps = (data.readInt() != 0);

					fetchUsageInRegion(callerTag,_arg0, _arg1,geoRegion, _arg2, eUsageCategory, eUsageFilter,includeApps, com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case TRANSACTION_fetchTotalUsage:{
					data.enforceInterface(DESCRIPTOR);
					String callerTag = data.readString();
					long _arg0 = data.readLong();
					long _arg1 = data.readLong();
					List<PlanConfig> _arg2;
					_arg2 = data.createTypedArrayList(PlanConfig.CREATOR);
					UsageCategoryEnum eUsageCategory;
					if (data.readInt() != 0) {
						eUsageCategory = UsageCategoryEnum.CREATOR.createFromParcel(data);
					} else {
						eUsageCategory = null;
					}
					UsageFilterEnum eUsageFilter;
					if (data.readInt() != 0) {
						eUsageFilter = UsageFilterEnum.CREATOR.createFromParcel(data);
					} else {
						eUsageFilter = null;
					}
					fetchTotalUsage(callerTag, _arg0, _arg1, _arg2, eUsageCategory, eUsageFilter,com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
					
				}
				case TRANSACTION_fetchEarliestUsageDate:{
					data.enforceInterface(DESCRIPTOR);
					// The first string is the caller tag the proxy wrote, passed on as the
					// method's first argument.
					String uid = data.readString();
					List<PlanConfig> _arg0;
					_arg0 = data.createTypedArrayList(PlanConfig.CREATOR);
					UsageCategoryEnum eUsageCategory;
					if (data.readInt() != 0) {
						eUsageCategory = UsageCategoryEnum.CREATOR.createFromParcel(data);
					} else {
						eUsageCategory = null;
					}
					fetchEarliestUsageDate(uid, _arg0, eUsageCategory, com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case TRANSACTION_fetchEarliestLocationUsageDate:{
					data.enforceInterface(DESCRIPTOR);
					String uid = data.readString();
					List<PlanConfig> _arg0;
					_arg0 = data.createTypedArrayList(PlanConfig.CREATOR);
					fetchEarliestLocationUsageDate(uid, _arg0, com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case TRANSACTION_fetchDatabaseExtract:{
					data.enforceInterface(DESCRIPTOR);
					// The two longs are read in the proxy's start, end order and passed through
					// unchanged.
					long nRangeStartRow = data.readLong();
					long nRangeEndRow = data.readLong();
					fetchDatabaseExtract(nRangeStartRow, nRangeEndRow,com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case TRANSACTION_exportDatabase:{
					data.enforceInterface(DESCRIPTOR);
					String internalTempPath = data.readString();
					exportDatabase(internalTempPath,com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case TRANSACTION_fetchDebugPackage:{
					data.enforceInterface(DESCRIPTOR);
					long nRangeStartRow = data.readLong();
					long nRangeEndRow = data.readLong();
					fetchDebugPackage(nRangeStartRow, nRangeEndRow,com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				
				case TRANSACTION_importDatabase:{
					data.enforceInterface(DESCRIPTOR);
					String internalTempPath = data.readString();
					// The long written after the location string is read next and becomes the
					// method's second argument.
					long currentDbLastExportTime = data.readLong();
					importDatabase(internalTempPath,currentDbLastExportTime, com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case TRANSACTION_sendGenericSyncRequest:{
					data.enforceInterface(DESCRIPTOR);
					// Only the flag follows the token, and no callback binder is read, because the
					// proxy for this method writes none.
					sendGenericSyncRequest(data.readInt() != 0);
					return true;
				}
				case TRANSACTION_sendGroupSyncRequest:{
					data.enforceInterface(DESCRIPTOR);
					sendGroupSyncRequest(data.readString(),com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case TRANSACTION_sendGroupFetchRequestWithPin:{
					data.enforceInterface(DESCRIPTOR);
					String serverId = data.readString();
					String pin = data.readString();
					sendGroupFetchRequestWithPin(serverId, pin,com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case TRANSACTION_sendGroupFetchServerIdOnlyRequestWithPin:{
					data.enforceInterface(DESCRIPTOR);
					String pin = data.readString();
					sendGroupFetchServerIdOnlyRequestWithPin(pin,com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case TRANSACTION_sendGroupUpdateRequest:{
					data.enforceInterface(DESCRIPTOR);
					String groupServerId = data.readString();
					String groupName = data.readString();
					SharedPlanPlanConfig groupPlanConfig;
					// The plan config is optional. Its marker decides whether contents follow
					// before the pin flag.
					if (data.readInt() != 0) {
						groupPlanConfig = SharedPlanPlanConfig.CREATOR.createFromParcel(data);
					}
					else{
						groupPlanConfig = null;
					}
					boolean pinEnabled = (data.readInt() != 0);
					// The device list comes after the pin flag. A null list sent by the proxy
					// arrives as null.
					List<SharedPlanDevice> listDevices = data.createTypedArrayList(SharedPlanDevice.CREATOR);

					sendGroupUpdateRequest(groupServerId, groupName, groupPlanConfig, pinEnabled, listDevices,com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case TRANSACTION_sendGroupUpdateRequestWithLocalDevices:{
					data.enforceInterface(DESCRIPTOR);
					String groupServerId = data.readString();
					String groupName = data.readString();
					SharedPlanPlanConfig groupPlanConfig;
					if (data.readInt() != 0) {
						groupPlanConfig = SharedPlanPlanConfig.CREATOR.createFromParcel(data);
					}
					else{
						groupPlanConfig = null;
					}
					boolean pinEnabled = (data.readInt() != 0);
					// The second flag takes the place where the full update request carries a
					// device list.
					boolean shouldRegenerateDevices = (data.readInt() != 0);

					sendGroupUpdateRequestWithLocalDevices(groupServerId, groupName, groupPlanConfig, pinEnabled, shouldRegenerateDevices,com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case TRANSACTION_sendGroupDeleteRequest:{
					data.enforceInterface(DESCRIPTOR);
					String groupServerId = data.readString();
					sendGroupDeleteRequest(groupServerId,com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case TRANSACTION_sendGroupCreateRequest:{
					data.enforceInterface(DESCRIPTOR);
					String groupName = data.readString();
					sendGroupCreateRequest(groupName,com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case TRANSACTION_sendGroupPinUpdateRequest:{
					data.enforceInterface(DESCRIPTOR);
					String groupServerId = data.readString();

					SharedPlanPinRequestTypeEnum pinRequestType;
					// Same marker rule for the pin request type: 0 means null and no enum contents
					// follow.
					if (data.readInt() != 0) {
						pinRequestType = SharedPlanPinRequestTypeEnum.CREATOR.createFromParcel(data);
					} else {
						pinRequestType = null;
					}
					sendGroupPinUpdateRequest(groupServerId, pinRequestType,com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case TRANSACTION_sendGroupJoinRequest:{
					data.enforceInterface(DESCRIPTOR);
					sendGroupJoinRequest(com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case TRANSACTION_sendDeviceRegisterRequest:{
					data.enforceInterface(DESCRIPTOR);
					sendDeviceRegisterRequest(com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case TRANSACTION_sendDeviceDeletionRequest:{
					data.enforceInterface(DESCRIPTOR);
					String groupServerId = data.readString();
					SharedPlanDevice sharedPlanDevice;
					// The group id string is read before the device marker, the reverse of the
					// stats-detail case below.
					if (data.readInt() != 0) {
						sharedPlanDevice = SharedPlanDevice.CREATOR.createFromParcel(data);
					} else {
						sharedPlanDevice = null;
					}
					sendDeviceDeletionRequest(groupServerId, sharedPlanDevice,com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case TRANSACTION_sendCombinedJoinAndRegisterRequest:{
					data.enforceInterface(DESCRIPTOR);
					sendCombinedJoinAndRegisterRequest(com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case TRANSACTION_sendGroupLeaveRequest:{
					data.enforceInterface(DESCRIPTOR);
					String groupServerId = data.readString();
					sendGroupLeaveRequest(groupServerId,com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case TRANSACTION_sendStatsFetchRequest:{
					data.enforceInterface(DESCRIPTOR);
					long startTime = data.readLong();
					long endTime = data.readLong();
					sendStatsFetchRequest(startTime, endTime,com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case TRANSACTION_sendStatsDetailFetchRequest:{
					data.enforceInterface(DESCRIPTOR);
					// Here the device marker comes first, followed by the two longs, because the
					// proxy writes the device before the time range for this call.
					SharedPlanDevice sharedPlanDevice;
					if (data.readInt() != 0) {
						sharedPlanDevice = SharedPlanDevice.CREATOR.createFromParcel(data);
					} else {
						sharedPlanDevice = null;
					}
					long startTime = data.readLong();
					long endTime = data.readLong();
					sendStatsDetailFetchRequest(sharedPlanDevice,startTime, endTime,com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case TRANSACTION_sendStatsReportRequest:{
					data.enforceInterface(DESCRIPTOR);
					sendStatsReportRequest(com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case TRANSACTION_fetchUsageForSharedPlanUser:{
					data.enforceInterface(DESCRIPTOR);
					String callerTag = data.readString();
					SharedPlanUser sharedPlanUser;
					// The caller tag string precedes the user marker, and the time bounds follow
					// it. The device and group cases below repeat this layout with their own
					// types.
					if (data.readInt() != 0) {
						sharedPlanUser = SharedPlanUser.CREATOR.createFromParcel(data);
					} else {
						sharedPlanUser = null;
					}
					long startTime = data.readLong();
					long endTime = data.readLong();
					fetchUsageForSharedPlanUser(callerTag,sharedPlanUser, startTime,endTime, com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case TRANSACTION_fetchUsageForSharedPlanDevice:{
					data.enforceInterface(DESCRIPTOR);
					String callerTag = data.readString();
					SharedPlanDevice sharedPlanDevice;
					if (data.readInt() != 0) {
						sharedPlanDevice = SharedPlanDevice.CREATOR.createFromParcel(data);
					} else {
						sharedPlanDevice = null;
					}
					long startTime = data.readLong();
					long endTime = data.readLong();
					fetchUsageForSharedPlanDevice(callerTag,sharedPlanDevice, startTime,endTime, com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case TRANSACTION_fetchUsageForSharedPlanGroup:{
					data.enforceInterface(DESCRIPTOR);
					String callerTag = data.readString();
					SharedPlanGroup sharedPlanGroup;
					if (data.readInt() != 0) {
						sharedPlanGroup = SharedPlanGroup.CREATOR.createFromParcel(data);
					} else {
						sharedPlanGroup = null;
					}
					long startTime = data.readLong();
					long endTime = data.readLong();
					fetchUsageForSharedPlanGroup(callerTag,sharedPlanGroup, startTime,endTime, com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case TRANSACTION_fetchAllSharedPlanTriggeredAlerts:{
					data.enforceInterface(DESCRIPTOR);
					fetchAllSharedPlanTriggeredAlerts(com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case TRANSACTION_sendPlansFetchRequest:{
					data.enforceInterface(DESCRIPTOR);
					sendPlansFetchRequest(com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case TRANSACTION_fetchRecommendedPlansInRange:{
					data.enforceInterface(DESCRIPTOR);
					// Bounds, then the unlimited flag, then the retrigger flag, then the filter
					// marker, in the exact order the proxy writes them.
					int lowerUsageAmountInMB = data.readInt();
					int upperUsageAmountInMB = data.readInt();
					boolean isUpperRangeUnlimited = (data.readInt() != 0);
					boolean retriggerAlertsForAppropriateUsage = (data.readInt() != 0);
					RecommendedPlanFilter recommendationFilter;
					if (data.readInt() != 0) {
						recommendationFilter = RecommendedPlanFilter.CREATOR.createFromParcel(data);
					}
					else{
						recommendationFilter = null;
					}
					fetchRecommendedPlansInRange(lowerUsageAmountInMB, upperUsageAmountInMB, isUpperRangeUnlimited, retriggerAlertsForAppropriateUsage, recommendationFilter, com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case TRANSACTION_updatePlanOrder:{
					data.enforceInterface(DESCRIPTOR);
					updatePlanOrder(com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case TRANSACTION_updateAvailablePlanPricesIfNecessary:{
					data.enforceInterface(DESCRIPTOR);
					updateAvailablePlanPricesIfNecessary();
					return true;
				}
				case TRANSACTION_debugGenerateData:{
					data.enforceInterface(DESCRIPTOR);
					long startTime = data.readLong();
					long endTime = data.readLong();
					int nPlans = data.readInt();
					int nApps = data.readInt();
					// createStringArray returns null when the proxy wrote a null array. The seed
					// and the CSV flag follow it.
					String[] packageNamesToChoose = data.createStringArray();
					int nSeed = data.readInt();
					boolean bWriteToCsv = data.readInt() != 0;
					debugGenerateData(startTime, endTime, nPlans, nApps, packageNamesToChoose, nSeed, bWriteToCsv, com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case TRANSACTION_debugCreateInstallationEvent:{
					data.enforceInterface(DESCRIPTOR);
					String[] packages = data.createStringArray();
					int nInstallationType = data.readInt();
					debugCreateInstallationEvent(packages, nInstallationType, com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case TRANSACTION_verifyPhoneNumberToDataBuffer:{
					data.enforceInterface(DESCRIPTOR);
					String phoneNumber = data.readString();
					// The second string is whatever the proxy wrote in that slot and goes to the
					// method's second parameter, ahead of the optional carrier.
					String countryIso = data.readString();
					CarrierEnum carrier;
					if (data.readInt() != 0) {
						carrier = CarrierEnum.CREATOR.createFromParcel(data);
					} else {
						carrier = null;
					}
					verifyPhoneNumberToDataBuffer(phoneNumber, countryIso, carrier, com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case TRANSACTION_registerPhoneNumberToDataBuffer:{
					data.enforceInterface(DESCRIPTOR);
					String verificationCode = data.readString();
					// The string comes first, then the opt-in flag, as int 1 or 0.
					boolean smsOptIn = (data.readInt() != 0);
					registerPhoneNumberToDataBuffer(verificationCode, smsOptIn, com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case TRANSACTION_doDataBufferCheckIn:{
					data.enforceInterface(DESCRIPTOR);
					doDataBufferCheckIn(com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case TRANSACTION_collectDataBufferCheckInMilestone:{
					data.enforceInterface(DESCRIPTOR);
					CheckInMilestoneItem checkInMilestoneItem;
					// Milestone item behind a presence marker; 0 gives the implementation null.
					if (data.readInt() != 0) {
						checkInMilestoneItem = CheckInMilestoneItem.CREATOR.createFromParcel(data);
					}
					else{
						checkInMilestoneItem = null;
					}
					collectDataBufferCheckInMilestone(checkInMilestoneItem, com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case TRANSACTION_collectDataBufferBonus:{
					data.enforceInterface(DESCRIPTOR);
					collectDataBufferBonus(com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case TRANSACTION_redeemDataBufferStoreItem:{
					data.enforceInterface(DESCRIPTOR);
					StoreItem storeItem;
					// Store item behind a presence marker; 0 gives the implementation null.
					if (data.readInt() != 0) {
						storeItem = StoreItem.CREATOR.createFromParcel(data);
					}
					else{
						storeItem = null;
					}
					redeemDataBufferStoreItem(storeItem, com.velnovel.android.da.common.sdk.ICallback.Stub.asInterface(data.readStrongBinder()));
					return true;
				}
				case TRANSACTION_handlePermissionStateChange:{
					data.enforceInterface(DESCRIPTOR);
					// Two arrays and no callback. Their lengths are not compared here, so pairing
					// each permission with its result is left to the implementation.
					String[] permissions = data.createStringArray();
					int[] grantResults = data.createIntArray();
					handlePermissionStateChange(permissions, grantResults);
					return true;
				}
			}
			
			// Codes not matched above go to Binder's default handling, which services framework
			// requests and returns false for unknown codes.
			return super.onTransact(code, data, reply, flags);
		}

		private static final class AsyncServiceProxy implements IAsyncService {
			/**
			 * Set once in the constructor. It is the only state the proxy holds, and every call
			 * sends through it.
			 */
			private IBinder mRemote;

			AsyncServiceProxy(IBinder remote) {
				mRemote = remote;
			}

			/**
			 * Returns the wrapped remote binder, so passing the proxy on hands over the original
			 * connection.
			 */
			public IBinder asBinder() {
				return mRemote;
			}

			/**
			 * Shared pattern for every proxy method: obtain a pooled parcel, write the token, the
			 * arguments and the callback binder, then transact one-way. Recycling in finally
			 * returns the parcel to the pool even when transact throws.
			 */
			public void checkDatabaseConnection(ICallback iCallback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null callback is sent as a null binder rather than skipped, so the stub's
					// read position stays the same either way.
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					
					// FLAG_ONEWAY with a null reply parcel makes transact return once the call is
					// queued. Exceptions thrown by the service's implementation never reach this
					// caller; only transport failures surface as RemoteException.
					mRemote.transact(Stub.TRANSACTION_checkDatabaseConnection, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			public void fetchAllTriggeredAlerts(ICallback iCallback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_fetchAllTriggeredAlerts, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			public void fetchTriggeredAlertsForPlan(PlanConfig planConfig, ICallback iCallback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Presence marker for a nullable parcelable: 1 followed by the contents, or 0
					// alone. The stub's matching case branches on this int.
					if (planConfig != null) {
						_data.writeInt(1);
						planConfig.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_fetchTriggeredAlertsForPlan, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			public void fetchRawUsage(String callerTag, long startTime, long endTime, List<PlanConfig> listPlans, UsageCategoryEnum eUsageCategory, UsageFilterEnum eUsageFilter, ICallback iCallback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(callerTag);
					_data.writeLong(startTime);
					_data.writeLong(endTime);
					// writeTypedList writes the count and then each element. The stub's
					// createTypedArrayList reads the same layout back.
					_data.writeTypedList(listPlans);
					if (eUsageCategory != null) {
						_data.writeInt(1);
						eUsageCategory.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					if (eUsageFilter != null) {
						_data.writeInt(1);
						eUsageFilter.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_fetchRawUsage, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			public void fetchUsage(String callerTag,long startTime, long endTime, List<PlanConfig> listPlans, UsageCategoryEnum eUsageCategory, UsageFilterEnum eUsageFilter,boolean refreshDatabase, boolean refreshPlan, IntervalTypeEnum eIntervalType, int nIntervalSize, MdmDate billingTime,ICallback iCallback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(callerTag);
					_data.writeLong(startTime);
					_data.writeLong(endTime);
					_data.writeTypedList(listPlans);
					if (eUsageCategory != null) {
						_data.writeInt(1);
						eUsageCategory.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					if (eUsageFilter != null) {
						_data.writeInt(1);
						eUsageFilter.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					// Booleans go out as 1 or 0 ints, and the stub treats any nonzero value as
					// true.
					_data.writeInt(refreshDatabase?1:0);
					_data.writeInt(refreshPlan?1:0);
					if (eIntervalType != null) {
						_data.writeInt(1);
						eIntervalType.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					// Written between the interval-type marker and the billing-date marker, the
					// slot the stub reads it from.
					_data.writeInt(nIntervalSize);
					if (billingTime != null) {
						_data.writeInt(1);
						billingTime.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
	
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_fetchUsage, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
			
			public void fetchUsageInRegion(String callerTag,long startTime, long endTime, GeoRegion geoRegion, List<PlanConfig> listPlans, UsageCategoryEnum eUsageCategory, UsageFilterEnum eUsageFilter, boolean refreshDatabase, ICallback iCallback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(callerTag);
					_data.writeLong(startTime);
					_data.writeLong(endTime);
					// The region goes before the plan list, unlike the other usage writers,
					// matching this method's stub case.
					if (geoRegion != null) {
						_data.writeInt(1);
						geoRegion.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeTypedList(listPlans);
					if (eUsageCategory != null) {
						_data.writeInt(1);
						eUsageCategory.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					if (eUsageFilter != null) {
						_data.writeInt(1);
						eUsageFilter.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeInt(refreshDatabase?1:0);
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_fetchUsageInRegion, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			public void fetchTotalUsage(String callerTag,long startTime, long endTime, List<PlanConfig> listPlans, UsageCategoryEnum eUsageCategory, UsageFilterEnum eUsageFilter, ICallback iCallback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(callerTag);
					_data.writeLong(startTime);
					_data.writeLong(endTime);
					_data.writeTypedList(listPlans);
					if (eUsageCategory != null) {
						_data.writeInt(1);
						eUsageCategory.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					if (eUsageFilter != null) {
						_data.writeInt(1);
						eUsageFilter.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_fetchTotalUsage, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			public void fetchEarliestUsageDate(String callerTag,List<PlanConfig> listPlans, UsageCategoryEnum usageCategory, ICallback iCallback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(callerTag);
					_data.writeTypedList(listPlans);
					// Same presence-marker rule, with the null test written in the other order.
					if (null != usageCategory) {
						_data.writeInt(1);
						usageCategory.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_fetchEarliestUsageDate, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
			
			public void fetchEarliestLocationUsageDate(String callerTag,List<PlanConfig> listPlans, ICallback iCallback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(callerTag);
					_data.writeTypedList(listPlans);
					
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_fetchEarliestLocationUsageDate, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
			
			public void fetchDatabaseExtract(long nRangeStartTime, long nRangeEndTime, ICallback iCallback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(nRangeStartTime);
					_data.writeLong(nRangeEndTime);
					
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_fetchDatabaseExtract, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
			
			public void exportDatabase(String exportLocation, ICallback iCallback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(exportLocation);
					
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_exportDatabase, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
			
			public void fetchDebugPackage(long nRangeStartTime, long nRangeEndTime, ICallback iCallback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(nRangeStartTime);
					_data.writeLong(nRangeEndTime);
					
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_fetchDebugPackage, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
			
			public void importDatabase(String exportLocation, long nCurrentDbLastExportTime, ICallback iCallback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(exportLocation);
					_data.writeLong(nCurrentDbLastExportTime);
					
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_importDatabase, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void sendGenericSyncRequest(boolean isHighPriority)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The only payload for this call; no callback binder follows.
					_data.writeInt(isHighPriority?1:0);
					mRemote.transact(Stub.TRANSACTION_sendGenericSyncRequest, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void sendGroupSyncRequest(String groupServerId, ICallback iCallback)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(groupServerId);
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_sendGroupSyncRequest, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void sendGroupFetchRequestWithPin(String groupServerId, String pin,ICallback iCallback)	throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(groupServerId);
					_data.writeString(pin);
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_sendGroupFetchRequestWithPin, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
			
			@Override
			public void sendGroupFetchServerIdOnlyRequestWithPin(String pin,ICallback iCallback)	throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(pin);
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_sendGroupFetchServerIdOnlyRequestWithPin, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
			
			@Override
			public void sendGroupUpdateRequest(String groupServerId, String groupName, SharedPlanPlanConfig groupPlanConfig, boolean pinEnabled, List<SharedPlanDevice> listDevices, ICallback iCallback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(groupServerId);
					_data.writeString(groupName);
					
					if (groupPlanConfig != null) {
						_data.writeInt(1);
						groupPlanConfig.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeInt(pinEnabled?1:0);
					// The device list goes after the pin flag, the last field before the callback.
					_data.writeTypedList(listDevices);
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_sendGroupUpdateRequest, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
			
			@Override
			public void sendGroupUpdateRequestWithLocalDevices(String groupServerId, String groupName, SharedPlanPlanConfig groupPlanConfig, boolean pinEnabled, boolean shouldRegenerateDevices, ICallback iCallback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(groupServerId);
					_data.writeString(groupName);
					
					if (groupPlanConfig != null) {
						_data.writeInt(1);
						groupPlanConfig.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeInt(pinEnabled?1:0);
					// The regenerate flag is written where the other update method writes its
					// device list.
					_data.writeInt(shouldRegenerateDevices?1:0);
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_sendGroupUpdateRequestWithLocalDevices, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
			
			@Override
			public void sendGroupDeleteRequest(String groupServerId, ICallback iCallback)	throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(groupServerId);
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_sendGroupDeleteRequest, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
			
			@Override
			public void sendGroupCreateRequest(String groupName, ICallback iCallback)	throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(groupName);
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_sendGroupCreateRequest, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
			
			@Override
			public void sendGroupPinUpdateRequest(String groupServerId, SharedPlanPinRequestTypeEnum pinRequestType, ICallback iCallback)	throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(groupServerId);
					
					if (pinRequestType != null) {
						_data.writeInt(1);
						pinRequestType.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_sendGroupPinUpdateRequest, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
			
			@Override
			public void sendGroupJoinRequest(ICallback iCallback)	throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_sendGroupJoinRequest, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
			
			@Override
			public void sendDeviceRegisterRequest(ICallback iCallback)	throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_sendDeviceRegisterRequest, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void sendDeviceDeletionRequest(String groupServerId,	SharedPlanDevice deviceToDelete, ICallback iCallback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(groupServerId);
					if (deviceToDelete != null) {
						_data.writeInt(1);
						deviceToDelete.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_sendDeviceDeletionRequest, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void sendCombinedJoinAndRegisterRequest(ICallback iCallback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_sendCombinedJoinAndRegisterRequest, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void sendGroupLeaveRequest(String groupServerId,	ICallback iCallback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(groupServerId);
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_sendGroupLeaveRequest, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void sendStatsFetchRequest(long startTime, long endTime, ICallback iCallback)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(startTime);
					_data.writeLong(endTime);
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_sendStatsFetchRequest, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}	
			}
			
			@Override
			public void sendStatsDetailFetchRequest(SharedPlanDevice deviceToFetch,long startTime, long endTime, ICallback iCallback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The device marker precedes the time range for this call only, matching the
					// stub's read order.
					if (deviceToFetch != null) {
						_data.writeInt(1);
						deviceToFetch.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeLong(startTime);
					_data.writeLong(endTime);
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_sendStatsDetailFetchRequest, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}	
			}
			
			@Override
			public void sendStatsReportRequest(ICallback iCallback)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_sendStatsReportRequest, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}	
			}
			
			@Override
			public void fetchUsageForSharedPlanUser(String callerTag,SharedPlanUser sharedPlanUser, long startTime, long endTime, ICallback iCallback)				
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(callerTag);
					if (sharedPlanUser != null) {
						_data.writeInt(1);
						sharedPlanUser.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeLong(startTime);
					_data.writeLong(endTime);
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_fetchUsageForSharedPlanUser, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
			
			@Override
			public void fetchUsageForSharedPlanDevice(String callerTag,SharedPlanDevice sharedPlanDevice, long startTime, long endTime, ICallback iCallback)				
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(callerTag);
					if (sharedPlanDevice != null) {
						_data.writeInt(1);
						sharedPlanDevice.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeLong(startTime);
					_data.writeLong(endTime);
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_fetchUsageForSharedPlanDevice, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
			
			@Override
			public void fetchUsageForSharedPlanGroup(String callerTag,SharedPlanGroup sharedPlanGroup, long startTime, long endTime, ICallback iCallback)				
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(callerTag);
					if (sharedPlanGroup != null) {
						_data.writeInt(1);
						sharedPlanGroup.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeLong(startTime);
					_data.writeLong(endTime);
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_fetchUsageForSharedPlanGroup, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
			
			@Override
			public void fetchAllSharedPlanTriggeredAlerts(ICallback iCallback)				
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_fetchAllSharedPlanTriggeredAlerts, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
			
			@Override
			public void sendPlansFetchRequest(ICallback iCallback)				
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_sendPlansFetchRequest, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
			
			@Override
			public void fetchRecommendedPlansInRange(int lowerUsageAmountInMB, int upperUsageAmountInMB, boolean isUpperRangeUnlimited, boolean retriggerAlertsForAppropriateUsage, RecommendedPlanFilter recommendationFilter, ICallback iCallback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Bounds go first as ints, then the two flags as 1 or 0, then the optional
					// filter.
					_data.writeInt(lowerUsageAmountInMB);
					_data.writeInt(upperUsageAmountInMB);
					_data.writeInt(isUpperRangeUnlimited?1:0);
					_data.writeInt(retriggerAlertsForAppropriateUsage?1:0);
					if (recommendationFilter != null) {
						_data.writeInt(1);
						recommendationFilter.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_fetchRecommendedPlansInRange, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
			
			@Override
			public void updatePlanOrder(ICallback iCallback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_updatePlanOrder, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
			
			@Override
			public void updateAvailablePlanPricesIfNecessary() throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Only the token is written, so the stub's case reads nothing after enforcing
					// it.
					mRemote.transact(Stub.TRANSACTION_updateAvailablePlanPricesIfNecessary, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
			
			@Override
			public void debugGenerateData(long startTime, long endTime, int nPlans, int nApps, String[] packageNamesToChoose, int nSeed, boolean bWriteToCsv, ICallback iCallback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(startTime);
					_data.writeLong(endTime);
					_data.writeInt(nPlans);
					_data.writeInt(nApps);
					// writeStringArray handles a null array, so the caller may pass null and the
					// stub receives null.
					_data.writeStringArray(packageNamesToChoose);
					_data.writeInt(nSeed);
					_data.writeInt(bWriteToCsv?1:0);
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_debugGenerateData, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
			@Override
			public void debugCreateInstallationEvent(String[] packages, int nInstallationType, ICallback iCallback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStringArray(packages);
					_data.writeInt(nInstallationType);
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_debugCreateInstallationEvent, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void verifyPhoneNumberToDataBuffer(String phoneNumber, String carrierName, CarrierEnum carrierId, ICallback iCallback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(phoneNumber);
					// Two strings are written in parameter order, and the stub reads them back in
					// the same order.
					_data.writeString(carrierName);
					if (carrierId != null) {
						_data.writeInt(1);
						carrierId.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_verifyPhoneNumberToDataBuffer, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void registerPhoneNumberToDataBuffer(String verificationCode, boolean smsOptIn, ICallback iCallback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(verificationCode);
					// String first, then the opt-in flag as 1 or 0, then the callback binder.
					_data.writeInt(smsOptIn?1:0);
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_registerPhoneNumberToDataBuffer, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void doDataBufferCheckIn(ICallback iCallback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_doDataBufferCheckIn, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void collectDataBufferCheckInMilestone(CheckInMilestoneItem checkInMilestoneItem, ICallback iCallback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Optional milestone item; 0 is written alone when it is null.
					if (checkInMilestoneItem != null) {
						_data.writeInt(1);
						checkInMilestoneItem.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_collectDataBufferCheckInMilestone, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void collectDataBufferBonus(ICallback iCallback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_collectDataBufferBonus, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void redeemDataBufferStoreItem(StoreItem storeItem, ICallback iCallback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Optional store item; 0 is written alone when it is null.
					if (storeItem != null) {
						_data.writeInt(1);
						storeItem.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeStrongBinder((iCallback != null) ? iCallback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_redeemDataBufferStoreItem, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void handlePermissionStateChange(String[] permissions, int[] grantResults) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Both arrays are written as given, each carrying its own length, and no
					// callback follows.
					_data.writeStringArray(permissions);
					_data.writeIntArray(grantResults);
					mRemote.transact(Stub.TRANSACTION_handlePermissionStateChange, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
		}
	}
}
