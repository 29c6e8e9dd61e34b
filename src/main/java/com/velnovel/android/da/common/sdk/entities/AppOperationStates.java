/*
 * Keeps a granted or not-granted state for each AppOpEnum constant in an array indexed by ordinal,
 * and carries those states through a Parcel. States are set either from Mode values or from raw
 * AppOpsManager mode ints, and getOpState reads them back. writeToParcel and readFromParcel move
 * five ints in a fixed op order that the two methods must keep in step.
 */
package com.velnovel.android.da.common.sdk.entities;

import android.app.AppOpsManager;
import android.os.Parcel;
import android.os.Parcelable;

public class AppOperationStates implements Parcelable
{
    private static final String TAG = AppOperationStates.class.getSimpleName();

    public static final Parcelable.Creator<AppOperationStates> CREATOR = new Parcelable.Creator<AppOperationStates>()
    {
        public AppOperationStates createFromParcel(Parcel in)
        {
            return new AppOperationStates(in);
        }

        public AppOperationStates[] newArray(int size)
        {
            return new AppOperationStates[size];
        }
    };

    /**
     * Each code equals its ordinal (0, 1, 2), which lets writeToParcel send ordinal() and
     * readFromParcel decode it with fromCode.
     */
    public enum Mode
    {
        Granted(0),
        NotGranted(1),
        Unknown(2);

        private final int mCode;

        private Mode(int mode)
        {
            mCode = mode;
        }

        public final int getCode()
        {
            return mCode;
        }

        public final static Mode fromCode(int code)
        {
            Mode mode = Unknown;

            switch (code)
            {
                case 0:
                    mode = Granted;
                    break;
                case 1:
                    mode = NotGranted;
                    break;
                default:
                    break;
            }

            return mode;
        }
    }

    /**
     * Slots start null, and only setOpState and readFromParcel fill them.
     */
    private Mode[] mOpStates;

    public AppOperationStates()
    {
        mOpStates = new Mode[AppOpEnum.values().length];
    }

    public AppOperationStates(Parcel in)
    {
        mOpStates = new Mode[AppOpEnum.values().length];

        readFromParcel(in);
    }

    public Mode getOpState(AppOpEnum op)
    {
        // An op that was never set reads as Granted, not Unknown. Unknown only appears when
        // readFromParcel decoded a code other than 0 or 1.
        return mOpStates[op.ordinal()] == null ? Mode.Granted : mOpStates[op.ordinal()];
    }

    public void setOpState(AppOpEnum op, Mode mode) throws IllegalArgumentException
    {
        switch (mode)
        {
            case Granted:
            case NotGranted:
                mOpStates[op.ordinal()] = mode;
                break;
            // Unknown is rejected here, so callers cannot store it directly.
            default:
                throw new IllegalArgumentException();
        }
    }

    public void setOpState(AppOpEnum op, int mode) throws IllegalArgumentException
    {
        switch (mode)
        {
            case AppOpsManager.MODE_ALLOWED:
                setOpState(op, Mode.Granted);
                break;
            // Every AppOpsManager mode other than MODE_ALLOWED, such as MODE_IGNORED or
            // MODE_ERRORED, is stored as NotGranted.
            default:
                setOpState(op, Mode.NotGranted);
                break;
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Only these five ops are written. UsageAccessPermission and FineLocation are left out, so
        // after a round trip their slots stay null and read as Granted.
        out.writeInt(getOpState(AppOpEnum.GetUsageStats).ordinal());
        out.writeInt(getOpState(AppOpEnum.ReadPhoneState).ordinal());
        out.writeInt(getOpState(AppOpEnum.CoarseLocation).ordinal());
        out.writeInt(getOpState(AppOpEnum.ReadCallLog).ordinal());
        out.writeInt(getOpState(AppOpEnum.ReadSms).ordinal());
    }

    private void readFromParcel(Parcel in)
    {
        // The order must match writeToParcel exactly, because the parcel holds bare ints with no
        // keys.
        mOpStates[AppOpEnum.GetUsageStats.ordinal()] = Mode.fromCode(in.readInt());
        mOpStates[AppOpEnum.ReadPhoneState.ordinal()] = Mode.fromCode(in.readInt());
        mOpStates[AppOpEnum.CoarseLocation.ordinal()] = Mode.fromCode(in.readInt());
        mOpStates[AppOpEnum.ReadCallLog.ordinal()] = Mode.fromCode(in.readInt());
        mOpStates[AppOpEnum.ReadSms.ordinal()] = Mode.fromCode(in.readInt());
    }
}
