/*
 * Summary screen for the data buffer: it shows balances, the gate state and the store through
 * DataBufferFragment, which reads them back through the GateStateCallbacks methods here. When the
 * engine connects it registers for data buffer responses, shows a pending redeem-success dialog
 * and may prompt the Xiaomi whitelist tutorial. It then adds or refreshes the fragment and sends
 * the onboarding check-in once. Engine responses and dialog closes refresh the fragment through
 * updateGateState. The redeem-success and bonus-points flags are read once through
 * takeRedeemSuccess and takeBonusPoints and cleared on pause, when the current gate state is also
 * stored as last seen.
 */
package com.velnovel.android.da.client.common.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.view.OnApplyWindowInsetsListener;
import android.widget.Toast;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.application.DataAssistantApplication;
import com.velnovel.android.da.client.common.dialog.BaseDialogFragment;
import com.velnovel.android.da.client.common.dialog.DialogType;
import com.velnovel.android.da.client.common.fragments.DataBufferFragment;
import com.velnovel.android.da.client.common.data.Screen;
import com.velnovel.android.da.client.common.interfaces.DialogEventListener;
import com.velnovel.android.da.client.common.interfaces.GateStateCallbacks;
import com.velnovel.android.da.client.common.utils.AppConfig;
import com.velnovel.android.da.client.common.utils.PageTracker;
import com.velnovel.android.da.client.common.utils.WhitelistPromptHelper;
import com.velnovel.android.da.common.sdk.entities.CheckInReasonEnum;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferCollectBonusResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.GateStateEnum;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.StoreItem;
import com.velnovel.android.da.common.sdk.implementation.Callback;

import java.util.List;

public class DataBufferActivity extends DrawerActivity implements DialogEventListener, GateStateCallbacks {

    /*------------------------------------------------------------------------------
     * Private Members
     *------------------------------------------------------------------------------*/
    private static boolean drawerEnabled4 = true;
    /**
     * These static flags are all true and are passed straight to the DrawerActivity constructor.
     */
    private static boolean toolbarEnabled = true;
    private static boolean backEnabled = true;

    private DataBufferFragment dataBufferFragment;
    private List< StoreItem > storeItems;
    /**
     * One-shot flags read and cleared by takeRedeemSuccess and takeBonusPoints.
     */
    private boolean showRedeemSuccess = false;
    private boolean hasBonusPoints = false;
    /**
     * Points from the last successful bonus collection; meaningful only while hasBonusPoints is
     * true.
     */
    private int bonusPoints = 0;
    /*------------------------------------------------------------------------------
     * System Hooks
     *------------------------------------------------------------------------------*/

