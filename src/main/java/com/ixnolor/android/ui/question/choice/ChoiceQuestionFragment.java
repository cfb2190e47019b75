/*
 * Renders a multiple-choice question as one check box per option key and rebuilds the answer from
 * those boxes when the base class reads it. onCreateView restores earlier choices by ticking each
 * key already in the answer's values; readAnswer overwrites those values with the keys ticked now,
 * each mapped to "on".
 */
package com.ixnolor.android.ui.question.choice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.ixnolor.android.R;
import com.ixnolor.android.data.model.db.QuizAnswers;
import com.ixnolor.android.ui.question.base.QuestionFragment;

import java.util.LinkedHashMap;

/**
 * Multiple choice (type 1): one check box per option. The answer holds the checked options' keys.
 */
public class ChoiceQuestionFragment extends QuestionFragment {

    private LinearLayout options;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_question_choice, container, false);
        // bindQuestion runs first because it creates the answer when none was set, and the next
        // lines read that answer.
        bindQuestion(view);

        options = view.findViewById(R.id.container_question_options);
        LinkedHashMap<String, String> checked = answer.getValues();
        // Each option key is both the label and the tag, so the tag read back in readAnswer is the
        // key.
        for (String key : question.getOptions().getValues().keySet()) {
            CheckBox option = new CheckBox(getContext());
            option.setTag(key);
            option.setText(key);
            option.setChecked(checked != null && checked.containsKey(key));
            options.addView(option);
        }

        return view;
    }

    @Override
    protected QuizAnswers readAnswer() {
        LinkedHashMap<String, String> checked = new LinkedHashMap<>();
        for (int i = 0; i < options.getChildCount(); i++) {
            CheckBox option = (CheckBox) options.getChildAt(i);
            if (option.isChecked()) {
                checked.put((String) option.getTag(), "on");
            }
        }
        answer.setValues(checked);
        return answer;
    }
}
