/*
 * Coordinates the data-buffer requests: it keeps one in-flight flag per request kind, hands each
 * request to the engine wrapped in a ResponseCallback, and forwards results to the single client
 * ICallback. Every screened reply goes through handleServerResponse, where Forbidden un-verifies
 * the phone number and recomputes the gate state, while other codes let the callback continue. The
 * gate state is derived from stored verification, API level and usage-access checks. Its
 * transitions either reset stored balances or start a fresh balance, store and milestone sync.
 * Callback classes in this package read and clear its public flags and call its helpers, so these
 * fields are state shared with them.
 */
package com.velnovel.android.da.service.alert;

import com.velnovel.android.da.common.sdk.ICallback;
import com.velnovel.android.da.common.sdk.entities.ServerResponseCodeEnum;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferRegistrationResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferRequestTypeEnum;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.GateStateEnum;
import com.velnovel.android.da.common.util.AppOpsUtil;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.service.engine.control.EngineDelegate;
import com.velnovel.android.da.service.engine.b.store.StoreFacade;
import com.velnovel.android.da.service.engine.states.MonitorType;
import com.velnovel.android.da.service.engine.monitor.networkContext.NetworkContextMonitor;
import com.velnovel.android.da.service.engine.databuffer.ResponseCallback;

import java.util.Locale;

public final class DataBufferController
{
    private static final String TAG = "DataBufferController";

    public EngineDelegate engine;
    private NetworkContextMonitor networkContextMonitor;

    private StoreFacade preferences;

    /**
     * The engine must be assigned before updateGateState runs, since the gate check reads
     * preferences and the context through it. gateState is still null here, so this first
     * computation sends no GateChanged and starts no requests.
     */
    public DataBufferController(EngineDelegate engine)
    {
        this.engine = engine;
        networkContextMonitor = (NetworkContextMonitor) this.engine.getEngine().getListenerRegistry(MonitorType.NetworkContextMonitor);
        updateGateState();
    }

    /**
     * Fetched lazily from the engine on first use and then reused.
     */
    public final StoreFacade getPreferences()
    {
        if (preferences == null)
        {
            preferences = engine.getStoreFacade();
        }
        return preferences;
    }

    /**
     * Every notification path checks this for null and skips delivery when it is unset. Request
     * callbacks are built with the value it holds at the moment the request is made.
     */
    public ICallback callback;
    /**
     * Each flag marks a request of that kind as in flight, and that request's response callback
     * clears it before screening the reply.
     */
    public boolean registrationPending = false;
    public boolean redeemPending = false;
    public boolean checkInPending = false;
    public boolean collectMilestonePending = false;
    public boolean collectBonusPending = false;
    boolean balancePending = false;
    boolean storePending = false;
    boolean milestonesPending = false;


    public GateStateEnum gateState;

    /**
     * Covers only the balance, store, milestone and collect-bonus flags, which make up a sync
     * round. Registration, redeem, check-in and collect-milestone requests do not hold
     * SyncCompleted back.
     */
    public final boolean hasPendingRequests()
    {
        return balancePending || storePending || milestonesPending || collectBonusPending;
    }

    /**
     * Record the check in count and the next check in time in the preferences
     *
     * @param checkInCount     - the check in count
     * @param nextCheckInDelay - the seconds until the next check in
     */
    public void updateCheckInStatus(int checkInCount, long nextCheckInDelay)
    {
        StoreFacade settings = getPreferences();
        settings.getContextByKey("checkin_count", Integer.toString(checkInCount));
        // Stores an absolute time in milliseconds. For example, a delay of 3600 seconds at current
        // time T gives T + 3600000.
        settings.getContextByKey("next_data_buffer_checkin_time", Long.toString(System.currentTimeMillis() + (1000L * nextCheckInDelay)));
    }

    public void setPhoneNumberVerified(boolean isVerified)
    {
        StoreFacade settings = getPreferences();
        settings.getContextByKey("data_buffer_phone_number_verified", Boolean.toString(isVerified));
        // Recomputing here lets a verification change move the gate at once, which may reset
        // stored values or start a sync.
        updateGateState();
    }

