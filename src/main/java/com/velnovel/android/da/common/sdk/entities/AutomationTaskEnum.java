/*
 * Lists automation tasks identified by numeric task ids, and each task can carry an int and a
 * string debug argument. fromTaskId turns an id into a constant and falls back to Unknown, while
 * the Parcelable code sends the ordinal plus both debug arguments. Enum constants are single
 * shared instances, so setting a debug argument, directly or through createFromParcel, changes it
 * for every holder of that constant in the process.
 */
package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

public enum AutomationTaskEnum implements Parcelable
{
    Unknown(0),
    IncrementHour(1),
    DecrementHour(2),
    BuildConfiguration(3),
    AppsFlyer(4),
    Leanplum(5),
    Network(6),
    SetPlanStartHour(7),
    ClickPlanOfType(8),
    GenerateDebugData(9),
    CreateInstallationEvent(10),
    PhoenixReport(11),
    TosNotificationInterval(12);

    private static final String TAG = AutomationTaskEnum.class.getSimpleName();

    /**
     * These ids match each constant's constructor argument, and for every constant the id also
     * equals its ordinal. fromTaskId uses the ids, while the parcel code uses ordinals.
     */
    private static final int UNKNOWN = 0;
    private static final int INCREMENT = 1;
    private static final int DECREMENT = 2;
    private static final int BUILD_CONFIGURATION = 3;
    private static final int APPS_FLYER = 4;
    private static final int LEANPLUM = 5;
    private static final int NETWORK = 6;
    private static final int SET_PLAN_START_HOUR = 7;
    private static final int CLICK_PLAN_OF_TYPE = 8;
    private static final int GENERATE_DEBUG_DATA = 9;
    private static final int CREATE_INSTALLATION_EVENT = 10;
    private static final int PHOENIX_REPORT = 11;
    private static final int TOS_NOTIFICATION_INTERVAL = 12;

    private int mTypeTaskId;

    /**
     * Starts at -1, and the string argument starts at null, until a setter or createFromParcel
     * assigns them.
     */
    private int mDebugIntArgument;

    private String mDebugStringArgument;

    AutomationTaskEnum(int typeTaskId)
    {
        mTypeTaskId = typeTaskId;
        mDebugIntArgument = -1;
        mDebugStringArgument = null;
    }

    public final void setDebugIntArgument(int argument)
    {
        mDebugIntArgument = argument;
    }

    public final int getDebugIntArgument()
    {
        return mDebugIntArgument;
    }

    public final void setDebugStringArgument(String argument)
    {
        mDebugStringArgument = argument;
    }

    public final String getDebugStringArgument()
    {
        return mDebugStringArgument;
    }

    public final int getTaskId()
    {
        return mTypeTaskId;
    }

    public final static AutomationTaskEnum fromTaskId(int taskId)
    {
        AutomationTaskEnum result;

        switch (taskId)
        {
            case INCREMENT:
                result = IncrementHour;
                break;
            case DECREMENT:
                result = DecrementHour;
                break;
            case BUILD_CONFIGURATION:
                result = BuildConfiguration;
                break;
            case APPS_FLYER:
                result = AppsFlyer;
                break;
            case LEANPLUM:
                result = Leanplum;
                break;
            case NETWORK:
                result = Network;
                break;
            case SET_PLAN_START_HOUR:
                result = SetPlanStartHour;
                break;
            case CLICK_PLAN_OF_TYPE:
                result = ClickPlanOfType;
                break;
            case GENERATE_DEBUG_DATA:
                result = GenerateDebugData;
                break;
            case CREATE_INSTALLATION_EVENT:
                result = CreateInstallationEvent;
                break;
            case PHOENIX_REPORT:
                result = PhoenixReport;
                break;
            case TOS_NOTIFICATION_INTERVAL:
                result = TosNotificationInterval;
                break;
            // Id 0 and every id outside 1..12, for example 13 or -1, yield Unknown rather than
            // null.
            case UNKNOWN:
            default:
                result = Unknown;
                break;
        }

        return result;
    }

    public static final Parcelable.Creator<AutomationTaskEnum> CREATOR = new Parcelable.Creator<AutomationTaskEnum>()
    {
        @Override
        public AutomationTaskEnum createFromParcel(Parcel in)
        {
            // Reads fields in the order writeToParcel wrote them: the ordinal, then the int
            // argument, then the string argument. The arguments are stored on the shared constant,
            // so they replace whatever arguments that task held before.
            AutomationTaskEnum task = AutomationTaskEnum.values()[in.readInt()];
            task.setDebugIntArgument(in.readInt());
            task.setDebugStringArgument(in.readString());
            return task;
        }

        @Override
        public AutomationTaskEnum[] newArray(int size)
        {
            return new AutomationTaskEnum[size];
        }
    };

    @Override
    public final int describeContents()
    {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags)
    {
        // Writing the ordinal rather than the task id means that reordering the constants changes
        // how existing parcels decode.
        out.writeInt(ordinal());
        out.writeInt(mDebugIntArgument);
        out.writeString(mDebugStringArgument);
    }
}
