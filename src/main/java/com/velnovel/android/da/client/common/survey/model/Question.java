/*
 * Models one survey question as Gson fills it from the survey response: its answer options, value
 * bounds, regions and the user's answer. It also passes through Parcels. Identity rests on qid
 * alone, since equals and hashCode look only at id, so copies of a question with different text or
 * answers count as equal in sets and maps. getInputType turns the raw input_type string into a
 * QuestionType on each call. writeToParcel and the Parcel constructor share one field order, and
 * answer is not written, so a question rebuilt from a Parcel has a null answer.
 */
package com.velnovel.android.da.client.common.survey.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Question implements Parcelable {

    /**
     * A concrete, non-generic list type, which Gson can deserialize into from its Class alone.
     */
    public static class QuestionList extends ArrayList<Question> {
    }

    /**
     * Each string equals the name of a QuestionType constant, so any of them passes
     * QuestionType.valueOf.
     */
    public static final String INPUTTYPE_STRING = "string";
    public static final String INPUTTYPE_NUMERIC = "numeric";
    public static final String INPUTTYPE_RADIO = "radio";
    public static final String INPUTTYPE_DATE = "date";
    public static final String INPUTTYPE_DATETIME = "datetime";
    public static final String INPUTTYPE_SINGLESELECT = "singleselect";
    public static final String INPUTTYPE_MULTISELECT = "multiselect";

    /**
     * Constant names are lowercase to match the raw input_type strings exactly, because valueOf is
     * case-sensitive.
     */
    public enum QuestionType {
        datetime, numeric, string, radio, singleselect, multiselect, date
    }

    @SerializedName("qid")
    private int id;

    @SerializedName("qorder")
    private int order;

    @SerializedName("image_id")
    private int imageId;

    @SerializedName("input_type")
    private String inputType;
    private String question;

    private List<AnswerOption> option;

    /**
     * Kept as the raw strings from the response; nothing in this class parses or compares them.
     */
    @SerializedName("min_value")
    private String minValue;

    @SerializedName("max_value")
    private String maxValue;

    @SerializedName("invalid_message")
    private String invalidMessage;

    @SerializedName("invalid_blocking")
    private boolean invalidBlocking;

    @SerializedName("last_question")
    private boolean lastQuestion;

    /**
     * Gson fills this from the key "answer" if the response has it; it is not written to the
     * Parcel.
     */
    private Answer answer;

    @SerializedName("regions")
    private List<String> regions;

    /**
     * With no annotation, Gson maps this from a "blocked" key; it is written to the Parcel.
     */
    private boolean blocked;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public List<AnswerOption> getOption() {
        return option;
    }

    public void setOption(List<AnswerOption> option) {
        this.option = option;
    }

    public String getMinValue() {
        return minValue;
    }

    public void setMinValue(String minValue) {
        this.minValue = minValue;
    }

    public String getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(String maxValue) {
        this.maxValue = maxValue;
    }

    public QuestionType getInputType() {
        // valueOf throws IllegalArgumentException for a string that is not a constant name, such
        // as "Radio" with a capital letter. It throws NullPointerException when input_type was
        // missing from the JSON.
        return QuestionType.valueOf(inputType);
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    public String getInvalidMessage() {
        return invalidMessage;
    }

    public void setInvalidMessage(String invalidMessage) {
        this.invalidMessage = invalidMessage;
    }

    public boolean isInvalidBlocking() {
        return invalidBlocking;
    }

    public void setInvalidBlocking(boolean invalidBlocking) {
        this.invalidBlocking = invalidBlocking;
    }

    public boolean isLastQuestion() {
        return lastQuestion;
    }

    public void setLastQuestion(boolean lastQuestion) {
        this.lastQuestion = lastQuestion;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    /**
     * Returns true at the first option with a next question id. A null option list, an empty one,
     * or options that all have a null nextQId give false.
     */
    public boolean hasNextQId() {
        if (option != null) {
            for (AnswerOption answerOption : option) {
                if (answerOption.getNextQId() != null) {
                    return true;
                }
            }
        }
        return false;
    }

    public Answer getAnswer() {
        return answer;
    }

    public void setAnswer(Answer answer) {
        this.answer = answer;
    }

    public List<String> getRegions() {
        return regions;
    }

    public void setRegions(List<String> regions) {
        this.regions = regions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Question question = (Question) o;

        // Only the id is compared, so text, options and answer play no part in equality.
        return id == question.id;

    }

    @Override
    public int hashCode() {
        // Equal ids give equal hashes, which matches equals. For id 1 the result is 879612390.
        // Very large ids wrap around under int overflow.
        return id + 879612389;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.order);
        dest.writeInt(this.imageId);
        dest.writeString(this.inputType);
        dest.writeString(this.question);
        // maxValue is written before minValue, and the constructor reads them back in that same
        // order.
        dest.writeString(this.maxValue);
        dest.writeString(this.minValue);
        // writeTypedList writes each option through AnswerOption.writeToParcel, and
        // createTypedArrayList rebuilds them with AnswerOption.CREATOR. A null list comes back as
        // null, and writeStringList and createStringArrayList treat regions the same way.
        dest.writeTypedList(this.option);
        dest.writeStringList(this.regions);
        dest.writeString(this.invalidMessage);
        dest.writeByte((byte) (this.invalidBlocking ? 1 : 0));
        dest.writeByte((byte) (this.lastQuestion ? 1 : 0));
        dest.writeByte((byte) (this.blocked ? 1 : 0));
    }

    public Question() {
    }

    private Question(Parcel in) {
        this.id = in.readInt();
        this.order = in.readInt();
        this.imageId = in.readInt();
        this.inputType = in.readString();
        this.question = in.readString();
        this.maxValue = in.readString();
        this.minValue = in.readString();
        this.option = in.createTypedArrayList(AnswerOption.CREATOR);
        this.regions = in.createStringArrayList();
        this.invalidMessage = in.readString();
        this.invalidBlocking = in.readByte() != 0;
        this.lastQuestion = in.readByte() != 0;
        this.blocked = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Question> CREATOR = new Parcelable.Creator<Question>() {
        @Override
        public Question createFromParcel(Parcel source) {
            return new Question(source);
        }

        @Override
        public Question[] newArray(int size) {
            return new Question[size];
        }
    };
}