    public void requestBalance()
    {
        // A second call while a balance request is in flight is dropped, not queued.
        if (balancePending)
        {
            return;
        }

        final DataBufferResponse requestResponse = new DataBufferRegistrationResponse(DataBufferRequestTypeEnum.BalanceRequest);
        balancePending = true;
        ResponseCallback callBack = new ResponseCallback(requestResponse, callback)
        {
            @Override
            public void onResponseCode(ServerResponseCodeEnum code)
            {
                super.onResponseCode(code);

                balancePending = false;

                if (handleServerResponse(requestResponse))
                {
                    // Unlike the store and milestone requests, only Ok stamps the success time
                    // here.
                    if (code == ServerResponseCodeEnum.Ok)
                    {
                        getPreferences().getContextByKey("last_data_buffer_balance_success_time", String.valueOf(System.currentTimeMillis()));
                    }

                    // The listener is told even when the code is not Ok, so it sees failures too.
                    // The sync round closes only once no other sync request is still pending.
                    notifyDataBufferListener2(requestResponse);

                    if (!hasPendingRequests())
                    {
                        sendSimpleResponse(DataBufferRequestTypeEnum.SyncCompleted);
                    }
                }
            }
        };
        engine.cancel(callBack);
    }

    public void requestStore()
    {
        if (storePending)
        {
            return;
        }

        final DataBufferResponse requestResponse = new DataBufferResponse(DataBufferRequestTypeEnum.StoreRequest);
        storePending = true;
        ResponseCallback callBack = new ResponseCallback(requestResponse, callback)
        {
            @Override
            public void onResponseCode(ServerResponseCodeEnum code)
            {
                super.onResponseCode(code);

                storePending = false;

                if (handleServerResponse(requestResponse))
                {
                    // NotModified counts as success for the listener, and both Ok and NotModified
                    // stamp the success time.
                    if (code == ServerResponseCodeEnum.NotModified)
                    {
                        requestResponse.setWasSuccessful(true);
                    }

                    if ((code == ServerResponseCodeEnum.Ok) || (code == ServerResponseCodeEnum.NotModified))
                    {
                        getPreferences().getContextByKey("last_data_buffer_store_success_time", String.valueOf(System.currentTimeMillis()));
                    }

                    notifyDataBufferListener2(requestResponse);

                    if (!hasPendingRequests())
                    {
                        sendSimpleResponse(DataBufferRequestTypeEnum.SyncCompleted);
                    }
                }
            }
        };
        engine.initialize(callBack);
    }

    public void requestCheckInMilestones()
    {
        if (milestonesPending)
        {
            return;
        }

        final DataBufferResponse requestResponse = new DataBufferResponse(DataBufferRequestTypeEnum.CheckInMilestoneRequest);
        milestonesPending = true;
        ResponseCallback callBack = new ResponseCallback(requestResponse, callback)
        {
            @Override
            public void onResponseCode(ServerResponseCodeEnum code)
            {
                super.onResponseCode(code);

                milestonesPending = false;

                if (handleServerResponse(requestResponse))
                {
                    // Here the success flag is set for Ok as well as NotModified, so the listener
                    // sees success for both.
                    if ((code == ServerResponseCodeEnum.Ok) || (code == ServerResponseCodeEnum.NotModified))
                    {
                        requestResponse.setWasSuccessful(true);
                        getPreferences().getContextByKey("last_data_buffer_milestones_success_time", String.valueOf(System.currentTimeMillis()));
                    }

                    notifyDataBufferListener2(requestResponse);

                    if (!hasPendingRequests())
                    {
                        sendSimpleResponse(DataBufferRequestTypeEnum.SyncCompleted);
                    }
                }
            }
        };
        engine.load(callBack);
    }

    /**
     * Unlike the other requests, this one has no in-flight flag, skips handleServerResponse and
     * never notifies the listener. Its only effect is the timestamp stored on Ok.
     */
    public void requestMetadataCheck()
    {
        final DataBufferResponse requestResponse = new DataBufferResponse();
        ResponseCallback callBack = new ResponseCallback(requestResponse, callback)
        {
            @Override
            public void onResponseCode(ServerResponseCodeEnum code)
            {
                super.onResponseCode(code);

                if (code == ServerResponseCodeEnum.Ok)
                {
                    getPreferences().getContextByKey("last_data_buffer_metadata_check_time", String.valueOf(System.currentTimeMillis()));
                }
            }
        };
        engine.reset(callBack);
    }

    /**
     * Reads the code stored on the response object rather than taking it as an argument. On
     * Forbidden it first un-verifies the phone number, which recomputes the gate and may send
     * GateChanged. It then sends PhoneNumberDisconnected and returns false so the caller skips its
     * own handling. Every other code returns true.
     */
    public boolean handleServerResponse(DataBufferResponse res)
    {
        boolean handled = true;

        switch (res.getServerResponseCode())
        {
            case Forbidden:
                setPhoneNumberVerified(false);
                sendSimpleResponse(DataBufferRequestTypeEnum.PhoneNumberDisconnected);
                handled = false;
                break;
            default:
                // no op
                break;
        }

        return handled;
    }

