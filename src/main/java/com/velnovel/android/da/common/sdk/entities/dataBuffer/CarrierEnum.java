package com.velnovel.android.da.common.sdk.entities.dataBuffer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carrier of the phone number registered to the data buffer. The ordinal is stored in the
 * "data_buffer_carrier" setting and parcelled, so the order of the constants must not change.
 */
public enum CarrierEnum implements Parcelable {
    ChinaMobile,
    ChinaUnicom,
    ChinaTelecom;

    public static final Parcelable.Creator<CarrierEnum> CREATOR = new Parcelable.Creator<CarrierEnum>() {
        public CarrierEnum createFromParcel(Parcel in) {
            return CarrierEnum.values()[in.readInt()];
        }

        public CarrierEnum[] newArray(int size) {
            return new CarrierEnum[size];
        }
    };

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeInt(ordinal());
    }
}
