/*
 * Receives result notifications that a bound service sends over Binder through the ICallback
 * interface and turns each one into a Handler message. The results are then handled on that
 * handler's thread rather than on the Binder thread that delivered them. A single shared instance
 * is reached through getInstance. Its handler starts as the AsyncHandler instance and can be
 * swapped with setHandler. Every callback does the same two steps: it obtains a Message whose what
 * is the code of one AsyncMessageEnum constant and whose obj is the callback argument, then sends
 * it.
 */
package com.velnovel.android.da.common.sdk.implementation;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.velnovel.android.da.common.sdk.ICallback;
import com.velnovel.android.da.common.sdk.entities.AutomationTaskEnum;
import com.velnovel.android.da.common.sdk.entities.AvailablePlan;
import com.velnovel.android.da.common.sdk.entities.ImportExportResponse;
import com.velnovel.android.da.common.sdk.entities.PlanMatcherResponse;
import com.velnovel.android.da.common.sdk.entities.SharedPlanResponse;
import com.velnovel.android.da.common.sdk.entities.TimestampResponse;
import com.velnovel.android.da.common.sdk.entities.TriggeredAlert;
import com.velnovel.android.da.common.sdk.entities.UsageResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferCheckInResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferCollectBonusResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferCollectMilestoneResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferRedeemResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferRegistrationResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferResponse;
import com.velnovel.android.da.common.sdk.enums.AsyncMessageEnum;

import java.util.List;

/**
 * Implementation of the IPC Callback Notification class, which is invoked from
 * the Service and dispatched to the handler.
 */
public class Callback extends ICallback.Stub {

    private static final String TAG = "CallbackImpl";
    /**
     * Holds the single instance. The volatile is what makes the double-checked locking in
     * getInstance sound, because without it another thread could see the reference before the
     * constructor's field writes, including mHandler, are visible.
     */
    private static volatile Callback sInstance;

    /**
     * Handler that every callback posts to, taken from AsyncHandler when the singleton is first
     * built. It is volatile so that a replacement made through setHandler on one thread is seen by
     * the Binder threads that run the callbacks. If it is set to null, the next callback fails
     * with a NullPointerException.
     */
    private volatile Handler mHandler = AsyncHandler.getInstance();

    private Callback() {
    }

    /**
     * Creates the shared instance lazily. The first check, made without the lock, keeps the common
     * path lock-free. The second check, inside the lock, stops two threads that both saw null from
     * each building an instance.
     */
    public static Callback getInstance() {
        if (sInstance == null) {
            synchronized (Callback.class) {
                if (sInstance == null) {
                    sInstance = new Callback();
                }
            }
        }
        return sInstance;
    }