    /**
     * Unsupported wins when usage access is both blocked and has no settings screen. Available
     * needs a verified phone number, API level 21 or higher and unblocked usage access. Anything
     * else is Gated; for example, a verified number on API 23 with usage access blocked but
     * settings present gives Gated.
     */
    public GateStateEnum updateGateState()
    {
        boolean phoneVerified = getPreferences().getBooleanValue("data_buffer_phone_number_verified", false);
        boolean isApiLevel21 = getPreferences().isApiLevelAtLeast(21);
        boolean isUsageAccessBlocked = AppOpsUtil.isUsageAccessBlocked(this.engine.getEngine().getContext());
        boolean isUsageAccessSettingsMissing = AppOpsUtil.isUsageAccessSettingsMissing(this.engine.getEngine().getContext().getPackageManager());

        GateStateEnum newState;

        if (isUsageAccessBlocked && isUsageAccessSettingsMissing)
        {
            newState = GateStateEnum.Unsupported;
        }
        else if (phoneVerified && isApiLevel21 && !isUsageAccessBlocked)
        {
            newState = GateStateEnum.Available;
        }
        else
        {
            newState = GateStateEnum.Gated;
        }

        // Side effects run only on a real change from a known state. The first call from the
        // constructor, and repeated calls with the same result, only store the state.
        if(gateState != null && newState != gateState){
            switch(gateState){
                case Available: {
                    if(newState == GateStateEnum.Gated){
                        // Leaving Available for Gated calls clearContexts and refresh, then passes
                        // zero for the balances, check-in values and last-modified times.
                        getPreferences().clearContexts();
                        getPreferences().refresh();

                        // Reset the stored data buffer values
                        getPreferences().getContextByKey("data_buffer_balance", "0");
                        getPreferences().getContextByKey("data_buffer_bonus_balance", "0");
                        getPreferences().getContextByKey("data_buffer_max_balance", "0");
                        getPreferences().getContextByKey("data_buffer_total_balance", "0");
                        getPreferences().getContextByKey("checkin_count", "0");
                        getPreferences().getContextByKey("next_data_buffer_checkin_time", "0");
                        getPreferences().getContextByKey("store_request_last_modified_time", "0");
                        getPreferences().getContextByKey("checkin_milestone_request_last_modified_time", "0");
                    }
                }
                break;
                case Gated:{
                    // Entering Available from Gated starts a full sync round, and the last of
                    // these three requests to finish sends SyncCompleted. Changes to or from
                    // Unsupported take neither branch.
                    if(newState == GateStateEnum.Available){
                        requestBalance();
                        requestStore();
                        requestCheckInMilestones();
                    }
                }
                break;
                default:
                    break;

            }
            // GateChanged is sent for every change after the first computation, including changes
            // involving Unsupported, and only after the side effects above.
            sendSimpleResponse(DataBufferRequestTypeEnum.GateChanged);
        }

        gateState = newState;
        return gateState;
    }

    /**
     * Does nothing without a listener. A RemoteException from the remote listener is logged and
     * not rethrown, so one failed delivery never stops the caller.
     */
    void notifyDataBufferListener2(final DataBufferResponse resp)
    {
        if (callback != null)
        {
            try
            {
                //Send a notification back to the client!
                String.format(Locale.US, "notifyDataBufferListener(%s)", resp.toString());
                callback.onDataBufferResponse(resp);
            } catch (android.os.RemoteException re)
            {
                Logger.error(TAG, Logger.format("Error responding to DataBufferListener [%s]", new Object[]{re.getMessage()}));
            }
        }
    }

    /**
     * Builds a response that carries only the request type and is always marked successful, for
     * events such as SyncCompleted, GateChanged and PhoneNumberDisconnected.
     */
    void sendSimpleResponse(DataBufferRequestTypeEnum requestType)
    {
        DataBufferResponse response = new DataBufferResponse(requestType);
        response.setWasSuccessful(true);
        notifyDataBufferListener2(response);
    }

    /**
     * Same delivery rules as notifyDataBufferListener2, but through the listener's
     * registration-specific method.
     */
    public void notifyRegistration(DataBufferRegistrationResponse response)
    {
        if (callback != null)
        {
            try
            {
                String.format(Locale.US, "notifyListenerOnRegistration(%s)", response.toString());
                callback.onDataBufferRegistrationResponse(response);
            } catch (android.os.RemoteException re)
            {
                Logger.error(TAG, Logger.format("Error responding to DataBufferListener [%s]", new Object[]{re.getMessage()}));
            }
        }
    }
}
