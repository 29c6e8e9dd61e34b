package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * How to reach a carrier of a mobile network (phone number, SMS number and payload), mapped to a
 * row in the "carrier" table.
 */
@DatabaseTable(tableName = "carrier")
public class Carrier implements Parcelable
{
    /**
     * Printed in toString in place of a null field.
     */
    private static final String NULL = "null";

    @DatabaseField(columnName = "id", generatedId = true)
    private int mId;

    @DatabaseField(columnName = "mobile_network_id", foreign = true, foreignAutoRefresh = true, canBeNull = true)
    private MobileNetwork mMobileNetwork;

    @DatabaseField(columnName = "name")
    private String mName;

    @DatabaseField(columnName = "tel_code")
    private String mTelCode;

    @DatabaseField(columnName = "tel")
    private String mTel;

    @DatabaseField(columnName = "sms")
    private String mSms;

    @DatabaseField(columnName = "sms_payload")
    private String mSmsPayload;

    @DatabaseField(columnName = "iso_lang")
    private String mIsoLang;

    @DatabaseField(columnName = "iso_country")
    private String mIsoCountry;

    @DatabaseField(columnName = "is_toll")
    private boolean mIsToll;

    @DatabaseField(columnName = "is_recurring")
    private boolean mIsRecurring;

    /**
     * Epoch milliseconds.
     */
    @DatabaseField(columnName = "timestamp")
    private long mTimestamp;

    /**
     * Constructor used by ORMLite
     */
    public Carrier()
    {
    }

    public Carrier(Parcel in)
    {
        readFromParcel(in);
    }

    public int getId()
    {
        return mId;
    }

    public MobileNetwork getMobileNetwork()
    {
        return mMobileNetwork;
    }

    public String getName()
    {
        return mName;
    }

    public String getTelCode()
    {
        return mTelCode;
    }

    public String getTel()
    {
        return mTel;
    }

    public String getSms()
    {
        return mSms;
    }

    public String getSmsPayload()
    {
        return mSmsPayload;
    }

    public String getIsoLang()
    {
        return mIsoLang;
    }

    public String getIsoCountry()
    {
        return mIsoCountry;
    }

    public boolean getIsToll()
    {
        return mIsToll;
    }

    public boolean getIsRecurring()
    {
        return mIsRecurring;
    }

    public long getTimestamp()
    {
        return mTimestamp;
    }

    /**********************************************************
     * Parcelable
     **********************************************************/

    public static final Parcelable.Creator<Carrier> CREATOR = new Parcelable.Creator<Carrier>()
    {
        public Carrier createFromParcel(Parcel in)
        {
            return new Carrier(in);
        }

        public Carrier[] newArray(int size)
        {
            return new Carrier[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The write order must match readFromParcel exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(mId);
        dest.writeParcelable(mMobileNetwork, flags);
        dest.writeString(mName);
        dest.writeString(mTelCode);
        dest.writeString(mTel);
        dest.writeString(mSms);
        dest.writeString(mSmsPayload);
        dest.writeString(mIsoLang);
        dest.writeString(mIsoCountry);
        dest.writeByte((byte) (mIsToll ? 1 : 0));
        dest.writeByte((byte) (mIsRecurring ? 1 : 0));
        dest.writeLong(mTimestamp);
    }

    private void readFromParcel(Parcel in)
    {
        mId = in.readInt();
        mMobileNetwork = in.readParcelable(MobileNetwork.class.getClassLoader());
        mName = in.readString();
        mTelCode = in.readString();
        mTel = in.readString();
        mSms = in.readString();
        mSmsPayload = in.readString();
        mIsoLang = in.readString();
        mIsoCountry = in.readString();
        mIsToll = in.readByte() == 1;
        mIsRecurring = in.readByte() == 1;
        mTimestamp = in.readLong();
    }

    private List<String> getFields()
    {
        List<String> fields = new ArrayList<String>();
        fields.add(Logger.format("mId [%d]", mId));
        fields.add(Logger.format("mMobileNetwork [%s]", mMobileNetwork == null ? NULL : mMobileNetwork.getId()));
        fields.add(Logger.format("mName [%s]", mName == null ? NULL : mName));
        fields.add(Logger.format("mTelCode [%s]", mTelCode == null ? NULL : mTelCode));
        fields.add(Logger.format("mTel [%s]", mTel == null ? NULL : mTel));
        fields.add(Logger.format("mSms [%s]", mSms == null ? NULL : mSms));
        fields.add(Logger.format("mIsoCountry [%s]", mIsoCountry == null ? NULL : mIsoCountry));
        fields.add(Logger.format("mIsToll [%s]", String.valueOf(mIsToll)));
        fields.add(Logger.format("mTimestamp [%d]", mTimestamp));
        return fields;
    }

    @Override
    public String toString()
    {
        return StringUtils.join(getFields(), ",");
    }
}
