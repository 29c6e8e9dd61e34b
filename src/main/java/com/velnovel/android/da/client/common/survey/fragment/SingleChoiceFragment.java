/*
 * Shows one survey question as a single-choice list and records the tapped option as the
 * question's answer. newInstance packs the question into the arguments, and onCreate unpacks it
 * and collects the option values. onViewCreated builds the list, reports no answer, re-checks an
 * earlier answer on a later pass of the main loop, and tells the callback the selection is
 * cleared. A click replaces the answer with a one-element array and reports an answer. When the
 * page's visibility hint changes, the keyboard is hidden or the title and list slide in.
 */
package com.velnovel.android.da.client.common.survey.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.survey.model.Answer;
import com.velnovel.android.da.client.common.survey.model.AnswerOption;
import com.velnovel.android.da.client.common.survey.model.Question;

import java.util.ArrayList;

/**
 * A list fragment class for survey questions with single select options
 */
public final class SingleChoiceFragment extends QuestionFragment {
    /**
     * Set in onViewCreated and null before then, which setUserVisibleHint checks before using it.
     */
    private ListView listView;

    /**
     * The factory method for this class
     * 
     * @param q The Question object for this fragment
     * @return A fully initialized {@link QuestionFragment} object
     */
    public static SingleChoiceFragment newInstance(Question q) {
        Bundle args = new Bundle();
        // Stored under "question", the key onCreate reads back.
        args.putParcelable("question", q);
        SingleChoiceFragment f = new SingleChoiceFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.question = getArguments().getParcelable("question");

        this.options = new ArrayList<String>();
        // Options are kept as their value strings in option order, so index i here is list row i.
        for (AnswerOption option : question.getOption()) {
            this.options.add(option.getValue());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.survey_fragment_list, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        this.listView = (ListView) v.findViewById(android.R.id.list);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.survey_list_item_single_choice, android.R.id.text1, this.options);

        setListAdapter(adapter);
        this.listView.setChoiceMode(android.widget.AbsListView.CHOICE_MODE_SINGLE);

        // Reports no answer even when one is restored below; the state becomes true only after a
        // click.
        notifyAnswerState(false);
        // Mark existing selections
        if (question.getAnswer() != null) {
            Handler h = new Handler();
            // Posted so the check runs after onViewCreated has returned.
            h.post(new Runnable() {
                public void run() {
                    // Only the first entry is read, matching the one-element array that
                    // onListItemClick stores.
                    String selectedAnswer = question.getAnswer().getAnswer()[0];
                    for (int i = 0; i < options.size(); ++i) {
                        String option = options.get(i);
                        if (option.equals(selectedAnswer)) {
                            listView.setItemChecked(i, true);
                            break;
                        }
                    }
                }
            });
        }
        if (callback != null) {
            callback.onSelectionCleared();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This hint can arrive before onViewCreated or after the view is destroyed. In that case
        // there is nothing to hide or animate.
        if (this.listView != null && getView() != null && getActivity() != null) {
            Context ctx = getActivity();
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);

            if (!isVisibleToUser) {
                // before going to the next question's page,
                // hide the keyboard
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            } else {
                // Slides in from 100 pixels to the right over 250 ms; the title and list share one
                // animation object, so they move together.
                TranslateAnimation anim = new TranslateAnimation(100.0f, 0.0f, 0.0f, 0.0f);
                anim.setDuration(250);
                this.titleView.startAnimation(anim);
                this.listView.startAnimation(anim);
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Answer a = new Answer(question.getId());
        // Stores the text of the clicked row, replacing any earlier answer. For example, position
        // 2 of the options a, b, c gives the answer {"c"}.
        a.setAnswer(new String[] { getListAdapter().getItem(position).toString() });
        this.question.setAnswer(a);

        notifyAnswerState(true);
    }
}
