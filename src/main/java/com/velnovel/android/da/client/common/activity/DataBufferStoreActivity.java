/*
 * Hosts the points store: DataBufferStoreFragment lists items through StoreItemCallbacks, and a
 * toolbar TextView shows the data_buffer_balance preference. Picking an item remembers it and
 * opens a DataBufferRedeemDialog. removeDialogListener then sends the redeem request for the
 * remembered item and dismisses the dialog it is given. onDataBufferRedeemResponse either opens
 * DataBufferActivity on success or toasts an error. After that it refreshes the balance, unless a
 * sync is running; in that case onDataBufferResponse refreshes it when SyncCompleted arrives.
 */
package com.velnovel.android.da.client.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.TextView;
import android.widget.Toast;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.application.DataAssistantApplication;
import com.velnovel.android.da.client.common.fragments.DataBufferStoreFragment;
import com.velnovel.android.da.client.common.data.Screen;
import com.velnovel.android.da.client.common.dialog.BaseDialogFragment;
import com.velnovel.android.da.client.common.dialog.DataBufferRedeemDialog;
import com.velnovel.android.da.client.common.interfaces.StoreItemCallbacks;
import com.velnovel.android.da.client.common.utils.PageTracker;
import com.velnovel.android.da.common.sdk.entities.CheckInReasonEnum;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferRedeemResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferRequestTypeEnum;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.StoreItem;
import com.velnovel.android.da.common.sdk.implementation.Callback;

import java.util.List;

public class DataBufferStoreActivity extends DrawerActivity implements StoreItemCallbacks
{
    private static boolean drawerEnabled = true;
    private static boolean toolbarEnabled = false;
    private static boolean backEnabled = true;

    /**
     * Set by selectStoreItem and read by removeDialogListener; it is not cleared after a redeem.
     */
    private StoreItem selectedStoreItem;
    private DataBufferStoreFragment storeFragment;

    /**
     * Looked up in onCreate, so refreshBalance and onConnectedToEngine depend on onCreate having
     * run.
     */
    private TextView balanceView;

    public DataBufferStoreActivity()
    {
        super(R.string.Title_DataBufferStore, drawerEnabled, toolbarEnabled, R.layout.phone_layout_empty_no_scroll, backEnabled);
        hasDrawer = false;
        alarmDialogAllowed = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        balanceView = (TextView)findViewById(R.id.data_buffer_balance);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        PageTracker.trackPageStart(this, Screen.DataBufferStore);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        PageTracker.trackPageEnd(this, Screen.DataBufferStore);
    }

    @Override
    protected final int getToolbarLayoutId()
    {
        return R.layout.toolbar_with_databuffer_balance;
    }

    @Override
    public final void onConnectedToEngine()
    {
        super.onConnectedToEngine();
        syncRegisterDataBufferListener();

        if (storeFragment == null)
        {
            storeFragment = new DataBufferStoreFragment();
            addFragment(storeFragment);

            // Show the current balance
            balanceView.setText(syncFetchPreference("data_buffer_balance", "0"));
        }
        else
        {
            refreshBalance();
        }
    }

    @Override
    protected final boolean supportsAlerts()
    {
        return false;
    }

    // --------------------------------------------------
    // DATA BUFFER REDEEM CALLBACK
    // --------------------------------------------------

