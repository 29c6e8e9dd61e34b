package com.velnovel.android.da.client.common.survey.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.survey.model.Answer;
import com.velnovel.android.da.client.common.survey.model.AnswerOption;
import com.velnovel.android.da.client.common.survey.model.Question;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A list fragment class for survey questions with multiple select options
 */
public final class MultiChoiceFragment extends QuestionFragment {

    /**
     * The factory method for this class
     * 
     * @param q The Question object for this fragment
     * @return A fully initialized {@link QuestionFragment} object
     */
    public static MultiChoiceFragment newInstance(Question q) {
        Bundle args = new Bundle();
        args.putParcelable("question", q);
        MultiChoiceFragment f = new MultiChoiceFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Reads the question from the arguments and collects its option values
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The question must be in the arguments, so instances must come from newInstance.
        this.question = getArguments().getParcelable("question");

        this.options = new ArrayList<String>();
        // List positions match the option order here, so position i is options.get(i).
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

        final ListView lv = (ListView) v.findViewById(android.R.id.list);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.survey_list_item_multiple_choice, android.R.id.text1, options);

        setListAdapter(adapter);
        lv.setChoiceMode(android.widget.AbsListView.CHOICE_MODE_MULTIPLE);

        // restore previous selection
        if (question.getAnswer() != null && question.getAnswer().getAnswer() != null
                && question.getAnswer().getAnswer().length > 0) {
            // notify that this question has a previously submitted
            // answer
            notifyAnswerState(true);

            Handler h = new Handler();
            // The checks are restored in a later message on the main thread, after this setup has
            // returned and the adapter is set.
            h.post(new Runnable() {
                public void run() {
                    String selections[] = question.getAnswer().getAnswer();
                    // if there is no selection, do nothing
                    if (selections == null || selections.length == 0)
                        return;

                    // Matching is by value string. Every option equal to a saved value is checked,
                    // and saved values with no matching option are ignored.
                    Set<String> selectionSet = new HashSet<String>(Arrays.asList(selections));

                    for (int i = 0; i < options.size(); ++i) {
                        // check the item at index i in case that it was
                        // selected
                        // earlier
                        String option = options.get(i);
                        if (selectionSet.contains(option)) {
                            lv.setItemChecked(i, true);
                        }
                    }
                }
            });
        } else {
            notifyAnswerState(false);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final SparseBooleanArray checkedItems = getListView().getCheckedItemPositions();
        List<String> selectedList = new ArrayList<String>();
        for (int i = 0; i < checkedItems.size(); ++i) {
            // if that particular row is checked, then add it to the list
            if (checkedItems.valueAt(i)) {
                selectedList.add(getListAdapter().getItem(checkedItems.keyAt(i)).toString());
            }
        }
        // if the selected list is empty, tell the activity that the
        // selection has been cleared
        if (selectedList.isEmpty()) {
            notifyAnswerState(false);
            if (this.callback != null) {
                this.callback.onSelectionCleared();
            }
        } else {
            notifyAnswerState(true);
        }
        // An answer is stored even when nothing is selected, as a zero-length array. On restore,
        // that checks nothing.
        String answers[] = new String[selectedList.size()];
        final Answer answer = new Answer(question.getId());
        answer.setAnswer((String[]) selectedList.toArray(answers));
        this.question.setAnswer(answer);
    }
}
