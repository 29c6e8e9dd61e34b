/*
 * Request body that carries only the id of the store item, under the key store_item_id.
 */
package com.velnovel.android.da.service.engine.databuffer.model;

import com.google.gson.annotations.SerializedName;

public final class RedeemRequest {
    @SerializedName("store_item_id")
    public int storeItemId;

    @Override
    public String toString() {
        return "RedeemRequest{" +
                "mStoreItemId = " + storeItemId +
                '}';
    }
}
