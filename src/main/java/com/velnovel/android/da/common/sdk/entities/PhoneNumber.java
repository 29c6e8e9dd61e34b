/*
 * Models a phone number that ORMLite stores in the phone_number table and that Android passes
 * between components as a Parcel. The two-argument constructor parses the input with
 * libphonenumber to fill the country, short-code, area-code and toll-free fields. It then keeps
 * only the result of AppUtil.sha256Hex in mNumber, not the number as typed. writeToParcel and
 * readFromParcel must handle the fields in the same order. equals compares every persisted field
 * except the id, and hashCode is built from a subset of those fields.
 */
package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.i18n.phonenumbers.ShortNumberInfo;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velnovel.android.da.common.util.AppUtil;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Simple POJO class that represents a Phone Number in our system.
 */
@DatabaseTable(tableName = "phone_number")
public class PhoneNumber implements Parcelable, Serializable
{
    /**
     * Log tag passed to Logger.error when parsing fails in the constructor.
     */
    private static final String TAG = "PhoneNumber";

    /**
     * Text that getFields prints in place of a null string field, so toString never shows a bare
     * null.
     */
    private static final String NULL = "null";

    /**
     * Android finds this public static field by name to rebuild instances, and it sends each
     * Parcel to the Parcel constructor.
     */
    @SuppressWarnings("unused")
	public static final Parcelable.Creator<PhoneNumber> CREATOR = new Parcelable.Creator()
    {
        public final Object createFromParcel(Parcel in)
        {
            return new PhoneNumber(in);
        }

        public final Object[] newArray(int size)
        {
            return new PhoneNumber[size];
        }
    };

    /**
     * Assigned by the database on insert, so an instance that has not been saved holds 0. It is
     * left out of equals and hashCode, so a saved copy and an unsaved copy of the same number
     * compare equal.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private int mId;

    /**
     * This is not a database column and is not parcelled; every instance gets it from getInstance(),
     * including ones built by ORMLite or from a Parcel.
     */
    private final transient PhoneNumberUtil mNumberParser = PhoneNumberUtil.getInstance();

	/**
	 * Like the parser, this comes from getInstance rather than being stored or parcelled.
	 */
	private final transient ShortNumberInfo mShortInfo = ShortNumberInfo.getInstance();

    /**
     * ISO code for the country.
     */
    @DatabaseField(columnName = "country_iso", canBeNull = true)
    private String mCountryIso;

    /**
     * Is the number a short code
     */
    @DatabaseField(columnName = "is_short_code")
    private boolean mIsShortCode;

    /**
     * String area code for the phone number.
     */
    @DatabaseField(columnName = "area_code", canBeNull = true)
    private String mAreaCode;

    /**
     * Is the given number a toll free number
     */
    @DatabaseField(columnName = "is_toll_free")
    private boolean mIsTollFree;

    /**
     * Holds the digest of the number rather than its digits, so it is the only form of the number
     * that gets persisted or parcelled.
     */
    @DatabaseField(columnName = "number", canBeNull = true)
    private String mNumber;

    /**
     * Constructor used by ORMLite
     */
    public PhoneNumber()
    {
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them.
     */
    public PhoneNumber(Parcel in)
    {
        readFromParcel(in);
    }

    /**
     * Either argument may be unusable. If parsing fails, only mNumber is set and every other field
     * keeps its default.
     */
    public PhoneNumber(String number, String defaultCountryISO)
    {
        String.format("Creating phone object for number %s with default country %s",
                number,
                defaultCountryISO == null ? "" : defaultCountryISO);

        // Stays null if parse throws, and that selects the raw-input branch at the hashing step
        // below.
        Phonenumber.PhoneNumber phoneNumber = null;
        try
        {
            phoneNumber = mNumberParser.parse(number, defaultCountryISO);
            mCountryIso = mNumberParser.getRegionCodeForNumber(phoneNumber);

            // Short code check: the region must belong to the number's country code
            // and the national number must match the region's short number metadata
            List<String> regionCodes = mNumberParser.getRegionCodesForCountryCode(phoneNumber.getCountryCode());
            boolean isShortCode;
            // A null region list is treated as empty, so the number is then not a short code.
            // Short-number validation runs only when the resolved region is one of the regions for
            // the number's calling code.
            if (!Collections.unmodifiableList(regionCodes == null ? new ArrayList<String>(0) : regionCodes).contains(mCountryIso))
            {
                isShortCode = false;
            }
            else
            {
                // The library's short number metadata is not public: this call looks it up for
                // the region and checks the national number (leading zeros included) against it.
                isShortCode = mShortInfo.isValidShortNumberForRegion(phoneNumber, mCountryIso);
            }
            mIsShortCode = isShortCode;

            mAreaCode = AppUtil.getPhoneNumberPrefix(phoneNumber);
            // Compares the parsed number's type with TOLL_FREE, and only an exact match sets the
            // flag.
            mIsTollFree = mNumberParser.getNumberType(phoneNumber).equals(PhoneNumberUtil.PhoneNumberType.TOLL_FREE); 
        }
        catch (NumberParseException e)
        {
            // Only parse throws this exception, so on failure mCountryIso and mAreaCode stay null
            // and both flags stay false.
            Logger.error(TAG, String.format("Error while parsing number %s", number));
        }

        // Unparsable input and short codes are hashed exactly as typed. Formatting a short code in
        // E.164 would prefix it with the country calling code, which would not match the code
        // people actually dial.
        if (phoneNumber == null || mIsShortCode)
        {
            mNumber = AppUtil.sha256Hex(number);
        }
        else
        {
            // Hashing the E.164 form makes equivalent inputs collapse to one digest. For example,
            // "(650) 253-0000" with default country "US" and "+16502530000" both format to
            // "+16502530000".
            mNumber = AppUtil.sha256Hex(mNumberParser.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164));
        }
    }

