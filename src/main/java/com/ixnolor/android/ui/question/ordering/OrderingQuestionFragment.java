/*
 * Shows an ordering question as rows that move one place up when tapped, and reads their current
 * order back as the answer. onCreateView builds the rows from the answer's saved values or, when
 * there are none, from the options shuffled; readAnswer replaces the values with the rows top to
 * bottom.
 */
package com.ixnolor.android.ui.question.ordering;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixnolor.android.R;
import com.ixnolor.android.data.model.db.QuizAnswers;
import com.ixnolor.android.ui.question.base.QuestionFragment;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ordering (type 2): the options in shuffled order, put in order by tapping. The answer holds
 * the options in the order shown.
 */
public class OrderingQuestionFragment extends QuestionFragment {

    private LinearLayout items;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_question_order, container, false);
        bindQuestion(view);

        items = view.findViewById(R.id.container_question_items);
        LinkedHashMap<String, String> order = answer.getValues() != null
                ? answer.getValues()
                : shuffled(question.getOptions().getValues());
        for (Map.Entry<String, String> item : order.entrySet()) {
            addMovableItem(items, item.getKey(), item.getValue());
        }

        return view;
    }

    @Override
    protected QuizAnswers readAnswer() {
        // The views are read again on each call, so the stored order is the screen's order at the
        // moment navigate runs.
        answer.setValues(readItems(items));
        return answer;
    }
}
