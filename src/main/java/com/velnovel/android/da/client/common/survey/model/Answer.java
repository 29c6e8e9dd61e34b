package com.velnovel.android.da.client.common.survey.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The user's answer to one survey question: the question id and the chosen option values.
 */
public class Answer {

    /**
     * A named subclass keeps the element type, like Question.QuestionList.
     */
    public static class AnswerList extends ArrayList<Answer> {
    }

    @SerializedName("qid")
    private int questionId;

    private String[] answer;

    public Answer(int questionId) {
        this.questionId = questionId;
    }

    public int getQuestionId() {
        return questionId;
    }

    public String[] getAnswer() {
        return answer;
    }

    public void setAnswer(String[] answer) {
        this.answer = answer;
    }
}
