/*
 * UsageResponse carries the answer to a usage query across a process boundary as a Parcelable. The
 * small header fields (guid, content type, filter, total, device, category) go straight into the
 * parcel. Only the payload picked by mContentType is Java-serialized to bytes and handed over
 * through a binder, which the reader drains in chunks. mContentType must be set before writing and
 * is restored by the reader before it decodes the payload. On decoding, object-stream classes are
 * accepted only from this entities package, java.lang and java.util, along with primitive arrays.
 */
package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.sdk.IPlanDetailsMarshaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.List;

public class UsageResponse implements Parcelable
{
    /********************************************************************
     *
     * STATIC VARIABLES
     *
     ********************************************************************/
    private static final String TAG = "UsageResponse";

    /**
     * Chunk size for each binder read call in readFromParcel (64 KiB).
     */
    private static final int BUFFER_SIZE = 1024*64;

    /**
     * This class's package name plus the trailing dot, for example
     * "com.velnovel.android.da.common.sdk.entities.". isAllowedClassName compares class names
     * against it.
     */
    private static final String ENTITIES_PACKAGE_PREFIX =
            UsageResponse.class.getName().substring(0, UsageResponse.class.getName().lastIndexOf('.') + 1);
    
    /********************************************************************
     *
     * MEMBER VARIABLES
     *
     ********************************************************************/
    /**
     * Request parameter to identify the associated request
     */
    private String mGuid;
    
    /**
     * Selects which one of the four payload fields toByteArray serializes; the other three are not
     * transferred.
     */
    private UsageResponseTypeEnum mContentType;
    
    private UsageFilterEnum mFilterType;
    
    /**
     * Sent in the parcel header whatever the content type.
     */
    private long mTotalUsage;
    
    private List<Usage> mRawUsage;

    private BucketedUsage mUsage;

    private BucketedAppUsage mAppUsage;
    
    private List<Usage> mLocationUsage;

    private SharedPlanDevice mDevice;
    
    private UsageCategoryEnum mUsageCategory;
    
    /********************************************************************
     *
     * CONSTRUCTOR(S)
     *
     ********************************************************************/
    public UsageResponse()
    {
    }
    public UsageResponse(Parcel source)
    {
        readFromParcel(source);
    }



	/********************************************************************
	 *
	 * PUBLIC METHODS
	 *
	 ********************************************************************/

	/**
	 * @return the mGuid
	 */
	public String getGuid()
	{
		return mGuid;
	}


	/**
	 * @param mGuid the mGuid to set
	 */
	public void setGuid(String mGuid)
	{
		this.mGuid = mGuid;
	}


	/**
	 * @return the mContentType
	 */
	public UsageResponseTypeEnum getContentType()
	{
		return mContentType;
	}


	/**
	 * @param mContentType the mContentType to set
	 */
	public void setContentType(UsageResponseTypeEnum mContentType)
	{
		this.mContentType = mContentType;
	}


	/**
	 * @return the mFilterType
	 */
	public UsageFilterEnum getFilterType()
	{
		return mFilterType;
	}


	/**
	 * @param mFilterType the mFilterType to set
	 */
	public void setFilterType(UsageFilterEnum mFilterType)
	{
		this.mFilterType = mFilterType;
	}


	/**
	 * @return the mRawUsage
	 */
	public List<Usage> getRawUsage()
	{
		return mRawUsage;
	}


	/**
	 * @param mRawUsage the mRawUsage to set
	 */
	public void setRawUsage(List<Usage> mRawUsage)
	{
		this.mRawUsage = mRawUsage;
	}


	public long getTotalUsage()
	{
		return mTotalUsage;
	}
	public void setTotalUsage(long usage)
	{
		this.mTotalUsage = usage;
	}
	


    /**
	 * @return the mUsage
	 */
	public BucketedUsage getUsage()
	{
		return mUsage;
	}


	/**
	 * @param mBucketedUsage the mUsage to set
	 */
	public void setUsage(BucketedUsage mBucketedUsage)
	{
		this.mUsage = mBucketedUsage;
	}


	/**
	 * @return the mAppUsage
	 */
	public BucketedAppUsage getAppUsage()
	{
		return mAppUsage;
	}


