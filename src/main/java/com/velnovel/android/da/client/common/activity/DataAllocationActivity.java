/*
 * Screen for editing how a shared data plan is split between devices; the DataAllocationFragment
 * holds the edits, and this activity handles the save/reset menu, saving and leaving. The fragment
 * is added only after the engine connection is ready. Save sends an asynchronous group update with
 * the plan config and the fragment's devices, shows a spinner and sets isSaving.
 * handleSharedPlanSuccess or handleSharedPlanFailure then clears the flag and closes the screen or
 * offers a retry dialog. Back and up go through a discard-changes dialog when there are unsaved
 * edits, and the plan config is cached and kept in instance state across recreation.
 */
package com.velnovel.android.da.client.common.activity;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.dialog.BaseDialogFragment;
import com.velnovel.android.da.client.common.dialog.DialogType;
import com.velnovel.android.da.client.common.fragments.DataAllocationFragment;
import com.velnovel.android.da.client.common.data.Screen;
import com.velnovel.android.da.client.common.interfaces.SharedPlanCallbacks;
import com.velnovel.android.da.client.common.utils.PageTracker;
import com.velnovel.android.da.common.util.AppUtil;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.da.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.da.common.sdk.entities.SharedPlanQuotaTypeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanRequestTypeEnum;
import com.velnovel.android.da.common.sdk.entities.SharedPlanResponse;

import java.util.List;

public class DataAllocationActivity extends UsageViewBaseActivity implements SharedPlanCallbacks {

    /*----------------------------------------------------------------------------
     * Private Members
     *--------------------------------------------------------------------------*/
    private DataAllocationFragment dataAllocationFragment;
    /**
     * Kept from onCreateOptionsMenu so updateMenuItems can change items later; null until the menu
     * is first created.
     */
    private Menu menu;
    /**
     * Set when a save request is sent and cleared by the success or failure handler, so repeated
     * taps send only one request.
     */
    private boolean isSaving;
    /**
     * Lazily fetched by getSharedPlanConfig and stored in saved instance state under configKey.
     */
    private SharedPlanPlanConfig sharedPlanConfig;

    private final String configKey = "shared_plan_config";

    /*----------------------------------------------------------------------------
     * System Hooks
     *--------------------------------------------------------------------------*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_allocation_activity);

        // This screen uses the toolbar from its own layout instead of BaseActivity.setupToolbar.
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().show();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_cancel);
        // Tints the cancel icon with the theme's action_bar_text_color so it matches the toolbar
        // text in either theme.
        upArrow.setColorFilter(getThemeAttributeValue(R.attr.action_bar_text_color), PorterDuff.Mode.SRC_IN);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        // Below Lollipop the listener is null, which installs no inset handling.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, getWindowInsetsListener());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        // The btn_save check keeps items from being inflated twice when the menu is rebuilt, for
        // example after BaseActivity.onResume invalidates it.
        if (menu.findItem(R.id.btn_save) == null) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.data_allocation_menu, menu);
            updateMenuItems();
        }
        return true;
    }

    @Override
    public void onBackPressed() {

        // The real back navigation elsewhere in this class uses super.onBackPressed, which skips
        // this override and so does not loop back into the confirmation check.
        exitWithConfirmation();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                exitWithConfirmation();
                break;

            case R.id.btn_save:
                saveDataAllocation();
                break;

            case R.id.btn_reset:

                // The fragment is null until onConnectedToEngine adds it, so reset does nothing
                // before then.
                if (dataAllocationFragment != null) {
                    dataAllocationFragment.clearAllocations();
                }
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedState) {

        super.onSaveInstanceState(savedState);
        // The config may still be null here; restore then puts back null.
        savedState.putParcelable(configKey, sharedPlanConfig);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {

        super.onRestoreInstanceState(savedState);
        // Only overwrites the field when the key was saved, so a fresh bundle leaves the lazily
        // loaded value alone.
        if (savedState.containsKey(configKey)) {
            sharedPlanConfig = savedState.getParcelable(configKey);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        PageTracker.trackPageStart(this, Screen.AdditionalOptionDataAllocation);
    }

    @Override
    protected void onPause() {

        super.onPause();
        PageTracker.trackPageEnd(this, Screen.AdditionalOptionDataAllocation);
    }

    /*----------------------------------------------------------------------------
     * Save Data Allocation
     *--------------------------------------------------------------------------*/

    private void saveDataAllocation() {

        // Without network, the null response makes handleSharedPlanFailure show the no-internet
        // dialog.
        if (AppUtil.isNetworkAvailable(this.getBaseContext())) {

            if (!isSaving && dataAllocationFragment != null) {

                isSaving = true;

                // A total allocation of 0 clears every device allocation before the request is
                // sent.
                if (dataAllocationFragment.allocatedTotal == 0) {
                    dataAllocationFragment.clearAllocations();
                }

                showDialogByType(DialogType.LoadingSpinner);

                if (dataAllocationFragment != null) {

                    // The relative-quota flag is true only when the plan group's quota type is
                    // Relative; the fragment's current device list is sent as the new allocation.
                    asyncSendGroupUpdateRequest(getGuid(), null, getSharedPlanConfig(), getSharedPlanConfig()
                                                    .getSharedPlanGroup().getQuotaType().equals(SharedPlanQuotaTypeEnum.Relative), dataAllocationFragment.devices,
                                                true);
                }
            }
        } else {
            handleSharedPlanFailure(null);
        }
    }

    /*----------------------------------------------------------------------------
     * SharedPlanCallBacks
     *--------------------------------------------------------------------------*/

