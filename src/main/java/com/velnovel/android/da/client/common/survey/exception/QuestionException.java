package com.velnovel.android.da.client.common.survey.exception;

/**
 * Thrown by SurveyWizard when a question cannot be turned into a fragment.
 */
public class QuestionException extends Exception {

    public QuestionException(String message) {
        super(message);
    }
}
