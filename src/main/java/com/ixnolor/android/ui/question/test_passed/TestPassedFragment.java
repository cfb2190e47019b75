/*
 * Ends a passed test with the completed ribbon and the passed title; the message and the
 * navigation that does nothing come from the shared result screen.
 */
package com.ixnolor.android.ui.question.test_passed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixnolor.android.R;
import com.ixnolor.android.ui.question.base.TestResultFragment;

public class TestPassedFragment extends TestResultFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createResultView(inflater, container, R.drawable.ic_ribbon_completed, R.string.test_passed_title);
    }
}
