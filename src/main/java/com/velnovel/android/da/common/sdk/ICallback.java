/*
 * Defines a cross-process callback channel over Android Binder, through which results such as
 * usage figures, alerts, plan matches, database import and export outcomes and data-buffer
 * responses are delivered to a listener that may live in another process. Stub is the receiving
 * side: its constructor attaches it under DESCRIPTOR, and onTransact decodes each incoming Parcel
 * by transaction code and calls the matching abstract method. Proxy is the sending side: it wraps
 * a remote IBinder, and each method writes the interface token and its argument into a Parcel and
 * sends it one-way. asInterface chooses between a same-process Stub and a new Proxy. Both sides
 * share one wire format, so transaction codes, argument order and the presence flag written before
 * each nullable Parcelable must match exactly.
 */
package com.velnovel.android.da.common.sdk;

import android.os.RemoteException;

import com.velnovel.android.da.common.sdk.entities.AutomationTaskEnum;
import com.velnovel.android.da.common.sdk.entities.AvailablePlan;
import com.velnovel.android.da.common.sdk.entities.ImportExportResponse;
import com.velnovel.android.da.common.sdk.entities.PlanMatcherResponse;
import com.velnovel.android.da.common.sdk.entities.SharedPlanResponse;
import com.velnovel.android.da.common.sdk.entities.TimestampResponse;
import com.velnovel.android.da.common.sdk.entities.TriggeredAlert;
import com.velnovel.android.da.common.sdk.entities.UsageResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferCheckInResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferCollectBonusResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferCollectMilestoneResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferRedeemResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferRegistrationResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferResponse;

import java.util.List;

/**
 * Callback contract with 22 result methods, each taking one argument and returning nothing, so
 * results only flow toward the implementer and nothing comes back to the sender.
 */
public interface ICallback extends android.os.IInterface
{
	/**
	 * Implementers extend this class and override the callback methods. An instance is itself a
	 * Binder, so it can be handed to another process, which reaches it through asInterface and a
	 * Proxy.
	 */
	public static abstract class Stub extends android.os.Binder implements com.velnovel.android.da.common.sdk.ICallback
	{

		/**
		 * Sending-side wrapper around a binder from another process. Every method passes
		 * FLAG_ONEWAY and a null reply, so transact returns without waiting for the receiver, and
		 * exceptions thrown by the remote implementation are not reported back to the caller.
		 */
		private static final class Proxy implements com.velnovel.android.da.common.sdk.ICallback
		{
			/**
			 * Target of every transact call; set once in the constructor and never reassigned.
			 */
			private android.os.IBinder mRemote;
			
			Proxy(android.os.IBinder remote)
			{
				mRemote = remote;
			}
			
			/**
			 * Returns the wrapped remote binder, not the Proxy, so passing this callback across
			 * Binder again sends the original remote object.
			 */
			public android.os.IBinder asBinder()
			{
				return mRemote;
			}
			