    /**
     * Replaces the handler for all later callbacks and returns this, so the call can be chained
     * after getInstance. Messages already sent stay on the old handler's queue. A callback running
     * at the same moment may reach either handler.
     */
    public Callback setHandler(Handler handler) {
        mHandler = handler;
        return this;
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Forwards the connection result boxed as a Boolean in obj. For example, true arrives as a
     * message whose what is the CheckedDatabaseConnection code and whose obj is Boolean.TRUE, with
     * arg1 and arg2 left at 0. The finally block is empty, so any exception from obtainMessage or
     * sendMessage goes straight back to the caller.
     */
    @Override
    public void onCheckedDatabaseConnection(boolean connected) throws android.os.RemoteException {
        try {
            Message m = mHandler.obtainMessage(AsyncMessageEnum.CheckedDatabaseConnection.toMessageCode(), connected);
            mHandler.sendMessage(m);
        }
        finally {
        }
    }
    
    /**
     * Passes the list object itself as obj, so an empty list or null reaches the handler exactly
     * as it arrived.
     */
    @Override
    public void onFetchedAllTriggeredAlerts(List<TriggeredAlert> results) throws android.os.RemoteException {
        try {
            Message m = mHandler.obtainMessage(AsyncMessageEnum.FetchedAllTriggeredAlerts.toMessageCode(), results);
            mHandler.sendMessage(m);
        }
        finally {
        }
    }
    
    /**
     * Carries the same list type as onFetchedAllTriggeredAlerts, so its separate code is the only
     * way the handler can tell the plan-specific list from the full one.
     */
    @Override
    public void onFetchedAllTriggeredAlertsForPlan(List<TriggeredAlert> results) throws RemoteException {
        try {
            Message m = mHandler.obtainMessage(AsyncMessageEnum.FetchedAllTriggeredAlertsForPlan.toMessageCode(), results);
            mHandler.sendMessage(m);
        }
        finally {
        }
    }
    
    /**
     * This and the next three callbacks all carry a UsageResponse. Only the AsyncMessageEnum code
     * tells raw, regular, regional and total results apart.
     */
    @Override
    public void onFetchedRawUsage(UsageResponse response) throws RemoteException {
        try {
            Message m = mHandler.obtainMessage(AsyncMessageEnum.FetchedRawUsage.toMessageCode(), response);
            mHandler.sendMessage(m);
        }
        finally {
        }
    }
    
    @Override
    public void onFetchedUsage(UsageResponse response) throws RemoteException {
        try {
            Message m = mHandler.obtainMessage(AsyncMessageEnum.FetchedUsage.toMessageCode(), response);
            mHandler.sendMessage(m);
        }
        finally {
        }
    }

    @Override
    public void onFetchedUsageInRegion(UsageResponse response) throws RemoteException {
        try {
            Message m = mHandler.obtainMessage(AsyncMessageEnum.FetchedUsageInRegion.toMessageCode(), response);
            mHandler.sendMessage(m);
        }
        finally {
        }
    }

    @Override
    public void onFetchedTotalUsage(UsageResponse response) throws RemoteException {
        try {
            Message m = mHandler.obtainMessage(AsyncMessageEnum.FetchedTotalUsage.toMessageCode(), response);
            mHandler.sendMessage(m);
        }
        finally {
        }
    }
    
    @Override
    public void onFetchedEarliestUsageDate(TimestampResponse response) throws RemoteException {
        try {
            Message m = mHandler.obtainMessage(AsyncMessageEnum.FetchedEarliestUsageDate.toMessageCode(), response);
            mHandler.sendMessage(m);
        }
        finally {
        }
    }
    
    /**
     * Export and import both carry an ImportExportResponse, and the receiver learns which
     * operation finished only from the code.
     */
    @Override
    public void onExportedDatabase(ImportExportResponse response) throws RemoteException {
        try {
            Message m = mHandler.obtainMessage(AsyncMessageEnum.ExportedDatabase.toMessageCode(), response);
            mHandler.sendMessage(m);
        }
        finally {
        }
    }
    
    @Override
    public void onImportedDatabase(ImportExportResponse response) throws RemoteException {
        try {
            Message m = mHandler.obtainMessage(AsyncMessageEnum.ImportedDatabase.toMessageCode(), response);
            mHandler.sendMessage(m);
        }
        finally {
        }
    }
    
    @Override
    public void onSharedPlanResponse(SharedPlanResponse response) throws RemoteException {
        try {
            Message m = mHandler.obtainMessage(AsyncMessageEnum.SharedPlanResponse.toMessageCode(), response);
            mHandler.sendMessage(m);
        }
        finally {
        }
    }
    

    /**
     * The path string is forwarded as obj; no file is opened or checked here.
     */
    @Override
    public void onFetchedDatabaseExtract(String dbPath) {
        try {
            Message m = mHandler.obtainMessage(AsyncMessageEnum.FetchedDatabaseExtract.toMessageCode(), dbPath);
            mHandler.sendMessage(m);
        }
        finally {
        }
    }
    
    @Override
    public void onFetchedDebugPackage(String dbgPackage) throws RemoteException {
        try {
            Message m = mHandler.obtainMessage(AsyncMessageEnum.FetchedDebugPackage.toMessageCode(), dbgPackage);
            mHandler.sendMessage(m);
        }
        finally {
        }
    }

    
    @Override
    public void onPlanMatcherResponse(PlanMatcherResponse response) throws RemoteException {
        try {
            Message m = mHandler.obtainMessage(AsyncMessageEnum.PlanMatcherResponse.toMessageCode(), response);
            mHandler.sendMessage(m);
        }
        finally {
        }
    }
    
    /**
     * The code used here is RecommendedPlansResponse, not a name matching this method, so a
     * handler waiting for this result must switch on that code.
     */
    @Override
    public void onFetchedRecommendPlansInRange(List<AvailablePlan> plans) {
        try {
            Message m = mHandler.obtainMessage(AsyncMessageEnum.RecommendedPlansResponse.toMessageCode(), plans);
            mHandler.sendMessage(m);
        }
        finally {
        }
    }
    
    /**
     * Sends under DataGenerationComplete, with the AutomationTaskEnum value as obj telling which
     * task finished.
     */
    @Override
    public void onDebugGenerateDataComplete(AutomationTaskEnum type) {
        try {
            Message m = mHandler.obtainMessage(AsyncMessageEnum.DataGenerationComplete.toMessageCode(), type);
            mHandler.sendMessage(m);
        }
        finally {
        }
    }
    
    /**
     * This and each data-buffer callback below map one response type to the AsyncMessageEnum code
     * of the same name.
     */
    @Override
    public void onDataBufferResponse(DataBufferResponse response) {
        try {
            Message m = mHandler.obtainMessage(AsyncMessageEnum.DataBufferResponse.toMessageCode(), response);
            mHandler.sendMessage(m);
        }
        finally {
        }
    }

    @Override
    public void onDataBufferRegistrationResponse(DataBufferRegistrationResponse response) {
        try {
            Message m = mHandler.obtainMessage(AsyncMessageEnum.DataBufferRegistrationResponse.toMessageCode(), response);
            mHandler.sendMessage(m);
        }
        finally {
        }
    }
    
    @Override
    public void onDataBufferRedeemResponse(DataBufferRedeemResponse response) {
        try {
            Message m = mHandler.obtainMessage(AsyncMessageEnum.DataBufferRedeemResponse.toMessageCode(), response);
            mHandler.sendMessage(m);
        }
        finally {
        }
    }
    
    @Override
    public void onDataBufferCheckInResponse(DataBufferCheckInResponse response) {
        try {
            Message m = mHandler.obtainMessage(AsyncMessageEnum.DataBufferCheckInResponse.toMessageCode(), response);
            mHandler.sendMessage(m);
        }
        finally {
        }
    }
    
    @Override
    public void onDataBufferCollectMilestoneResponse(DataBufferCollectMilestoneResponse response){
        try {
            Message m = mHandler.obtainMessage(AsyncMessageEnum.DataBufferCollectMilestoneResponse.toMessageCode(), response);
            mHandler.sendMessage(m);
        }
        finally {
        }
    }

    /**
     * Because the stub's methods are abstract, any new ICallback method needs a matching override
     * here, which by this pattern sends its own AsyncMessageEnum code.
     */
    @Override
    public void onDataBufferCollectBonusResponse(
            DataBufferCollectBonusResponse response) {
        try {
            Message m = mHandler.obtainMessage(AsyncMessageEnum.DataBufferCollectBonusResponse.toMessageCode(), response);
            mHandler.sendMessage(m);
        }
        finally {
        }
    }
}