	/**
	 * @param mAppBucketedUsage the mAppUsage to set
	 */
	public void setAppUsage(BucketedAppUsage mAppBucketedUsage)
	{
		this.mAppUsage = mAppBucketedUsage;
	}


	/**
	 * @return the mLocationUsage
	 */
	public List<Usage> getLocationUsage()
	{
		return mLocationUsage;
	}


	/**
	 * @param mLocationUsage the mLocationUsage to set
	 */
	public void setLocationUsage(List<Usage> mLocationUsage)
	{
		this.mLocationUsage = mLocationUsage;
	}


	/**
	 * @return the mDevice
	 */
	public SharedPlanDevice getDevice()
	{
		return mDevice;
	}


	/**
	 * @param mDevice the mDevice to set
	 */
	public void setDevice(SharedPlanDevice mDevice)
	{
		this.mDevice = mDevice;
	}


	/**
	 * @return the mUsageCategory
	 */
	public UsageCategoryEnum getUsageCategory()
	{
		return mUsageCategory;
	}
	
	

	/**
	 * @param mUsageCategory the mUsageCategory to set
	 */
	public void setUsageCategory(UsageCategoryEnum mUsageCategory)
	{
		this.mUsageCategory = mUsageCategory;
	}


	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	public void writeToParcel(Parcel dest, int flags)
	{
	    dest.writeString(mGuid);
        dest.writeParcelable(mContentType, flags);
        dest.writeParcelable(mFilterType, flags);
        dest.writeLong(mTotalUsage);
        dest.writeParcelable(mDevice, 0);
        dest.writeParcelable(mUsageCategory, flags);
        // This first serialization is used only to learn the size. The stub below serializes again
        // when it is created and streams that second copy.
        final byte[] marshalledBytes = toByteArray();
        // A size of 0 means no binder follows. readFromParcel reads the same int and skips the
        // payload when it is 0.
        int byteSize = marshalledBytes == null ? 0 : marshalledBytes.length;
        dest.writeInt(byteSize);
        if (byteSize > 0) {
            // the serialized content is streamed to the reader through a binder
            dest.writeStrongBinder(new IPlanDetailsMarshaller.Stub() {
                // The stream is created once with the stub, so successive read calls move forward
                // through it until it returns -1.
                private final ByteArrayInputStream istream = new ByteArrayInputStream(toByteArray());
                
                // Fills up to buffer.length bytes and returns the count, or -1 once the stream is
                // exhausted. An IOException is turned into a RemoteException so the remote caller
                // sees the failure.
                public int read(byte[] buffer) throws RemoteException {
                    try {
                        return istream.read(buffer);
                    } catch (IOException e) {
                        throw new RemoteException();
                    }
                }
            });
        }
        
	}
	

	private void readFromParcel(Parcel source)
    {
	    mGuid = source.readString();
	    mContentType = source.readParcelable(UsageResponseTypeEnum.class.getClassLoader());
	    mFilterType = source.readParcelable(UsageFilterEnum.class.getClassLoader());
	    mTotalUsage = source.readLong();
	    mDevice = source.readParcelable(SharedPlanDevice.class.getClassLoader());
	    mUsageCategory = source.readParcelable(UsageCategoryEnum.class.getClassLoader());
        // byteSize only tells whether a binder follows; the loop below reads until -1, not up to
        // this count.
        int byteSize = source.readInt();
        if (byteSize > 0) {
            byte[] buffer = new byte[BUFFER_SIZE];
            ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
            // asInterface returns a proxy for a remote binder or the stub itself within the same
            // process.
            IPlanDetailsMarshaller reader = IPlanDetailsMarshaller.Stub.asInterface(source.readStrongBinder());
            try {
                int bytesRead = 0;
                do {
                    // Each call appends up to 64 KiB. For example, a 150 KiB payload arrives as
                    // 64, 64 and 22 KiB, followed by -1.
                    bytesRead = reader.read(buffer);
                    if (bytesRead != -1 ) {
                        outputBuffer.write(buffer, 0, bytesRead);
                    } 
                } while (bytesRead != -1);
            } catch (RemoteException e) {
                Logger.error(TAG, e.getMessage());
            }
            // This needs mContentType, which was read from the header above, to pick the target
            // field.
            fromByteArray(outputBuffer.toByteArray());
        }
    }
	
