package com.velnovel.android.da.client.common.survey;

/**
 * An interface that defines a callback mechanism for a container Activity
 */
public interface SurveyCallback {
    /**
     * Called when the answer state for a question fragment has changed
     * 
     * @param hasAnswer true if the current question has an answer
     */
    public void onAnswerStateChanged(boolean hasAnswer);

    /**
     * Called by a question fragment when its option list has been shown or when the user has cleared all the
     * selected options.
     */
    public void onSelectionCleared();
}
