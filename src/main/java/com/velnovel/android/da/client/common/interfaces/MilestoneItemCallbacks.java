/*
 * Lets a milestone item collect its CheckInMilestoneItem and read the current check-in count.
 */
package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.common.sdk.entities.dataBuffer.CheckInMilestoneItem;

public interface MilestoneItemCallbacks
{
    void collectMilestone(CheckInMilestoneItem milestoneItem);

    int getCheckInCount();

}