	/**
	 * Writes the single object chosen by mContentType; if the chosen field is null, a null
	 * reference is written. A null mContentType makes the switch throw NullPointerException, which
	 * this catch does not handle.
	 */
	private byte[] toByteArray() {
        ByteArrayOutputStream bufferedOutputStream = null;
        ObjectOutputStream objectOutputStream = null;
        try {
            bufferedOutputStream = new ByteArrayOutputStream();
            objectOutputStream = new ObjectOutputStream(bufferedOutputStream);
            switch (mContentType) {
                case RawUsage:
                    objectOutputStream.writeObject(mRawUsage);
                    break;
                case CombinedUsage:
                    objectOutputStream.writeObject(mUsage);
                    break;
                case ApplicationUsage:
                    objectOutputStream.writeObject(mAppUsage);
                    break;
                case LocationUsage:
                    objectOutputStream.writeObject(mLocationUsage);
                    break;
            }
        } catch (IOException e) {
            // After an IOException, whatever bytes were written so far are still returned.
            Logger.error(TAG, Logger.format("UsageResponse write serialization error [%s]", e.getMessage()));
        } 
        return bufferedOutputStream == null ? null : bufferedOutputStream.toByteArray();
    }
	
	@SuppressWarnings("unchecked")
    void fromByteArray(byte[] bytes) {
	    try {
	        ByteArrayInputStream bytesInputStream = new ByteArrayInputStream(bytes);
	        // resolveClass is consulted for each class descriptor in the stream before that class
	        // is loaded, so names rejected by isAllowedClassName stop decoding with
	        // InvalidClassException.
	        ObjectInputStream objectInputStream = new ObjectInputStream(bytesInputStream) {
	            @Override
	            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
	                if (!isAllowedClassName(desc.getName())) {
	                    throw new InvalidClassException(desc.getName(), "unexpected class in usage response");
	                }
	                return super.resolveClass(desc);
	            }
	        };
	        
	        // The casts are unchecked. A stream holding another type throws ClassCastException,
	        // which is caught below, so the target field stays unchanged.
	        switch (mContentType) {
            case RawUsage:
                mRawUsage = (List<Usage>) objectInputStream.readObject();
                break;
            case CombinedUsage:
                mUsage = (BucketedUsage) objectInputStream.readObject();
                break;
            case ApplicationUsage:
                mAppUsage = (BucketedAppUsage) objectInputStream.readObject();
                break;
            case LocationUsage:
                mLocationUsage = (List<Usage>) objectInputStream.readObject();
                break;
            }
	    } catch (Exception e) {
            Logger.error(TAG, Logger.format("UsageResponse read serialization error [%s]", e.getMessage()));
	    } 
	
	}

	/**
	 * The check strips the leading '[' array dimensions from the name. A single letter left over
	 * is a primitive array, so "[[I" becomes "I" and is allowed. An object array such as
	 * "[Ljava.util.Date;" is unwrapped to "java.util.Date" and checked by prefix. Any other array
	 * form is refused.
	 */
	private static boolean isAllowedClassName(String name) {
	    if (name == null) {
	        return false;
	    }
	    String elementName = name;
	    while (elementName.startsWith("[")) {
	        elementName = elementName.substring(1);
	    }
	    // For a name that is not an array, elementName still equals name, so no unwrapping is
	    // needed.
	    if (!elementName.equals(name)) {
	        if (elementName.length() == 1) {
	            return true;
	        }
	        if (elementName.startsWith("L") && elementName.endsWith(";")) {
	            elementName = elementName.substring(1, elementName.length() - 1);
	        } else {
	            return false;
	        }
	    }
	    // The prefix match also admits subpackages; for example, "java.util.concurrent." names
	    // start with "java.util.".
	    return elementName.startsWith(ENTITIES_PACKAGE_PREFIX)
	            || elementName.startsWith("java.lang.")
	            || elementName.startsWith("java.util.");
	}
    /**
     * Parcelable requires this static creator so that Parcel can rebuild responses and arrays.
     */
    public static final Creator<UsageResponse> CREATOR = new Creator<UsageResponse>()
    {

        public UsageResponse createFromParcel(Parcel source)
        {
            return new UsageResponse(source);
        }

        public UsageResponse[] newArray(int size)
        {
            return new UsageResponse[size];
        }
    };

	public int describeContents() {
		return 0;
	}

 }
