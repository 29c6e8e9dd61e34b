package com.velnovel.android.da.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps directly to a row in the "widget_config" table. The id is the home screen widget id given
 * by the AppWidgetManager, so it is set by the caller, not generated. Width and height are in dp;
 * the page selects the plan mode the widget shows (0 Mobile, 1 Wifi, 2 Roaming).
 */
@DatabaseTable(tableName = "widget_config")
public class WidgetConfig implements Parcelable
{
    @DatabaseField(columnName = "id", id = true)
    private int mId;

    @DatabaseField(columnName = "type")
    private int mType;

    @DatabaseField(columnName = "page")
    private int mPage;

    @DatabaseField(columnName = "height")
    private int mHeight;

    @DatabaseField(columnName = "width")
    private int mWidth;

    public WidgetConfig()
    {
    }

    public WidgetConfig(Parcel in)
    {
        readFromParcel(in);
    }

    public int getId()
    {
        return mId;
    }

    public void setId(int id)
    {
        mId = id;
    }

    public int getType()
    {
        return mType;
    }

    public void setType(int type)
    {
        mType = type;
    }

    public int getPage()
    {
        return mPage;
    }

    public void setPage(int page)
    {
        mPage = page;
    }

    public int getHeight()
    {
        return mHeight;
    }

    public void setHeight(int height)
    {
        mHeight = height;
    }

    public int getWidth()
    {
        return mWidth;
    }

    public void setWidth(int width)
    {
        mWidth = width;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(mId);
        out.writeInt(mType);
        out.writeInt(mPage);
        out.writeInt(mHeight);
        out.writeInt(mWidth);
    }

    private void readFromParcel(Parcel in)
    {
        mId = in.readInt();
        mType = in.readInt();
        mPage = in.readInt();
        mHeight = in.readInt();
        mWidth = in.readInt();
    }

    public static final Parcelable.Creator<WidgetConfig> CREATOR = new Parcelable.Creator<WidgetConfig>()
    {
        public WidgetConfig createFromParcel(Parcel in)
        {
            return new WidgetConfig(in);
        }

        public WidgetConfig[] newArray(int size)
        {
            return new WidgetConfig[size];
        }
    };

    private List<String> getFields()
    {
        List<String> fields = new ArrayList<String>();
        fields.add(Logger.format("mId [%d]", mId));
        fields.add(Logger.format("mType [%d]", mType));
        fields.add(Logger.format("mPage [%d]", mPage));
        fields.add(Logger.format("mHeight [%d]", mHeight));
        fields.add(Logger.format("mWidth [%d]", mWidth));
        return fields;
    }

    @Override
    public String toString()
    {
        return StringUtils.join(getFields(), ",");
    }
}
