package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.common.sdk.entities.dataBuffer.CheckInMilestoneItem;

import java.util.List;

/**
 * Keeps check-in milestone items with a current index and count, and reports check-in state.
 */
public interface CheckInMilestoneCallbacks
{
    boolean isCheckedIn();

    void onDrawerIconClicked();

    android.support.v4.view.OnApplyWindowInsetsListener getToolbarInsetsListener();

    void collectMilestone(CheckInMilestoneItem milestoneItem);

    List<CheckInMilestoneItem> getMilestones();

    int getCheckInCount();

    void checkIn();

    boolean isCollecting();

    boolean isCheckInRunning();

    CheckInMilestoneItem takeCollectedMilestone();

    int getMilestoneCount();
}