    @Override
    public void onDataBufferRedeemResponse(DataBufferRedeemResponse response)
    {
        // Map response to string; -1 means no message
        int messageId = -1;
        if (response.getWasSuccessful())
        {
            // Order state 1 is success and shows no toast. States 2 to 5 each map to their own
            // message, any other state shows please-try-again, and a failed response shows the
            // generic error.
            switch (response.getOrderState())
            {
                case 1:
                    // On success, navigate back to the data buffer activity
                    Intent intent = new Intent(this, DataBufferActivity.class);
                    // CLEAR_TOP brings an existing DataBufferActivity to the front and closes the
                    // activities above it. finish() closes this one explicitly as well.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();

                    // Check-in to register the point redemption
                    syncSendCheckInWithReason(CheckInReasonEnum.DataBufferRedeemSuccess);
                    break;

                case 2:
                    messageId = R.string.DataBuffer_Store_Redeem_Insufficient_Points;
                    break;

                case 3:
                    messageId = R.string.DataBuffer_Store_Redeem_3rdParty_Error;
                    break;

                case 4:
                    messageId = R.string.DataBuffer_Store_Redeem_Item_Unavailable;
                    break;

                case 5:
                    messageId = R.string.DataBuffer_Store_Redeem_Max_Redeem_Limit;
                    break;

                default:
                    messageId = R.string.Notification_Error_PleaseTryAgain;
                    break;
            }
        }
        else
        {
            messageId = R.string.Notification_Error_SomethingWentWrongMessage;
        }

        // Show the appropriate message
        if (messageId != -1)
        {
            Toast.makeText(this, getString(messageId), Toast.LENGTH_LONG).show();
        }

        // While a sync is in progress show the loading state, otherwise refresh the balance
        if (syncIsDataBufferSyncInProgress())
        {
            if (storeFragment != null)
            {
                // storeFragment is null until the first engine connection, so the loading state is
                // skipped before then.
                storeFragment.setLoading(true, getString(R.string.DataBuffer_Store_Updating_Balance));
            }
        }
        else
        {
            refreshBalance();
        }
    }

    @Override
    public void onDataBufferResponse(DataBufferResponse response)
    {
        super.onDataBufferResponse(response);

        // On sync completed, refresh the balance and the items
        if (response.getRequestType() == DataBufferRequestTypeEnum.SyncCompleted)
        {
            refreshBalance();
        }
    }

    /**
     * Sets the balance text first, then refreshes the fragment's state once it exists.
     */
    private void refreshBalance()
    {
        balanceView.setText(syncFetchPreference("data_buffer_balance", "0"));

        if (storeFragment != null)
        {
            storeFragment.refreshState();
        }
    }

    // --------------------------------------------------
    // Store callbacks
    // --------------------------------------------------

    @Override
    public final void selectStoreItem(StoreItem item)
    {
        // Show the dialog for this storeItem
        selectedStoreItem = item;
        showDialogInstance(DataBufferRedeemDialog.newInstance(item));
    }

    @Override
    public final List<StoreItem> getStoreItems()
    {
        return syncFetchOrderedDataBufferStore();
    }

    @Override
    public final int getPointsBalance()
    {
        // Same preference as the balance text. Reads 0 when unset; a non-numeric value throws
        // NumberFormatException.
        return Integer.valueOf(syncFetchPreference("data_buffer_balance", "0"));
    }

    @Override
    public final boolean isWheelOfFortuneClicked()
    {
        // Reads the flag DataBufferInfoPageActivity writes as "true" when the wheel page opens.
        // Unset, the "false" default reads as false.
        return Boolean.valueOf(syncFetchPreference("data_buffer_gamble_item_clicked", "false"));
    }

    @Override
    public final void onWheelOfFortuneClicked()
    {
        // Check in when the fortune wheel is tapped
        if (isDataBufferEnabled())
        {
            // Sent only while the inherited isDataBufferEnabled returns true.
            syncSendCheckInWithReason(CheckInReasonEnum.DataBufferFortuneWheelTapped);
        }
    }

    @Override
    public final void removeDialogListener(BaseDialogFragment fragment)
    {
        // Show redeeming status
        storeFragment.setLoading(true, getString(R.string.DataBuffer_Store_Redeeming_Item));

        // Redeem the selected item
        StoreItem item = selectedStoreItem;
        // On success the loading state stays until onDataBufferRedeemResponse. On RemoteException
        // a toast is shown and refreshBalance runs instead; the dialog is dismissed either way.
        try
        {
            DataAssistantApplication.getAsyncService().redeemDataBufferStoreItem(item, Callback.getInstance());
        }
        catch (final RemoteException e)
        {
            Toast.makeText(this, getString(R.string.Notification_Error_SomethingWentWrongMessage), Toast.LENGTH_LONG).show();
            refreshBalance();
        }

        // Dismiss dialog
        fragment.dismiss();
    }
}
