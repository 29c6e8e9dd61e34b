/*
 * Manages a list of zero-rated time slots: a RecyclerView of slot items, an empty-state view, add
 * and delete controls, and start-time and duration picker dialogs. The activity supplies and
 * persists slots through ZeroRatedSlotsCallbacks, and the separate click listeners act on public
 * and package fields here. slots and adapter are not created here and must be assigned before
 * loadSlots, setEditMode or setPickedTime run. A picker opened for a slot records it in
 * pendingSlot and returns its answer through setPickedTime, while shared fade animations and the
 * controlsAnimating flag tie the collapsing controls to enabling and disabling the add and delete
 * buttons.
 */
package com.velnovel.android.da.client.common.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.adapter.ZeroRatedTimeAdapter;
import com.velnovel.android.da.client.common.data.ZeroRatedTimeSlotItem;
import com.velnovel.android.da.client.common.dialog.ZeroRatedTimePickerDialog;
import com.velnovel.android.da.client.common.interfaces.IndexedToggleCallbacks;
import com.velnovel.android.da.client.common.interfaces.ZeroRatedSlotEditorCallbacks;
import com.velnovel.android.da.client.common.interfaces.ZeroRatedSlotsCallbacks;
import com.velnovel.android.da.client.common.utils.ExpandAnimation;
import com.velnovel.android.da.client.common.utils.ViewHeightAnimation;
import com.velnovel.android.da.client.common.utils.ZeroRatedTimeFormatter;
import com.velnovel.android.da.client.common.view.IcomoonIcon;
import com.velnovel.android.da.common.sdk.entities.ZeroRatedTimeSlot;

import java.util.List;

public final class ZeroRatedTimeFragment extends BaseFragment implements ZeroRatedSlotEditorCallbacks, IndexedToggleCallbacks {
    /**
     * Starts as true, so setListVisible(true) does nothing until the list has first been hidden.
     */
    private boolean slotsShown = true;
    public RecyclerView timeSlotsList;
    public ZeroRatedTimeAdapter adapter;
    public LinearLayout deleteContainer;
    public LinearLayout addContainer;
    public View addFirstButton;

    public List<ZeroRatedTimeSlotItem> slots;
    private ZeroRatedSlotsCallbacks delegate;
    public TextView deleteButton;
    private IcomoonIcon trashIcon;
    private IcomoonIcon addIcon;
    /**
     * Package-visible so AddSlotClickListener can fade the controls with it. The collapse in
     * setControlsCollapsed also uses it on the divider.
     */
    AlphaAnimation fadeOutAnimation;
    /**
     * Holds the last value passed to setControlsCollapsed.
     */
    public boolean controlsCollapsed = false;
    /**
     * Faded by AddSlotClickListener and resized by setControlsCollapsed.
     */
    RelativeLayout controlsContainer;
    public TextView addButton;
    private View rootView;
    private View divider;

    private ViewGroup noSlotsContainer;
    /**
     * Slot edited by the open picker dialog. showStartTimePicker and showDurationPicker set it, and
     * setPickedTime clears it after one use.
     */
    private ZeroRatedTimeSlot pendingSlot;
    public Context context;
    private LayoutInflater inflater;
    private ZeroRatedTimeFormatter timeFormatHelper;

    private AlphaAnimation fadeInAnimation;
    /**
     * Set true when a collapse starts and false when an expand starts. It decides which of the two
     * branches in setControlsCollapsed may run.
     */
    private boolean controlsAnimating = false;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement ZeroRatedSlotsCallbacks.
        delegate = (ZeroRatedSlotsCallbacks) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        context = this.getActivity();
        this.inflater = inflater;
        final LayoutInflater localInflater = inflater;
        rootView = localInflater.inflate(R.layout.zero_rate_time, container, false);

        addFirstButton = rootView.findViewById(R.id.button_add_first);
        addButton = (TextView) rootView.findViewById(R.id.button_add);
        deleteButton = (TextView) rootView.findViewById(R.id.button_delete);
        timeSlotsList = (RecyclerView) rootView.findViewById(R.id.time_slots_container);
        noSlotsContainer = (ViewGroup) rootView.findViewById(R.id.no_time_slots_container);
        trashIcon = (IcomoonIcon) rootView.findViewById(R.id.ic_trash);
        addIcon = (IcomoonIcon) rootView.findViewById(R.id.ic_add);
        controlsContainer = (RelativeLayout) rootView.findViewById(R.id.controls_container);
        divider = rootView.findViewById(R.id.divider);
        addContainer = (LinearLayout) rootView.findViewById(R.id.add_container);
        deleteContainer = (LinearLayout) rootView.findViewById(R.id.delete_container);

