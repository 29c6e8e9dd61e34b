/*
 * Gson model for one store item: id, title, price, limit and type. Missing numeric keys stay 0,
 * and a missing title or type stays null.
 */
package com.velnovel.android.da.service.engine.databuffer.model;

import com.google.gson.annotations.SerializedName;

public final class StoreItemEntity {
    @SerializedName("id")
    public int id;
    @SerializedName("title")
    public String title;
    @SerializedName("price")
    public int price;
    @SerializedName("limit")
    public int limit;
    @SerializedName("type")
    public String type;

    @Override
    public String toString() {
        // Only title and price are wrapped in single quotes; id, limit and type are printed bare.
        return "StoreItemEntity{" +
                "mId=" + id +
                ", mTitle='" + title + "'" +
                ", mPrice='" + price + "'" +
                ", mLimit=" + limit +
                ", mType=" + type +
                '}';
    }
}
