/*
 * Ends a failed test with the not-passed ribbon and the failed title; the message and the
 * navigation that does nothing come from the shared result screen.
 */
package com.ixnolor.android.ui.question.test_failed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixnolor.android.R;
import com.ixnolor.android.ui.question.base.TestResultFragment;

public class TestFailedFragment extends TestResultFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createResultView(inflater, container, R.drawable.ic_ribbon_not_passed, R.string.test_failed_title);
    }
}