        // Built here because it needs the activity context. The pickers read its hoursLabel.
        timeFormatHelper = new ZeroRatedTimeFormatter(context);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The animations are built once the views exist, because their listeners touch the icons
        // and buttons found in onCreateView.
        fadeOutAnimation = new AlphaAnimation(1f,0f);
        // setFillAfter keeps the faded alpha after the 200 ms run instead of letting the view snap
        // back.
        fadeOutAnimation.setFillAfter(true);
        fadeOutAnimation.setDuration(200);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The buttons are disabled as soon as the fade-out begins, so they cannot be
                // tapped while disappearing.
                addIcon.setEnabled(false);
                addButton.setEnabled(false);
                trashIcon.setEnabled(false);
                deleteButton.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        fadeInAnimation = new AlphaAnimation(0f,1f);
        fadeInAnimation.setFillAfter(true);
        fadeInAnimation.setDuration(200);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The buttons come back only when the fade-in finishes. Within this class,
                // fadeInAnimation runs on the divider when the controls expand.
                addIcon.setEnabled(true);
                addButton.setEnabled(true);
                trashIcon.setEnabled(true);
                deleteButton.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Acts only when the requested state differs from slotsShown. Hiding shows the empty-state
     * view, hides the delete controls and leaves edit mode, so an emptied list does not reopen in
     * delete mode.
     */
    public void setListVisible(boolean show) {
        if (show != slotsShown) {
            if (show) {
                timeSlotsList.setVisibility(View.VISIBLE);
                noSlotsContainer.setVisibility(View.GONE);
                deleteContainer.setVisibility(View.VISIBLE);
            } else {
                timeSlotsList.setVisibility(View.GONE);
                noSlotsContainer.setVisibility(View.VISIBLE);
                deleteContainer.setVisibility(View.GONE);
                
                setEditMode(false);
            }
        }
        
        slotsShown = show;
    }

    /**
     * true relabels the delete button as Done and hides the add controls; false restores both. The
     * adapter is told in either case.
     */
    void setEditMode(boolean state) {
        if (state) {
            deleteButton.setText(getString(R.string.ZeroRatedTime_Done));
            addContainer.setVisibility(View.GONE);
        } else {
            deleteButton.setText(getString(R.string.ZeroRatedTime_Delete));
            addContainer.setVisibility(View.VISIBLE);
        }
        adapter.setEditMode(state);
    }

    public void loadSlots() {
        // Appends to slots without clearing it first, so a second call adds the delegate's slots
        // again.
        for(ZeroRatedTimeSlot slot : this.delegate.getSlots()) {
            slots.add(new ZeroRatedTimeSlotItem(slot));
        }
    }

    @Override
    public void saveSlot(ZeroRatedTimeSlot slot) {
        this.delegate.saveSlot(slot);
    }

    @Override
    public void removeSlot(ZeroRatedTimeSlot slot) {
        // A slot whose id is 0 is dropped without any delegate call.
        if (slot.getId() != 0)
            this.delegate.deleteSlot(slot);
    }

    @Override
    public void showStartTimePicker(ZeroRatedTimeSlot slot) {
        // Remembered so setPickedTime knows which slot to change. The false flag goes with the
        // start-time labels; showDurationPicker passes true with the duration labels.
        pendingSlot = slot;
        ZeroRatedTimePickerDialog pickerDialog = ZeroRatedTimePickerDialog.newInstance(slot, false,
                getString(R.string.ZeroRatedTime_Dialog_SetTimeBlockStartTime),
                getString(R.string.ZeroRatedTime_Dialog_SetTime),
                timeFormatHelper.hoursLabel
        );
        // The dialog reports its result to setPickedTime on this fragment.
        pickerDialog.listener = this;
        pickerDialog.show(getActivity().getSupportFragmentManager().beginTransaction(), "pickerDialog");
    }

