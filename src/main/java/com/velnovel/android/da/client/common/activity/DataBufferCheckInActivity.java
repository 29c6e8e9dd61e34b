/*
 * Hosts the check-in screen and answers DataBufferCheckInFragment's CheckInMilestoneCallbacks
 * queries by reading milestones and preferences synchronously. The fragment is added on the first
 * engine connection. checkIn and collectMilestone go out as async service calls with
 * Callback.getInstance(). Their results come back through the onDataBuffer...Response overrides,
 * which toast an outcome and refresh the fragment. Collecting is a handshake over two fields:
 * collectMilestone stores pendingMilestone, a collect state of 1 sets milestoneCollected, and
 * takeCollectedMilestone then hands the item out once.
 */
package com.velnovel.android.da.client.common.activity;

import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.view.OnApplyWindowInsetsListener;
import android.widget.Toast;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.application.DataAssistantApplication;
import com.velnovel.android.da.client.common.fragments.DataBufferCheckInFragment;
import com.velnovel.android.da.client.common.data.Screen;
import com.velnovel.android.da.client.common.interfaces.CheckInMilestoneCallbacks;
import com.velnovel.android.da.client.common.utils.PageTracker;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.CheckInMilestoneItem;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferCheckInResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferCollectMilestoneResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferRequestTypeEnum;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferResponse;
import com.velnovel.android.da.common.sdk.implementation.Callback;

import java.util.List;

public class DataBufferCheckInActivity extends DrawerActivity implements CheckInMilestoneCallbacks
{
    private static boolean drawerEnabled = true;
    private static boolean toolbarEnabled = false;
    private static boolean backEnabled = true;

    /**
     * Milestone whose collect request is in flight or waiting to be taken. Set by
     * collectMilestone; cleared on any failed collect outcome or when taken.
     */
    private CheckInMilestoneItem pendingMilestone;
    /**
     * Set only by a collect state of 1. It is cleared by onPause or takeCollectedMilestone.
     */
    private boolean milestoneCollected;
    /**
     * Null until the first engine connection. Later connections refresh this same fragment instead
     * of adding another.
     */
    private DataBufferCheckInFragment checkInFragment;

    public DataBufferCheckInActivity()
    {
        super(0, drawerEnabled, toolbarEnabled, R.layout.phone_layout_databuffer_summary, backEnabled);
        hasDrawer = false;
        alarmDialogAllowed = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        PageTracker.trackPageStart(this, Screen.DataBufferCheckIn);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // A collect success not yet handed out by takeCollectedMilestone is dropped when the screen
        // pauses. pendingMilestone itself is kept.
        milestoneCollected = false;
        PageTracker.trackPageEnd(this, Screen.DataBufferCheckIn);
    }

    @Override
    protected final int getToolbarLayoutId()
    {
        return 0;
    }

    @Override
    public final void onConnectedToEngine()
    {
        super.onConnectedToEngine();
        // Called on every connection, not only the first.
        syncRegisterDataBufferListener();

        if(checkInFragment == null)
        {
            checkInFragment = new DataBufferCheckInFragment();
            addFragment(checkInFragment);
        }
        else
        {
            refreshFragment();
        }
    }

    @Override
    protected final boolean supportsAlerts()
    {
        return false;
    }

    // --------------------------------------------------
    // DATA BUFFER CALLBACKS
    // --------------------------------------------------

    @Override
    public void onDataBufferResponse(DataBufferResponse response)
    {
        super.onDataBufferResponse(response);

        // On sync completed, refresh the milestones
        if (response.getRequestType() == DataBufferRequestTypeEnum.SyncCompleted)
        {
            refreshFragment();
        }
    }

    @Override
    public void onDataBufferCheckInResponse(DataBufferCheckInResponse response)
    {
        super.onDataBufferCheckInResponse(response);

        // Map response to string
        int messageId;

        // Check-in state 1 is the only success value. Any other state on a successful response
        // shows the unknown-error text; a failed response shows the generic error.
        if (response.getWasSuccessful())
        {
            switch (response.getCheckInState())
            {
                case 1:
                    messageId = R.string.DataBuffer_CheckIn_Success;
                    break;

                default:
                    messageId = R.string.DataBuffer_CheckIn_Error_Unknown;
                    break;
            }
        }
        else
        {
            messageId = R.string.Notification_Error_SomethingWentWrongMessage;
        }

        Toast.makeText(this, getString(messageId), Toast.LENGTH_LONG).show();

        // Runs for every outcome, so the fragment is redrawn whether or not the check-in worked.
        refreshFragment();
    }

