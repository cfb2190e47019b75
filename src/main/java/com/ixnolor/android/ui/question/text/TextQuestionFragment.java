/*
 * Shows a free-text question with one input field and keeps the typed text in the answer under the
 * key "text". onCreateView fills the field again from a saved answer; readAnswer replaces the
 * answer's values with the field's current text each time it runs.
 */
package com.ixnolor.android.ui.question.text;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixnolor.android.R;
import com.ixnolor.android.data.model.db.QuizAnswers;
import com.ixnolor.android.ui.question.base.QuestionFragment;

import java.util.LinkedHashMap;

/**
 * Free text (types 3 and 4), scored by keywords. The answer holds the typed text.
 */
public class TextQuestionFragment extends QuestionFragment {

    private EditText input;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_question_text, container, false);
        bindQuestion(view);

        input = view.findViewById(R.id.edit_question_answer);
        // No saved values means the question has not been answered, so the field starts empty.
        if (answer.getValues() != null) {
            input.setText(answer.getValues().get("text"));
        }

        return view;
    }

    @Override
    protected QuizAnswers readAnswer() {
        LinkedHashMap<String, String> text = new LinkedHashMap<>();
        text.put("text", input.getText().toString());
        answer.setValues(text);
        return answer;
    }
}
