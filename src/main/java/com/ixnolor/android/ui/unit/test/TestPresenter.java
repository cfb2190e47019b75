package com.ixnolor.android.ui.unit.test;

import com.ixnolor.android.ui.base.BasePresenter;

import javax.inject.Inject;

/**
 * The test screen's presenter. It only holds the view; TestFragment runs the test itself.
 */
public class TestPresenter extends BasePresenter {

    @Inject
    public TestPresenter() {
    }
}