    @Override
    public void onDataBufferCheckInMilestoneResponse(DataBufferCollectMilestoneResponse response)
    {
        super.onDataBufferCheckInMilestoneResponse(response);

        // Map response to string; -1 means no message
        int messageId = -1;

        // State 1 marks the pending milestone collected and shows no toast. Every other outcome
        // clears pendingMilestone, so takeCollectedMilestone returns null.
        if (response.getWasSuccessful())
        {
            switch (response.getCollectState())
            {
                case 1:
                    milestoneCollected = true;
                    break;

                default:
                    pendingMilestone = null;
                    messageId = R.string.DataBuffer_CheckInCollect_Error_Unknown;
                    break;
            }
        }
        else
        {
            pendingMilestone = null;
            messageId = R.string.Notification_Error_SomethingWentWrongMessage;
        }

        if (messageId != -1)
        {
            Toast.makeText(this, getString(messageId), Toast.LENGTH_LONG).show();
        }

        // Also runs for state 1, where no toast is shown.
        refreshFragment();
    }

    /**
     * Does nothing until onConnectedToEngine has created the fragment, so a response that arrives
     * earlier only shows its toast.
     */
    private void refreshFragment()
    {
        if (checkInFragment != null)
        {
            checkInFragment.refreshView();
        }
    }

    // --------------------------------------------------
    // Milestone callbacks
    // --------------------------------------------------

    @Override
    public final List<CheckInMilestoneItem> getMilestones()
    {
        return syncFetchOrderedDataBufferCheckInMilestones();
    }

    @Override
    public final int getBalance()
    {
        // The balance is the data_buffer_balance preference parsed as an int. An unset preference
        // gives "0", which is 0.
        return Integer.valueOf(syncFetchPreference("data_buffer_balance", "0"));
    }

    @Override
    public final int getCheckInCount()
    {
        // Parsed the same way as getBalance: an unset preference gives 0, and a non-numeric value
        // throws NumberFormatException.
        return Integer.valueOf(syncFetchPreference("checkin_count", "0"));
    }

    @Override
    public final boolean isCheckedIn()
    {
        // True for any non-zero value, positive or negative; only exactly 0 reads as not checked
        // in.
        return syncFetchTimeUntilCheckIn() != 0;
    }

    @Override
    public final void onDrawerIconClicked()
    {
        // Close the screen
        onBackPressed();
    }

    @Override
    public final void collectMilestone(CheckInMilestoneItem milestone)
    {
        // Set before the call so it is already in place when the response arrives. On
        // RemoteException it is cleared, as on the failure paths of
        // onDataBufferCheckInMilestoneResponse.
        pendingMilestone = milestone;

        try
        {
            DataAssistantApplication.getAsyncService().collectDataBufferCheckInMilestone(milestone, Callback.getInstance());
        }
        catch (final RemoteException e)
        {
            pendingMilestone = null;
            Toast.makeText(this, getString(R.string.Notification_Error_SomethingWentWrongMessage), Toast.LENGTH_LONG).show();
            refreshFragment();
        }
    }

    @Override
    public final boolean isCheckInRunning()
    {
        return syncIsDataBufferCheckInRequestRunning();
    }

    @Override
    public final boolean isCollecting()
    {
        // True while either a collect request or a data buffer sync is running.
        return syncIsDataBufferCollectMilestoneRequestRunning() || syncIsDataBufferSyncInProgress();
    }

    @Override
    public final CheckInMilestoneItem takeCollectedMilestone()
    {
        // Stays null unless a state-1 collect response arrived and onPause has not cleared
        // milestoneCollected since. Either field alone is not enough, and then both are left
        // unchanged.
        CheckInMilestoneItem milestone = null;

        // Hand out a copy of the collected milestone once, then clear it
        if (milestoneCollected && pendingMilestone != null)
        {
            milestone = new CheckInMilestoneItem(pendingMilestone.getCheckInMilestoneId(), pendingMilestone.getCheckIns(),
                    pendingMilestone.getPointsMin(), pendingMilestone.getPointsMax(), pendingMilestone.getType(), pendingMilestone.getCollected());
            pendingMilestone = null;
            milestoneCollected = false;
        }

        return milestone;
    }

    @Override
    public final OnApplyWindowInsetsListener getToolbarInsetsListener()
    {
        return getWindowInsetsListener();
    }

    @Override
    public final void checkIn()
    {
        try
        {
            // The result arrives in onDataBufferCheckInResponse. Only a RemoteException from the
            // call itself is handled here.
            DataAssistantApplication.getAsyncService().doDataBufferCheckIn(Callback.getInstance());
        }
        catch (final RemoteException e)
        {
            Toast.makeText(this, getString(R.string.Notification_Error_SomethingWentWrongMessage), Toast.LENGTH_LONG).show();
            refreshFragment();
        }
    }
}
