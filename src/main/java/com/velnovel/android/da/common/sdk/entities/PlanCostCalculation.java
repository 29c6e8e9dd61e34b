package com.velnovel.android.da.common.sdk.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velnovel.android.da.common.util.Logger;
import com.velnovel.android.da.common.util.StringUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps directly to a row in the "plan_cost_calculation" table: what one available plan would have
 * cost over one usage period [start date, end date). The buffers start at the plan's allowances
 * and go down with each domestic use, so a negative buffer is the overage. Roaming and long
 * distance amounts are gathered per country while a calculation runs and are not stored.
 */
@DatabaseTable(tableName = "plan_cost_calculation")
public class PlanCostCalculation
{
    @DatabaseField(columnName = "id", generatedId = true)
    private int mId;

    /**
     * When the calculation was priced, in milliseconds since the epoch; Long.MAX_VALUE while it
     * is still pending.
     */
    @DatabaseField(columnName = "timestamp")
    private long mTimeStamp;

    @DatabaseField(columnName = "available_plan_id", canBeNull = false, foreign = true, foreignAutoRefresh = true)
    private AvailablePlan mAvailablePlan;

    @DatabaseField(columnName = "start_date")
    private long mStartDate;

    @DatabaseField(columnName = "end_date")
    private long mEndDate;

    /**
     * Total price of the period: the plan fee plus every overage, roaming and long distance cost.
     */
    @DatabaseField(columnName = "actual_price")
    private float mPrice;

    @DatabaseField(columnName = "data_buffer")
    private double mDataBuffer;

    @DatabaseField(columnName = "voice_buffer")
    private double mVoiceBuffer;

    @DatabaseField(columnName = "text_buffer")
    private double mTextBuffer;

    @DatabaseField(columnName = "data_overage_cost")
    private float mDataOverageCost;

    @DatabaseField(columnName = "data_roaming_cost")
    private float mDataRoamingCost;

    @DatabaseField(columnName = "voice_overage_cost")
    private float mVoiceOverageCost;

    @DatabaseField(columnName = "voice_roaming_cost")
    private float mVoiceRoamingCost;

    @DatabaseField(columnName = "voice_long_distance_cost")
    private float mVoiceLongDistanceCost;

    @DatabaseField(columnName = "text_overage_cost")
    private float mTextOverageCost;

    @DatabaseField(columnName = "text_roaming_cost")
    private float mTextRoamingCost;

    @DatabaseField(columnName = "text_long_distance_cost")
    private float mTextLongDistanceCost;

    /**
     * Per usage category: roaming amount by MCC, and long distance amount by country ISO code.
     */
    private final Map<UsageCategoryEnum, Map<String, Double>> mRoamingPerMcc = new EnumMap<UsageCategoryEnum, Map<String, Double>>(UsageCategoryEnum.class);
    private final Map<UsageCategoryEnum, Map<String, Double>> mLongDistancePerIso = new EnumMap<UsageCategoryEnum, Map<String, Double>>(UsageCategoryEnum.class);

    /**
     * ORMLite builds rows through this no-argument constructor.
     */
    public PlanCostCalculation()
    {
    }

    public AvailablePlan getAvailablePlan()
    {
        return mAvailablePlan;
    }

    public void setAvailablePlan(AvailablePlan availablePlan)
    {
        mAvailablePlan = availablePlan;
    }

    public long getTimeStamp()
    {
        return mTimeStamp;
    }

    public void setTimeStamp(long timeStamp)
    {
        mTimeStamp = timeStamp;
    }

    public long getStartDate()
    {
        return mStartDate;
    }

    public void setStartDate(long startDate)
    {
        mStartDate = startDate;
    }

    public long getEndDate()
    {
        return mEndDate;
    }

    public void setEndDate(long endDate)
    {
        mEndDate = endDate;
    }

    public float getPrice()
    {
        return mPrice;
    }

    public void setPrice(float price)
    {
        mPrice = price;
    }

    public double getDataBuffer()
    {
        return mDataBuffer;
    }

    public void setDataBuffer(double dataBuffer)
    {
        mDataBuffer = dataBuffer;
    }

    public double getVoiceBuffer()
    {
        return mVoiceBuffer;
    }

    public void setVoiceBuffer(double voiceBuffer)
    {
        mVoiceBuffer = voiceBuffer;
    }

    public double getTextBuffer()
    {
        return mTextBuffer;
    }

    public void setTextBuffer(double textBuffer)
    {
        mTextBuffer = textBuffer;
    }

    public float getDataOverageCost()
    {
        return mDataOverageCost;
    }

    public void setDataOverageCost(float dataOverageCost)
    {
        mDataOverageCost = dataOverageCost;
    }

    public float getDataRoamingCost()
    {
        return mDataRoamingCost;
    }

    public void setDataRoamingCost(float dataRoamingCost)
    {
        mDataRoamingCost = dataRoamingCost;
    }

    public float getVoiceOverageCost()
    {
        return mVoiceOverageCost;
    }

    public void setVoiceOverageCost(float voiceOverageCost)
    {
        mVoiceOverageCost = voiceOverageCost;
    }

