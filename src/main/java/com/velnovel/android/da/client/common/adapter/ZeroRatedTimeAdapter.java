package com.velnovel.android.da.client.common.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.data.ZeroRatedTimeSlotItem;
import com.velnovel.android.da.client.common.fragments.ZeroRatedTimeFragment;
import com.velnovel.android.da.client.common.utils.RowViewFactory;
import com.velnovel.android.da.client.common.utils.ZeroRatedTimeFormatter;
import com.velnovel.android.da.client.common.view.IcomoonIcon;
import com.velnovel.android.da.client.common.view.LinearLayoutWithMaxWidth;
import com.velnovel.android.da.client.common.view.WeekButton;
import com.velnovel.android.da.common.sdk.entities.ZeroRatedTimeSlot;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The zero-rated time slots of a plan, one row each, built in code. A row shows the slot's start
 * and end time (tap: start-time picker), its length (tap: duration picker) and its week days as
 * toggles. Changed and new slots show a confirm icon that saves them; in edit mode each row shows
 * a delete icon instead.
 */
public final class ZeroRatedTimeAdapter extends RecyclerView.Adapter<ZeroRatedTimeAdapter.ZeroRatedTimeViewHolder>
{
    private static final int SECONDS_PER_DAY = 24 * 60 * 60;

    /** Day bits from Monday to Sunday, the order the day toggles are shown in. */
    private static final int[] DAY_BITS = { 2, 4, 8, 16, 32, 64, 1 };
    private static final int[] CALENDAR_DAYS = { Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
            Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY };

    private final Context context;
    private final List<ZeroRatedTimeSlotItem> items;
    private final ZeroRatedTimeFragment fragment;
    private final ZeroRatedTimeFormatter formatter;
    private final DecimalFormat hoursFormat = new DecimalFormat("0.#");

    /** In edit mode rows show a delete icon. */
    public boolean editMode;

    /** Set when a slot was added at the top; the next bind of row 0 plays its add animation. */
    public boolean slotAdded;

    public ZeroRatedTimeAdapter(Context context, List<ZeroRatedTimeSlotItem> items, ZeroRatedTimeFragment fragment)
    {
        this.context = context;
        this.items = items;
        this.fragment = fragment;
        this.formatter = new ZeroRatedTimeFormatter(context);
    }

