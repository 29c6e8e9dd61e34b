package com.velnovel.android.da.common.sdk.entities.dataBuffer;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An item of the data buffer store, as saved by StoreHandler from the server's list. Table and
 * columns as PersistentStoreSdkConstants.StoreItem; the fields are declared in the column order of
 * the table created by Upgrade730To740.
 */
@DatabaseTable(tableName = "store_item")
public class StoreItem implements Parcelable {

    @DatabaseField(columnName = "id", generatedId = true)
    private int mId;

    /* Number of items left to redeem; items with 0 are not listed. */
    @DatabaseField(columnName = "limit")
    private int mLimit;

    /* Price in points. */
    @DatabaseField(columnName = "price")
    private int mPrice;

    /* The server's id of the item. */
    @DatabaseField(columnName = "store_item_id", canBeNull = false, unique = true)
    private int mStoreItemId;

    @DatabaseField(columnName = "title", canBeNull = false)
    private String mTitle;

    /* "data" or a credit type; the store groups items by it. */
    @DatabaseField(columnName = "type")
    private String mType;

    /**
     * Constructor used by ORMLite
     */
    public StoreItem() {
    }

    /**
     * Reads the fields in the order writeToParcel wrote them.
     */
    protected StoreItem(Parcel in) {
        mId = in.readInt();
        mLimit = in.readInt();
        mPrice = in.readInt();
        mStoreItemId = in.readInt();
        mTitle = in.readString();
        mType = in.readString();
    }

    public int getStoreItemId() {
        return mStoreItemId;
    }

    public void setStoreItemId(int storeItemId) {
        mStoreItemId = storeItemId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * The label shown on the buffer's progress bar. The table has no label column of its own
     * since Upgrade730To740 (the older label/icon_label columns were dropped), so it is the title.
     */
    public String getIconLabel() {
        return mTitle;
    }

    public int getPrice() {
        return mPrice;
    }

    public void setPrice(int price) {
        mPrice = price;
    }

    public void setLimit(int limit) {
        mLimit = limit;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mId);
        out.writeInt(mLimit);
        out.writeInt(mPrice);
        out.writeInt(mStoreItemId);
        out.writeString(mTitle);
        out.writeString(mType);
    }

    public static final Parcelable.Creator<StoreItem> CREATOR = new Parcelable.Creator<StoreItem>() {
        public StoreItem createFromParcel(Parcel in) {
            return new StoreItem(in);
        }

        public StoreItem[] newArray(int size) {
            return new StoreItem[size];
        }
    };

    @Override
    public String toString() {
        return "StoreItem{" +
                "mId=" + mId +
                ", mStoreItemId=" + mStoreItemId +
                ", mTitle='" + mTitle + '\'' +
                ", mPrice=" + mPrice +
                ", mLimit=" + mLimit +
                ", mType=" + mType +
                '}';
    }
}
