/*
 * Gson model for a store reply: a list of item entities that stays null if the items key is
 * absent.
 */
package com.velnovel.android.da.service.engine.databuffer.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StoreResponse {
    @SerializedName("items")
    public List<StoreItemEntity> items;

    public StoreResponse() {

    }

    @Override
    public String toString() {
        String itemsString = "";
        // Null-safe: a null or empty list prints as "StoreResponse{}". Otherwise each item takes
        // its own line.
        if (items != null) for (StoreItemEntity item : items) {
            itemsString += item.toString() + "\n";
        }

        return "StoreResponse{" +
                itemsString +
                '}';
    }
}
