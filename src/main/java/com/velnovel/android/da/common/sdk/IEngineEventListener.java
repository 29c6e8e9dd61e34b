package com.velnovel.android.da.common.sdk;

import android.os.RemoteException;

import com.velnovel.android.da.common.sdk.entities.AppOperationStates;
import com.velnovel.android.da.common.sdk.entities.AutomationTaskEnum;
import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;

/**
 * Engine events sent from the service to a registered listener over Binder. Every method is
 * delivered one-way, in the same way as ICallback.
 */
public interface IEngineEventListener extends android.os.IInterface
{
	/**
	 * Receiving side. EngineEventListener extends it and hands each event to its handler.
	 */
	public static abstract class Stub extends android.os.Binder implements com.velnovel.android.da.common.sdk.IEngineEventListener
	{

		/**
		 * Sending side, used when the listener lives in another process.
		 */
		private static final class Proxy implements com.velnovel.android.da.common.sdk.IEngineEventListener
		{
			private android.os.IBinder mRemote;
			
			Proxy(android.os.IBinder remote)
			{
				mRemote = remote;
			}
			
			public android.os.IBinder asBinder()
			{
				return mRemote;
			}

			@Override
			public void onEngineStateChanged(boolean engineEnabled) throws RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(((engineEnabled == false) ? 0 : 1));
					mRemote.transact(Stub.TRANSACTION_onEngineStateChanged, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onDatabaseAvailable() throws RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_onDatabaseAvailable, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onDatabaseMigrationProgress(int percentComplete) throws RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(percentComplete);
					mRemote.transact(Stub.TRANSACTION_onDatabaseMigrationProgress, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onAlertsTriggered() throws RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_onAlertsTriggered, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onUsageUpdated() throws RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_onUsageUpdated, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onConfigurationChanged() throws RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_onConfigurationChanged, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onSharedPlanUsageUpdated(ServerResponseCodeEnum code) throws RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((code != null)) {
						_data.writeInt(1);
						code.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_onSharedPlanUsageUpdated, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onSharedPlanGroupDetailsUpdated(ServerResponseCodeEnum code) throws RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((code != null)) {
						_data.writeInt(1);
						code.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_onSharedPlanGroupDetailsUpdated, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onLocationSettingsChanged(boolean locationEnabled) throws RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(((locationEnabled == false) ? 0 : 1));
					mRemote.transact(Stub.TRANSACTION_onLocationSettingsChanged, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onAppOpsModeChanged(AppOperationStates appOperationStates) throws RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((appOperationStates != null)) {
						_data.writeInt(1);
						appOperationStates.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_onAppOpsModeChanged, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onAutomationHelper(AutomationTaskEnum action) throws RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((action != null)) {
						_data.writeInt(1);
						action.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_onAutomationHelper, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
		}
		
		private static final String DESCRIPTOR = "com.velnovel.android.da.common.sdk.IEngineEventListener";
		
		/**
		 * Wire contract: both sides must map every offset to the same method.
		 */
		static final int TRANSACTION_onEngineStateChanged				= (android.os.IBinder.FIRST_CALL_TRANSACTION +  0);
		static final int TRANSACTION_onDatabaseAvailable				= (android.os.IBinder.FIRST_CALL_TRANSACTION +  1);
		static final int TRANSACTION_onDatabaseMigrationProgress		= (android.os.IBinder.FIRST_CALL_TRANSACTION +  2);
		static final int TRANSACTION_onAlertsTriggered				= (android.os.IBinder.FIRST_CALL_TRANSACTION +  3);
		static final int TRANSACTION_onUsageUpdated					= (android.os.IBinder.FIRST_CALL_TRANSACTION +  4);
		static final int TRANSACTION_onConfigurationChanged			= (android.os.IBinder.FIRST_CALL_TRANSACTION +  5);
		static final int TRANSACTION_onSharedPlanUsageUpdated			= (android.os.IBinder.FIRST_CALL_TRANSACTION +  6);
		static final int TRANSACTION_onSharedPlanGroupDetailsUpdated	= (android.os.IBinder.FIRST_CALL_TRANSACTION +  7);
		static final int TRANSACTION_onLocationSettingsChanged		= (android.os.IBinder.FIRST_CALL_TRANSACTION +  8);
		static final int TRANSACTION_onAppOpsModeChanged				= (android.os.IBinder.FIRST_CALL_TRANSACTION +  9);
		static final int TRANSACTION_onAutomationHelper				= (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
		
		/**
		 * Returns null for a null binder, the Stub itself when it lives in this process, and a
		 * Proxy otherwise.
		 */
		public static com.velnovel.android.da.common.sdk.IEngineEventListener asInterface(android.os.IBinder obj)
		{
			com.velnovel.android.da.common.sdk.IEngineEventListener stub;
			
			if ((obj == null))
			{
				stub = null;
			}
			else
			{
				android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
				if (((iin != null) && (iin instanceof com.velnovel.android.da.common.sdk.IEngineEventListener)))
				{
					stub = ((com.velnovel.android.da.common.sdk.IEngineEventListener) iin);
				}
				else
				{
					stub = new com.velnovel.android.da.common.sdk.IEngineEventListener.Stub.Proxy(obj);
				}
			}
			return stub;
		}

		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}

		public android.os.IBinder asBinder()
		{
			return this;
		}

		/**
		 * Runs on a binder thread for remote calls. Reads in each case match the proxy's writes.
		 */
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
		{
			switch (code)
			{
				case INTERFACE_TRANSACTION:
				{
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_onEngineStateChanged:
				{
					data.enforceInterface(DESCRIPTOR);
					
					boolean arg0;
					arg0 = (0 != data.readInt());
					
					this.onEngineStateChanged(arg0);
					
					break;
				}
				case TRANSACTION_onDatabaseAvailable:
				{
					data.enforceInterface(DESCRIPTOR);
					
					this.onDatabaseAvailable();
					
					break;
				}
				case TRANSACTION_onDatabaseMigrationProgress:
				{
					data.enforceInterface(DESCRIPTOR);
					
					int arg0;
					arg0 = data.readInt();
					
					this.onDatabaseMigrationProgress(arg0);
					
					break;
				}
				case TRANSACTION_onAlertsTriggered:
				{
					data.enforceInterface(DESCRIPTOR);
					
					this.onAlertsTriggered();
					
					break;
				}
				case TRANSACTION_onUsageUpdated:
				{
					data.enforceInterface(DESCRIPTOR);
					
					this.onUsageUpdated();
					
					break;
				}
				case TRANSACTION_onConfigurationChanged:
				{
					data.enforceInterface(DESCRIPTOR);
					
					this.onConfigurationChanged();
					
					break;
				}
				case TRANSACTION_onSharedPlanUsageUpdated:
				{
					data.enforceInterface(DESCRIPTOR);
					
					ServerResponseCodeEnum arg0;
					
					if ((0 != data.readInt())) {
						arg0 = ServerResponseCodeEnum.CREATOR.createFromParcel(data);
					} else {
						arg0 = null;
					}
					
					this.onSharedPlanUsageUpdated(arg0);
					
					break;
				}
				case TRANSACTION_onSharedPlanGroupDetailsUpdated:
				{
					data.enforceInterface(DESCRIPTOR);
					
					ServerResponseCodeEnum arg0;
					
					if ((0 != data.readInt())) {
						arg0 = ServerResponseCodeEnum.CREATOR.createFromParcel(data);
					} else {
						arg0 = null;
					}
					
					this.onSharedPlanGroupDetailsUpdated(arg0);
					
					break;
				}
				case TRANSACTION_onLocationSettingsChanged:
				{
					data.enforceInterface(DESCRIPTOR);
					
					boolean arg0;
					arg0 = (0 != data.readInt());
					
					this.onLocationSettingsChanged(arg0);
					
					break;
				}
				case TRANSACTION_onAppOpsModeChanged:
				{
					data.enforceInterface(DESCRIPTOR);
					
					AppOperationStates arg0;
					
					if ((0 != data.readInt())) {
						arg0 = AppOperationStates.CREATOR.createFromParcel(data);
					} else {
						arg0 = null;
					}
					
					this.onAppOpsModeChanged(arg0);
					
					break;
				}
				case TRANSACTION_onAutomationHelper:
				{
					data.enforceInterface(DESCRIPTOR);
					
					AutomationTaskEnum arg0;
					
					if ((0 != data.readInt())) {
						arg0 = AutomationTaskEnum.CREATOR.createFromParcel(data);
					} else {
						arg0 = null;
					}
					
					this.onAutomationHelper(arg0);
					
					break;
				}
				default:
				{
					return super.onTransact(code, data, reply, flags);
				}
			}
			
			return true;
		}
	}

	public void onEngineStateChanged(boolean engineEnabled) throws RemoteException;
	public void onDatabaseAvailable() throws RemoteException;
	public void onDatabaseMigrationProgress(int percentComplete) throws RemoteException;
	public void onAlertsTriggered() throws RemoteException;
	public void onUsageUpdated() throws RemoteException;
	public void onConfigurationChanged() throws RemoteException;
	public void onSharedPlanUsageUpdated(ServerResponseCodeEnum code) throws RemoteException;
	public void onSharedPlanGroupDetailsUpdated(ServerResponseCodeEnum code) throws RemoteException;
	public void onLocationSettingsChanged(boolean locationEnabled) throws RemoteException;
	public void onAppOpsModeChanged(AppOperationStates appOperationStates) throws RemoteException;
	public void onAutomationHelper(AutomationTaskEnum action) throws RemoteException;
}
