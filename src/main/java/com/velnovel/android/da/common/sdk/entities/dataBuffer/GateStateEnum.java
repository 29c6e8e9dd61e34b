package com.velnovel.android.da.common.sdk.entities.dataBuffer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Whether the data buffer can be used: Unsupported when usage access can't be granted on the
 * device, Gated until the phone number is verified, Available after. Parcels by ordinal; the
 * client keeps the name ("data_buffer_gate_last_seen").
 */
public enum GateStateEnum implements Parcelable {
    Unsupported,
    Gated,
    Available;

    public static final Parcelable.Creator<GateStateEnum> CREATOR = new Parcelable.Creator<GateStateEnum>() {
        public GateStateEnum createFromParcel(Parcel in) {
            return GateStateEnum.values()[in.readInt()];
        }

        public GateStateEnum[] newArray(int size) {
            return new GateStateEnum[size];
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
