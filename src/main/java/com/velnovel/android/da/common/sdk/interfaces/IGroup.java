package com.velnovel.android.da.common.sdk.interfaces;

import com.velnovel.android.da.common.sdk.entities.MobileSubscriber;

/**
 * The group a plan belongs to, as returned by IPlanConfig.getGroup().
 */
public interface IGroup {

    MobileSubscriber getMobileSubscriber();

    // Id of the group on the server, or null while the server has not created it
    String getServerGroupId();

    String getGroupPin();
}
