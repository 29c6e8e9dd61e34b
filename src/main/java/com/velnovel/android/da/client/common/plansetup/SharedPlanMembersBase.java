/*
 * Base for shared plan member screens that gives every SharedPlanMembersView callback it
 * implements an empty body, so subclasses override only the ones they need. It also builds the
 * list of member rows. populateDeviceRows fetches the current device and all shared plan devices
 * from the sync controller, clears the container and adds one row per device, with admins moved to
 * the top. It then adds the current device if the fetched list did not include it. createDeviceRow
 * picks the layout, label and remove control from whether the row's device and the viewing device
 * are admins.
 */
package com.velnovel.android.da.client.common.plansetup;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.dialog.BaseDialogFragment;
import com.velnovel.android.da.client.common.dialog.DialogType;
import com.velnovel.android.da.client.common.view.CustomTextView;
import com.velnovel.android.da.client.common.view.IcomoonIcon;
import com.velnovel.android.da.common.sdk.entities.SharedPlanDevice;

import java.util.List;

public abstract class SharedPlanMembersBase extends BaseSetPlanFragment
                                                     implements SharedPlanMembersView
{

    /**
     * These empty bodies make the interface calls do nothing unless a subclass overrides them.
     */
    @Override
    public void showError(String message)
    {
    }

    @Override
    public void showDialog(BaseDialogFragment dialog)
    {
    }

    @Override
    public void onDeviceNameConfirmed(String deviceName)
    {
    }

    @Override
    public void setProgressVisible(boolean visible)
    {
    }

    @Override
    public void onRefresh()
    {
    }

    @Override
    public void showDevice(SharedPlanDevice device)
    {
    }

    @Override
    public void setSaveEnabled(boolean enabled)
    {
    }

    @Override
    public void setStep(int currentStepNumner)
    {
    }

    @Override
    public void reload()
    {
    }

    @Override
    public void setNotifyChecked(boolean enabled)
    {
    }

    @Override
    public void setControlsEnabled(boolean enabled)
    {
    }

    /**
     * isCurrentDeviceAdmin is true only when the caller allows admin actions and the viewing
     * device is itself an admin.
     */
    private View createDeviceRow(ViewGroup container, final SharedPlanDevice device, boolean isCurrentDeviceAdmin)
    {
        View view;

        // An admin device's row is labelled "This Device" when the viewer is the admin, and "Plan
        // Admin" otherwise.
        if (device.getIsAdmin())
        {
            view = getLayoutInflater(null).inflate(R.layout.shared_plan_connected_device_row_admin, container, false);
            if (isCurrentDeviceAdmin)
            {
                ((CustomTextView) view.findViewById(R.id.text_this_device))
                        .setText(getString(R.string.PlanConfigScreen_Shared_This_Device));
            }
            else
            {
                ((CustomTextView) view.findViewById(R.id.text_this_device))
                        .setText(getString(R.string.PlanConfigScreen_Shared_Plan_Admin));
            }
        }
        else if (isCurrentDeviceAdmin)
        {
            // A non-admin row seen by an admin gets a visible remove control.
            view = getLayoutInflater(null).inflate(R.layout.shared_plan_connected_device_row_user, container, false);

            view.findViewById(R.id.remove_member_container).setVisibility(View.VISIBLE);
            view.findViewById(R.id.remove_member_container).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View pV)
                {
                    // The device is kept in planStateController.sharedDevice, and its display name
                    // is passed in the dialog arguments under "device_to_delete".
                    planStateController.sharedDevice = device;
                    Bundle args = new Bundle();
                    args.putString("device_to_delete", device.getDisplayName());
                    setupHost.showDialog(BaseDialogFragment.createWithBundle(
                            DialogType.SharedPlanRemoveMemberConfirmationDialog, args));
                }
            });
        }
        else
        {
            // A non-admin row seen by a non-admin hides the cog and shows the mobile icon. It is
            // labelled "This Device" only when it equals the device the sync controller returns as
            // current.
            view = getLayoutInflater(null).inflate(R.layout.shared_plan_connected_device_row_admin, container, false);

            if (device
                    .equals(planStateController.getSyncController().syncFetchSharedPlanDevice()))
            {
                ((CustomTextView) view.findViewById(R.id.text_this_device))
                        .setText(getString(R.string.PlanConfigScreen_Shared_This_Device));
            }
            else
            {
                ((CustomTextView) view.findViewById(R.id.text_this_device))
                        .setText(getString(R.string.PlanConfigScreen_Shared_Member));
            }

            view.findViewById(R.id.ic_cog).setVisibility(View.GONE);
            ((IcomoonIcon) view.findViewById(R.id.ic_device)).setText(getString(R.string.ic_mobile));
        }

        ((TextView) view.findViewById(R.id.txt_plan_member_display_name)).setText(device
                .getDisplayName());

        // The tag carries the server device id so each row can be matched back to its device.
        view.setTag(device.getServerDeviceId());

        return view;
    }

    protected final void populateDeviceRows(ViewGroup container, final boolean isCurrentDeviceAdmin)
    {
        final SharedPlanDevice currentDevice = planStateController.getSyncController()
                .syncFetchSharedPlanDevice();
        // The current device shows the locally stored shared device name in place of its fetched
        // display name.
        currentDevice.setDisplayName(planStateController.getSharedDeviceName());
        View row;
        boolean addCurrentDevice = true;
        List<SharedPlanDevice> sharedPlanMembers;

        // Clearing first means repeated calls rebuild the list instead of appending duplicates.
        container.removeAllViews();

        sharedPlanMembers = planStateController.getSyncController()
                .syncFetchAllSharedPlanDevices();
        for (SharedPlanDevice sharedPlanMember : sharedPlanMembers)
        {
            // Matching is by server id, and a matched member is still drawn from the fetched
            // object, not from currentDevice with its local name.
            if (currentDevice.getServerDeviceId().equals(sharedPlanMember.getServerDeviceId()))
            {
                addCurrentDevice = false;
            }

            row = createDeviceRow(container, sharedPlanMember, isCurrentDeviceAdmin && currentDevice.getIsAdmin());
            if (sharedPlanMember.getIsAdmin())
            {
                // Inserting at index 0 puts admins first. With admins A then B in fetch order, the
                // result is B, A, followed by non-admins in fetch order.
                container.addView(row, 0);
            }
            else
            {
                container.addView(row);
            }
        }

        // The current device is not always part of the fetched member list
        if (addCurrentDevice)
        {
            // Runs after all members are added, so a non-admin current device ends up last and an
            // admin current device goes first.
            row = createDeviceRow(container,
                                  currentDevice,
                                  isCurrentDeviceAdmin && currentDevice.getIsAdmin());
            if (currentDevice.getIsAdmin())
            {
                container.addView(row, 0);
            }
            else
            {
                container.addView(row);
            }
        }
    }
}
