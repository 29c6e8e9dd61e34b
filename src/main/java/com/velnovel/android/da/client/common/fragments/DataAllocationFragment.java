/*
 * Lets the user split a shared data plan's limit among devices, with one seek bar per device. In
 * Relative mode quotas are whole percentages of the limit; in Absolute mode they are amounts moved
 * in fixed steps. onCreate reads the limit, the devices and the mode from the host activity and
 * picks the step size, and onViewCreated then builds the rows and totals. All rows share
 * allocatedTotal: each bar's listener shifts it by the change in its own value, clamps moves that
 * would pass the limit, and writes the quota back to the device when the touch ends. allAllocated
 * holds the DeviceQuotas.isEvenlySplit result and, together with the quotas saved in onCreate,
 * feeds hasChanges.
 */
package com.velnovel.android.da.client.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.interfaces.SharedPlanCallbacks;
import com.velnovel.android.da.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.da.common.sdk.entities.SharedPlanQuotaTypeEnum;
import com.velnovel.android.da.common.util.BinaryUnitType;
import com.velnovel.android.da.common.util.DeviceQuotas;

import java.util.List;

public final class DataAllocationFragment extends BaseFragment
{

    /**
     * Candidate step sizes as multiples of the formatter's unit bytes; onCreate takes the one
     * nearest to a twentieth of the limit.
     */
    private static final double[] quotaSteps = {0.01, 0.05, 0.1, 0.25, 0.5, 2, 4, 16, 64, 128, 512};

    private LayoutInflater inflater;
    private LinearLayout devicesContainer;
    private TextView allocatedText;
    private TextView remainingText;
    private SharedPlanCallbacks host;
    private BinaryUnitType formatter;

    /**
     * The plan limit. Absolute quotas are compared with it directly, and Relative percentages are
     * scaled by it for display.
     */
    private long usageLimit;

    public List<SharedPlanDevice> devices;

    private SharedPlanQuotaTypeEnum quotaType;

    /**
     * Seek bar maximum in Absolute mode only; Relative bars always run from 0 to 100.
     */
    private int maxSteps;

    /**
     * Quota that one bar position stands for in Absolute mode.
     */
    private long stepSize;

    /**
     * Running sum of all device quotas, in percent points for Relative mode and quota units for
     * Absolute mode, updated live while a bar is dragged. It must be zeroed before
     * rebuildDeviceRows, which adds every device's quota again.
     */
    public long allocatedTotal;
    public boolean allAllocated;
    /**
     * Each device's quota as read in onCreate, index-aligned with devices, for hasChanges.
     */
    private long[] initialQuotas;

