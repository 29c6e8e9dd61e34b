package com.velnovel.android.da.common.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract through which a UsageResponse streams its serialised content to the reading
 * side: read sends a byte array to the implementing side and returns an int plus the array
 * contents as they stand after the call. Same shape as IPlanDetailsMarshaller.
 */
public interface IUsageResponseMarshaller extends IInterface
{
	public abstract int read(byte[] buffer) throws RemoteException;
	
	public static abstract class Stub extends Binder implements IUsageResponseMarshaller
	{
		private static final String DESCRIPTOR = "com.velnovel.android.da.common.sdk.IUsageResponseMarshaller";
		
		static final int TRANSACTION_read = IBinder.FIRST_CALL_TRANSACTION;
		
		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}
		
		public static IUsageResponseMarshaller asInterface(IBinder iBinder)
		{
			if (iBinder == null)
			{
				return null;
			}
			IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // queryLocalInterface returns an object only when the binder lives in this process;
            // calls then go straight to it and skip the parcel round trip.
            if (iInterface != null && iInterface instanceof IUsageResponseMarshaller)
            {
                return ((IUsageResponseMarshaller) iInterface);
            }
            return new Proxy(iBinder);
		}
		
		@Override
		public IBinder asBinder()
		{
			return this;
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			switch(code)
			{
				case IBinder.INTERFACE_TRANSACTION:
				{
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case Stub.TRANSACTION_read:
				{
					// Rejects parcels whose token is not DESCRIPTOR; Proxy.read writes that token
					// first.
					data.enforceInterface(DESCRIPTOR);
					byte[] buffer = data.createByteArray();
					final int size = this.read(buffer);
					reply.writeNoException();
					reply.writeInt(size);
					// Order is int, then array, and Proxy.read reads them back in that order;
					// swapping either side corrupts the reply.
					reply.writeByteArray(buffer);
					return true;
				}
			}
			
			
			return super.onTransact(code, data, reply, flags);
		}
		
		private static final class Proxy implements IUsageResponseMarshaller
		{
			private IBinder remote;
			
			Proxy(IBinder remote)
			{
				this.remote = remote;
			}
			
			@Override
			public final IBinder asBinder()
			{
				return remote;
			}
			
			@Override
			public final int read(byte[] buffer) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeByteArray(buffer);
					remote.transact(Stub.TRANSACTION_read, data, reply, 0);
					reply.readException();
					final int size = reply.readInt();
					// Copies the returned bytes into the caller's own array, so the caller sees
					// changes made by the remote read.
					reply.readByteArray(buffer);
					return size;
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
