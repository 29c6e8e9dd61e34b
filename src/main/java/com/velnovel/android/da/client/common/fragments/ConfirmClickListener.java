/*
 * Opens the update address held by the force-update fragment, or a fixed store page when that
 * address is null or empty, and then finishes the hosting activity.
 */
package com.velnovel.android.da.client.common.fragments;

import android.view.View;

import com.velnovel.android.da.client.common.utils.AppHelper;

final class ConfirmClickListener implements  View.OnClickListener{

    final ForceUpdateFragment fragment;
    ConfirmClickListener(final ForceUpdateFragment forceUpdateFragment) {
        fragment = forceUpdateFragment;
    }

    @Override
    public void onClick(View v) {
        AppHelper.openUrl(fragment.getActivity(), (fragment.updateUri == null || fragment.updateUri.isEmpty())?"http://sj.qq.com/myapp/detail.htm?apkName=com.velnovel.android.da":fragment.updateUri);
        fragment.getActivity().finish();
    }
}