    @Override
    protected final void handleSharedPlanSuccess(final SharedPlanResponse response) {

        // Only a group update response ends a save; other request types go to the superclass
        // handler.
        if (response.getRequestType() == SharedPlanRequestTypeEnum.SendGroupUpdateRequest) {

            dismissDialogsByType(DialogType.LoadingSpinner);

            // Without a save in progress there is no toast and the screen stays open; the spinner
            // is still dismissed.
            if (isSaving) {
                isSaving = false;
                Toast.makeText(this, R.string.ZeroRatedTime_Dialog_Save_Toast, Toast.LENGTH_SHORT).show();
                // The superclass back bypasses exitWithConfirmation, so a saved screen closes
                // without the discard prompt.
                super.onBackPressed();
                overridePendingTransition(R.anim.none, R.anim.slide_out_bottom);
            }

        } else {

            super.handleSharedPlanSuccess(response);
        }
    }

    @Override
    protected final void handleSharedPlanFailure(final SharedPlanResponse response) {

        boolean handled = false;
        // A null response, as sent when saveDataAllocation finds no network, and any other request
        // type both end in the no-internet dialog.
        if (response != null) {

            if (response.getRequestType() == SharedPlanRequestTypeEnum.SendGroupUpdateRequest) {

                handled = true;

                dismissDialogsByType(DialogType.LoadingSpinner);

                // Clearing the flag first lets the retry from the DataAllocationDialog start a new
                // save.
                isSaving = false;
                showDialogByType(DialogType.DataAllocationDialog);

            }
        }

        if (!handled) {
            showDialogByType(DialogType.NoInternetDialog);
        }
    }

    @Override
    public final void removeDialogListener(BaseDialogFragment dialog) {

        switch (dialog.getDialogType()) {

            case DataAllocationDialog:

                // The failure dialog's action retries the whole save, including the network check.
                saveDataAllocation();
                break;

            case DataAllocationChangeNoSaveDialog:

                // Leaving here drops the unsaved edits, with the same slide-out animation as a
                // normal exit.
                super.onBackPressed();
                overridePendingTransition(R.anim.none, R.anim.slide_out_bottom);
                break;
        }
    }

    @Override
    public final void notifyDialogDismissed(BaseDialogFragment dialog) {

        switch (dialog.getDialogType()) {

            case DataAllocationDialog:

                // Dismissing the failure dialog closes the screen without saving.
                super.onBackPressed();
                overridePendingTransition(R.anim.none, R.anim.slide_out_bottom);
                break;

            case DataAllocationChangeNoSaveDialog:

                // Dismissing the discard prompt keeps the user on the screen with their edits.
                dialog.dismiss();
                break;
        }
    }

    private void exitWithConfirmation() {

        // Example: no fragment yet, or no changes, closes at once; pending edits show the discard
        // prompt instead.
        if (dataAllocationFragment != null && dataAllocationFragment.hasChanges()) {
            showDialogByType(DialogType.DataAllocationChangeNoSaveDialog);
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.none, R.anim.slide_out_bottom);
        }
    }

    @Override
    protected final void loadContent() {
        // No usage is shown here: nothing to load before the base class sets its time scale.
        setLoading(false);
    }

    @Override
    protected final void onConnectedToEngine() {

        // checkDatabaseConnectionIfReady decides if the fragment can be added yet; when false
        // nothing is added on this call.
        super.onConnectedToEngine();

        if (checkDatabaseConnectionIfReady()) {

            if (dataAllocationFragment == null) {
                // The first add targets fragment_container, while the re-add below uses
                // BaseActivity.addFragment, which targets R.id.content_frame.
                dataAllocationFragment = new DataAllocationFragment();
                getSupportFragmentManager().beginTransaction().
                        add(R.id.fragment_container, dataAllocationFragment, null).commit();
            } else {
                if (!dataAllocationFragment.isAdded()) {
                    addFragment(dataAllocationFragment);
                }
            }
        }
    }

    /*----------------------------------------------------------------------------
     * SharedPlanCallBacks
     *--------------------------------------------------------------------------*/

    @Override
    public final SharedPlanPlanConfig getSharedPlanConfig() {

        if (sharedPlanConfig == null) {

            // Requires the launching intent to carry a PlanModeTypeEnum parcelable under
            // ARG_PLAN_MODE_TYPE; the fetched config is cached so later calls and save requests
            // reuse it.
            sharedPlanConfig = syncFetchSharedPlanConfigForPlanModeType((PlanModeTypeEnum) getIntent().getExtras().getParcelable("ARG_PLAN_MODE_TYPE"));
        }

        return sharedPlanConfig;
    }

    @Override
    public final List< SharedPlanDevice > getSharedDevices() {

        // Not cached: each call fetches the device list again.
        return syncFetchAllSharedPlanDevices();
    }

    @Override
    public final Context getContext() {

        return getBaseContext();
    }

    @Override
    public final void updateMenuItems() {

        // Does nothing until both the menu exists and the fragment is added, since it reads both.
        if (menu != null && dataAllocationFragment != null && dataAllocationFragment.isAdded()) {

            final MenuItem resetItem = menu.findItem(R.id.btn_reset);
            final MenuItem saveMenu = menu.findItem(R.id.btn_save);

            // A single device hides reset, and nothing here shows it again; the enable checks
            // below then apply only to a visible reset item.
            if (dataAllocationFragment.devices.size() == 1) {
                resetItem.setVisible(false);
            }

            saveMenu.setEnabled(dataAllocationFragment.hasChanges());

            // Example: everything allocated disables a visible reset item; otherwise a visible
            // reset item is enabled.
            if (dataAllocationFragment.allAllocated && resetItem.isVisible()) {
                resetItem.setEnabled(false);
            } else if (resetItem.isVisible()) {
                resetItem.setEnabled(true);
            }
        }
    }
}
