/*
 * Declares the controller that the async handler looks up under the BaseController name. While not
 * paused, the handler passes onCheckedDatabaseConnection a boolean parsed from the message object,
 * and passes onAutomationHelper the AutomationTaskEnum from the message, logging any
 * RemoteException. Most other methods share exact signatures with the public or private service
 * interfaces.
 */
package com.velnovel.android.da.common.sdk.interfaces;

import android.os.RemoteException;

import com.velnovel.android.da.common.sdk.entities.AutomationTaskEnum;
import com.velnovel.android.da.common.sdk.entities.CheckInReasonEnum;

import java.util.List;

/**
 * Base interface for service controllers
 */
public interface IBasePhoenixServiceController {

    // Service Control
    public void checkIsConnectedToEngine();

    /**
     * The async handler catches and logs a RemoteException from this method, but it catches no
     * unchecked exceptions here.
     */
    public void onAutomationHelper(AutomationTaskEnum taskEnum)
            throws RemoteException;

    // Database Data Control
    public boolean syncCheckDatabaseConnection();

    public void asyncCheckDatabaseConnection();

    public void onCheckedDatabaseConnection(boolean aConnectionValid);

    // General Preference Loading
    public String syncFetchPreference(String aKey, String aDefault);

    public boolean syncUpdatePreference(String aKey, String aValue);

    // Ensure that check-ins are being processed
    public void syncSendCheckInWithReason(CheckInReasonEnum aReason);

    public void syncSendCheckInWithReason(CheckInReasonEnum aReason,
            boolean aForceCheckIn);

    // Request cancellation
    public boolean syncCancelRequest(String aJobName);

    public boolean syncCancelRequests(List<String> aJobNameList);

    public boolean syncGetReportingEnabled();

    public void syncSetReportingEnabled(boolean aEnabled);

    // App Open Count
    public int syncFetchAppOpenCountsForUid(long aUid, long aStartDate,
            long aEndDate);

}