    @Override
    public void showDurationPicker(ZeroRatedTimeSlot slot) {
        // Works like showStartTimePicker, but with the duration flag set to true and the duration
        // labels.
        pendingSlot = slot;
        ZeroRatedTimePickerDialog pickerDialog = ZeroRatedTimePickerDialog.newInstance(slot, true,
                getString(R.string.ZeroRatedTime_Dialog_SetTimeBlockDuration),
                getString(R.string.ZeroRatedTime_Dialog_SetDuration),
                timeFormatHelper.hoursLabel
        );
        pickerDialog.listener = this;
        pickerDialog.show(getActivity().getSupportFragmentManager().beginTransaction(), "pickerDialog");
    }

    @Override
    public ZeroRatedTimeFormatter getTimeSlotHelper() {
        return this.timeFormatHelper;
    }

    /**
     * The picked position is stored directly as the duration or start time. pendingSlot must be
     * set, so a picker must have been opened by showStartTimePicker or showDurationPicker.
     */
    @Override
    public void setPickedTime(int seconds, boolean selectDuration) {
        if (selectDuration)
            pendingSlot.setDuration(seconds);
        else
            pendingSlot.setStartTime(seconds);

        // Cleared so that the next result must come from a newly opened picker.
        pendingSlot = null;
        // Rebinds every row so the changed start time or duration is shown.
        adapter.notifyDataSetChanged();
    }

    /**
     * true collapses the controls to GONE and fades the divider out; false expands them and fades
     * it back in. controlsCollapsed records the last request even when no animation starts.
     */
    @Override
    public void setControlsCollapsed(boolean collapsed) {
        if (collapsed) {
            if (controlsAnimating == false) {
                // Runs only while controlsAnimating is false, so a repeated collapse request
                // starts nothing.
                ViewHeightAnimation animation = new ViewHeightAnimation(controlsContainer, View.GONE);

                // The current measured height is the point the height animation shrinks from.
                animation.startHeight = controlsContainer.getMeasuredHeight();

                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The flag is set at the start rather than the end, so an expand requested
                        // during the collapse is allowed.
                        controlsAnimating = true;
                        // Fading the divider out also disables the add and delete buttons through
                        // fadeOutAnimation's listener.
                        divider.startAnimation(fadeOutAnimation);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                controlsContainer.startAnimation(animation);
            }
        } else {

            // Expands only after a collapse has started. Otherwise only controlsCollapsed is
            // updated.
            if (controlsAnimating == true) {
                ExpandAnimation animation = new ExpandAnimation(controlsContainer);

                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        controlsAnimating = false;
                        // When this fade-in ends, the add and delete buttons are enabled again.
                        divider.startAnimation(fadeInAnimation);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                controlsContainer.startAnimation(animation);
            }
        }

        controlsCollapsed = collapsed;
    }

    /**
     * Item animator for the slot rows. Every holder must be a ZeroRatedTimeViewHolder or the casts
     * throw.
     */
    public final class SlotItemAnimator extends android.support.v7.widget.DefaultItemAnimator {
        @Override
        public boolean animateRemove(RecyclerView.ViewHolder viewHolder) {
            // The holder prepares its row before the default removal animation runs.
            ZeroRatedTimeAdapter.ZeroRatedTimeViewHolder holder = (ZeroRatedTimeAdapter.ZeroRatedTimeViewHolder) viewHolder;
            holder.prepareForRemoval();
            return super.animateRemove(viewHolder);
        }

        @Override
        public boolean animateAdd(RecyclerView.ViewHolder viewHolder) {
            // The holder is marked not recyclable so its view is not reused while its own
            // addAnimation plays on contentView next to the default add animation.
            viewHolder.setIsRecyclable(false);
            ZeroRatedTimeAdapter.ZeroRatedTimeViewHolder holder = (ZeroRatedTimeAdapter.ZeroRatedTimeViewHolder)viewHolder;
            holder.contentView.startAnimation(holder.addAnimation);
            return super.animateAdd(viewHolder);
        }

        @Override
        public void onRemoveFinished(RecyclerView.ViewHolder viewHolder) {
            super.onRemoveFinished(viewHolder);
            // After the last slot's removal animation, switches to the empty-state view, which
            // also leaves edit mode.
            if (slots.size() == 0)
                setListVisible(false);
        }

        /**
         * Created by the host activity as fragment.new SlotItemAnimator().
         */
        public SlotItemAnimator() {

        }
    }
}
