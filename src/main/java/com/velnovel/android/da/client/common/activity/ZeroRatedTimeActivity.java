/*
 * Lets the user manage zero-rated time slots for one plan, edited in a ZeroRatedTimeFragment that
 * calls back through saveSlot, deleteSlot and getSlots. loadContent fetches the plan's slots from
 * the engine. refreshDrawer wires the fragment's list, adapter and buttons the first time only.
 * Each successful save or delete refetches the slot list. If any save succeeded and slots remain,
 * onStop sends a check-in.
 */
package com.velnovel.android.da.client.common.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.MenuItem;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.adapter.ZeroRatedTimeAdapter;
import com.velnovel.android.da.client.common.data.Screen;
import com.velnovel.android.da.client.common.fragments.AddSlotClickListener;
import com.velnovel.android.da.client.common.fragments.EditModeClickListener;
import com.velnovel.android.da.client.common.fragments.ZeroRatedTimeFragment;
import com.velnovel.android.da.client.common.interfaces.ZeroRatedSlotsCallbacks;
import com.velnovel.android.da.client.common.utils.PageTracker;
import com.velnovel.android.da.common.sdk.entities.CheckInReasonEnum;
import com.velnovel.android.da.common.sdk.entities.PlanConfig;
import com.velnovel.android.da.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.da.common.sdk.entities.ZeroRatedTimeSlot;

import java.util.ArrayList;
import java.util.List;

public class ZeroRatedTimeActivity extends DrawerActivity implements ZeroRatedSlotsCallbacks {

    private ZeroRatedTimeFragment timeSlotController;
    /**
     * The engine's slots for the plan; null until loadContent runs while connected, and replaced
     * after each successful save or delete.
     */
    private List<ZeroRatedTimeSlot> timeSlots;

    private PlanConfig planConfig;
    /**
     * Set only by a successful saveSlot and never cleared; deletes alone leave it unchanged.
     */
    private boolean slotsChanged;

    public ZeroRatedTimeActivity() {
        super(R.string.SetZeroRatedTimeSlots, true, false, R.layout.phone_layout_standard, true);
    }

    @Override
    public void onBackPressed() {
        // With controls collapsed, Back only expands them and stays on the screen; otherwise it
        // leaves with a slide-out animation. Both branches reset the adapter.
        if(timeSlotController.controlsCollapsed) {
            timeSlotController.setControlsCollapsed(false);
            resetAdapter();
        }
        else {
            super.onBackPressed();
            resetAdapter();
            overridePendingTransition(R.anim.none, R.anim.slide_out_bottom);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Example: adding one slot then deleting it leaves size 0, so no check-in is sent. Because
        // the flag is never cleared, each later stop with slots sends another one.
        if (slotsChanged && timeSlots != null && timeSlots.size() > 0) {
            syncSendCheckInWithReason(CheckInReasonEnum.ZeroRateTimeSlotSet);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up button resets the adapter before the base class handles it, like Back.
            case android.R.id.home:
                resetAdapter();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void resetAdapter() {
        // Does nothing until onCreate has assigned the controller.
        if (timeSlotController != null) {
            timeSlotController.adapter.reset();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        timeSlotController = new ZeroRatedTimeFragment();
        addFragment(timeSlotController);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PageTracker.trackPageStart(this, Screen.AdditionalOptionSetZeroRatedTime);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageTracker.trackPageEnd(this, Screen.AdditionalOptionSetZeroRatedTime);
    }

    @Override
    protected final boolean hasFilter() {
        return false;
    }

    @Override
    protected final void loadContent() {
        if (isConnectedToEngine()) {
            timeSlots = syncFetchZeroRatedTimeSlotsForPlanConfig(getRecommendedFilter());
        }

        setLoading(false);
        showContent();
    }

    @Override
    protected final void refreshDrawer() {
        final ZeroRatedTimeFragment fragment = timeSlotController;
        // the list is only set up once
        if (fragment.slots == null) {
            fragment.slots = new ArrayList<>();
            fragment.loadSlots();
            fragment.adapter = new ZeroRatedTimeAdapter(fragment.context, fragment.slots, fragment);
            fragment.timeSlotsList.setItemAnimator(fragment.new SlotItemAnimator());
            fragment.timeSlotsList.setLayoutManager(new LinearLayoutManager(fragment.context));
            fragment.timeSlotsList.setAdapter(fragment.adapter);
            final AddSlotClickListener sharedClickListener = new AddSlotClickListener(fragment);
            fragment.addButton.setOnClickListener(sharedClickListener);
            fragment.addFirstButton.setOnClickListener(sharedClickListener);
            final EditModeClickListener doneClickListener = new EditModeClickListener(fragment);
            fragment.deleteButton.setOnClickListener(doneClickListener);
            // The list is shown only when loadSlots produced at least one slot.
            fragment.setListVisible(fragment.slots.size() > 0);
        }
    }

    @Override
    public final boolean saveSlot(ZeroRatedTimeSlot slot) {
        // Every slot is tied to the cached plan before being saved.
        slot.setPlanConfig(getRecommendedFilter());

        boolean slotSaved = false;
        // An id of 0 marks a new slot. Example: if create returns 15, the slot takes id 15 and
        // counts as saved. If it returns 0 or less, nothing is saved and the id stays 0, so a
        // retry creates again.
        if (slot.getId() == 0) {
            // new slot: create it and take over the id it was given
            int newId = syncCreateZeroRatedTimeSlot(slot);
            if (newId > 0) {
                slot.setId(newId);
                slotSaved = true;
            }
        } else {
            // existing slot: update it
            slotSaved = syncCreateOrUpdateZeroRatedTimeSlot(slot, true);
        }

        if (slotSaved) {
            timeSlots = syncFetchZeroRatedTimeSlotsForPlanConfig(getRecommendedFilter());
            slotsChanged = true;
        }
        return slotSaved;
    }

    @Override
    public final boolean deleteSlot(ZeroRatedTimeSlot slot) {
        // Deletion goes through the same create-or-update call with false; only a success
        // refetches the list.
        final boolean slotDeleted = syncCreateOrUpdateZeroRatedTimeSlot(slot, false);
        if(slotDeleted) {
            timeSlots = syncFetchZeroRatedTimeSlotsForPlanConfig(getRecommendedFilter());
        }
        return slotDeleted;
    }

    @Override
    public final List<ZeroRatedTimeSlot> getSlots() {
        return timeSlots;
    }

    /**
     * Same lazy lookup as in ZeroRateAppActivity: the first plan of the ARG_PLAN_MODE_TYPE extra's
     * type, fetched once and cached. The extra must be present and the fetch must return at least
     * one plan.
     */
    private PlanConfig getRecommendedFilter() {
        if (planConfig == null) {
            planConfig = (PlanConfig) syncFetchPlanByType((PlanModeTypeEnum) getIntent().getExtras()
                    .getParcelable("ARG_PLAN_MODE_TYPE")).get(0);
        }
        return planConfig;
    }
}