    private int normalColor;
    private int warningColor;
    private boolean initiallyValid;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // host stays null for any other activity, and onCreate dereferences it, so the attaching
        // activity must implement SharedPlanCallbacks.
        if(activity instanceof SharedPlanCallbacks)
        {
            host = (SharedPlanCallbacks)activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        usageLimit = host.getSharedPlanConfig().getUsageLimit();
        formatter = BinaryUnitType.unitFor(usageLimit);
        devices = host.getSharedDevices();
        quotaType = host.getSharedPlanConfig().getSharedPlanGroup().getQuotaType();

        // Only Absolute mode needs a step size; Relative bars move in whole percent positions.
        if(quotaType.equals(SharedPlanQuotaTypeEnum.Absolute))
        {
            // Example: with a limit of 10 units the desired step is 0.5 units.
            long desiredStepSize = usageLimit / 20;
            // Falls back to the largest step when no range holds the desired step size.
            stepSize = (long) quotaSteps[quotaSteps.length - 1] * formatter.bytes;
            for(int i = 0; i < quotaSteps.length - 1; ++i)
            {
                double lower = quotaSteps[i] * formatter.bytes;
                double upper = quotaSteps[i+1] * formatter.bytes;
                // Picks the range that holds the desired size and rounds to its nearer end, with
                // ties going to the upper end. For 0.5 units the range is [0.5, 2): belowDiff 0 is
                // less than aboveDiff 1.5, so the step is 0.5 units.
                if((desiredStepSize >= lower && desiredStepSize < upper) || i == quotaSteps.length - 1)
                {
                    double belowDiff = desiredStepSize - lower;
                    double aboveDiff = upper - desiredStepSize;
                    stepSize = belowDiff < aboveDiff  ? (long)lower : (long)upper;
                    break;
                }

            }

            // One bar position per step plus one for zero; a 10-unit limit with 0.5-unit steps
            // gives 20 + 1 = 21.
            maxSteps = (int)Math.ceil(usageLimit / stepSize) + 1;
        }

        normalColor = getThemeAttributeValue(R.attr.color_text_default);
        warningColor = getThemeAttributeValue(R.attr.color_warning);

        initialQuotas = new long[devices.size()];
        for(int i = 0; i < devices.size(); ++i)
        {
            initialQuotas[i] = devices.get(i).getQuota();
        }

        // False only when devices already carry quotas that are not an even split; having no
        // quotas, or an even split, counts as valid.
        initiallyValid = DeviceQuotas.hasQuota(devices) && !DeviceQuotas.isEvenlySplit(devices, usageLimit)
                ? false
                : true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.inflater = inflater;
        return inflater.inflate(R.layout.data_allocation_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView summaryTextView = (TextView) view.findViewById(R.id.txtTotal);
        TextView limitTextView = (TextView) view.findViewById(R.id.txtPlanLimit);
        devicesContainer = (LinearLayout) view.findViewById(R.id.devices_container);
        allocatedText = (TextView) view.findViewById(R.id.txtAllocated);
        remainingText = (TextView) view.findViewById(R.id.txtRemaining);

        // Reset here because rebuildDeviceRows adds every device's quota to the total.
        allocatedTotal = 0;
        rebuildDeviceRows();
        updateTotals();

        summaryTextView.setText(String.format(getString(R.string.Timer_Total), ""));
        limitTextView.setText(BinaryUnitType.formatFixed(host.getContext(), usageLimit, formatter));
    }

    /**
     * Compares each quota with its onCreate value. When allAllocated and initiallyValid are both
     * true it skips the comparison and returns false.
     */
    public boolean hasChanges()
    {
        boolean changed = false;
        if(!allAllocated || !initiallyValid)
        {
            for(int i = 0; i < devices.size(); ++i)
            {
                if(initialQuotas[i] != devices.get(i).getQuota())
                    changed = true;
            }
        }
        return changed;
    }

    /**
     * Zeroes every quota and the total, removes the old rows because the rebuild adds new ones,
     * then rebuilds the rows and totals from the zero quotas.
     */
    public void clearAllocations()
    {
        for(SharedPlanDevice device : devices)
        {
            device.setQuota(0);
        }

        allocatedTotal = 0;
        devicesContainer.removeAllViews();

        rebuildDeviceRows();
        updateTotals();
    }

    private void updateTotals()
    {
        // In Relative mode the total is a percentage, so a total of 40 with a limit of 1000 shows
        // 400 allocated and 600 remaining.
        if(quotaType.equals(SharedPlanQuotaTypeEnum.Relative))
        {
            boolean withinLimit = allocatedTotal < 100;
            updateAllocatedText(withinLimit, allocatedTotal * usageLimit / 100);
            updateRemainingText(withinLimit, (100 - allocatedTotal) * usageLimit / 100);
        }
        else
        {
            // In Absolute mode the total and the limit share units and are shown as they are; once
            // the total reaches the limit, the remaining line hides.
            boolean withinLimit =  allocatedTotal < usageLimit;
            updateAllocatedText(withinLimit, allocatedTotal);
            updateRemainingText(withinLimit, usageLimit - allocatedTotal);
        }
    }

    /**
     * When show is false the remaining line is hidden instead of showing zero or a negative
     * amount.
     */
    private void updateRemainingText(boolean show, long text) {
        if(show)
        {
            if(remainingText.getVisibility() == View.INVISIBLE)
            {
                remainingText.setVisibility(View.VISIBLE);
            }
            remainingText.setText(String.format(getString(R.string.Summary_BudgetRemainingAmount_Lowercase),
                    BinaryUnitType.formatFixed(
                            host.getContext(),
                            text,
                            formatter)));
        }
        else
        {
            remainingText.setVisibility(View.INVISIBLE);
        }
    }

    private void updateAllocatedText(boolean show, long text)
    {
        allocatedText.setText(
                String.format(getString(R.string.Allocated_Format),
                        BinaryUnitType.formatFixed(host.getContext(),
                                text,
                                formatter)));

        // The warning colour is used while the total is under the limit, and the default colour
        // once it reaches the limit.
        if(show)
        {
            allocatedText.setTextColor(warningColor);
        }
        else
        {
            allocatedText.setTextColor(normalColor);
        }
    }

    /**
     * Inflates one row per device and wires up its bar. When no device has a quota, it first
     * splits the whole (100 percent or the limit) evenly and gives any leftover to the first
     * device. For example, 3 devices in Relative mode get 34, 33 and 33.
     */
    private void rebuildDeviceRows()
    {
        long totalQuota;

        long remainder = 0;
        if(!DeviceQuotas.hasQuota(devices))
        {
            if(quotaType.equals(SharedPlanQuotaTypeEnum.Relative))
            {
                totalQuota = 100 / (long) devices.size();
                remainder = 100 - (devices.size() * totalQuota);
            }
            else
            {
                totalQuota = usageLimit / devices.size();
                remainder = usageLimit - (devices.size() * totalQuota);
            }
        }
        else
        {
            totalQuota = 0;
        }

        for(final SharedPlanDevice device : devices)
        {
            if(totalQuota > 0)
            {
                // An even split was just applied, so the split is marked as fully allocated.
                allAllocated = true;

                if(remainder > 0)
                {
                    device.setQuota(totalQuota + remainder);
                    remainder = 0;
                }
                else
                {
                    device.setQuota(totalQuota);
                }
            }
            else
            {
                // Existing quotas are kept, and allAllocated is checked against 100 or the limit
                // depending on the mode.
                allAllocated =
                        DeviceQuotas.isEvenlySplit(devices, quotaType.equals(SharedPlanQuotaTypeEnum.Relative) ? 100 : usageLimit);
            }

            // Called once per row, so the host's menu follows allAllocated as each row updates it.
            host.updateMenuItems();

            final View view = inflater.inflate(R.layout.data_allocation_item, devicesContainer, false);
            TextView deviceNameText = (TextView) view.findViewById(R.id.device_name);
            SeekBar seekBar = (SeekBar) view.findViewById(R.id.device_allocation_seek_bar);
            final TextView allocationText = (TextView) view.findViewById(R.id.device_allocation_text);

            deviceNameText.setText(device.getDeviceFullName());

            // Added after any split above, so the total matches what the bars show.
            allocatedTotal += device.getQuota();

            if(quotaType.equals(SharedPlanQuotaTypeEnum.Relative))
            {
                allocationText.setText(
                        BinaryUnitType.formatFixed(
                            host.getContext(),
                            device.getQuota() * usageLimit / 100,
                            formatter));

                seekBar.setMax(100);
                // Relative quotas are whole percentages, so they map straight onto bar positions 0
                // to 100.
                seekBar.setProgress((int)device.getQuota());

                // The listener is attached after setProgress, so the starting position is not
                // counted as a change to allocatedTotal.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    // The bar's value at touch start, then the last accepted value; deltas
                    // measured from it keep allocatedTotal in step.
                    int previousProgress;

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        int delta = progress - previousProgress;
                        if(allocatedTotal + delta <= 100)
                        {
                            previousProgress = progress;
                            allocatedTotal += delta;
                        }
                        else
                        {
                            // Clamp example: with a total of 90 and a previous value of 20,
                            // dragging to 40 would make 110, so the bar gets only the 10 left and
                            // stops at 30 with a total of 100.
                            if(allocatedTotal < 100)
                            {
                                previousProgress += (int)(100 - allocatedTotal);
                                allocatedTotal = 100;
                            }

                            // Puts the bar back on the last accepted value; any callback this
                            // triggers sees a delta of zero.
                            seekBar.setProgress(previousProgress);
                        }

                        allocationText.setText(
                            BinaryUnitType.formatFixed(
                                    host.getContext(),
                                    previousProgress * usageLimit / 100,
                                    formatter));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                        previousProgress = seekBar.getProgress();
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // Saves the percentage on the device and clears previousProgress for the
                        // next touch.
                        device.setQuota(seekBar.getProgress());
                        previousProgress = 0;

                        allAllocated = DeviceQuotas.isEvenlySplit(devices, 100);

                        host.updateMenuItems();

                        updateTotals();
                    }
                });
            }
            else
            {
                allocationText.setText(BinaryUnitType.formatFixed(
                        host.getContext(),
                        device.getQuota(),
                        formatter));

                seekBar.setMax(maxSteps);
                // Rounds the stored quota up to a step, so a quota that is not on a step shows at
                // the next position.
                seekBar.setProgress(quotaToStep(device.getQuota()));

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    long previousQuota;

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Bar positions become quotas in whole steps; with a step of 50, position
                        // 7 is 350.
                        long newQuota = progress * stepSize;
                        long delta = newQuota - previousQuota;

                        if(allocatedTotal + delta <= usageLimit)
                        {
                            previousQuota = newQuota;
                            allocatedTotal += delta;
                        }
                        else
                        {
                            // Same clamping as Relative mode, in quota units. previousQuota takes
                            // only what is left under the limit, which may fall between steps, and
                            // the bar is put on the step at or above it.
                            if(allocatedTotal < usageLimit)
                            {
                                previousQuota = previousQuota + (usageLimit - allocatedTotal);
                                allocatedTotal = usageLimit;
                            }

                            seekBar.setProgress(quotaToStep(previousQuota));
                        }

                        allocationText.setText(
                            BinaryUnitType.formatFixed(
                                    host.getContext(),
                                    previousQuota,
                                    formatter));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                        // Starts from the device's stored quota rather than the bar position, so
                        // deltas are measured against what allocatedTotal already includes.
                        previousQuota = device.getQuota();
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // Stores the last accepted quota, which after clamping can differ from
                        // progress times stepSize.
                        device.setQuota(previousQuota);
                        previousQuota = 0;

                        allAllocated =
                                DeviceQuotas.isEvenlySplit(devices, usageLimit);

                        host.updateMenuItems();

                        updateTotals();
                    }
                });
            }

            devicesContainer.addView(view);

        }
    }

    /**
     * Maps a byte quota onto the bar, rounding up. For example, 500 with a step of 50 gives
     * ceil(10.0) = 10, and 510 gives ceil(10.2) = 11.
     */
    private int quotaToStep(long quota)
    {
        return (int)Math.ceil((double)quota / stepSize);
    }
}