    public DataBufferActivity() {

        super(0, drawerEnabled4, toolbarEnabled, R.layout.phone_layout_databuffer_summary, backEnabled);

        // Set after super so they override whatever the superclass constructor left in these
        // fields.
        this.hasDrawer = false;

        this.alarmDialogAllowed = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {

        super.onResume();
        PageTracker.trackPageStart(this, Screen.DataBufferSummary);
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Clearing these on pause drops a success or bonus the fragment has not taken yet, so it
        // is not shown on a later visit.
        showRedeemSuccess = false;
        hasBonusPoints = false;
        if (checkDatabaseConnectionIfReady()) {
            // Records the current gate state as "last seen", so the next visit can compare against
            // it through getLastSeenGateState().
            saveLastSeenGateState();
        }
        PageTracker.trackPageEnd(this, Screen.DataBufferSummary);
    }

    @Override
    public void onBackPressed() {
        // The transition is set before super finishes the screen, so it slides out to the bottom.
        overridePendingTransition(0, R.anim.slide_out_bottom);
        super.onBackPressed();
    }

    @Override
    protected final int getToolbarLayoutId() {
        // Returning 0 makes BaseActivity.setupToolbar skip inflating a toolbar for this screen.
        return 0;
    }

    @Override
    protected final void onConnectedToEngine() {

        super.onConnectedToEngine();
        syncRegisterDataBufferListener();
        // Shows a redeem-success dialog that is still pending from an earlier redeem.
        checkRedeemResult();
        // The whitelist prompts below are considered only while the gate state is Available.
        final boolean enabled = (syncFetchDataBufferGateState() == GateStateEnum.Available);
        if (enabled) {
            // no prompt time stored yet
            final long nextTime = prefs.getLong("next_whitelist_dialog_prompt_time", 0);
            boolean doShow = (nextTime == 0);
            if (doShow) {
                WhitelistPromptHelper.deferWhitelistPrompt(this);
            }

            final String manufacturerToCheck = Build.MANUFACTURER;
            final long appOpenCount = prefs.getInt("app.open.count", 1);
            final boolean alreadyPresentedTutorial = prefs.getBoolean("whitelist_tutorial_has_presented", false);
            final long now = System.currentTimeMillis();

            // nextTime was read before the defer above, so the first visit with no stored time
            // never shows the tutorial. Later visits need a Xiaomi manufacturer (any case), no
            // earlier tutorial, an app open count of at least 3 (defaulting to 1) and a current
            // time at or past the stored time.
            doShow = nextTime > 0 && manufacturerToCheck != null && manufacturerToCheck.toLowerCase().equals("xiaomi") && !alreadyPresentedTutorial && appOpenCount >= 3 && now >= nextTime;

            if (doShow) {
                // only on Xiaomi phones
                showDialogByType(DialogType.DataBufferWhiteListTutorialDialog);
            }
        }

        // The fragment is created and added once; later connections only refresh its gate state.
        if (dataBufferFragment == null) {
            dataBufferFragment = new DataBufferFragment();
            addFragment(dataBufferFragment);
        } else {
            dataBufferFragment.updateGateState();
        }

        // Runs when isSummarySeen() is false. It marks the summary seen and sends the
        // onboarding check-in.
        if (!AppConfig.isSummarySeen()) {
            AppConfig.markSummarySeen((Context) this);
            syncSendCheckInWithReason(CheckInReasonEnum.OnBoardingCompleted, true);
        }
    }

    /*------------------------------------------------------------------------------
     * Event Handlers
     *------------------------------------------------------------------------------*/
    @Override
    public void onDataBufferResponse(DataBufferResponse response) {

        switch (response.getRequestType()) {

            // SyncCompleted falls through into GateChanged, so a finished sync both checks for a
            // redeem result and refreshes the fragment; other request types are ignored.
            case SyncCompleted:
                checkRedeemResult();
            case GateChanged:
                if (dataBufferFragment != null) {
                    dataBufferFragment.updateGateState();
                }
                break;
        }
    }

    @Override
    public void onDataBufferCollectBonusResponse(DataBufferCollectBonusResponse response) {

        // -1 means no toast; any other value is the string resource to show.
        int error = -1;

        if (response.getWasSuccessful()) {
            switch (response.getCollectState()) {
                case 1:
                    // Only state 1 with a positive point count stores bonus points for
                    // takeBonusPoints; state 1 with 0 points shows nothing, and other states show
                    // the generic error.
                    if (response.getPoints() > 0) {
                        bonusPoints = response.getPoints();
                        hasBonusPoints = true;
                    }
                    break;

                default:
                    error = R.string.Notification_Error_SomethingWentWrongMessage;
                    break;

            }
        } else {
            error = R.string.Notification_Error_PleaseTryAgain;
        }

        if (error != -1) {
            Toast.makeText(this, getString(error), Toast.LENGTH_LONG).show();
        }

        // The fragment is refreshed after every collect response, successful or not.
        if (dataBufferFragment != null) {
            dataBufferFragment.updateGateState();
        }
    }

    @Override
    protected final boolean isToolbarEnabled() {
        return false;
    }

    @Override
    public final int getTotalBalance() {

        // Balances are stored as strings with default "0"; a stored value that isn't a decimal int
        // makes Integer.valueOf throw NumberFormatException.
        return Integer.valueOf(syncFetchPreference("data_buffer_total_balance", "0"));
    }

    @Override
    public final int getBalance() {

        return Integer.valueOf(syncFetchPreference("data_buffer_balance", "0"));
    }

    @Override
    public final int getBonusBalance() {

        return Integer.valueOf(syncFetchPreference("data_buffer_bonus_balance", "0"));
    }

    @Override
    public final boolean isSyncOrRedeemRunning() {

        return syncIsDataBufferSyncInProgress() || syncIsDataBufferRedeemRequestRunning();
    }

    @Override
    public final int getAffordableItemCount(int balance) {

        // The ordered store is fetched once per activity instance and reused for later counts.
        if (storeItems == null) {
            storeItems = syncFetchOrderedDataBufferStore();
        }

        int result = 0;
        // Counts the store items priced at or below balance. Example: prices 100, 250, 500 and
        // balance 300 give 2.
        for (StoreItem storeItem : storeItems) {
            if (storeItem.getPrice() <= balance) {
                result++;
            }
        }

        return result;
    }

    @Override
    public final GateStateEnum getGateState() {

        return syncFetchDataBufferGateState();
    }

    @Override
    public final GateStateEnum getLastSeenGateState() {

        // Defaults to Gated when nothing was saved; a stored name that matches no constant makes
        // valueOf throw IllegalArgumentException.
        return GateStateEnum.valueOf(syncFetchPreference("data_buffer_gate_last_seen", GateStateEnum.Gated.name()));
    }

    @Override
    public final void saveLastSeenGateState() {

        syncUpdatePreference("data_buffer_gate_last_seen", syncFetchDataBufferGateState().name());
    }

    /**
     * Returns true at most once per success flag: the flag is cleared as it is read.
     */
    @Override
    public final boolean takeRedeemSuccess() {

        boolean result = false;
        if (showRedeemSuccess) {
            showRedeemSuccess = false;
            result = true;
        }
        return result;
    }

    /**
     * Example: after a 50-point bonus the first call returns 50 and the next returns 0.
     */
    @Override
    public final int takeBonusPoints() {

        int result = 0;
        if (hasBonusPoints) {
            hasBonusPoints = false;
            result = bonusPoints;
        }

        return result;
    }

    @Override
    public final OnApplyWindowInsetsListener getToolbarInsetsListener() {

        return getWindowInsetsListener();
    }

    @Override
    public final void onDrawerIconClicked() {

        // Passes true, as if the drawer were enabled, whatever this screen's drawer settings are.
        onNavigationIconClick(true);
    }

    @Override
    public final void removeDialogListener(final BaseDialogFragment dialog) {
        super.removeDialogListener(dialog);
        switch (dialog.getDialogType()) {
            case DataBufferWhiteListTutorialDialog:

                // The tutorial dialog's action opens the whitelist tutorial screen after the
                // superclass handling.
                startActivity(new Intent(this, WhiteListTutorialActivity.class));
                break;

        }
    }

    @Override
    public final void notifyDialogDismissed(BaseDialogFragment dialog) {
        super.notifyDialogDismissed(dialog);

        switch (dialog.getDialogType()) {

            case DataBufferWhiteListTutorialDialog:

                break;
        }
    }

    @Override
    public final void onDialogClosed(final BaseDialogFragment dialogFragment) {
        super.onDialogClosed(dialogFragment);

        // A closed redeem-success dialog sets the one-shot flag the fragment reads through
        // takeRedeemSuccess; a closed tutorial dialog defers the next whitelist prompt.
        if (dialogFragment.getDialogType() == DialogType.DataBufferSuccessfulRedeemDialog && dataBufferFragment != null) {
            showRedeemSuccess = true;
        } else if (dialogFragment.getDialogType() == DialogType.DataBufferWhiteListTutorialDialog) {
            WhitelistPromptHelper.deferWhitelistPrompt(this);
        }

        // Refreshes the fragment after any dialog closes, including ones not handled above.
        dataBufferFragment.updateGateState();
    }

    /*------------------------------------------------------------------------------
     * Dialog Display
     *------------------------------------------------------------------------------*/

    private void checkRedeemResult() {

        // The key is used exactly as spelled here; Boolean.valueOf gives true only for "true",
        // ignoring case.
        Boolean result = Boolean.valueOf(syncFetchPreference("data_buffer_redeem_was_succesful", "false"));

        if (result) {
            showDialogByType(DialogType.DataBufferSuccessfulRedeemDialog);
            // Resetting the flag after showing the dialog keeps one successful redeem from showing
            // it again on later connections or syncs.
            syncUpdatePreference("data_buffer_redeem_was_succesful", "false");
        }
    }

    @Override
    public final void collectBonus() {

        // On a RemoteException no response will come, so the error is shown and the bonus spinner
        // is ended here.
        try {
            DataAssistantApplication.getAsyncService().collectDataBufferBonus(Callback.getInstance());
        } catch (RemoteException e) {
            Toast.makeText(this, getString(R.string.Notification_Error_PleaseTryAgain), Toast.LENGTH_LONG).show();
            if (dataBufferFragment != null) {
                dataBufferFragment.updateGateState();
            }
        }
    }
}
