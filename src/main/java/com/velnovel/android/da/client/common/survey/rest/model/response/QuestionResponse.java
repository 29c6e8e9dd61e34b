package com.velnovel.android.da.client.common.survey.rest.model.response;

import com.velnovel.android.da.client.common.survey.model.Question;

/**
 * Answer of GET /survey: the status and the survey's questions.
 */
public class QuestionResponse extends BaseResponse {

    private Question.QuestionList questions;

    public Question.QuestionList getQuestions() {
        return questions;
    }

    public void setQuestions(Question.QuestionList questions) {
        this.questions = questions;
    }
}