			@Override
			public void onCheckedDatabaseConnection(boolean result) throws android.os.RemoteException {
				// Obtained from the Parcel pool; the finally block recycles it even when transact
				// throws RemoteException. No reply Parcel is obtained because the call is one-way.
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					// The token must be written first: the receiving onTransact calls
					// enforceInterface, which reads it before any argument and rejects the call if
					// it does not match DESCRIPTOR.
					_data.writeInterfaceToken(DESCRIPTOR);
					// Parcels carry no boolean primitive here, so true is sent as 1 and false as
					// 0; the receiver treats any non-zero int as true.
					_data.writeInt(((result == false) ? 0 : 1));
					// FLAG_ONEWAY queues the transaction and returns at once, which is why the
					// reply argument is null and nothing is read afterwards.
					mRemote.transact(Stub.TRANSACTION_onCheckedDatabaseConnection, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onFetchedAllTriggeredAlerts(List<TriggeredAlert> triggeredAlert) throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// writeTypedList writes the element count followed by each element's own
					// writeToParcel output; a null list is written as a count of -1, which
					// createTypedArrayList on the receiving side turns back into null.
					_data.writeTypedList(triggeredAlert);
					mRemote.transact(Stub.TRANSACTION_onFetchedAllTriggeredAlerts, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onFetchedAllTriggeredAlertsForPlan(List<TriggeredAlert> triggeredAlert) throws RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Same list encoding as onFetchedAllTriggeredAlerts; only the transaction code
					// differs, so the receiver can tell the two results apart.
					_data.writeTypedList(triggeredAlert);
					mRemote.transact(Stub.TRANSACTION_onFetchedAllTriggeredAlertsForPlan, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onFetchedRawUsage(UsageResponse rawUsageResponse) throws RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Nullable Parcelable encoding: 1 followed by the object's fields, or a lone 0
					// for null. For example, a null response leaves the Parcel holding only the
					// token and 0, and the receiving case sets its argument to null without
					// calling CREATOR.
					if ((rawUsageResponse != null)) {
						_data.writeInt(1);
						// Flags of 0 mean a plain argument write, without
						// PARCELABLE_WRITE_RETURN_VALUE.
						rawUsageResponse.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_onFetchedRawUsage, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
				
			}

			@Override
			public void onFetchedUsage(UsageResponse usageResponse) throws RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The three usage callbacks share this presence-flag layout and the
					// UsageResponse type, so only their transaction codes keep the results apart.
					if ((usageResponse != null)) {
						_data.writeInt(1);
						usageResponse.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_onFetchedUsage, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
				
			}

			@Override
			public void onFetchedUsageInRegion(UsageResponse usageResponse) throws RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((usageResponse != null)) {
						_data.writeInt(1);
						usageResponse.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_onFetchedUsageInRegion, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
				
			}

			@Override
			public void onFetchedTotalUsage(UsageResponse usageResponse) throws RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((usageResponse != null)) {
						_data.writeInt(1);
						usageResponse.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_onFetchedTotalUsage, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
				
			}

			@Override
			public void onFetchedEarliestUsageDate(TimestampResponse earliestUsageDateResponse) throws RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((earliestUsageDateResponse != null)) {
						_data.writeInt(1);
						// TimestampResponse uses the same presence flag; its field layout is
						// whatever its own writeToParcel defines, and its CREATOR must read the
						// fields back in the same order.
						earliestUsageDateResponse.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_onFetchedEarliestUsageDate, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
				
			}

			@Override
			public void onFetchedDatabaseExtract(String filePath) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// writeString accepts null and marks it so that readString on the receiving
					// side returns null, so no presence flag is needed for paths.
					_data.writeString(filePath);
					mRemote.transact(Stub.TRANSACTION_onFetchedDatabaseExtract, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onFetchedDebugPackage(String filePath) throws RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(filePath);
					mRemote.transact(Stub.TRANSACTION_onFetchedDebugPackage, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onExportedDatabase(ImportExportResponse exportDatabaseResponse) throws RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Export and import results share ImportExportResponse and this encoding, and
					// differ only in transaction code.
					if ((exportDatabaseResponse != null)) {
						_data.writeInt(1);
						exportDatabaseResponse.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_onExportedDatabase, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			
			}

			@Override
			public void onImportedDatabase(ImportExportResponse importDatabaseResponse) throws RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((importDatabaseResponse != null)) {
						_data.writeInt(1);
						importDatabaseResponse.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_onImportedDatabase, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onSharedPlanResponse(SharedPlanResponse sharedPlanResponse) throws RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((sharedPlanResponse != null)) {
						_data.writeInt(1);
						sharedPlanResponse.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_onSharedPlanResponse, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
				
			}

			@Override
			public void onPlanMatcherResponse(PlanMatcherResponse planMatcherResponse) throws RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((planMatcherResponse != null)) {
						_data.writeInt(1);
						planMatcherResponse.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_onPlanMatcherResponse, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
				
			}

			@Override
			public void onFetchedRecommendPlansInRange(List<AvailablePlan> availablePlan) throws RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Same count-then-elements list encoding as the alert lists, using
					// AvailablePlan's writeToParcel for each entry.
					_data.writeTypedList(availablePlan);
					mRemote.transact(Stub.TRANSACTION_onFetchedRecommendPlansInRange, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
				
			}

			@Override
			public void onDebugGenerateDataComplete(AutomationTaskEnum taskType) throws RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((taskType != null)) {
						_data.writeInt(1);
						// The task value is sent through its own writeToParcel with the same 1/0
						// presence flag, and is rebuilt on the other side through
						// AutomationTaskEnum.CREATOR rather than by name or ordinal here.
						taskType.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_onDebugGenerateDataComplete, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onDataBufferResponse(DataBufferResponse dataBufferResponse) throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The six data-buffer callbacks below all follow the presence-flag pattern,
					// each with its own response type and transaction code.
					if ((dataBufferResponse != null)) {
						_data.writeInt(1);
						dataBufferResponse.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_onDataBufferResponse, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onDataBufferRegistrationResponse(DataBufferRegistrationResponse dataBufferRegistrationResponse) throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((dataBufferRegistrationResponse != null)) {
						_data.writeInt(1);
						dataBufferRegistrationResponse.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_onDataBufferRegistrationResponse, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onDataBufferRedeemResponse(DataBufferRedeemResponse dataBufferRedeemResponse) throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((dataBufferRedeemResponse != null)) {
						_data.writeInt(1);
						dataBufferRedeemResponse.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_onDataBufferRedeemResponse, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onDataBufferCheckInResponse(DataBufferCheckInResponse dataBufferCheckInResponse) throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((dataBufferCheckInResponse != null)) {
						_data.writeInt(1);
						dataBufferCheckInResponse.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_onDataBufferCheckInResponse, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onDataBufferCollectMilestoneResponse(DataBufferCollectMilestoneResponse dataBufferCollectMilestoneResponse) throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((dataBufferCollectMilestoneResponse != null)) {
						_data.writeInt(1);
						dataBufferCollectMilestoneResponse.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_onDataBufferCollectMilestoneResponse, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onDataBufferCollectBonusResponse(DataBufferCollectBonusResponse dataBufferCollectBonusResponse) throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((dataBufferCollectBonusResponse != null)) {
						_data.writeInt(1);
						// Last callback in the list; its code is the highest,
						// FIRST_CALL_TRANSACTION + 21.
						dataBufferCollectBonusResponse.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_onDataBufferCollectBonusResponse, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
		}
		
		/**
		 * Interface token shared by both sides. It is written first into every outgoing Parcel,
		 * checked by enforceInterface, attached in the Stub constructor and used as the key for
		 * queryLocalInterface, so changing it on one side only makes every call fail.
		 */
		private static final String DESCRIPTOR = "com.velnovel.android.da.common.sdk.ICallback";
		
		/**
		 * Codes start at FIRST_CALL_TRANSACTION and run consecutively in the order of the
		 * interface methods; for example onFetchedUsage is FIRST_CALL_TRANSACTION + 4. Proxy sends
		 * these numbers and onTransact switches on them, so renumbering or reordering on one side
		 * only would route data to the wrong method and decode it with the wrong type.
		 */
		static final int TRANSACTION_onCheckedDatabaseConnection					= (android.os.IBinder.FIRST_CALL_TRANSACTION +  0);
		static final int TRANSACTION_onFetchedAllTriggeredAlerts					= (android.os.IBinder.FIRST_CALL_TRANSACTION +  1);
		static final int TRANSACTION_onFetchedAllTriggeredAlertsForPlan				= (android.os.IBinder.FIRST_CALL_TRANSACTION +  2);
		static final int TRANSACTION_onFetchedRawUsage								= (android.os.IBinder.FIRST_CALL_TRANSACTION +  3);
		static final int TRANSACTION_onFetchedUsage									= (android.os.IBinder.FIRST_CALL_TRANSACTION +  4);
		static final int TRANSACTION_onFetchedUsageInRegion							= (android.os.IBinder.FIRST_CALL_TRANSACTION +  5);
		static final int TRANSACTION_onFetchedTotalUsage							= (android.os.IBinder.FIRST_CALL_TRANSACTION +  6);
		static final int TRANSACTION_onFetchedEarliestUsageDate						= (android.os.IBinder.FIRST_CALL_TRANSACTION +  7);
		static final int TRANSACTION_onFetchedDatabaseExtract						= (android.os.IBinder.FIRST_CALL_TRANSACTION +  8);
		static final int TRANSACTION_onFetchedDebugPackage							= (android.os.IBinder.FIRST_CALL_TRANSACTION +  9);
		static final int TRANSACTION_onExportedDatabase								= (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
		static final int TRANSACTION_onImportedDatabase								= (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
		static final int TRANSACTION_onSharedPlanResponse							= (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
		static final int TRANSACTION_onPlanMatcherResponse							= (android.os.IBinder.FIRST_CALL_TRANSACTION + 13);
		static final int TRANSACTION_onFetchedRecommendPlansInRange					= (android.os.IBinder.FIRST_CALL_TRANSACTION + 14);
		static final int TRANSACTION_onDebugGenerateDataComplete					= (android.os.IBinder.FIRST_CALL_TRANSACTION + 15);
		static final int TRANSACTION_onDataBufferResponse							= (android.os.IBinder.FIRST_CALL_TRANSACTION + 16);
		static final int TRANSACTION_onDataBufferRegistrationResponse				= (android.os.IBinder.FIRST_CALL_TRANSACTION + 17);
		static final int TRANSACTION_onDataBufferRedeemResponse						= (android.os.IBinder.FIRST_CALL_TRANSACTION + 18);
		static final int TRANSACTION_onDataBufferCheckInResponse					= (android.os.IBinder.FIRST_CALL_TRANSACTION + 19);
		static final int TRANSACTION_onDataBufferCollectMilestoneResponse			= (android.os.IBinder.FIRST_CALL_TRANSACTION + 20);
		static final int TRANSACTION_onDataBufferCollectBonusResponse				= (android.os.IBinder.FIRST_CALL_TRANSACTION + 21);
		
		/**
		 * Turns a received binder into a usable callback. Null gives null; a binder that is a Stub
		 * in this process is returned directly, so calls skip parceling entirely; any other binder
		 * is wrapped in a new Proxy.
		 */
		public static com.velnovel.android.da.common.sdk.ICallback asInterface(android.os.IBinder obj)
		{
			com.velnovel.android.da.common.sdk.ICallback stub;
			
			if ((obj == null))
			{
				stub = null;
			}
			else
			{
				// Returns the object attached under DESCRIPTOR only when the binder lives in this
				// process; for a remote binder it returns null, which leads to the Proxy branch.
				android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
				if (((iin != null) && (iin instanceof com.velnovel.android.da.common.sdk.ICallback)))
				{
					stub = ((com.velnovel.android.da.common.sdk.ICallback) iin);
				}
				else
				{
					// A new Proxy is made on each call, so two calls with the same remote binder
					// give two distinct wrappers around it.
					stub = new com.velnovel.android.da.common.sdk.ICallback.Stub.Proxy(obj);
				}
			}
			return stub;
		}

		/**
		 * Attaching under DESCRIPTOR is what lets queryLocalInterface recognise this object, so
		 * same-process callers reach it directly instead of going through a Proxy.
		 */
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The Stub is its own binder, so handing it to another process sends this object.
		 */
		public android.os.IBinder asBinder()
		{
			return this;
		}

		/**
		 * Receiving-side dispatcher, run by Binder for each incoming transaction. Each case checks
		 * the token, reads the argument in exactly the order Proxy wrote it, and calls the
		 * matching method on this object. Handled codes return true; unknown codes go to the
		 * Binder base class.
		 */
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
		{
			switch (code)
			{
				// Answers Binder's descriptor query by writing DESCRIPTOR into the reply, unlike
				// the callback cases below, which write nothing back.
				case INTERFACE_TRANSACTION:
				{
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_onCheckedDatabaseConnection:
				{
					// Reads the token Proxy wrote first and throws SecurityException if it is not
					// DESCRIPTOR, so a Parcel meant for another interface is never decoded as this
					// one.
					data.enforceInterface(DESCRIPTOR);
					
					boolean arg0;
					// Any non-zero value counts as true, matching the 1/0 encoding used by the
					// sender.
					arg0 = (0 != data.readInt());
					
					this.onCheckedDatabaseConnection(arg0);
					
					break;
				}
				case TRANSACTION_onFetchedAllTriggeredAlerts:
				{
					data.enforceInterface(DESCRIPTOR);
					
					List<TriggeredAlert> arg0;
					// Rebuilds the list element by element through TriggeredAlert.CREATOR; the
					// result is null if the sender wrote a null list, so implementations must
					// accept a null argument.
					arg0 = data.createTypedArrayList(TriggeredAlert.CREATOR);
					
					this.onFetchedAllTriggeredAlerts(arg0);
					
					break;
				}
				case TRANSACTION_onFetchedAllTriggeredAlertsForPlan:
				{
					data.enforceInterface(DESCRIPTOR);
					
					List<TriggeredAlert> arg0;
					arg0 = data.createTypedArrayList(TriggeredAlert.CREATOR);
					
					this.onFetchedAllTriggeredAlertsForPlan(arg0);
					
					break;
				}
				case TRANSACTION_onFetchedRawUsage:
				{
					data.enforceInterface(DESCRIPTOR);
					
					UsageResponse arg0;
					
					// Reads the presence flag first; only a non-zero flag means the object's
					// fields follow and can be handed to CREATOR.
					if ((0 != data.readInt())) {
						arg0 = UsageResponse.CREATOR.createFromParcel(data);
					} else {
						arg0 = null;
					}
					
					this.onFetchedRawUsage(arg0);
					
					break;
				}
				case TRANSACTION_onFetchedUsage:
				{
					data.enforceInterface(DESCRIPTOR);
					
					UsageResponse arg0;
					
					if ((0 != data.readInt())) {
						arg0 = UsageResponse.CREATOR.createFromParcel(data);
					} else {
						arg0 = null;
					}
					
					this.onFetchedUsage(arg0);
					
					break;
				}
				case TRANSACTION_onFetchedUsageInRegion:
				{
					data.enforceInterface(DESCRIPTOR);
					
					UsageResponse arg0;
					
					if ((0 != data.readInt())) {
						arg0 = UsageResponse.CREATOR.createFromParcel(data);
					} else {
						arg0 = null;
					}
					
					this.onFetchedUsageInRegion(arg0);
					
					break;
				}
				case TRANSACTION_onFetchedTotalUsage:
				{
					data.enforceInterface(DESCRIPTOR);
					
					UsageResponse arg0;
					
					if ((0 != data.readInt())) {
						arg0 = UsageResponse.CREATOR.createFromParcel(data);
					} else {
						arg0 = null;
					}
					
					this.onFetchedTotalUsage(arg0);
					
					break;
				}
				case TRANSACTION_onFetchedEarliestUsageDate:
				{
					data.enforceInterface(DESCRIPTOR);
					
					TimestampResponse arg0;
					
					if ((0 != data.readInt())) {
						arg0 = TimestampResponse.CREATOR.createFromParcel(data);
					} else {
						arg0 = null;
					}
					
					this.onFetchedEarliestUsageDate(arg0);
					
					break;
				}
				case TRANSACTION_onFetchedDatabaseExtract:
				{
					data.enforceInterface(DESCRIPTOR);
					
					String arg0;
					// May be null when the sender passed a null path.
					arg0 = data.readString();
					
					this.onFetchedDatabaseExtract(arg0);
					
					break;
				}
				case TRANSACTION_onFetchedDebugPackage:
				{
					data.enforceInterface(DESCRIPTOR);
					
					String arg0;
					// Same string decoding as the database extract case; null is passed through to
					// the callback unchanged.
					arg0 = data.readString();
					
					this.onFetchedDebugPackage(arg0);
					
					break;
				}
				case TRANSACTION_onExportedDatabase:
				{
					data.enforceInterface(DESCRIPTOR);
					
					ImportExportResponse arg0;
					
					if ((0 != data.readInt())) {
						arg0 = ImportExportResponse.CREATOR.createFromParcel(data);
					} else {
						arg0 = null;
					}
					
					this.onExportedDatabase(arg0);
					
					break;
				}
				case TRANSACTION_onImportedDatabase:
				{
					data.enforceInterface(DESCRIPTOR);
					
					ImportExportResponse arg0;
					
					if ((0 != data.readInt())) {
						arg0 = ImportExportResponse.CREATOR.createFromParcel(data);
					} else {
						arg0 = null;
					}
					
					this.onImportedDatabase(arg0);
					
					break;
				}
				case TRANSACTION_onSharedPlanResponse:
				{
					data.enforceInterface(DESCRIPTOR);
					
					SharedPlanResponse arg0;
					
					if ((0 != data.readInt())) {
						arg0 = SharedPlanResponse.CREATOR.createFromParcel(data);
					} else {
						arg0 = null;
					}
					
					this.onSharedPlanResponse(arg0);
					
					break;
				}
				case TRANSACTION_onPlanMatcherResponse:
				{
					data.enforceInterface(DESCRIPTOR);
					
					PlanMatcherResponse arg0;
					
					if ((0 != data.readInt())) {
						arg0 = PlanMatcherResponse.CREATOR.createFromParcel(data);
					} else {
						arg0 = null;
					}
					
					this.onPlanMatcherResponse(arg0);
					
					break;
				}
				case TRANSACTION_onFetchedRecommendPlansInRange:
				{
					data.enforceInterface(DESCRIPTOR);
					
					List<AvailablePlan> arg0;
					// A null list sent by the Proxy arrives here as null, not as an empty list.
					arg0 = data.createTypedArrayList(AvailablePlan.CREATOR);
					
					this.onFetchedRecommendPlansInRange(arg0);
					
					break;
				}
				case TRANSACTION_onDebugGenerateDataComplete:
				{
					data.enforceInterface(DESCRIPTOR);
					
					AutomationTaskEnum arg0;
					
					if ((0 != data.readInt())) {
						// Decoded through the enum type's own CREATOR, so it must read back
						// exactly what that type's writeToParcel wrote.
						arg0 = AutomationTaskEnum.CREATOR.createFromParcel(data);
					} else {
						arg0 = null;
					}
					
					this.onDebugGenerateDataComplete(arg0);
					
					break;
				}
				case TRANSACTION_onDataBufferResponse:
				{
					// The data-buffer cases below each mirror their Proxy method: token check,
					// presence flag, then that response type's CREATOR.
					data.enforceInterface(DESCRIPTOR);

					DataBufferResponse arg0;

					if ((0 != data.readInt())) {
						arg0 = DataBufferResponse.CREATOR.createFromParcel(data);
					} else {
						arg0 = null;
					}

					this.onDataBufferResponse(arg0);

					break;
				}

				case TRANSACTION_onDataBufferRegistrationResponse:
				{
					data.enforceInterface(DESCRIPTOR);

					DataBufferRegistrationResponse arg0;

					if ((0 != data.readInt())) {
						arg0 = DataBufferRegistrationResponse.CREATOR.createFromParcel(data);
					} else {
						arg0 = null;
					}

					this.onDataBufferRegistrationResponse(arg0);

					break;
				}

				case TRANSACTION_onDataBufferRedeemResponse:
				{
					data.enforceInterface(DESCRIPTOR);

					DataBufferRedeemResponse arg0;

					if ((0 != data.readInt())) {
						arg0 = DataBufferRedeemResponse.CREATOR.createFromParcel(data);
					} else {
						arg0 = null;
					}

					this.onDataBufferRedeemResponse(arg0);

					break;
				}

				case TRANSACTION_onDataBufferCheckInResponse:
				{
					data.enforceInterface(DESCRIPTOR);

					DataBufferCheckInResponse arg0;

					if ((0 != data.readInt())) {
						arg0 = DataBufferCheckInResponse.CREATOR.createFromParcel(data);
					} else {
						arg0 = null;
					}

					this.onDataBufferCheckInResponse(arg0);

					break;
				}

				case TRANSACTION_onDataBufferCollectMilestoneResponse:
				{
					data.enforceInterface(DESCRIPTOR);

					DataBufferCollectMilestoneResponse arg0;

					if ((0 != data.readInt())) {
						arg0 = DataBufferCollectMilestoneResponse.CREATOR.createFromParcel(data);
					} else {
						arg0 = null;
					}

					this.onDataBufferCollectMilestoneResponse(arg0);

					break;
				}

				// Final case, matching the highest transaction code.
				case TRANSACTION_onDataBufferCollectBonusResponse:
				{
					data.enforceInterface(DESCRIPTOR);

					DataBufferCollectBonusResponse arg0;

					if ((0 != data.readInt())) {
						arg0 = DataBufferCollectBonusResponse.CREATOR.createFromParcel(data);
					} else {
						arg0 = null;
					}

					this.onDataBufferCollectBonusResponse(arg0);

					break;
				}

				// Binder's own onTransact handles other framework codes and returns false for
				// codes it does not know.
				default:
				{
					return super.onTransact(code, data, reply, flags);
				}
			}
			
			// Reached only after a callback case breaks out of the switch; returning true tells
			// Binder the code was handled, and nothing is written to reply because the sender
			// asked for none.
			return true;
		}
	}

	/**
	 * Implemented by Stub subclasses. When called through Stub.onTransact they run on a Binder
	 * thread of the receiving process, and any argument that is an object may arrive as null.
	 */
	public void onCheckedDatabaseConnection(boolean result) throws android.os.RemoteException;
	public void onFetchedAllTriggeredAlerts(List<TriggeredAlert> triggeredAlert) throws RemoteException;
	public void onFetchedAllTriggeredAlertsForPlan(List<TriggeredAlert> triggeredAlert) throws RemoteException;
	public void onFetchedRawUsage(UsageResponse rawUsageResponse) throws RemoteException;
	public void onFetchedUsage(UsageResponse UsageResponse) throws RemoteException;
	public void onFetchedUsageInRegion(UsageResponse UsageResponse) throws RemoteException;
	public void onFetchedTotalUsage(UsageResponse UsageResponse) throws RemoteException;
	public void onFetchedEarliestUsageDate(TimestampResponse earliestUsageDateResponse) throws RemoteException;
	public void onFetchedDatabaseExtract(String filePath) throws android.os.RemoteException;
	public void onFetchedDebugPackage(String filePath) throws RemoteException;
	public void onExportedDatabase(ImportExportResponse exportDatabaseResponse) throws RemoteException;
	public void onImportedDatabase(ImportExportResponse importDatabaseResponse) throws RemoteException;
	public void onSharedPlanResponse(SharedPlanResponse sharedPlanResponse) throws RemoteException;
	public void onPlanMatcherResponse(PlanMatcherResponse planMatcherResponse) throws RemoteException;
	public void onFetchedRecommendPlansInRange(List<AvailablePlan> plans) throws RemoteException;
	public void onDebugGenerateDataComplete(AutomationTaskEnum taskType) throws RemoteException;
	public void onDataBufferResponse(DataBufferResponse dataBufferResponse) throws RemoteException;
	public void onDataBufferRegistrationResponse(DataBufferRegistrationResponse dataBufferRegistrationResponse) throws RemoteException;
	public void onDataBufferRedeemResponse(DataBufferRedeemResponse dataBufferRedeemResponse) throws RemoteException;
	public void onDataBufferCheckInResponse(DataBufferCheckInResponse dataBufferCheckInResponse) throws RemoteException;
	public void onDataBufferCollectMilestoneResponse(DataBufferCollectMilestoneResponse dataBufferCollectMilestoneResponse) throws RemoteException;
	/**
	 * Like the other methods, it is declared to throw RemoteException, which a Proxy caller can
	 * get when the transaction to the remote process fails.
	 */
	public void onDataBufferCollectBonusResponse(DataBufferCollectBonusResponse dataBufferCollectBonusResponse) throws RemoteException;
}
