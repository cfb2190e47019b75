package com.ixnolor.android.ui.question.base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnolor.android.R;
import com.ixnolor.android.data.model.api.TestResult;

/**
 * The screen that ends a test, showing the result's ribbon, title and message.
 */
public class TestResultFragment extends QuestionFragment {

    protected TestResult result;

    public void setResult(TestResult result) {
        this.result = result;
    }

    // A result screen has nothing before or after it.
    @Override
    public void navigate(boolean forward, boolean preload) {
    }

    protected View createResultView(LayoutInflater inflater, ViewGroup container, int imageRes, int titleRes) {
        View view = inflater.inflate(R.layout.fragment_test_result, container, false);
        ((ImageView) view.findViewById(R.id.image_test_result)).setImageResource(imageRes);
        ((TextView) view.findViewById(R.id.text_test_result_title)).setText(titleRes);
        ((TextView) view.findViewById(R.id.text_test_result_message)).setText(result.getMessage());
        return view;
    }
}