    /**********************************************************
     * Setter / Getters
     **********************************************************/

    public int getId()
    {
        return mId;
    }

    public void setId(int id)
    {
        mId = id;
    }

    public String getAreaCode()
    {
        return mAreaCode;
    }

    public void setAreaCode(String areaCode)
    {
        mAreaCode = areaCode;
    }

    public String getCountryIso()
    {
        return mCountryIso;
    }

    public void setCountryIso(String countryIso)
    {
        mCountryIso = countryIso;
    }

    public String getNumber()
    {
        return mNumber;
    }

    public void setNumber(String number)
    {
        mNumber = number;
    }

    public boolean isShortCode()
    {
        return mIsShortCode;
    }

    public void setIsShortCode(boolean isShortCode)
    {
        mIsShortCode = isShortCode;
    }

    public boolean isTollFree()
    {
        return mIsTollFree;
    }

    public void setIsTollFree(boolean isTollFree)
    {
        mIsTollFree = isTollFree;
    }

    /**********************************************************
     * Parcelable
     **********************************************************/

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The field order here is a contract with readFromParcel, so changing one side breaks
        // every instance read back.
        dest.writeInt(mId);
        dest.writeString(mCountryIso);
        dest.writeString(mAreaCode);
        dest.writeString(mNumber);
        dest.writeByte((byte) (mIsShortCode ? 1 : 0));
        dest.writeByte((byte) (mIsTollFree ? 1 : 0));
    }

    private void readFromParcel(Parcel in)
    {
        mId = in.readInt();
        mCountryIso = in.readString();
        mAreaCode = in.readString();
        mNumber = in.readString();
        // Only a byte equal to 1 reads back as true, which matches the 1/0 encoding used in
        // writeToParcel.
        mIsShortCode = (in.readByte() == 1);
        mIsTollFree = (in.readByte() == 1);
    }

    /**********************************************************
     * Basic Java libraries
     **********************************************************/

    private List<String> getFields()
    {
        // Builds one "name [value]" entry per field, and toString joins them with commas.
        List<String> result = new ArrayList<String>();
        result.add(Logger.format("mId [%d]", mId));
        result.add(Logger.format("mCountryIso [%s]", mCountryIso == null ? NULL : mCountryIso));
        result.add(Logger.format("mAreaCode [%s]", mAreaCode == null ? NULL : mAreaCode));
        result.add(Logger.format("mNumber [%s]", mNumber == null ? NULL : mNumber));
        result.add(Logger.format("mIsShortCode [%s]", String.valueOf(mIsShortCode)));
        result.add(Logger.format("mIsTollFree [%s]", String.valueOf(mIsTollFree)));
        return result;
    }

    @Override
    public String toString()
    {
        return StringUtils.join(getFields(), ",");
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        PhoneNumber that = (PhoneNumber) o;

        // Null-safe comparison: two null values count as equal, and null never equals a non-null
        // value.
        if (mCountryIso != null ? !mCountryIso.equals(that.mCountryIso) : that.mCountryIso != null)
        {
            return false;
        }
        if (mAreaCode != null ? !mAreaCode.equals(that.mAreaCode) : that.mAreaCode != null)
        {
            return false;
        }
        if (mNumber != null ? !mNumber.equals(that.mNumber) : that.mNumber != null)
        {
            return false;
        }
        if (mIsShortCode != that.mIsShortCode)
        {
            return false;
        }
        if (mIsTollFree != that.mIsTollFree)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // The booleans are left out, which still keeps the contract: objects that are equal under
        // equals also agree on these three fields, so their hashes match.
        int result = mCountryIso != null ? mCountryIso.hashCode() : 0;
        int prime = 31;
        result = prime * result + ((mAreaCode != null) ? mAreaCode.hashCode() : 0);
        result = prime * result + ((mNumber != null) ? mNumber.hashCode() : 0);
        return result;
    }
}
