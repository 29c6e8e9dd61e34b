package com.velnovel.android.da.client.common.survey;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.velnovel.android.da.client.common.survey.exception.QuestionException;
import com.velnovel.android.da.client.common.survey.fragment.MultiChoiceFragment;
import com.velnovel.android.da.client.common.survey.fragment.SingleChoiceFragment;
import com.velnovel.android.da.client.common.survey.model.Question;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

/**
 * A controller class for the survey flow
 */
public final class SurveyWizard {
    /**
     * The indices of the questions that have been shown
     */
    public Stack<Integer> history;
    /**
     * A reference to the current question
     */
    public Question currentQuestion;
    /**
     * An ordered list of questions in the survey
     */
    public List<Question> questions;
    /**
     * The number of questions in the survey plus one
     */
    public int questionCount;
    /**
     * The container activity that uses the SurveyWizard
     */
    private Context context;
    /**
     * The separator string
     */
    private final String separator = "-";
    /**
     * Whether a survey session is active
     */
    public boolean active;
    /**
     * Whether the survey has finished
     */
    public boolean finished;

    /**
     * Creates a new SurveyWizard with the questions of the given list that match the country
     * 
     * @param context The container activity context
     * @param questionList The questions of the survey
     * @param countryIso The country of the user, may be null
     */
    public SurveyWizard(Context context, Question.QuestionList questionList, String countryIso) {
        this.context = context;
        questions = filterQuestions(countryIso, questionList);
        // One more than the number of kept questions: 3 kept questions give 4. Dropping a question
        // in createFragment lowers both, so the offset of one stays.
        questionCount = questions.size() + 1;
        active = false;
        // The history starts empty, so the first createFragment call ignores its argument and
        // always starts at index 0.
        history = new Stack<Integer>();
    }

    /**
     * Returns the index of a question by its id
     * 
     * @param id The id of the question
     * @return The index of the question in {@link #questions}, or -1 if there is none
     */
    public int indexOfQuestion(int id) {
        int index;
        for (Question q : questions) {
            // Only the first question with a matching id is found.
            if (q.getId() == id) {
                index = questions.indexOf(q);
                return index;
            }
        }
        return -1;
    }

    /**
     * Returns a fragment for the question at the given index (the first question if the history is empty) and sets
     * the {@link #currentQuestion} reference
     * 
     * @param currentQuestionId The index of the question in {@link #questions}
     * @throws QuestionException if the input type of the question is not supported
     */
    public Fragment createFragment(int currentQuestionId) throws QuestionException {
        Question q = null;
        Fragment fragment = null;

        // With an empty history the argument is ignored. questions.get(0) throws
        // IndexOutOfBoundsException if the country filter kept no questions.
        if (history.isEmpty()) {
            q = questions.get(0);
            // push the first question to the history before it gets manipulated
            // NOTE: here we are safe to use the index because we are starting from the
            // first question
            history.push(0);
        } else {
            q = questions.get(currentQuestionId);
            // The index is pushed before the input type is checked, and popped again below when
            // the question is dropped.
            history.push(currentQuestionId);
        }

        switch (q.getInputType()) {
            // Both singleselect and radio questions use the single-choice fragment.
            case singleselect:
                fragment = SingleChoiceFragment.newInstance(q);
                break;
            case radio:
                fragment = SingleChoiceFragment.newInstance(q);
                break;
            case multiselect:
                fragment = MultiChoiceFragment.newInstance(q);
                break;
            default:
                String message = "Unsupported input type: " + q.getInputType();
                Log.e("SurveyWizard", message);
                // An unsupported question is removed from the list and the count, so later indices
                // shift down by one. The fragment stays null and the exception below is thrown.
                history.pop();
                questions.remove(indexOfQuestion(q.getId()));
                questionCount--;
                break;
        }
        // The current question only changes when a fragment was built.
        if (fragment != null) {
            currentQuestion = q;
        } else {
            throw new QuestionException("Unknown question type");
        }

        return fragment;
    }

    /**
     * Filters out questions by countryIso and orders results by the order attribute
     * 
     * @param countryIso the country of the user, may be null
     * @param questionList the list of questions for that particular survey used to filter through based on the
     *            location of the user
     * @return the ordered questions that have no regions or whose regions contain the country
     */
    private List<Question> filterQuestions(String countryIso, Question.QuestionList questionList) {
        // order all questions
        Collections.sort(questionList, new Comparator<Question>() {
            public int compare(Question question1, Question question2) {
                // Sorts ascending by order, in place on the caller's list. The sort is stable, so
                // questions with equal order keep their input order.
                return question1.getOrder() - question2.getOrder();
            }
        });
        // filtered questions
        List<Question> filteredQuestions = new ArrayList<Question>();
        // Questions with null regions are kept for any country. With a null countryIso, only those
        // are kept.
        for (Question question : questionList) {
            // questions with regions are only kept for a known country in those regions
            if (question.getRegions() == null
                    || (countryIso != null && question.getRegions().contains(countryIso))) {
                filteredQuestions.add(question);
            }
        }

        // Only the last kept question is flagged as last. An empty result flags none.
        if (filteredQuestions.size() > 0) {
            filteredQuestions.get(filteredQuestions.size() - 1).setLastQuestion(true);
        }
        return filteredQuestions;
    }
}