    public float getVoiceRoamingCost()
    {
        return mVoiceRoamingCost;
    }

    public void setVoiceRoamingCost(float voiceRoamingCost)
    {
        mVoiceRoamingCost = voiceRoamingCost;
    }

    public float getVoiceLongDistanceCost()
    {
        return mVoiceLongDistanceCost;
    }

    public void setVoiceLongDistanceCost(float voiceLongDistanceCost)
    {
        mVoiceLongDistanceCost = voiceLongDistanceCost;
    }

    public float getTextOverageCost()
    {
        return mTextOverageCost;
    }

    public void setTextOverageCost(float textOverageCost)
    {
        mTextOverageCost = textOverageCost;
    }

    public float getTextRoamingCost()
    {
        return mTextRoamingCost;
    }

    public void setTextRoamingCost(float textRoamingCost)
    {
        mTextRoamingCost = textRoamingCost;
    }

    public float getTextLongDistanceCost()
    {
        return mTextLongDistanceCost;
    }

    public void setTextLongDistanceCost(float textLongDistanceCost)
    {
        mTextLongDistanceCost = textLongDistanceCost;
    }

    /**
     * Takes a domestic amount (bytes, seconds or texts) off the category's buffer. Data uses the
     * data buffer, Voice the voice buffer and the text categories the text buffer; other
     * categories have no buffer.
     */
    public void addDomestic(UsageCategoryEnum category, double amount)
    {
        switch (category)
        {
            case Data:
                mDataBuffer -= amount;
                break;
            case Voice:
                mVoiceBuffer -= amount;
                break;
            case Message:
            case Sms:
            case Mms:
                mTextBuffer -= amount;
                break;
            default:
                break;
        }
    }

    /**
     * Adds a roaming amount of the category under the network's MCC.
     */
    public void addRoaming(UsageCategoryEnum category, double amount, String mcc)
    {
        add(mRoamingPerMcc, category, amount, mcc);
    }

    /**
     * Adds a long distance amount of the category under the other party's country ISO code.
     */
    public void addLongDistance(UsageCategoryEnum category, double amount, String iso)
    {
        add(mLongDistancePerIso, category, amount, iso);
    }

    /**
     * Roaming amounts of the category by MCC; empty when there were none.
     */
    public Map<String, Double> getRoamingPerMcc(UsageCategoryEnum category)
    {
        return amounts(mRoamingPerMcc, category);
    }

    /**
     * Long distance amounts of the category by country ISO code; empty when there were none.
     */
    public Map<String, Double> getLongDistancePerIso(UsageCategoryEnum category)
    {
        return amounts(mLongDistancePerIso, category);
    }

    private static void add(Map<UsageCategoryEnum, Map<String, Double>> amountsByCategory, UsageCategoryEnum category, double amount, String key)
    {
        Map<String, Double> amounts = amounts(amountsByCategory, category);
        Double previous = amounts.get(key);
        amounts.put(key, previous == null ? amount : previous + amount);
    }

    private static Map<String, Double> amounts(Map<UsageCategoryEnum, Map<String, Double>> amountsByCategory, UsageCategoryEnum category)
    {
        Map<String, Double> amounts = amountsByCategory.get(category);
        if (amounts == null)
        {
            amounts = new HashMap<String, Double>();
            amountsByCategory.put(category, amounts);
        }
        return amounts;
    }

    private List<String> getFields()
    {
        List<String> fields = new ArrayList<String>();
        fields.add(Logger.format("mId [%d]", mId));
        fields.add(Logger.format("mTimeStamp [%d]", mTimeStamp));
        fields.add(Logger.format("mAvailablePlan [%d]", mAvailablePlan == null ? 0 : mAvailablePlan.getId()));
        fields.add(Logger.format("mStartDate [%d]", mStartDate));
        fields.add(Logger.format("mEndDate [%d]", mEndDate));
        fields.add(Logger.format("mPrice [%f]", mPrice));
        fields.add(Logger.format("mDataBuffer [%f]", mDataBuffer));
        fields.add(Logger.format("mVoiceBuffer [%f]", mVoiceBuffer));
        fields.add(Logger.format("mTextBuffer [%f]", mTextBuffer));
        fields.add(Logger.format("mDataOverageCost [%f]", mDataOverageCost));
        fields.add(Logger.format("mDataRoamingCost [%f]", mDataRoamingCost));
        fields.add(Logger.format("mVoiceOverageCost [%f]", mVoiceOverageCost));
        fields.add(Logger.format("mVoiceRoamingCost [%f]", mVoiceRoamingCost));
        fields.add(Logger.format("mVoiceLongDistanceCost [%f]", mVoiceLongDistanceCost));
        fields.add(Logger.format("mTextOverageCost [%f]", mTextOverageCost));
        fields.add(Logger.format("mTextRoamingCost [%f]", mTextRoamingCost));
        fields.add(Logger.format("mTextLongDistanceCost [%f]", mTextLongDistanceCost));
        return fields;
    }

    @Override
    public String toString()
    {
        return StringUtils.join(getFields(), ",");
    }
}
