/*
 * Holds one selectable answer of a survey question, filled from JSON by Gson through the
 * snake_case keys in its annotations, and passed between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor use the same field order, so a change to one must be
 * made to the other.
 */
package com.velnovel.android.da.client.common.survey.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class AnswerOption implements Parcelable {

    private String value;

    /**
     * Boxed so it can be null; Question.hasNextQId counts a question as branching as soon as any
     * of its options has a non-null value here.
     */
    @SerializedName("next_qid")
    private Integer nextQId;

    @SerializedName("last_question")
    private boolean lastQuestion;

    @SerializedName("invalid_blocking")
    private boolean invalidBlocking;
    @SerializedName("invalid_message")
    private String invalidMessage;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Integer getNextQId() {
        return nextQId;
    }

    public void setNextQId(Integer nextQId) {
        this.nextQId = nextQId;
    }

    public boolean isLastQuestion() {
        return lastQuestion;
    }

    public void setLastQuestion(boolean lastQuestion) {
        this.lastQuestion = lastQuestion;
    }

    public boolean isInvalidBlocking() {
        return invalidBlocking;
    }

    public void setInvalidBlocking(boolean invalidBlocking) {
        this.invalidBlocking = invalidBlocking;
    }

    public String getInvalidMessage() {
        return invalidMessage;
    }

    public void setInvalidMessage(String invalidMessage) {
        this.invalidMessage = invalidMessage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.value);
        // writeValue stores a type tag with the value, so a null nextQId comes back as null; a
        // plain writeInt could not carry null.
        dest.writeValue(this.nextQId);
        // Each boolean is one byte, 1 for true and 0 for false; the reader treats any non-zero
        // byte as true.
        dest.writeByte((byte) (this.lastQuestion ? 1 : 0));
        dest.writeByte((byte) (this.invalidBlocking ? 1 : 0));
        dest.writeString(this.invalidMessage);
    }

    public AnswerOption() {
    }

    private AnswerOption(Parcel in) {
        this.value = in.readString();
        this.nextQId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.lastQuestion = in.readByte() != 0;
        this.invalidBlocking = in.readByte() != 0;
        this.invalidMessage = in.readString();
    }

    public static final Parcelable.Creator<AnswerOption> CREATOR = new Parcelable.Creator<AnswerOption>() {
        @Override
        public AnswerOption createFromParcel(Parcel source) {
            return new AnswerOption(source);
        }

        @Override
        public AnswerOption[] newArray(int size) {
            return new AnswerOption[size];
        }
    };
}
