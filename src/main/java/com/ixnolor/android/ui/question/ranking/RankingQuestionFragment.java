package com.ixnolor.android.ui.question.ranking;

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
 * Rows to rank (type 6): each option row shows its text and is put in order by tapping. The
 * answer holds the option rows in the order shown.
 */
public class RankingQuestionFragment extends QuestionFragment {

    private LinearLayout items;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_question_order, container, false);
        bindQuestion(view);

        // Each row shows its first value. Rows come in the answer's order, or shuffled.
        LinkedHashMap<String, LinkedHashMap<String, String>> rows = answer.getAnswerValues() != null
                ? answer.getAnswerValues()
                : question.getOptions().getAnswerValues();
        LinkedHashMap<String, String> order = new LinkedHashMap<>();
        for (Map.Entry<String, LinkedHashMap<String, String>> row : rows.entrySet()) {
            order.put(row.getKey(), row.getValue().values().iterator().next());
        }
        if (answer.getAnswerValues() == null) {
            order = shuffled(order);
        }

        items = view.findViewById(R.id.container_question_items);
        for (Map.Entry<String, String> item : order.entrySet()) {
            addMovableItem(items, item.getKey(), item.getValue());
        }

        return view;
    }

    @Override
    protected QuizAnswers readAnswer() {
        LinkedHashMap<String, LinkedHashMap<String, String>> options = question.getOptions().getAnswerValues();
        LinkedHashMap<String, LinkedHashMap<String, String>> rows = new LinkedHashMap<>();
        for (String key : readItems(items).keySet()) {
            rows.put(key, options.get(key));
        }
        answer.setAnswerValues(rows);
        return answer;
    }
}
