package com.velnovel.android.da.client.common.interfaces;

import com.velnovel.android.da.common.sdk.entities.dataBuffer.CheckInMilestoneItem;

import java.util.List;

/**
 * Supplies check-in milestones, the check-in count and the balance, reports check-in and collect
 * state, and sends check-in and collect requests.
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

    int getBalance();
}
