/*
 * Builds a test's opening screen from its unit: the unit's name, a pluralized question count and a
 * start button. Start steps forward through navigate, as a question's next button does;
 * bindQuestion is not called here, so no view is counted.
 */
package com.ixnolor.android.ui.question.test_start;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixnolor.android.R;
import com.ixnolor.android.ui.question.base.QuestionFragment;

/**
 * The test's first screen: its name, how many questions it has, and the start button.
 */
public class TestStartFragment extends QuestionFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_test_start, container, false);

        // A unit with no question list counts as zero, so the plural text still gets a valid
        // number.
        int questionCount = courseUnit.getQuestions() == null ? 0 : courseUnit.getQuestions().size();
        ((TextView) view.findViewById(R.id.text_test_start_title)).setText(courseUnit.getName());
        ((TextView) view.findViewById(R.id.text_test_start_questions)).setText(
                getResources().getQuantityString(R.plurals.test_start_questions, questionCount, questionCount));
        view.findViewById(R.id.button_test_start).setOnClickListener(v -> navigate(true, true));

        return view;
    }
}
