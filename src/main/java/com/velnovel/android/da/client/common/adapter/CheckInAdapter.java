/*
 * Lists check-in milestones, each row showing its minimum points and a collect button. The
 * button's label and enabled state come from whether the milestone is collected, how many
 * check-ins it still needs compared with checkInCount, and whether a collection is in progress.
 * Tapping an enabled button records the milestone id in pendingMilestoneId, sets the shared
 * collecting flag and rebinds every row before handing the milestone to the listener. While that
 * lock is set, all buttons are disabled and the pending row shows a progress view. collecting and
 * checkInCount are read at bind time, so changes to them appear only after the adapter is
 * notified.
 */
package com.velnovel.android.da.client.common.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.interfaces.MilestoneItemCallbacks;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.CheckInMilestoneItem;

import java.util.List;

public final class CheckInAdapter extends RecyclerView.Adapter {

    /**
     * Created on the first onCreateViewHolder call and reused after that.
     */
    private LayoutInflater inflater;
    /**
     * Held by reference and read directly by getItemCount and onBindViewHolder, so changes to the
     * list appear only after a notify call.
     */
    private List<CheckInMilestoneItem> milestones;

    // Listener callback
    public MilestoneItemCallbacks listener;

    // Lock adapter while collecting
    public boolean collecting;

    // Milestone for which user is collecting points
    int pendingMilestoneId;

    Context context;

    // Current check-in
    public int checkInCount;


    /**
     * The listener is dereferenced right away to read the check-in count, so it must be non-null
     * here even though the click handler checks it for null.
     */
    public CheckInAdapter(Context context, List<CheckInMilestoneItem> milestones, MilestoneItemCallbacks listener) {

        this.listener = listener;
        this.context = context;
        this.milestones = milestones;

        this.checkInCount = this.listener.getCheckInCount();
    }

    @Override
    public int getItemCount() {
        return milestones.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }

        View v = inflater.inflate(R.layout.data_buffer_checkin_list_item, parent, false);

        // getItemViewType is not overridden, so every row uses this one holder type;
        // onBindViewHolder's cast to CheckInBaseViewHolder relies on that.
        return new CheckInViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((CheckInBaseViewHolder)holder).bind(milestones.get(position));
    }

    /**
     * Keeps the milestone last bound to the row, which the click handler reads when the button is
     * tapped.
     */
    public abstract class CheckInBaseViewHolder extends RecyclerView.ViewHolder {

        /**
         * Milestone for which item is bound
         */
        public CheckInMilestoneItem milestone;

        /**
         * Root view
         */
        View rootView;

        CheckInBaseViewHolder(View v) {
            super(v);

            // Subclasses look up their child views inside this root view, so the layout must
            // contain a view with the id root.
            this.rootView = v.findViewById(R.id.root);
        }

        public void bind(CheckInMilestoneItem checkInMilestoneItem) {
            milestone = checkInMilestoneItem;
        }
    }

    public final class CheckInViewHolder extends CheckInBaseViewHolder {

        private TextView pointsText;
        TextView collectButton;

        private View progressView;

        CheckInViewHolder(View v) {
            super(v);

            pointsText = (TextView) rootView.findViewById(R.id.points);
            collectButton = (TextView) rootView.findViewById(R.id.button_collect);
            progressView = rootView.findViewById(R.id.progress_collect);

            collectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Ignores every tap while a collection is pending, so only one milestone can
                    // be collected at a time.
                    if (!collecting) {
                        // bind disables the button for collected or unreached milestones and
                        // during collection, so taps on those rows are ignored here.
                        if (collectButton.isEnabled() && listener != null) {

                            // Remember current milestone
                            pendingMilestoneId = milestone.getCheckInMilestoneId();

                            // Lock adapter from further collection operations
                            collecting = true;
                            // Rebinds all rows before the listener is called, so every button is
                            // disabled and this row shows progress before collection starts.
                            notifyDataSetChanged();

                            listener.collectMilestone(milestone);
                        }
                    }
                }
            });
        }

        @Override
        public void bind(CheckInMilestoneItem milestone) {
            super.bind(milestone);

            this.milestone = milestone;

            // Text
            pointsText.setText(Integer.toString(milestone.getPointsMin()));

            // Determine if milestone is collected (1 = yes)
            boolean isCollected = milestone.getCollected() == 1;

            // Determine how long until they can collect points
            int daysLeft = milestone.getCheckIns() - checkInCount;

            // Visuals
            String buttonText;

            // Collected status takes precedence. For example, a milestone needing 7 check-ins with
            // checkInCount 5 gives daysLeft 2 and a disabled button with days-left text, while a
            // count of 7 or more gives daysLeft of 0 or less and an enabled collect button.
            if (isCollected) {
                collectButton.setEnabled(false);

                final Resources r = context.getResources();
                buttonText = r.getString(R.string.DataBuffer_CheckIn_Row_Collected);

            } else if (daysLeft > 0) {
                collectButton.setEnabled(false);

                final Resources r = context.getResources();
                // daysLeft is passed as a String, so the resource format must consume it as a
                // string argument.
                buttonText = String.format(r.getString(R.string.DataBuffer_CheckIn_Row_Days_Left), String.valueOf(daysLeft));

            } else {
                collectButton.setEnabled(true);

                final Resources r = context.getResources();
                buttonText = r.getString(R.string.DataBuffer_CheckIn_Row_Collect);
            }

            // Default states
            progressView.setVisibility(View.GONE);

            // If we're collecting points (check every card)
            if (collecting) {
                // Overrides the enabled state chosen above for every row while the adapter is
                // locked.
                collectButton.setEnabled(false);

                // See if we're collecting for this card
                if (pendingMilestoneId == this.milestone.getCheckInMilestoneId()) {
                    // Only the row whose id matches pendingMilestoneId swaps its label for the
                    // progress view.
                    buttonText = "";
                    progressView.setVisibility(View.VISIBLE);
                }
            }

            // The text is set last so that the collecting override above can replace the label
            // chosen earlier.
            collectButton.setText(buttonText);
        }
    }
}