    public void setEditMode(boolean editMode)
    {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    /**
     * Leaves edit mode and drops the edits not saved: new slots are removed, changed slots get
     * their saved values back.
     */
    public void reset()
    {
        for (int i = items.size() - 1; i >= 0; i--)
        {
            ZeroRatedTimeSlotItem item = items.get(i);
            if (item.state == ZeroRatedTimeSlotItem.STATE_NEW)
            {
                items.remove(i);
            }
            else if (item.isChanged())
            {
                item.revert();
            }
        }
        editMode = false;
        slotAdded = false;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public ZeroRatedTimeViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new ZeroRatedTimeViewHolder(context);
    }

    @Override
    public void onBindViewHolder(final ZeroRatedTimeViewHolder holder, int position)
    {
        final ZeroRatedTimeSlotItem item = items.get(position);
        final ZeroRatedTimeSlot slot = item.slot;

        holder.setRowEnabled(true);
        holder.timeText.setText(formatTime(slot.getStartTime()) + " - " + formatTime(slot.getEndTime()));
        holder.durationText.setText(hoursFormat.format((slot.getEndTime() - slot.getStartTime()) / 3600.0) + " " + formatter.hoursLabel);
        holder.timeText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                fragment.showStartTimePicker(slot);
            }
        });
        holder.durationText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                fragment.showDurationPicker(slot);
            }
        });

        for (int i = 0; i < DAY_BITS.length; i++)
        {
            final int dayBit = DAY_BITS[i];
            WeekButton dayButton = holder.dayButtons[i];
            dayButton.setOnCheckedChangeListener(null);
            dayButton.setChecked(slot.isDay(dayBit));
            dayButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    int days = isChecked ? (slot.getDays() | dayBit) : (slot.getDays() & ~dayBit);
                    // A slot keeps at least one day.
                    if (days == 0)
                    {
                        buttonView.setChecked(true);
                        return;
                    }
                    slot.setDays(days);
                    notifyItemChanged(holder.getAdapterPosition());
                }
            });
        }

        holder.deleteIcon.setVisibility(editMode ? View.VISIBLE : View.GONE);
        holder.deleteIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int index = items.indexOf(item);
                if (index >= 0)
                {
                    fragment.removeSlot(slot);
                    items.remove(index);
                    notifyItemRemoved(index);
                }
            }
        });

        holder.saveIcon.setVisibility(!editMode && item.isChanged() ? View.VISIBLE : View.GONE);
        holder.saveIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                fragment.saveSlot(slot);
                // A new slot gets its id when it is stored.
                if (slot.getId() != 0)
                {
                    item.markSaved();
                }
                notifyDataSetChanged();
            }
        });

        if (slotAdded && position == 0)
        {
            slotAdded = false;
            holder.contentView.startAnimation(holder.addAnimation);
        }

        // The add and delete controls are folded away while a slot has unsaved changes.
        fragment.setControlsCollapsed(hasChangedItems());
    }

    private boolean hasChangedItems()
    {
        for (ZeroRatedTimeSlotItem item : items)
        {
            if (item.isChanged())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Formats seconds after midnight as a clock time; times past midnight wrap to the next day.
     */
    private String formatTime(int seconds)
    {
        return formatter.getTimeFormat().format(new Date((seconds % SECONDS_PER_DAY) * 1000L));
    }

    /**
     * The views of one slot row.
     */
    public static final class ZeroRatedTimeViewHolder extends RecyclerView.ViewHolder
    {
        /** The part of the row that is animated. */
        public final View contentView;

        /** Played on the content view when the slot was just added. */
        public final Animation addAnimation;

        final TextView timeText;
        final TextView durationText;
        final IcomoonIcon deleteIcon;
        final IcomoonIcon saveIcon;
        final WeekButton[] dayButtons = new WeekButton[DAY_BITS.length];

        ZeroRatedTimeViewHolder(Context context)
        {
            this(context, new LinearLayout(context));
        }

        private ZeroRatedTimeViewHolder(Context context, LinearLayout row)
        {
            super(row);
            int padding = dp(context, 16);

            row.setOrientation(LinearLayout.VERTICAL);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(padding, padding / 2, padding, padding / 2);
            row.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout timeRow = new LinearLayout(context);
            timeRow.setOrientation(LinearLayout.HORIZONTAL);
            timeRow.setGravity(Gravity.CENTER_VERTICAL);
            timeRow.setMinimumHeight(context.getResources().getDimensionPixelSize(R.dimen.row_height));
            content.addView(timeRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            deleteIcon = createIcon(context, R.string.ic_cancel, R.attr.color_overage);
            timeRow.addView(deleteIcon);

            timeText = new TextView(context);
            timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            timeText.setPadding(padding / 2, 0, padding / 2, 0);
            timeRow.addView(timeText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            durationText = new TextView(context);
            durationText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            durationText.setPadding(padding / 2, 0, padding / 2, 0);
            timeRow.addView(durationText);

            saveIcon = createIcon(context, R.string.ic_confirm, R.attr.color_correct);
            timeRow.addView(saveIcon);

            LinearLayoutWithMaxWidth dayRow = new LinearLayoutWithMaxWidth(context);
            dayRow.setOrientation(LinearLayout.HORIZONTAL);
            content.addView(dayRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            Calendar calendar = Calendar.getInstance();
            for (int i = 0; i < dayButtons.length; i++)
            {
                calendar.set(Calendar.DAY_OF_WEEK, CALENDAR_DAYS[i]);
                String dayName = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
                WeekButton dayButton = new WeekButton(context);
                dayButton.setTextOn(dayName);
                dayButton.setTextOff(dayName);
                dayButton.setText(dayName);
                dayButtons[i] = dayButton;
                dayRow.addView(dayButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }

            View divider = new View(context);
            divider.setBackgroundColor(context.getResources().getColor(R.color.divider));
            row.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(context, 1))));

            contentView = content;
            addAnimation = new AlphaAnimation(0f, 1f);
            addAnimation.setDuration(300);
        }

        /**
         * Called before the row's removal is animated: the row no longer reacts to taps.
         */
        public void prepareForRemoval()
        {
            contentView.clearAnimation();
            setRowEnabled(false);
        }

        void setRowEnabled(boolean enabled)
        {
            timeText.setEnabled(enabled);
            durationText.setEnabled(enabled);
            deleteIcon.setEnabled(enabled);
            saveIcon.setEnabled(enabled);
            for (WeekButton dayButton : dayButtons)
            {
                dayButton.setEnabled(enabled);
            }
        }

        private static IcomoonIcon createIcon(Context context, int glyph, int colorAttr)
        {
            IcomoonIcon icon = new IcomoonIcon(context);
            icon.setText(context.getString(glyph));
            icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            icon.setTextColor(RowViewFactory.resolveThemeAttribute(context, colorAttr));
            icon.setGravity(Gravity.CENTER);
            int padding = dp(context, 8);
            icon.setPadding(padding, padding, padding, padding);
            return icon;
        }

        private static int dp(Context context, int dp)
        {
            return Math.round(dp * context.getResources().getDisplayMetrics().density);
        }
    }
}
