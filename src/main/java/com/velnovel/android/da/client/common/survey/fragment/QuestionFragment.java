package com.velnovel.android.da.client.common.survey.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.TextView;

import com.velnovel.android.da.client.common.survey.SurveyCallback;
import com.velnovel.android.da.client.common.survey.model.Question;

import java.util.List;

/**
 * An abstract super-class for survey question fragments
 */
public abstract class QuestionFragment extends ListFragment {
    protected List<String> options;
    private final String headerPrefix = "survey_header_";
    protected TextView titleView;
    protected Question question;
    protected SurveyCallback callback;

    /**
     * Configure the {@link #callback} listener for this fragment
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // If the activity does not implement SurveyCallback, callback stays null and
        // notifyAnswerState does nothing.
        if (activity instanceof SurveyCallback) {
            this.callback = (SurveyCallback) activity;
        }
    }

    /**
     * Remove the {@link #callback} listener reference
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached fragment no longer reports to its old activity.
        this.callback = null;
    }

    /**
     * A simple method that passes the answer state back to the activity
     * 
     * @param hasAnswer boolean to indicate if the question has been answered or not
     */
    protected final void notifyAnswerState(boolean hasAnswer) {
        if (callback != null) {
            callback.onAnswerStateChanged(hasAnswer);
        }
    }

    @Override
    public void onViewCreated(View v, android.os.Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // The layout must have a TextView with android.R.id.title. question must already be set by
        // the subclass's onCreate.
        this.titleView = (TextView) v.findViewById(android.R.id.title);
        this.titleView.setText(question.getQuestion());
    }
}
