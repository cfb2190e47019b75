/*
 * Shows a matching question as two columns: the left from the question's pairs in their given
 * order, the right as rows that move one place up when tapped. readAnswer stores both columns
 * under "left" and "right", the right one in its on-screen order, so row i of each column forms
 * one pair.
 */
package com.ixnolor.android.ui.question.matching;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnolor.android.R;
import com.ixnolor.android.data.model.db.QuizAnswers;
import com.ixnolor.android.ui.question.base.QuestionFragment;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Matching pairs (type 5): the left column stays, the right one is put in order by tapping, and
 * the items side by side form the pairs. The answer holds both columns as shown.
 */
public class MatchingQuestionFragment extends QuestionFragment {

    private LinkedHashMap<String, String> left;
    private LinearLayout right;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_question_matching, container, false);
        bindQuestion(view);

        Pair<LinkedHashMap<String, String>, LinkedHashMap<String, String>> options = question.getOptions().getPairs();
        left = options.first;
        // A saved answer restores the user's right-column order; only a question with no saved
        // answer is shuffled, so returning to it keeps the arrangement.
        LinkedHashMap<String, String> rightOrder = answer.getAnswerValues() != null
                ? answer.getPairs().second
                : shuffled(options.second);

        LinearLayout leftList = view.findViewById(R.id.container_question_left);
        for (String text : left.values()) {
            TextView item = new TextView(getContext());
            item.setPadding(0, 24, 0, 24);
            item.setText(text);
            leftList.addView(item);
        }

        right = view.findViewById(R.id.container_question_right);
        for (Map.Entry<String, String> item : rightOrder.entrySet()) {
            addMovableItem(right, item.getKey(), item.getValue());
        }

        return view;
    }

    @Override
    protected QuizAnswers readAnswer() {
        LinkedHashMap<String, LinkedHashMap<String, String>> columns = new LinkedHashMap<>();
        // The left column is the question's own map, not read from views, since its rows never
        // move.
        columns.put("left", left);
        columns.put("right", readItems(right));
        answer.setAnswerValues(columns);
        return answer;
    }
}
